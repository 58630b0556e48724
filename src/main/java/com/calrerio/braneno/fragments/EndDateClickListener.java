/*
 * Opens a themed DatePickerDialog for the end of the date range when the end date view is tapped.
 * The picker starts at today's date, taken from Calendar.getInstance. A new EndDateSetListener
 * writes the chosen date back to the fragment and the view.
 */
package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.calrerio.braneno.R;

import java.util.Calendar;

class EndDateClickListener implements View.OnClickListener {

    final TextView endDateView;
    final FilterTouchListener filterListener;

    EndDateClickListener(FilterTouchListener filterListener, TextView endDateView) {
        this.filterListener = filterListener;
        this.endDateView = endDateView;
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
        DatePickerDialog dp = new DatePickerDialog(filterListener.fragment.context, R.style.DatePickerDialogTheme, new EndDateSetListener(this), mYear, mMonth, mDay);
        dp.show();
    }
}
