/*
 * AsyncTask that wraps the PDF export in UI changes on the fragment. onPreExecute either hides the
 * chart controls or, when deltaEEnabled is off, left-aligns the chroma/hue container, and shows a
 * progress dialog. doInBackground only posts an ExportResultCallback to the fragment's
 * mainHandler. onPostExecute restores the controls, dismisses the progress dialog and, if
 * pdfCreated is true, shows a dialog whose view, share and close buttons get touch listeners that
 * hold this task.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

class PdfCreateTask extends AsyncTask<Void, Void, Void> {

    final HistoryExperimentResultFragment fragment;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; AsyncTask runs both on the main
     * thread, in that order.
     */
    ProgressDialog progressDialog;
    /**
     * Path of the generated file, read by SharePdfTouchListener to build the content URI; it stays
     * empty until assigned.
     */
    String pdfPath = "";
    /**
     * Starts false; the result dialog in onPostExecute appears only if this is true by then.
     */
    boolean pdfCreated = false;

    PdfCreateTask(HistoryExperimentResultFragment historyExperimentResultFragment) {
        this.fragment = historyExperimentResultFragment;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Runs on a worker thread, but it hands the callback, built with this task, to the main
        // thread and returns at once.
        fragment.mainHandler.post(new ExportResultCallback(this));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // show chart controls
        if (AppConstants.deltaEEnabled) {
            // These lines mirror onPreExecute, which hides the same controls and clears the
            // container background.
            fragment.saveCielabChartButton.setVisibility(View.VISIBLE);
            fragment.previousChartButton.setVisibility(View.VISIBLE);
            fragment.nextChartButton.setVisibility(View.VISIBLE);
            fragment.chartNumberTextView.setVisibility(View.VISIBLE);
            fragment.cielabWebViewContainerRL.setBackgroundResource(R.drawable.border_rectangle);
        }
        else {
            fragment.chromaHueContainer.setGravity(Gravity.CENTER);
        }

        // A failed dismissal is logged instead of thrown, so the result dialog below can still
        // show.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            FileLogger.error(HistoryExperimentResultFragment.logTag, "An error occurred in dismissing the dialog.");
        }

        if (pdfCreated) {
            Dialog dialog = new Dialog(fragment.getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);

            TextView pdfTitleTextView = dialog.findViewById(R.id.titleTextView);
            // The title comes from the pdf_created_title format filled with
            // AppConstants.pdfFileName.
            pdfTitleTextView.setText(fragment.getString(R.string.pdf_created_title, AppConstants.pdfFileName));

            Button openPdfButton = dialog.findViewById(R.id.viewButton);
            Button sharePdfButton = dialog.findViewById(R.id.shareButton);
            Button closeDialogButton = dialog.findViewById(R.id.closeButton);

            OpenPdfTouchListener openPdfTouchListener = new OpenPdfTouchListener(this, dialog);
            openPdfButton.setOnTouchListener(openPdfTouchListener);

            SharePdfTouchListener sharePdfTouchListener = new SharePdfTouchListener(this, dialog);
            sharePdfButton.setOnTouchListener(sharePdfTouchListener);

            ClosePdfDialogTouchListener closePdfDialogTouchListener = new ClosePdfDialogTouchListener(this, dialog);
            closeDialogButton.setOnTouchListener(closePdfDialogTouchListener);

            dialog.show();
        }
    }

    @Override
    protected void onPreExecute() {
        // hide chart controls
        if (AppConstants.deltaEEnabled) {
            fragment.saveCielabChartButton.setVisibility(View.GONE);
            fragment.previousChartButton.setVisibility(View.GONE);
            fragment.nextChartButton.setVisibility(View.GONE);
            fragment.chartNumberTextView.setVisibility(View.GONE);
            fragment.cielabWebViewContainerRL.setBackgroundResource(0);
        }
        else {
            fragment.chromaHueContainer.setGravity(Gravity.START);
        }

        // A new dialog is made for each run. It is indeterminate and not cancelable, so it stays
        // up until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(fragment.getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(fragment.getActivity().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
