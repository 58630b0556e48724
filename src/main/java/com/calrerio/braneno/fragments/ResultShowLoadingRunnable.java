package com.calrerio.braneno.fragments;

import android.view.View;

class ResultShowLoadingRunnable implements Runnable {
  final ExportResultCallback task;

  ResultShowLoadingRunnable(ExportResultCallback task) {
      this.task = task;
   }

   @Override
   public void run() {
      // The view is reached through task, then action, then fragment, and must be changed on the
      // UI thread.
      this.task.pdfTask.fragment.loadingView.setVisibility(View.VISIBLE);
   }
}
