/*
 * Handles the close button of the license error alert: it dismisses the alert, then finishes the
 * activity hosting the fragment held by that LicenseErrorDialog.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class CloseActivityListener implements DialogInterface.OnClickListener {

    final LicenseErrorDialog dialog;

    CloseActivityListener(LicenseErrorDialog licenseErrorDialog) {
        this.dialog = licenseErrorDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        dialog.fragment.getActivity().finish();
    }
}
