/*
 * Stores the picked end date as fragment.pendingEndDate in year-month-day form and shows it in the
 * end date view. It becomes filterKeyTwo only on apply.
 */
package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class EndDateSetListener implements DatePickerDialog.OnDateSetListener {

    final EndDateClickListener endDateListener;

    EndDateSetListener(EndDateClickListener endDateListener) {
        this.endDateListener = endDateListener;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, hence the +1; single digits get a leading zero, so
        // month 8 and day 3 give "09" and "03".
        String monthStr = (monthOfYear + 1) + "";
        String dayStr = (dayOfMonth) + "";
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        endDateListener.filterListener.fragment.pendingEndDate = year + "-" + monthStr + "-" + dayStr;
        endDateListener.endDateView.setText(endDateListener.filterListener.fragment.pendingEndDate);
    }
}
