/*
 * Runs on the fragment's main handler when building the license request fails in LicenseCheckTask.
 * It shows the same generic microservice connection error as ExceptionDialogRunnable, with a Close
 * button handled by NetworkErrorDismissListener.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class NetworkErrorDialogRunnable implements Runnable {
    final LicenseCheckTask outer;

    NetworkErrorDialogRunnable(LicenseCheckTask licenseCheckTask) {
        this.outer = licenseCheckTask;
    }

    public void run() {
        new AlertDialog.Builder(outer.outer.outer.fragment.getActivity())
                .setTitle(outer.outer.outer.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(outer.outer.outer.fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(outer.outer.outer.fragment.getActivity().getResources().getString(R.string.dialog_close), new NetworkErrorDismissListener(this))
                .create().show();
    }
}
