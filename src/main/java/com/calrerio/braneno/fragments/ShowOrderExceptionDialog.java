/*
 * Reports an exception raised while sending an order. It shows an alert whose message is the
 * localized error text followed by the exception's message, with a close button that only
 * dismisses it.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowOrderExceptionDialog implements Runnable
{
    final SendOrderTouchListener sendOrderListener;

    final Exception e;

    ShowOrderExceptionDialog(SendOrderTouchListener sendOrderListener, Exception e) {
        this.sendOrderListener = sendOrderListener;
        this.e = e;
    }

    public void run() {
        // The message reads as the error string, then ": ", then e.getMessage(); by Java string
        // concatenation a null message appears as the word null.
        new AlertDialog.Builder(sendOrderListener.fragment.getActivity()).setTitle(sendOrderListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(sendOrderListener.fragment.getString(R.string.error) + ": " + e.getMessage()).setPositiveButton(sendOrderListener.fragment.getActivity().getResources().getString(R.string.dialog_close), new DismissOrderExceptionListener(this)).create().show();
    }
}
