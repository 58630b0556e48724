/*
 * Clears the end date by emptying both fragment.pendingEndDate and the committed filterKeyTwo at
 * once and showing "-". The date filter is therefore dropped even if the dialog is closed without
 * applying.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.TextView;

class ResetEndDateClickListener implements View.OnClickListener {

    final TextView endDateView;
    final FilterTouchListener filterListener;

    ResetEndDateClickListener(FilterTouchListener filterListener, TextView endDateView) {
        this.filterListener = filterListener;
        this.endDateView = endDateView;
    }

    @Override
    public void onClick(View view) {
        filterListener.fragment.pendingEndDate = "";
        filterListener.fragment.filterKeyTwo = "";
        endDateView.setText("-");
    }
}
