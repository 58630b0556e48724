package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

/**
 * Makes resetCircleCanvas visible. It touches a view, so it must run on the UI thread.
 */
class ShowCircleRunnable implements Runnable {

    final ResumeFragment$12$1 owner;

    ShowCircleRunnable(ResumeFragment$12$1 paramPdfCreationRunnable) {
        this.owner = paramPdfCreationRunnable;
    }

    @Override
    public void run() {
        this.owner.this$1.fragment.resetCircleCanvas.setVisibility(View.VISIBLE);
    }
}
