/*
 * Negative button of the remove-filters confirmation; choosing it runs no code here, so the filter
 * values and the filter dialog stay as they were.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class CancelRemoveFiltersListener implements DialogInterface.OnClickListener {
    final HistoryFilterFragment.RemoveFiltersClickListener clickListener;

    CancelRemoveFiltersListener(final HistoryFilterFragment.RemoveFiltersClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
