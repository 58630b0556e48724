/*
 * Writes a failed gold-status lookup to the file log, using the fragment only to resolve a
 * localized message when the status calls for it.
 */
package com.calrerio.braneno.fragments;

import com.calrerio.braneno.R;

import app.analysis.FileLogger;

class LogGoldStatusError implements Runnable
{
    final OrdersFragment fragment;

    final int statusCode;
    final String message;

    LogGoldStatusError(OrdersFragment ordersFragment, int statusCode, String message)
    {
        this.fragment = ordersFragment;
        this.statusCode = statusCode;
        this.message = message;
    }

    public void run() {
        String goldError = this.message;
        // A 422 status swaps the server message for the localized error string. For example,
        // status 500 with message "down" logs "500 : down", while 422 logs "422 : " followed by
        // the error string.
        if (this.statusCode == 422) {
            goldError = fragment.getString(R.string.error);
        }
        FileLogger.error("OrdersFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + this.statusCode + " : " + goldError);
    }
}
