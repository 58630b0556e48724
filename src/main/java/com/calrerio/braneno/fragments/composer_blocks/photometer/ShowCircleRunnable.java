/*
 * Makes the fragment's reset-circle canvas visible again, reaching it through the owning
 * PdfCreationRunnable's task; it is the counterpart of HideCircleRunnable.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.view.View;

class ShowCircleRunnable implements Runnable {

    final PdfCreationRunnable owner;

    ShowCircleRunnable(PdfCreationRunnable pdfCreationRunnable) {
        this.owner = pdfCreationRunnable;
    }

    @Override
    public void run() {
        this.owner.task.fragment.resetCircleCanvas.setVisibility(View.VISIBLE);
    }
}
