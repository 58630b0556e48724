package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

/**
 * Asks for confirmation before clearing every filter. It keeps the filter dialog's views so the
 * confirm handler can reset them and close that dialog.
 */
class RemoveFiltersClickListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final TextView startDateView;
    final TextView endDateView;
    final EditText sampleIdView;
    final EditText sampleNameView;
    final Dialog dialog;

    RemoveFiltersClickListener(final FilterButtonTouchListener touchListener, final TextView startDateView,
                               final TextView endDateView, final EditText sampleIdView,
                               final EditText sampleNameView, final Dialog dialog) {
        this.touchListener = touchListener;
        this.startDateView = startDateView;
        this.endDateView = endDateView;
        this.sampleIdView = sampleIdView;
        this.sampleNameView = sampleNameView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(touchListener.fragment.context);
        builder.setMessage(touchListener.fragment.getString(R.string.remove_filters_confirm))
                .setPositiveButton(touchListener.fragment.getString(R.string.dialog_yes), new ConfirmRemoveFiltersListener(this))
                .setNegativeButton(touchListener.fragment.getString(R.string.dialog_cancel),
                        new CancelRemoveFiltersListener(this));
        // This local AlertDialog shadows the dialog field. The field holds the filter dialog,
        // which the confirm handler closes, not this alert.
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
