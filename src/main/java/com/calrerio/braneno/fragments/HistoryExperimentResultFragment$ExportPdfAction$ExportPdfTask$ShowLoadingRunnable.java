package com.calrerio.braneno.fragments;

class HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$ShowLoadingRunnable implements Runnable {
  final ExportResultCallback this$2;

  HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$ShowLoadingRunnable(ExportResultCallback task) {
      this.this$2 = task;
   }

   @Override
   public void run() {
      // 0 is View.VISIBLE. The view is reached through task, then action, then fragment, and must
      // be changed on the UI thread.
      this.this$2.pdfTask.fragment.loadingView.setVisibility(0);
   }
}
