/*
 * Makes the fragment's noColorAnalysisTextView visible, the opposite of HideLoadingRunnable, as a
 * Runnable that can be posted to a handler.
 */
package com.calrerio.braneno.fragments;

import android.view.View;

class ShowLoadingRunnable implements Runnable {
    final HistoryFilterFragment fragment;

    ShowLoadingRunnable(final HistoryFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.noColorAnalysisTextView.setVisibility(View.VISIBLE);
    }
}
