package com.calrerio.braneno.fragments;

import android.view.View;

class ResultHideLoadingRunnable implements Runnable {
  final ExportResultCallback task;

  ResultHideLoadingRunnable(ExportResultCallback task) {
      this.task = task;
   }

   @Override
   public void run() {
      // GONE, so the loading view also gives up its layout space. Must run on the UI thread.
      this.task.pdfTask.fragment.loadingView.setVisibility(View.GONE);
   }
}
