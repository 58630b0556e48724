/*
 * Posted to the main looper when the license service returns a status other than 200. It schedules
 * the error dialog and logs the code with a message.
 */
package com.calrerio.braneno.fragments;

import com.calrerio.braneno.R;

import app.analysis.FileLogger;

class ResponseErrorRunnable implements Runnable {
    final int responseCode;
    final String responseMessage;
    final LicenseCheckTask outer;

    ResponseErrorRunnable(LicenseCheckTask licenseCheckTask, int i,String responseMessage) {
        this.outer = licenseCheckTask;
        this.responseCode = i;
        this.responseMessage = responseMessage;
    }

    public void run() {
        // For 422, the logged message is the app's error string instead of the reason phrase; the
        // dialog text does not use it.
        String errMsg = responseCode == 422 ? outer.outer.outer.fragment.getString(R.string.error) : responseMessage;
        
        outer.outer.outer.fragment.mainHandler.post(new ShowErrorDialogRunnable(this));
        FileLogger.error(HistoryExperimentResultFragment.logTag, "TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " : " + errMsg);
    }
}
