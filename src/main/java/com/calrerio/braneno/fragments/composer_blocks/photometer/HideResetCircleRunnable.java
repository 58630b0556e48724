/*
 * Hides the resetCircleCanvas of the given PdfCreator's fragment with View.GONE, so the canvas
 * also stops taking layout space.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

class HideResetCircleRunnable implements Runnable {
    final PdfCreator outer;

    HideResetCircleRunnable(PdfCreator outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.resetCircleCanvas.setVisibility(View.GONE);
    }
}
