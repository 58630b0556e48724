/*
 * Clears the sample ID filter by emptying fragment.filterKeyFour and the text field at once. The
 * key therefore stays empty even if the dialog is then closed without applying.
 */
package com.calrerio.braneno.fragments;

import android.view.View;
import android.widget.EditText;

class ClearSampleIdClickListener implements View.OnClickListener {

    final EditText sampleIdField;
    final FilterTouchListener filterListener;

    ClearSampleIdClickListener(FilterTouchListener filterListener, EditText sampleIdField) {
        this.filterListener = filterListener;
        this.sampleIdField = sampleIdField;
    }

    @Override
    public void onClick(View view) {
        filterListener.fragment.filterKeyFour = "";
        sampleIdField.setText("");
    }
}
