package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class StartDateSetListener implements DatePickerDialog.OnDateSetListener {
    final StartDatePickerListener clickListener;

    StartDateSetListener(final StartDatePickerListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // monthOfYear is zero-based, hence +1. Padding gives yyyy-MM-dd, e.g. monthOfYear 2 and
        // day 5 become "03" and "05".
        String m_month = "" + (monthOfYear + 1);
        String m_day = "" + dayOfMonth;

        if (m_month.length() == 1) {
            m_month = "0" + m_month;
        }

        if (m_day.length() == 1) {
            m_day = "0" + m_day;
        }

        // This is only pending. It becomes filterAnalysisName when OK is pressed with both dates
        // set.
        clickListener.touchListener.fragment.filterParameter = year + "-" + m_month + "-" + m_day;
        clickListener.startDateView.setText(clickListener.touchListener.fragment.filterParameter);
    }
}
