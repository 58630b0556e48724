/*
 * Handles the Close button of the error dialog built by ShowErrorDialogRunnable. A click only
 * dismisses that dialog.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class ErrorDialogDismissListener implements DialogInterface.OnClickListener {
    final ShowErrorDialogRunnable outer;

    ErrorDialogDismissListener(ShowErrorDialogRunnable showErrorDialogRunnable) {
        this.outer = showErrorDialogRunnable;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
