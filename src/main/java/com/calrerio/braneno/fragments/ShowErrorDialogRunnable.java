/*
 * Shows the generic microservice connection error dialog for a non-200 license reply, with a Close
 * button that dismisses it. It reaches the fragment through ResponseErrorRunnable,
 * LicenseCheckTask and both listeners. The stored status code and message are not displayed.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowErrorDialogRunnable implements Runnable {
    final ResponseErrorRunnable outer;

    ShowErrorDialogRunnable(ResponseErrorRunnable responseErrorRunnable) {
        this.outer = responseErrorRunnable;
    }

    public void run() {
        new AlertDialog.Builder(outer.outer.outer.outer.fragment.getActivity())
                .setTitle(outer.outer.outer.outer.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(outer.outer.outer.outer.fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(outer.outer.outer.outer.fragment.getActivity().getResources().getString(R.string.dialog_close), new ErrorDialogDismissListener(this))
                .create().show();
    }
}
