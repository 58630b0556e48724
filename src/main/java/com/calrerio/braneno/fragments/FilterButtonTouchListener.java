/*
 * Touch handler for the history filter button that tints the button while pressed. When the
 * fragment's gesture detector accepts an event, it builds and shows the filter dialog, filled from
 * the fragment's filter fields. Each button in the dialog gets a listener that holds a reference
 * to this object and reaches the fragment's state through its fragment field. filterParameter and
 * filterLocation are working copies of the two date bounds, and OK commits them into
 * filterAnalysisName and filterExperimentName.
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

class FilterButtonTouchListener implements View.OnTouchListener {
    final HistoryFilterFragment fragment;

    FilterButtonTouchListener(final HistoryFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View views, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The casts require this listener to be attached only to a Button. UP and CANCEL
                // both clear the tint, so it never stays on after the finger leaves.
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
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            // requestWindowFeature must run before setContentView, or Android throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.filter_sessions_tables);
            // The dialog is not cancelable, so back or an outside tap cannot close it; only OK
            // with a valid range, cancel, or a confirmed remove-filters dismisses it.
            dialog.setCancelable(false);
            final TextView startDateView = dialog.findViewById(R.id.selectedStartingDateTV);
            final TextView endDateView = dialog.findViewById(R.id.selectedEndingDateTV);
            final ImageButton resetStartDateButton = dialog.findViewById(R.id.resetStartingDateButton);
            final ImageButton resetEndDateButton = dialog.findViewById(R.id.resetEndingDateButton);
            final Button removeFiltersButton = dialog.findViewById(R.id.removeFiltersButton);
            final EditText sampleIdEditText = dialog.findViewById(R.id.sampleIdEditText);
            final EditText sampleNameEditText = dialog.findViewById(R.id.sampleNameEditText);
            final ImageButton resetSampleIdButton = dialog.findViewById(R.id.resetSampleIdButton);
            final ImageButton resetSampleNameButton = dialog.findViewById(R.id.resetSampleNameButton);
            final Button okButton = dialog.findViewById(R.id.okButton);
            final Button cancelButton = dialog.findViewById(R.id.cancelButton);
            // The working copies are reset from the committed values on every open, so a working
            // value left by a cancelled session is replaced. For example, an empty committed name
            // shows "-" and sets filterParameter to "".
            if (!"".equals(fragment.filterAnalysisName)) {
                fragment.filterParameter = fragment.filterAnalysisName;
                startDateView.setText(fragment.filterAnalysisName);
            } else {
                fragment.filterParameter = "";
                startDateView.setText("-");
            }
            if (!"".equals(fragment.filterExperimentName)) {
                fragment.filterLocation = fragment.filterExperimentName;
                endDateView.setText(fragment.filterExperimentName);
            } else {
                fragment.filterLocation = "";
                endDateView.setText("-");
            }

            // add sample id and sample name values
            sampleIdEditText.setText(fragment.filterDateFrom);
            sampleNameEditText.setText(fragment.filterDateTo);

            resetSampleIdButton.setOnClickListener(new ClearSampleIdListener(this, sampleIdEditText));
            resetSampleNameButton.setOnClickListener(new ClearSampleNameListener(this, sampleNameEditText));

            startDateView.setOnClickListener(new StartDatePickerListener(this, startDateView));

            resetStartDateButton.setOnClickListener(new ResetStartDateListener(this, startDateView));

            endDateView.setOnClickListener(new EndDatePickerListener(this, endDateView));

            resetEndDateButton.setOnClickListener(new ResetEndDateListener(this, endDateView));

            removeFiltersButton.setOnClickListener(new HistoryFilterFragment.RemoveFiltersClickListener(this, startDateView, endDateView,
                    sampleIdEditText, sampleNameEditText, dialog));

            okButton.setOnClickListener(new OkFilterClickListener(this, sampleIdEditText, sampleNameEditText, dialog));

            cancelButton.setOnClickListener(new CancelFilterClickListener(this, dialog));
            dialog.show();
        }
        // Returning true consumes every event, so the button's own click handling never runs.
        return true;
    }
}
