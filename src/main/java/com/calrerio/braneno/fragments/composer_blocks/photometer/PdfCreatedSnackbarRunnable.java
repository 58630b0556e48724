/*
 * Shows a long-duration Snackbar with the pdf_created string, attached to the containerRL view of
 * the fragment held by the PdfCreator given at construction.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class PdfCreatedSnackbarRunnable implements Runnable {
    final PdfCreator outer;

    PdfCreatedSnackbarRunnable(PdfCreator outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Snackbar snackbar = Snackbar.make(outer.fragment.containerRL,
                outer.fragment.getString(R.string.pdf_created),
                Snackbar.LENGTH_LONG);
        // The Material Snackbar's message TextView; its text is set to white before show().
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
