/*
 * Hides the fragment's noColorAnalysisTextView, undoing ShowLoadingRunnable, as a Runnable that
 * can be posted to a handler.
 */
package com.calrerio.braneno.fragments;

import android.view.View;

class HideLoadingRunnable implements Runnable {
    final HistoryFilterFragment fragment;

    HideLoadingRunnable(final HistoryFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.noColorAnalysisTextView.setVisibility(View.GONE);
    }
}
