/*
 * Opens the filter dialog from a button on HistoryExperimentResultFragment and wires up its
 * controls. On touch it tints the button while pressed. When the fragment's gestureDetector
 * consumes the event, it builds a new dialog, seeds the pending dates and the views from the
 * fragment's filter keys, and attaches listeners for the date pickers, resets, remove, apply and
 * close. Those listeners reach back through this object's fragment field to read and write the
 * shared pending dates and filter keys, so pending values last only for one dialog session.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;

class FilterTouchListener implements View.OnTouchListener {

    /**
     * Every listener created here reads and writes filter state through this fragment.
     */
    final HistoryExperimentResultFragment fragment;

    FilterTouchListener(HistoryExperimentResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Press feedback is done by hand: ACTION_DOWN adds the pressed colour filter, ACTION_UP
        // and ACTION_CANCEL remove it, and invalidate forces a redraw. The cast assumes the view
        // is a Button.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Button myView = (Button) view;
                myView.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button myView = (Button) view;
                myView.getBackground().clearColorFilter();
                view.invalidate();
                break;
            }
        }

        // Only a gesture that the detector recognises opens the dialog. Because onTouch always
        // returns true, the button's normal click handling never fires.
        if (fragment.gestureDetector.onTouchEvent(motionEvent)) {

            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.filter_sessions_tables);
            // The dialog is not cancelable, so back and outside touches do not close it; only its
            // buttons do.
            dialog.setCancelable(false);

            final TextView startDateView = dialog.findViewById(R.id.selectedStartingDateTV);
            final TextView endDateView = dialog.findViewById(R.id.selectedEndingDateTV);
            ImageButton resetStartDateButton = dialog.findViewById(R.id.resetStartingDateButton);
            ImageButton resetEndDateButton = dialog.findViewById(R.id.resetEndingDateButton);
            Button removeFiltersButton = dialog.findViewById(R.id.removeFiltersButton);
            final EditText sampleIdField = dialog.findViewById(R.id.sampleIdEditText);
            final EditText sampleNameField = dialog.findViewById(R.id.sampleNameEditText);
            ImageButton resetSampleIdButton = dialog.findViewById(R.id.resetSampleIdButton);
            ImageButton resetSampleNameButton = dialog.findViewById(R.id.resetSampleNameButton);
            Button applyFiltersButton = dialog.findViewById(R.id.okButton);
            Button closeFiltersButton = dialog.findViewById(R.id.cancelButton);

            // The pending dates are reset from the keys on every opening, so a date picked in an
            // earlier dialog that was closed without applying is discarded. An empty key is shown
            // as "-".
            if (!"".equals(fragment.filterKeyOne)) { // if start date is not empty
                fragment.pendingStartDate = fragment.filterKeyOne;
                startDateView.setText(fragment.filterKeyOne);
            }
            else {
                fragment.pendingStartDate = "";
                startDateView.setText("-");
            }
            if (!"".equals(fragment.filterKeyTwo)) { // if endDate is set
                fragment.pendingEndDate = fragment.filterKeyTwo;
                endDateView.setText(fragment.filterKeyTwo);
            }
            else {
                fragment.pendingEndDate = "";
                endDateView.setText("-");
            }
            // The sample fields show the current keys; edits reach the keys only through apply or
            // the clear buttons.
            sampleIdField.setText(fragment.filterKeyFour);
            sampleNameField.setText(fragment.filterKeyFive);

            // attach listeners to buttons
            ClearSampleIdClickListener clearSampleIdListener = new ClearSampleIdClickListener(this, sampleIdField);
            // Each opening creates new listener objects bound to this dialog's views and to this
            // listener.
            resetSampleIdButton.setOnClickListener(clearSampleIdListener);

            ClearSampleNameClickListener clearSampleNameListener = new ClearSampleNameClickListener(this, sampleNameField);
            resetSampleNameButton.setOnClickListener(clearSampleNameListener);

            StartDateClickListener startDateListener = new StartDateClickListener(this, startDateView);
            startDateView.setOnClickListener(startDateListener);

            ResetStartDateClickListener resetStartDateListener = new ResetStartDateClickListener(this, startDateView);
            resetStartDateButton.setOnClickListener(resetStartDateListener);

            EndDateClickListener endDateListener = new EndDateClickListener(this, endDateView);
            endDateView.setOnClickListener(endDateListener);

            ResetEndDateClickListener resetEndDateListener = new ResetEndDateClickListener(this, endDateView);
            resetEndDateButton.setOnClickListener(resetEndDateListener);

            RemoveFiltersClickListener removeFiltersListener = new RemoveFiltersClickListener(this, startDateView, endDateView, sampleIdField, sampleNameField, dialog);
            removeFiltersButton.setOnClickListener(removeFiltersListener);

            ApplyFiltersClickListener applyFiltersListener = new ApplyFiltersClickListener(this, sampleIdField, sampleNameField, dialog);
            applyFiltersButton.setOnClickListener(applyFiltersListener);

            CloseFilterDialogClickListener closeFilterDialogListener = new CloseFilterDialogClickListener(this, dialog);
            closeFiltersButton.setOnClickListener(closeFilterDialogListener);

            dialog.show();
        }
        return true;
    }
}
