package com.calrerio.braneno.activities;

import com.calrerio.braneno.R;

import app.analysis.FileLogger;

/**
 * Helper class to report an error of conditions retrieving from microservice.
 */
class ConditionsErrorReporter implements Runnable {

    /** The activity. */
    final HomeActivity activity;

    /** The status code. */
    final int statusCode;

    /** The message. */
    final String message;

    /**
     * Instantiates a new conditions error reporter.
     *
     * @param activity the activity
     * @param statusCode the status code
     * @param message the message
     */
    ConditionsErrorReporter(HomeActivity activity, int statusCode, String message) {
        // The values are captured at construction, so run logs the status and message as they were
        // when the error was reported.
        this.activity = activity;
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // log the error; for status 422 the generic error text is used
        String msg;
        if (statusCode == 422) {
            msg = this.activity.getString(R.string.error);
        } else {
            msg = message;
        }
        // This only writes to the log. Nothing is shown to the user, and the activity is used only
        // to resolve the string.
        FileLogger.error("HomeActivity", "TEST_ACCEPTED_CONDITIONS ERROR retrieving the user accepted conditions from microservice: " + statusCode + " : " + msg);
    }
}
