/*
 * Touch handler for the country confirmation button that tints the button while it is pressed.
 * When the fragment's gesture detector accepts an event, it asks the user to confirm the picked
 * country in an AlertDialog. A yes answer passes this listener to CountrySelectionConfirmListener,
 * which reads the picker, user, session, fragment and outer dialog held here. A no answer has a
 * null listener, so it only closes the alert.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.hbb20.CountryCodePicker;

import app.analysis.AppConstants;

class CountryPickerTouchListener implements View.OnTouchListener {
    final HomeFragment fragment;
    final CountryCodePicker countryPicker;
    final User user;
    final Session session;
    final Dialog dialog;

    CountryPickerTouchListener(final HomeFragment fragment, final CountryCodePicker countryPicker,
                               final User user, final Session session, final Dialog dialog) {
        this.fragment = fragment;
        this.countryPicker = countryPicker;
        this.user = user;
        this.session = session;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View views, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The casts require this listener to be attached only to a Button. UP and CANCEL
                // both clear the tint, so a drag off the button does not leave it tinted.
                Button v = (Button) views;
                v.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v = (Button) views;
                v.getBackground().clearColorFilter();
                v.invalidate();
                break;
        }

        if (fragment.gestureDetector.onTouchEvent(event)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(fragment.getString(R.string.confirm_country, countryPicker.getSelectedCountryName()))
            .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_yes), new CountrySelectionConfirmListener(this))
            .setNegativeButton(fragment.getActivity().getResources().getString(R.string.dialog_no), null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        // Returning true consumes every event, so the button's own click handling never runs and
        // the gesture detector is the only trigger.
        return true;
    }
}
