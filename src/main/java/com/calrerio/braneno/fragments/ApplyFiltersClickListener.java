/*
 * Commits the filter dialog's pending choices to the fragment when the apply button is clicked.
 * The date pickers store their dates on the fragment as pendingStartDate and pendingEndDate. This
 * class copies those dates and the two text fields into filterKeyOne, filterKeyTwo, filterKeyFour
 * and filterKeyFive. It then triggers fragment.runAsyncWithProgress, hides the keyboard and
 * dismisses the dialog.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.calrerio.braneno.activities.HistoryExperimentResultActivity;

class ApplyFiltersClickListener implements View.OnClickListener {

    final EditText sampleIdField;
    final EditText sampleNameField;
    final Dialog dialog;
    final FilterTouchListener filterListener;

    ApplyFiltersClickListener(FilterTouchListener filterListener, EditText sampleIdField, EditText sampleNameField, Dialog dialog) {
        this.filterListener = filterListener;
        this.sampleIdField = sampleIdField;
        this.sampleNameField = sampleNameField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // When exactly one date is set, the toast is posted through mainHandler and nothing is
        // committed. The dialog stays open so the range can be completed.
        if (("".equals(filterListener.fragment.pendingStartDate) && !"".equals(filterListener.fragment.pendingEndDate)) ||
                (!"".equals(filterListener.fragment.pendingStartDate) && "".equals(filterListener.fragment.pendingEndDate))) {
            // only one of the date fields was set. Show this in toast.
            filterListener.fragment.mainHandler.post(new DateOnlyOneToastRunnable(this));
        } else {
            // When both dates are empty, the date keys keep their values; the reset buttons clear
            // them directly.
            if (!"".equals(filterListener.fragment.pendingStartDate) &&
                    !"".equals(filterListener.fragment.pendingEndDate)) {
                filterListener.fragment.filterKeyOne = filterListener.fragment.pendingStartDate;
                filterListener.fragment.filterKeyTwo = filterListener.fragment.pendingEndDate;
            }

            // The text fields are copied even when empty, so an empty field clears that filter.
            String sampleIdStr = sampleIdField.getText().toString();
            filterListener.fragment.filterKeyFour = sampleIdStr;

            String sampleNameStr = sampleNameField.getText().toString();
            filterListener.fragment.filterKeyFive = sampleNameStr;

            // This is called only after every key is written. The cast below requires the fragment
            // to be hosted by HistoryExperimentResultActivity.
            filterListener.fragment.runAsyncWithProgress();

            // hide soft keyboard
            ((HistoryExperimentResultActivity)filterListener.fragment.getActivity()).hideSoftKeyboard(v);

            dialog.dismiss();
        }
    }
}
