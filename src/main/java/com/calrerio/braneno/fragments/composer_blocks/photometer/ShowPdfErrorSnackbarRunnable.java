/*
 * Shows a short snackbar with the pdf_error string on the fragment's containerRL, reached through
 * the owning PdfCreationRunnable's task.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class ShowPdfErrorSnackbarRunnable implements Runnable {
    final PdfCreationRunnable owner;

    ShowPdfErrorSnackbarRunnable(PdfCreationRunnable pdfCreationRunnable) {
        this.owner = pdfCreationRunnable;
    }

    @Override
    public void run() {
        Snackbar snackbar = Snackbar.make(owner.task.fragment.containerRL, this.owner.task.fragment.getString(R.string.pdf_error), Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        // As with the success snackbar, the library's snackbar_text view is recoloured white after
        // make() and before show().
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
