/*
 * Shows a short snackbar with the pdf_created string, anchored on the fragment's containerRL. It
 * reaches the fragment through the owning PdfCreationRunnable's task.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class ShowPdfCreatedSnackbarRunnable implements Runnable {

    final PdfCreationRunnable owner;

    ShowPdfCreatedSnackbarRunnable(PdfCreationRunnable paramShowPdfCreatedSnackbarRunnable) {
        this.owner = paramShowPdfCreatedSnackbarRunnable;
    }

    @Override
    public void run() {
        Snackbar snackbar = Snackbar.make(owner.task.fragment.containerRL, this.owner.task.fragment.getString(R.string.pdf_created), Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        // The snackbar's message view is looked up by the Material library id snackbar_text and
        // forced to white, which overrides the theme's text colour.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
