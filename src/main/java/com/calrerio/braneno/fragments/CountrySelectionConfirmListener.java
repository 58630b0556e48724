/*
 * Runs when the country choice is confirmed: it stores the picker's country code on the user,
 * saves it for the session's user id, refreshes the fragment on success and closes the outer
 * dialog.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

import app.analysis.FileLogger;
import app.db.MainDbDataSource;

class CountrySelectionConfirmListener implements DialogInterface.OnClickListener {
    final CountryPickerTouchListener touchListener;

    CountrySelectionConfirmListener(final CountryPickerTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        final String selectedCountryNameCode =
                touchListener.countryPicker.getSelectedCountryNameCode();
        FileLogger.debug(HomeFragment.class.getSimpleName(),
                "selectedCountryNameCode = " + selectedCountryNameCode + " ; " +
                        "selectedCountryName = " + touchListener.countryPicker.getSelectedCountryName() + " ; " +
                        "selectedCountryFlag = " + touchListener.countryPicker.getSelectedCountryFlagResourceId());
        // The in-memory user gets the new code before the database write, so it keeps that code
        // even if the write fails.
        touchListener.user.setCountry(selectedCountryNameCode);

        // Save and update user in db
        final MainDbDataSource database = touchListener.fragment.database;
        // A result of -1L counts as a failed update, and any other value counts as success.
        if (database
                .updateUserCountry(touchListener.user, touchListener.session.getmUserId()) != -1L) {
            FileLogger.debug(HomeFragment.class.getSimpleName(), "User updated successfully.");
            try {
                touchListener.fragment.updateUserCountry(selectedCountryNameCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FileLogger.error(HomeFragment.class.getSimpleName(), "An error occurred while updating user in db!");
        }
        // The outer country dialog is dismissed whether or not the update succeeded, and a failure
        // here is logged rather than thrown.
        try {
            touchListener.dialog.dismiss();  // Dismiss dialog
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error(HomeFragment.class.getSimpleName(), "Error dismissing Dialog");
        }
    }
}
