/*
 * A click handler whose onClick is empty. On an AlertDialog button the dialog still closes,
 * because those buttons dismiss their dialog by themselves.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

class NoOpDismissListener implements DialogInterface.OnClickListener {

    final SendOrderTouchListener sendOrderListener;

    NoOpDismissListener(SendOrderTouchListener sendOrderListener) {
        this.sendOrderListener = sendOrderListener;
    }
    public void onClick(DialogInterface dialog, int whichButton) {

    }
}
