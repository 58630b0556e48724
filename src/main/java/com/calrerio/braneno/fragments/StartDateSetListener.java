/*
 * Stores the picked start date as fragment.pendingStartDate in year-month-day form and shows it in
 * the start date view. It becomes filterKeyOne only on apply.
 */
package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class StartDateSetListener implements DatePickerDialog.OnDateSetListener {

    final StartDateClickListener startDateListener;

    StartDateSetListener(StartDateClickListener startDateListener) {
        this.startDateListener = startDateListener;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, hence the +1; single digits get a leading zero, so
        // month 0 and day 7 give "01" and "07".
        String monthStr = (monthOfYear + 1) + "";
        String dayStr = (dayOfMonth) + "";
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        startDateListener.filterListener.fragment.pendingStartDate = year + "-" + monthStr + "-" + dayStr;
        startDateListener.startDateView.setText(startDateListener.filterListener.fragment.pendingStartDate);
    }
}
