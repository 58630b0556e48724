package com.calrerio.braneno.fragments;

class HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$HideLoadingRunnable implements Runnable {
  final ExportResultCallback this$2;

  HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$HideLoadingRunnable(ExportResultCallback task) {
      this.this$2 = task;
   }

   @Override
   public void run() {
      // 8 is View.GONE, so the loading view also gives up its layout space. Must run on the UI
      // thread.
      this.this$2.pdfTask.fragment.loadingView.setVisibility(8);
   }
}
