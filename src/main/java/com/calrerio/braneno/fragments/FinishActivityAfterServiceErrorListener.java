/*
 * Handles the close button of the service error dialog: the dialog is dismissed, then the orders
 * fragment's host activity is finished, so a service failure ends this screen.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class FinishActivityAfterServiceErrorListener implements DialogInterface.OnClickListener
{
    final ShowServiceErrorDialog showServiceErrorDialog;

    FinishActivityAfterServiceErrorListener(ShowServiceErrorDialog showServiceErrorDialog)
    {
        this.showServiceErrorDialog = showServiceErrorDialog;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        showServiceErrorDialog.fragment.getActivity().finish();
    }
}
