/*
 * Clears the upper date bound at once, both the working copy and the committed
 * filterExperimentName, and shows "-". The clear stays in effect even if the dialog is later
 * cancelled.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.TextView;

class ResetEndDateListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final TextView endDateView;

    ResetEndDateListener(final FilterButtonTouchListener touchListener, final TextView endDateView) {
        this.touchListener = touchListener;
        this.endDateView = endDateView;
    }

    @Override
    public void onClick(View view) {
        touchListener.fragment.filterLocation = "";
        touchListener.fragment.filterExperimentName = "";
        endDateView.setText("-");
    }
}
