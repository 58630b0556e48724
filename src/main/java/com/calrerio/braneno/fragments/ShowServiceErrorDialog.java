/*
 * Shows the generic microservice connection error on the fragment's activity, with a close button
 * that finishes that activity. Unlike the connection error runnable, it leaves the wait dialog as
 * it is.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowServiceErrorDialog implements Runnable
{
    final OrdersFragment fragment;

    ShowServiceErrorDialog(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        new AlertDialog.Builder(fragment.getActivity()).setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new FinishActivityAfterServiceErrorListener(this)).create().show();
    }
}
