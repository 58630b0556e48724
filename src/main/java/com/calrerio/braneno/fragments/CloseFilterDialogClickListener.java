/*
 * Closes the filter dialog without applying. It hides the soft keyboard through the hosting
 * HistoryExperimentResultActivity, which the cast requires, then dismisses the dialog.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.view.View;

import com.calrerio.braneno.activities.HistoryExperimentResultActivity;

class CloseFilterDialogClickListener implements View.OnClickListener {

    final Dialog dialog;
    final FilterTouchListener filterListener;

    CloseFilterDialogClickListener(FilterTouchListener filterListener, Dialog dialog) {
        this.filterListener = filterListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // hide soft keyboard
        ((HistoryExperimentResultActivity)filterListener.fragment.getActivity()).hideSoftKeyboard(v);

        dialog.dismiss();
    }
}
