/*
 * Closes the order service error dialog on a button press and does nothing else, so the orders
 * screen stays open after a rejected order.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class DismissOrderServiceErrorListener implements DialogInterface.OnClickListener {
    final ShowOrderServiceError showServiceError;

    DismissOrderServiceErrorListener(ShowOrderServiceError showServiceError) {
        this.showServiceError = showServiceError;
    }
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
