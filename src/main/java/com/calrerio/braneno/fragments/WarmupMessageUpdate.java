/*
 * Sets the monitoring dialog's text to the warm-up message with the remaining seconds, running on
 * the UI thread through WarmupCountdown.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;

import com.calrerio.braneno.R;

class WarmupMessageUpdate implements Runnable {
	final WarmupCountdown warmupCountdown;

	WarmupMessageUpdate(WarmupCountdown w) {
		warmupCountdown = w;
	}

	public void run() {
		ProgressDialog pd = warmupCountdown.fragment.monitoringDialog;
		pd.setMessage(warmupCountdown.fragment.getString(R.string.warmup_going_on, warmupCountdown.remainingSeconds));
	}
}
