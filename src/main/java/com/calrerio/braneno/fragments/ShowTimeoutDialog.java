/*
 * Reports a connection timeout. The wait dialog is closed if it is still showing, then an alert
 * with the connection timeout message appears. Its close button finishes the host activity through
 * FinishActivityOnDismissListener.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowTimeoutDialog implements Runnable
{
    final OrdersFragment fragment;

    ShowTimeoutDialog(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        // The wait dialog is closed before the alert so only the timeout message remains. A
        // dismiss failure is printed and the alert is still shown.
        if (fragment.waitDialog.isShowing()) {
            try {
                fragment.waitDialog.dismiss();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        new AlertDialog.Builder(fragment.getActivity()).setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(fragment.getString(R.string.connection_timeout)).setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new FinishActivityOnDismissListener(this)).create().show();
    }
}
