package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

class HideResetCircleRunnable implements Runnable {
    final ResumeFragmentV2$10$1 outer;

    HideResetCircleRunnable(ResumeFragmentV2$10$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Changes a view, so this must run on the main thread.
        outer.this$1.this$0.resetCircleCanvas.setVisibility(View.GONE);
    }
}
