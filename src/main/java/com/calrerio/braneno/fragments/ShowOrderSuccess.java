/*
 * Runs after an order is accepted. It updates the order button's counter from orderItems, clears
 * the notes field, asks the fragment to reload its orders and closes the dialog passed in. It then
 * confirms the order with both a long toast and an alert carrying the thanks message.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowOrderSuccess implements Runnable
{
    final SendOrderTouchListener sendOrderListener;
    final Dialog dialog;

    ShowOrderSuccess(SendOrderTouchListener sendOrderTouchListener, Dialog dialog)
    {
        this.sendOrderListener = sendOrderTouchListener;
        this.dialog = dialog;
    }

    public void run() {
        // The label is only the item count in parentheses; for example, three entries in
        // orderItems give "(3)".
        sendOrderListener.fragment.orderButton.setText("(" + sendOrderListener.fragment.orderItems.size() + ")");
        sendOrderListener.fragment.notesField.setText("");
        sendOrderListener.fragment.refreshOrders();
        // The caller's dialog is closed only after the fragment's button, notes and orders have
        // been reset.
        dialog.dismiss();
        Toast.makeText(sendOrderListener.fragment.getContext(), sendOrderListener.fragment.getString(R.string.thanks_for_ordering), Toast.LENGTH_LONG).show();
        new AlertDialog.Builder(sendOrderListener.fragment.getActivity()).setTitle(sendOrderListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(sendOrderListener.fragment.getString(R.string.thanks_for_ordering)).setPositiveButton(sendOrderListener.fragment.getActivity().getResources().getString(R.string.dialog_close), new DismissSuccessDialogListener(this)).create().show();
    }
}
