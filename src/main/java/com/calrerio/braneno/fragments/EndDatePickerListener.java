/*
 * Opens a themed date picker for the upper date bound, starting on today's date. The callback is a
 * HistoryFilterFragment.EndDateSetListener built with this listener, which gives it access to
 * endDateView and the fragment.
 */
package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.calrerio.braneno.R;

import java.util.Calendar;

class EndDatePickerListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final TextView endDateView;

    EndDatePickerListener(final FilterButtonTouchListener touchListener, final TextView endDateView) {
        this.touchListener = touchListener;
        this.endDateView = endDateView;
    }

    @Override
    public void onClick(final View view) {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so in March it
        // gives 2 and needs no adjustment.
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // date picker dialog
        final DatePickerDialog datePickerDialog = new DatePickerDialog(touchListener.fragment.context,
                R.style.DatePickerDialogTheme,
                new HistoryFilterFragment.EndDateSetListener(this),
                year, month, day);
        datePickerDialog.show();

    }
}
