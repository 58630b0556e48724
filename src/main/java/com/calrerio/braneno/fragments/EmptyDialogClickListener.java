/*
 * Button handler with an empty body, so its button only closes the alert dialog; it keeps the
 * CloudUploadTouchListener it was built with.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    final CloudUploadTouchListener cloudUploadListener;

    EmptyDialogClickListener(CloudUploadTouchListener cloudUploadListener) {
        this.cloudUploadListener = cloudUploadListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
