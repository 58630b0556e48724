/*
 * Posted by LicenseCheckTask when the device is offline. It closes the task's progress dialog and
 * shows a long toast saying the device is not online.
 */
package com.calrerio.braneno.fragments;

import android.widget.Toast;

import com.calrerio.braneno.R;

class DeviceOfflineToastRunnable implements Runnable {
    final LicenseCheckTask outer;

    DeviceOfflineToastRunnable(LicenseCheckTask licenseCheckTask) {
        this.outer = licenseCheckTask;
    }

    public void run() {
        // A failure to dismiss is only printed, so the toast still appears.
        try {
            outer.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(outer.outer.outer.fragment.getActivity().getApplicationContext(), R.string.upload_error_device_not_online, Toast.LENGTH_LONG).show();
    }
}
