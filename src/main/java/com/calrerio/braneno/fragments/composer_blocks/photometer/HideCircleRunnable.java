package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

/**
 * Hides resetCircleCanvas. It touches a view, so it must run on the UI thread.
 */
class HideCircleRunnable implements Runnable {

    final ResumeFragment$12$1 owner;

    HideCircleRunnable(ResumeFragment$12$1 paramPdfCreationRunnable) {
        this.owner = paramPdfCreationRunnable;
    }

    @Override
    public void run() {
        this.owner.this$1.fragment.resetCircleCanvas.setVisibility(View.GONE);
    }
}
