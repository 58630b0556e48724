/*
 * Handles a rejected order submission. It logs the status code and message to the file log, then
 * shows an alert with the generic microservice connection error. The alert's button only dismisses
 * it, leaving the user on the orders screen.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

import app.analysis.FileLogger;

class ShowOrderServiceError implements Runnable
{
    final SendOrderTouchListener sendOrderListener;
    final int statusCode;
    final String message;

    ShowOrderServiceError(SendOrderTouchListener sendOrderListener, int statusCode, String message)
    {
        this.sendOrderListener = sendOrderListener;
        this.statusCode = statusCode;
        this.message = message;
    }

    public void run() {
        String orderError = this.message;
        // For status 422 the logged text becomes the localized error string, so the log reads "422
        // : " plus that string. Any other status logs the server message as given, for example
        // "503 : unavailable".
        if (this.statusCode == 422) {
            orderError = sendOrderListener.fragment.getString(R.string.error);
        }
        FileLogger.error("OrdersFragment", "TEST_LICENSES ERROR sending the order: " + this.statusCode + " : " + orderError);
        // The alert always shows the generic connection error rather than orderError, so the
        // status detail reaches only the log.
        new AlertDialog.Builder(sendOrderListener.fragment.getActivity()).setTitle(sendOrderListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(sendOrderListener.fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(this.sendOrderListener.fragment.getActivity().getResources().getString(R.string.dialog_close), new DismissOrderServiceErrorListener(this)).create().show();
    }
}
