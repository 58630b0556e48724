/*
 * Clears the start date by emptying both fragment.pendingStartDate and the committed filterKeyOne
 * at once and showing "-". The date filter is therefore dropped even if the dialog is closed
 * without applying.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.TextView;

class ResetStartDateClickListener implements View.OnClickListener {

    final TextView startDateView;
    final FilterTouchListener filterListener;

    ResetStartDateClickListener(FilterTouchListener filterListener, TextView startDateView) {
        this.filterListener = filterListener;
        this.startDateView = startDateView;
    }

    @Override
    public void onClick(View view) {
        filterListener.fragment.pendingStartDate = "";
        filterListener.fragment.filterKeyOne = "";
        startDateView.setText("-");
    }
}
