/*
 * Handles the close button of the retry variant of the service error dialog: the dialog is
 * dismissed, then the orders fragment's host activity is finished, so the failure ends the screen.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class FinishActivityAfterServiceRetryListener implements DialogInterface.OnClickListener
{
    final ShowServiceErrorDialogRetry showServiceErrorDialogRetry;

    FinishActivityAfterServiceRetryListener(ShowServiceErrorDialogRetry showServiceErrorDialogRetry)
    {
        this.showServiceErrorDialogRetry = showServiceErrorDialogRetry;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        // The activity is reached through the runnable that built the dialog, which holds the
        // fragment.
        showServiceErrorDialogRetry.fragment.getActivity().finish();
    }
}
