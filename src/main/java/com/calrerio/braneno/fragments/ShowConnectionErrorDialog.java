/*
 * Reports a connection failure. The wait dialog is closed if it is showing, then an alert with the
 * generic microservice connection error is shown on the fragment's activity. Its close button
 * finishes that activity through FinishActivityAfterConnectionErrorListener.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowConnectionErrorDialog implements Runnable
{
    final OrdersFragment fragment;

    ShowConnectionErrorDialog(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        // The wait dialog is closed first so it does not remain over the error alert.
        if (fragment.waitDialog.isShowing()) {
            try {
                fragment.waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The alert is guarded separately from the dismiss above, so an exception while building
        // or showing it is printed and does not leave run.
        try {
            new AlertDialog.Builder(fragment.getActivity()).setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new FinishActivityAfterConnectionErrorListener(this)).create().show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
