/*
 * Hides the fragment's reset-circle canvas by setting it to GONE, reaching the fragment through
 * the owning PdfCreationRunnable's task.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

class HideCircleRunnable implements Runnable {

    final PdfCreationRunnable owner;

    HideCircleRunnable(PdfCreationRunnable pdfCreationRunnable) {
        this.owner = pdfCreationRunnable;
    }

    @Override
    public void run() {
        this.owner.task.fragment.resetCircleCanvas.setVisibility(View.GONE);
    }
}
