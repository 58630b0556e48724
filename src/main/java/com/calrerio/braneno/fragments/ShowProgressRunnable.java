/*
 * Sets up the LicenseCheckTask's progress dialog with the please-wait text, as indeterminate and
 * not cancelable, and shows it on the main thread. Any exception is only printed, so the task
 * still proceeds.
 */
package com.calrerio.braneno.fragments;

import com.calrerio.braneno.R;

class ShowProgressRunnable implements Runnable {
    final LicenseCheckTask outer;

    ShowProgressRunnable(LicenseCheckTask licenseCheckTask) {
        this.outer = licenseCheckTask;
    }

    public void run() {
        try {
            outer.progressDialog.setMessage(outer.outer.outer.fragment.getString(R.string.please_wait));
            outer.progressDialog.setIndeterminate(true);
            outer.progressDialog.setCancelable(false);
            outer.progressDialog.show();
            if (!outer.progressDialog.isShowing()) {
                outer.progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
