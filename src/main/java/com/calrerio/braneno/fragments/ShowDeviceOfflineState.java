package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.braneno.R;

/**
 * Runnable that switches the screen to its offline state. It hides the order views and tells the
 * user with a long toast.
 */
class ShowDeviceOfflineState implements Runnable
{
    final OrdersFragment fragment;

    ShowDeviceOfflineState(OrdersFragment orderFragment)
    {
        this.fragment = orderFragment;
    }

    public void run() {
        fragment.offlineLayout.setVisibility(View.VISIBLE);
        fragment.ordersListView.setVisibility(View.GONE);
        fragment.orderSummaryView.setVisibility(View.GONE);
        fragment.checkoutView.setVisibility(View.GONE);
        fragment.emptyView.setVisibility(View.GONE);
        fragment.errorView.setVisibility(View.GONE);
        // The loading view stays visible alongside the offline layout, and every other content
        // view is hidden.
        fragment.loadingView.setVisibility(View.VISIBLE);
        fragment.cartCountView.setVisibility(View.GONE);
        if (fragment.progressDialog.isShowing()) {
            try {
                fragment.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(fragment.getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
