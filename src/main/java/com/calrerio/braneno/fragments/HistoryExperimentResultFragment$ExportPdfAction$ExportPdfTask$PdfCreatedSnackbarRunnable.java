package com.calrerio.braneno.fragments;

import android.widget.TextView;

import com.calrerio.braneno.R;
import com.google.android.material.snackbar.Snackbar;

class HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$PdfCreatedSnackbarRunnable implements Runnable {
  final ExportResultCallback this$2;

  HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$PdfCreatedSnackbarRunnable(ExportResultCallback task) {
      this.this$2 = task;
   }

   @Override
   public void run() {
      // Duration 0 is Snackbar.LENGTH_LONG, not LENGTH_SHORT, which is -1. The text colour set
      // next, -1, is 0xFFFFFFFF, opaque white.
      Snackbar snackbar = Snackbar.make(this.this$2.pdfTask.fragment.rootView, this.this$2.pdfTask.fragment.getString(R.string.pdf_created), 0);
      ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(-1);
      snackbar.show();
   }
}
