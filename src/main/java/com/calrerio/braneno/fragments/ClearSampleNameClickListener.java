/*
 * Clears the sample name filter by emptying fragment.filterKeyFive and the text field at once. The
 * key therefore stays empty even if the dialog is then closed without applying.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.EditText;

class ClearSampleNameClickListener implements View.OnClickListener {

    final EditText sampleNameField;
    final FilterTouchListener filterListener;

    ClearSampleNameClickListener(FilterTouchListener filterListener, EditText sampleNameField) {
        this.filterListener = filterListener;
        this.sampleNameField = sampleNameField;
    }

    @Override
    public void onClick(View view) {
        filterListener.fragment.filterKeyFive = "";
        sampleNameField.setText("");
    }
}
