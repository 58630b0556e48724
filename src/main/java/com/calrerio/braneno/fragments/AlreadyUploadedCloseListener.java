/*
 * Handles the Close button of the already-uploaded dialog built by CloudUploadTouchListener. A
 * click does nothing beyond the dialog's own dismissal.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class AlreadyUploadedCloseListener implements DialogInterface.OnClickListener {
    final CloudUploadTouchListener outer;

    AlreadyUploadedCloseListener(CloudUploadTouchListener cloudUploadTouchListener) {
        this.outer = cloudUploadTouchListener;
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
