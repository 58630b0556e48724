package com.calrerio.braneno.fragments;

/**
 * Runs after a retried orders load: it reapplies the table backgrounds, then closes the fragment's
 * wait dialog if it is still on screen.
 */
class ReloadOrdersRetry implements Runnable
{
    final OrdersFragment fragment;

    ReloadOrdersRetry(OrdersFragment ordersFragment)
    {
        this.fragment = ordersFragment;
    }

    public void run() {
        fragment.applyTableBackgrounds();
        if (fragment.waitDialog.isShowing()) {
            // Any exception from dismiss is printed and swallowed, so run ends normally and the
            // background update above stands.
            try {
                fragment.waitDialog.dismiss();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
}
