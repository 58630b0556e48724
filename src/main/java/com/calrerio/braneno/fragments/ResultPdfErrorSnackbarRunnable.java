/*
 * Shows a long-lasting Snackbar with the pdf_error text on the fragment's root view, which it
 * reaches through the callback's pdfTask field.
 */
package com.calrerio.braneno.fragments;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class ResultPdfErrorSnackbarRunnable implements Runnable {
  final ExportResultCallback task;

  ResultPdfErrorSnackbarRunnable(ExportResultCallback task) {
      this.task = task;
   }

   @Override
   public void run() {
      // Same as the success message except for the text.
      Snackbar snackbar = Snackbar.make(this.task.pdfTask.fragment.rootView, this.task.pdfTask.fragment.getString(R.string.pdf_error), Snackbar.LENGTH_LONG);
      ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
      // The message text was made white before show(), so the Snackbar first appears with that
      // colour.
      snackbar.show();
   }
}
