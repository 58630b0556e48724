/*
 * Switches the orders screen into its offline state. The offline container and warning are shown,
 * and the five product tables and the order button are hidden. The wait dialog is closed if still
 * visible, and a long toast reports that the device is not online.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.braneno.R;

class ShowDeviceOfflineState implements Runnable
{
    final OrdersFragment fragment;

    ShowDeviceOfflineState(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        fragment.offlineContainer.setVisibility(View.VISIBLE);
        fragment.licensesTable.setVisibility(View.GONE);
        fragment.kitsTable.setVisibility(View.GONE);
        fragment.accessoriesTable.setVisibility(View.GONE);
        fragment.consumablesTable.setVisibility(View.GONE);
        fragment.servicesTable.setVisibility(View.GONE);
        fragment.offlineWarningView.setVisibility(View.VISIBLE);
        // Hiding the order button means no order can be started from this screen while it shows
        // the offline state.
        fragment.orderButton.setVisibility(View.GONE);
        if (fragment.waitDialog.isShowing()) {
            try {
                fragment.waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(fragment.getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
