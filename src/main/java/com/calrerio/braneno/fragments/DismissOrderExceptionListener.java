/*
 * Closes the order exception dialog when its button is pressed, and does nothing else, so the
 * orders screen stays open after a failed send.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class DismissOrderExceptionListener implements DialogInterface.OnClickListener {
    final ShowOrderExceptionDialog showException;

    DismissOrderExceptionListener(ShowOrderExceptionDialog showException) {
        this.showException = showException;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
