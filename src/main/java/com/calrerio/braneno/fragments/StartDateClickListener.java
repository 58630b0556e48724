/*
 * Opens a themed DatePickerDialog for the start of the date range when the start date view is
 * tapped. The picker starts at today's date, taken from Calendar.getInstance. A new
 * StartDateSetListener writes the chosen date back to the fragment and the view.
 */
package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.calrerio.braneno.R;

import java.util.Calendar;

class StartDateClickListener implements View.OnClickListener {

    final TextView startDateView;
    final FilterTouchListener filterListener;

    StartDateClickListener(FilterTouchListener filterListener, TextView startDateView) {
        this.filterListener = filterListener;
        this.startDateView = startDateView;
    }

    @Override
    public void onClick(View view) {
        // process to get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value is
        // passed through without adjustment.
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dp = new DatePickerDialog(filterListener.fragment.context, R.style.DatePickerDialogTheme, new StartDateSetListener(this), mYear, mMonth, mDay);
        dp.show();
    }
}
