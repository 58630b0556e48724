/*
 * Closes the given progress dialog and then sets the fragment's no-analysis text. The text is
 * visible when the analysis history list is empty and gone otherwise. It touches views, so it must
 * run on the main thread.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.view.View;

class HistoryRefreshRunnable implements Runnable {
    final ProgressDialog progressDialog;
    final HistoryExperimentResultFragment fragment;

    HistoryRefreshRunnable(HistoryExperimentResultFragment historyExperimentResultFragment, ProgressDialog progressDialog) {
        this.fragment = historyExperimentResultFragment;
        this.progressDialog = progressDialog;
    }

    public void run() {
        progressDialog.dismiss();
        if (fragment.analysisHistory.getAnalysisHistoryList().size() == 0) {
            fragment.noColorAnalysisTextView.setVisibility(View.VISIBLE);
        } else {
            fragment.noColorAnalysisTextView.setVisibility(View.GONE);
        }
    }
}
