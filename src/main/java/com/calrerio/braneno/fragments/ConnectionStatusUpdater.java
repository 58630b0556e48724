/*
 * Runnable that keeps the orders screen in line with NetworkCommUtils.connected: it hides or shows
 * the offline banner and records the state in fragment.connectionState.
 */
package com.calrerio.braneno.fragments;

import android.view.View;

import app.analysis.NetworkCommUtils;

class ConnectionStatusUpdater implements Runnable {

    final OrdersFragment fragment;

    ConnectionStatusUpdater(OrdersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // If we are connected
        if (NetworkCommUtils.connected) {
            fragment.offlineContainer.setVisibility(View.GONE);
            // Orders are reloaded only on the switch to "online", so repeated runs while connected
            // do not refetch; connectionState must not be null here.
            if (!fragment.connectionState.equals("online")) {
                fragment.connectionState = "online";
                fragment.refreshOrders();
            }
        } else {
            fragment.offlineContainer.setVisibility(View.VISIBLE);
            if (!fragment.connectionState.equals("offline")) {
                fragment.connectionState = "offline";
            }
        }
    }
}
