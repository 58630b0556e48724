package com.calrerio.braneno.fragments;

class HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$ShowLoadingRunnable implements Runnable {
  final HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask this$2;

  HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask$ShowLoadingRunnable(HistoryExperimentResultFragment$ExportPdfAction$ExportPdfTask task) {
      this.this$2 = task;
   }

   @Override
   public void run() {
      // 0 is View.VISIBLE. The view is reached through task, then action, then fragment, and must
      // be changed on the UI thread.
      this.this$2.this$1.this$0.loadingView.setVisibility(0);
   }
}
