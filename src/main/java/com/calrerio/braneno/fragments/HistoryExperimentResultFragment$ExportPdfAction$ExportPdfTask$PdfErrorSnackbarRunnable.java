package com.calrerio.braneno.fragments;

import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$PdfErrorSnackbarRunnable implements Runnable {
  final ExportResultCallback this$2;

  HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$PdfErrorSnackbarRunnable(ExportResultCallback task) {
      this.this$2 = task;
   }

   @Override
   public void run() {
      // Same as the success message except for the text. Duration 0 is LENGTH_LONG, and colour -1
      // is opaque white.
      Snackbar snackbar = Snackbar.make(this.this$2.pdfTask.fragment.rootView, this.this$2.pdfTask.fragment.getString(R.string.pdf_error), 0);
      ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(-1);
      snackbar.show();
   }
}
