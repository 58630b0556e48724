/*
 * Handles the close button of the connection timeout dialog: the dialog is dismissed, then the
 * orders fragment's host activity is finished, ending the screen.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class FinishActivityOnDismissListener implements DialogInterface.OnClickListener
{
    final ShowTimeoutDialog showTimeoutDialog;

    FinishActivityOnDismissListener(ShowTimeoutDialog showTimeoutDialog)
    {
        this.showTimeoutDialog = showTimeoutDialog;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        showTimeoutDialog.fragment.getActivity().finish();
    }
}
