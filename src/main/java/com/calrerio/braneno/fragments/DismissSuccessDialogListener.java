/*
 * Closes the order success dialog when its close button is pressed; the fragment state was already
 * reset before this dialog appeared.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class DismissSuccessDialogListener implements DialogInterface.OnClickListener {
    final ShowOrderSuccess showSuccess;

    DismissSuccessDialogListener(ShowOrderSuccess showSuccess) {
        this.showSuccess = showSuccess;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
