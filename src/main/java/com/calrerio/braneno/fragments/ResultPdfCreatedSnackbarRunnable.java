/*
 * Shows a long-lasting Snackbar with the pdf_created text on the fragment's root view, which it
 * reaches through the callback's pdfTask field, with the message text made white.
 */
package com.calrerio.braneno.fragments;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class ResultPdfCreatedSnackbarRunnable implements Runnable {
  final ExportResultCallback task;

  ResultPdfCreatedSnackbarRunnable(ExportResultCallback task) {
      this.task = task;
   }

   @Override
   public void run() {
      // The cast works only while snackbar_text is the Material layout's message TextView.
      Snackbar snackbar = Snackbar.make(this.task.pdfTask.fragment.rootView, this.task.pdfTask.fragment.getString(R.string.pdf_created), Snackbar.LENGTH_LONG);
      ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
      snackbar.show();
   }
}
