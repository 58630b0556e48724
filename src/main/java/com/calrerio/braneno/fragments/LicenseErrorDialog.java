/*
 * Runnable that reports a failed license retrieval: it logs the code and message, closes the
 * fragment's loading dialog if it is showing, and opens an alert whose close button, through
 * CloseActivityListener, ends the activity.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

import app.analysis.FileLogger;

class LicenseErrorDialog implements Runnable {

    final OrdersFragment fragment;
    final int errorCode;
    final String errorMessage;

    LicenseErrorDialog(OrdersFragment fragment, int errorCode, String errorMessage) {
        this.fragment = fragment;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        String theErrorMessage = errorMessage;

        // Code 422 swaps the message for the error string resource. Either way this text only
        // reaches the log, because the alert shows a fixed connection-error message.
        if (errorCode == 422) {
            theErrorMessage = fragment.getString(R.string.error);
        }

        FileLogger.error("OrdersFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + errorCode + " : " + theErrorMessage);

        // On error I stop the progress dialog
        if (fragment.loadingDialog.isShowing()) {
            // The dismiss is guarded so that a failing dismiss is only printed and the alert below
            // still opens.
            try {
                fragment.loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new CloseActivityListener(this))
                .create()
                .show();
    }
}
