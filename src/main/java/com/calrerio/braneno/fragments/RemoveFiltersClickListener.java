/*
 * Handles the remove-filters button by asking for confirmation in an AlertDialog built on the
 * fragment's context. It keeps the filter dialog's date views, sample fields and the dialog
 * itself, so that ConfirmRemoveFiltersClickListener can reset them through this object.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class RemoveFiltersClickListener implements View.OnClickListener {

    final TextView startDateView;
    final TextView endDateView;
    final EditText sampleIdField;
    final EditText sampleNameField;
    final Dialog dialog;
    final FilterTouchListener filterListener;

    RemoveFiltersClickListener(FilterTouchListener filterListener, TextView startDateView, TextView endDateView, EditText sampleIdField, EditText sampleNameField, Dialog dialog) {
        this.filterListener = filterListener;
        this.startDateView = startDateView;
        this.endDateView = endDateView;
        this.sampleIdField = sampleIdField;
        this.sampleNameField = sampleNameField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Nothing is cleared here; all resetting waits for the positive button, and the negative
        // button's handler changes nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(filterListener.fragment.context);
        builder.setMessage(filterListener.fragment.getString(R.string.remove_filters_confirm))
                .setPositiveButton(filterListener.fragment.getString(R.string.dialog_yes), new ConfirmRemoveFiltersClickListener(this))
                .setNegativeButton(filterListener.fragment.getString(R.string.dialog_cancel), new CancelRemoveFiltersClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
