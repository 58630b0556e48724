package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

/**
 * Runnable that replaces the progress dialog with a timeout alert. Pressing close on the alert
 * finishes the hosting activity.
 */
class ShowTimeoutDialog implements Runnable
{
    final OrdersFragment fragment;

    ShowTimeoutDialog(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        if (fragment.progressDialog.isShowing()) {
            // A failed dismiss is only logged, so the alert is still shown.
            try {
                fragment.progressDialog.dismiss();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        new AlertDialog.Builder(fragment.getActivity()).r(fragment.getActivity().getResources().getString(R.string.analysis_back_title)).i(fragment.getString(R.string.connection_timeout)).o(fragment.getActivity().getResources().getString(R.string.dialog_close), new FinishActivityOnDismissListener(this)).a().show();
    }
}
