/*
 * Handles the filter dialog's cancel button by hiding the soft keyboard and then dismissing the
 * dialog, without copying the typed sample fields into the fragment's committed filter values.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.view.View;

import com.calrerio.braneno.activities.HistoryActivity;

class CancelFilterClickListener implements View.OnClickListener {
    final FilterButtonTouchListener touchListener;
    final Dialog dialog;

    CancelFilterClickListener(final FilterButtonTouchListener touchListener, final Dialog dialog) {
        this.touchListener = touchListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        // hide keyboard
        ((HistoryActivity) touchListener.fragment.getActivity()).hideSoftKeyboard(view);

        // close dialog
        dialog.dismiss();
    }
}
