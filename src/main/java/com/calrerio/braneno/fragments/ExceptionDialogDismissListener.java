/*
 * Handles the Close button of the dialog built by ExceptionDialogRunnable. A click only dismisses
 * that dialog.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class ExceptionDialogDismissListener implements DialogInterface.OnClickListener {
    final ExceptionDialogRunnable outer;

    ExceptionDialogDismissListener(ExceptionDialogRunnable exceptionDialogRunnable) {
        this.outer = exceptionDialogRunnable;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
