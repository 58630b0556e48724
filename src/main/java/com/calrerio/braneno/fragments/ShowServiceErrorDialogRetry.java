/*
 * Shows the generic microservice connection error for the retry path, with a close button that
 * finishes the fragment's activity. The wait dialog is left as it is.
 */
package com.calrerio.braneno.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class ShowServiceErrorDialogRetry implements Runnable
{
    final OrdersFragment fragment;

    ShowServiceErrorDialogRetry(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        new AlertDialog.Builder(fragment.getActivity()).setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new FinishActivityAfterServiceRetryListener(this)).create().show();
    }
}
