package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

class ShowResetCircleRunnable implements Runnable {
    final ResumeFragmentV2$10$1 outer;

    ShowResetCircleRunnable(ResumeFragmentV2$10$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Undoes the GONE set by HideResetCircleRunnable; must run on the main thread.
        outer.this$1.this$0.resetCircleCanvas.setVisibility(View.VISIBLE);
    }
}
