package com.calrerio.braneno.fragments;

class HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$HideLoadingRunnable implements Runnable {
  final HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask this$2;

  HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$HideLoadingRunnable(HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask task) {
      this.this$2 = task;
   }

   @Override
   public void run() {
      // 8 is View.GONE, so the loading view also gives up its layout space. Must run on the UI
      // thread.
      this.this$2.this$1.this$0.loadingView.setVisibility(8);
   }
}
