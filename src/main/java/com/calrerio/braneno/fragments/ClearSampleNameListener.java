/*
 * Clears the sample name filter by emptying both the fragment's filterDateTo value and the visible
 * field.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.EditText;

class ClearSampleNameListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final EditText sampleNameEditText;

    ClearSampleNameListener(final FilterButtonTouchListener touchListener, final EditText sampleNameEditText) {
        this.touchListener = touchListener;
        this.sampleNameEditText = sampleNameEditText;
    }

    @Override
    public void onClick(View view) {
        // Clearing only the field would not last if the dialog is cancelled, because the next open
        // refills the field from filterDateTo.
        touchListener.fragment.filterDateTo = "";
        sampleNameEditText.setText("");
    }
}
