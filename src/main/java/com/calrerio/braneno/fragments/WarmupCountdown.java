/*
 * Holds one warm-up countdown step and passes its dialog update to the activity's UI thread.
 */
package com.calrerio.braneno.fragments;

class WarmupCountdown implements Runnable {
	final SourceMonitorFragment fragment;
	final long remainingSeconds;
	WarmupCountdown(SourceMonitorFragment f, long seconds) {
		fragment = f;
		remainingSeconds = seconds;
	}
	
	public void run() {
		fragment.activity.runOnUiThread(new WarmupMessageUpdate(this));
	}
}
