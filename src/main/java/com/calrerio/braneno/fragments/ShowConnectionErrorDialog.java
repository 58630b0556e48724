package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

/**
 * Runnable for a connection failure. It hides the progress dialog, then shows an alert whose close
 * button finishes the activity.
 */
class ShowConnectionErrorDialog implements Runnable
{
    final OrdersFragment fragment;

    ShowConnectionErrorDialog(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        if (fragment.progressDialog.isShowing()) {
            try {
                fragment.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Failures while building or showing the alert are logged and swallowed, so run() never
        // throws.
        try {
            new AlertDialog.Builder(fragment.getActivity()).r(fragment.getActivity().getResources().getString(R.string.analysis_back_title)).i(fragment.getString(R.string.generic_connection_to_microservice_error)).o(fragment.getActivity().getResources().getString(R.string.dialog_close), new FinishActivityAfterConnectionErrorListener(this)).a().show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
