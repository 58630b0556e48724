/*
 * Clears the lower date bound at once, both the working copy and the committed filterAnalysisName,
 * and shows "-". The clear stays in effect even if the dialog is later cancelled.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.TextView;

class ResetStartDateListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final TextView startDateView;

    ResetStartDateListener(final FilterButtonTouchListener touchListener, final TextView startDateView) {
        this.touchListener = touchListener;
        this.startDateView = startDateView;
    }

    @Override
    public void onClick(View view) {
        touchListener.fragment.filterParameter = "";
        touchListener.fragment.filterAnalysisName = "";
        startDateView.setText("-");
    }
}
