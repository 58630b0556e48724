/*
 * Handles the close button of the connection error dialog: the dialog is dismissed, then the
 * activity hosting the orders fragment is finished, so the user leaves the orders screen.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class FinishActivityAfterConnectionErrorListener implements DialogInterface.OnClickListener
{
    final ShowConnectionErrorDialog showConnectionErrorDialog;

    FinishActivityAfterConnectionErrorListener(ShowConnectionErrorDialog showConnectionErrorDialog)
    {
        this.showConnectionErrorDialog = showConnectionErrorDialog;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // The dialog is dismissed before the activity finishes, so its window is closed explicitly
        // rather than left to the activity's teardown.
        dialog.dismiss();
        showConnectionErrorDialog.fragment.getActivity().finish();
    }
}
