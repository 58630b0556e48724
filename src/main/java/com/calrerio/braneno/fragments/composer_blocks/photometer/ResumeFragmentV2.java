package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;

/**
 * The summary page that ExecutorFragment appends after the last block of every run. It shows what
 * ResumeFragment shows; its PDF is built by createPDF (PdfCreator) inside the export task
 * PdfExportTask, with a progress bar, and its OK button closes the run.
 */
public class ResumeFragmentV2 extends ResumeFragment {

    public static final String TAG = "ResumeFragmentV2";

    ProgressBar progressBar;
    TextView progressBarText;

    /** The export task running createPDF; it receives the path and the outcome. */
    private PdfExportTask pdfExportTask;

    public ResumeFragmentV2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        progressBarText = view.findViewById(R.id.progressBarText);
        return view;
    }

    @Override
    void exportPdf() {
        AppConstants.pdfFileName = (analysisNameTextView.getText() + "_" + AppConstants.timestamp()).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        progressBar.setVisibility(View.VISIBLE);
        pdfExportTask = new PdfExportTask(this);
        pdfExportTask.execute();
    }

    /**
     * Builds the PDF of the summary into the documents folder; the path and the outcome are left
     * on the export task. Runs on the handler's (main) thread.
     */
    boolean createPDF() {
        new PdfCreator(pdfExportTask).run();
        return pdfExportTask.pdfCreated;
    }

    /** The run is over: OK closes it. */
    @Override
    void onDone() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("finishActivityIntent"));
    }
}
