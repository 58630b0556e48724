/*
 * Negative-button handler for the remove-filters confirmation. It does nothing, so cancelling
 * leaves all filters untouched.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class CancelRemoveFiltersClickListener implements DialogInterface.OnClickListener {

    final RemoveFiltersClickListener removeListener;

    CancelRemoveFiltersClickListener(RemoveFiltersClickListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
