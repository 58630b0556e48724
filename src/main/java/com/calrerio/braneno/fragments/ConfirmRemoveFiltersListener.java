/*
 * Positive button of the remove-filters confirmation: it empties both date bounds, working and
 * committed, and both sample fields, then closes the filter dialog and reloads the history.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class ConfirmRemoveFiltersListener implements DialogInterface.OnClickListener {
    final HistoryFilterFragment.RemoveFiltersClickListener clickListener;

    ConfirmRemoveFiltersListener(final HistoryFilterFragment.RemoveFiltersClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The working copy (filterParameter) and the committed value (filterAnalysisName) are both
        // cleared, so a later open also shows "-".
        clickListener.touchListener.fragment.filterParameter = "";
        clickListener.touchListener.fragment.filterAnalysisName = "";
        clickListener.startDateView.setText("-");
        clickListener.touchListener.fragment.filterLocation = "";
        clickListener.touchListener.fragment.filterExperimentName = "";
        clickListener.endDateView.setText("-");

        clickListener.touchListener.fragment.filterDateFrom = "";
        clickListener.sampleIdView.setText(clickListener.touchListener.fragment.filterDateFrom);

        clickListener.touchListener.fragment.filterDateTo = "";
        clickListener.sampleNameView.setText(clickListener.touchListener.fragment.filterDateTo);

        // This dismisses the filter dialog held by the remove-filters listener, and the reload
        // runs only after every value is empty.
        clickListener.dialog.dismiss();
        clickListener.touchListener.fragment.reloadHistoryList(); // Reload history list
    }
}
