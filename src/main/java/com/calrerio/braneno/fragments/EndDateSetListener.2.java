package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class EndDateSetListener implements DatePickerDialog.OnDateSetListener {
    final EndDatePickerListener clickListener;

    EndDateSetListener(final EndDatePickerListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // monthOfYear is zero-based, hence +1. Padding gives yyyy-MM-dd, e.g. monthOfYear 10 and
        // day 7 become "11" and "07".
        String m_month = "" + (monthOfYear + 1);
        String m_day = "" + dayOfMonth;

        if (m_month.length() == 1) {
            m_month = "0" + m_month;
        }

        if (m_day.length() == 1) {
            m_day = "0" + m_day;
        }

        // This is only pending. It becomes filterExperimentName when OK is pressed with both dates
        // set.
        clickListener.touchListener.fragment.filterLocation = year + "-" + m_month + "-" + m_day;
        clickListener.endDateView.setText(clickListener.touchListener.fragment.filterLocation);
    }
}
