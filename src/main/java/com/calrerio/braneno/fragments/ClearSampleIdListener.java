/*
 * Clears the sample id filter by emptying both the fragment's filterDateFrom value and the visible
 * field.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.EditText;

class ClearSampleIdListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final EditText sampleIdEditText;

    ClearSampleIdListener(final FilterButtonTouchListener touchListener, final EditText sampleIdEditText) {
        this.touchListener = touchListener;
        this.sampleIdEditText = sampleIdEditText;
    }

    @Override
    public void onClick(View view) {
        // Clearing only the field would not last if the dialog is cancelled, because the next open
        // refills the field from filterDateFrom.
        touchListener.fragment.filterDateFrom = "";
        sampleIdEditText.setText("");
    }
}
