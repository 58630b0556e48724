/*
 * OK button of the filter dialog. It rejects a date range with only one bound set. Otherwise it
 * commits the working dates and the typed sample fields to the fragment, reloads the history,
 * hides the keyboard and closes the dialog.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.calrerio.braneno.activities.HistoryActivity;

class OkFilterClickListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final EditText sampleIdEditText;
    final EditText sampleNameEditText;
    final Dialog dialog;

    OkFilterClickListener(final FilterButtonTouchListener touchListener, final EditText sampleIdEditText,
                          final EditText sampleNameEditText, final Dialog dialog) {
        this.touchListener = touchListener;
        this.sampleIdEditText = sampleIdEditText;
        this.sampleNameEditText = sampleNameEditText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        // Launch error message if only date from or to is set
        if ((!"".equals(touchListener.fragment.filterParameter)
                && "".equals(touchListener.fragment.filterLocation))
                || ("".equals(touchListener.fragment.filterParameter) && !"".equals(touchListener.fragment.filterLocation))) {

            // Exactly one working bound is non-empty here, for example a start date with the end
            // still "-". A toast is posted and the dialog stays open with nothing committed.
            touchListener.fragment.mainHandler.post(new DateFilterToastRunnable(this));

        } else {
            // Update analysis history filters values
            if (!"".equals(touchListener.fragment.filterParameter) && !"".equals(touchListener.fragment.filterLocation)) {
                // The bounds are committed only when both are set; when both are empty, the
                // committed date values keep whatever they held.
                touchListener.fragment.filterAnalysisName = touchListener.fragment.filterParameter;
                touchListener.fragment.filterExperimentName = touchListener.fragment.filterLocation;
            }

            // The sample values are copied exactly as typed, empty text included, before the
            // reload.
            final String sampleId = sampleIdEditText.getText().toString();
            touchListener.fragment.filterDateFrom = sampleId;
            final String sampleName = sampleNameEditText.getText().toString();
            touchListener.fragment.filterDateTo = sampleName;
            // Reload history list
            touchListener.fragment
                    .reloadHistoryList();

            // hide keyboard
            ((HistoryActivity) touchListener.fragment.getActivity()).hideSoftKeyboard(view);

            // Close dialog
            dialog.dismiss();
        }
    }
}
