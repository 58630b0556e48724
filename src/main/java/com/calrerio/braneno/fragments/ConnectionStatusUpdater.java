package com.calrerio.braneno.fragments;

import android.view.View;

import analysis.BoardCommands;

class ConnectionStatusUpdater implements Runnable {

    final OrdersFragment fragment;

    ConnectionStatusUpdater(OrdersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // If we are connected
        if (BoardCommands.connected) {
            fragment.offlineView.setVisibility(View.GONE);
            if (!fragment.connectionStatus.equals("online")) {
                fragment.connectionStatus = "online";
                fragment.loadOrderData();
            }
        } else {
            fragment.offlineView.setVisibility(View.VISIBLE);
            if (!fragment.connectionStatus.equals("offline")) {
                fragment.connectionStatus = "offline";
            }
        }
    }
}
