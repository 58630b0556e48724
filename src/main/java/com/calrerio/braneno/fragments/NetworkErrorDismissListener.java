/*
 * Handles the Close button of the dialog shown by NetworkErrorDialogRunnable. A click only
 * dismisses that dialog.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class NetworkErrorDismissListener implements DialogInterface.OnClickListener {
    final NetworkErrorDialogRunnable outer;

    NetworkErrorDismissListener(NetworkErrorDialogRunnable networkErrorDialogRunnable) {
        this.outer = networkErrorDialogRunnable;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
