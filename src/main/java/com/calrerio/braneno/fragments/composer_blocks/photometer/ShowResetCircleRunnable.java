/*
 * Makes the resetCircleCanvas of the given PdfCreator's fragment visible again, undoing
 * HideResetCircleRunnable's View.GONE.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

class ShowResetCircleRunnable implements Runnable {
    final PdfCreator outer;

    ShowResetCircleRunnable(PdfCreator outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.resetCircleCanvas.setVisibility(View.VISIBLE);
    }
}
