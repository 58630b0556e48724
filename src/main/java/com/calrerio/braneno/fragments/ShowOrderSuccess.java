package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

/**
 * After a sent order, refreshes the cart count, clears the comment and the form, and closes the
 * order dialog. It then confirms with a toast and an alert.
 */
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
        // The count comes from the fragment's orders list at run time. For example, three entries
        // give "(3)".
        sendOrderListener.fragment.cartCountView.setText("(" + sendOrderListener.fragment.orders.size() + ")");
        sendOrderListener.fragment.commentInput.setText("");
        sendOrderListener.fragment.resetOrderForm();
        dialog.dismiss();
        Toast.makeText(sendOrderListener.fragment.getContext(), sendOrderListener.fragment.getString(R.string.thanks_for_ordering), Toast.LENGTH_LONG).show();
        new AlertDialog.Builder(sendOrderListener.fragment.getActivity()).r(sendOrderListener.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).i(sendOrderListener.fragment.getString(R.string.thanks_for_ordering)).o(sendOrderListener.fragment.getActivity().getResources().getString(R.string.dialog_close), new DismissSuccessDialogListener(this)).a().show();
    }
}
