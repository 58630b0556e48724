/*
 * Positive-button handler for the remove-filters confirmation. It empties the pending dates, the
 * date keys and the sample keys on the fragment. It shows "-" in both date views and blanks both
 * fields through the views that RemoveFiltersClickListener holds, then dismisses the filter dialog
 * and triggers runAsyncWithProgress.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class ConfirmRemoveFiltersClickListener implements DialogInterface.OnClickListener {

    final RemoveFiltersClickListener removeListener;

    ConfirmRemoveFiltersClickListener(RemoveFiltersClickListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        removeListener.filterListener.fragment.pendingStartDate = "";
        removeListener.filterListener.fragment.filterKeyOne = "";
        removeListener.startDateView.setText("-");
        removeListener.filterListener.fragment.pendingEndDate = "";
        removeListener.filterListener.fragment.filterKeyTwo = "";
        removeListener.endDateView.setText("-");
        removeListener.filterListener.fragment.filterKeyFour = "";
        // The field is set from the key just cleared, so field and key match.
        removeListener.sampleIdField.setText(removeListener.filterListener.fragment.filterKeyFour);
        removeListener.filterListener.fragment.filterKeyFive = "";
        removeListener.sampleNameField.setText(removeListener.filterListener.fragment.filterKeyFive);

        removeListener.dialog.dismiss();

        removeListener.filterListener.fragment.runAsyncWithProgress();
    }
}
