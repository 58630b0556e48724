/*
 * Handles the Close button of the already-uploaded dialog built by CloudUploadConfirmListener. A
 * click does nothing beyond the dialog's own dismissal.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class UploadedDialogSkipListener implements DialogInterface.OnClickListener {
    final CloudUploadConfirmListener outer;

    UploadedDialogSkipListener(CloudUploadConfirmListener cloudUploadConfirmListener) {
        this.outer = cloudUploadConfirmListener;
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
