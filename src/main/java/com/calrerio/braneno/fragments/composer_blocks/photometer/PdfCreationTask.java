/*
 * Prepares the fragment's layout for PDF output, hands the creation step to the fragment's
 * handler, then restores the layout and offers to view, share or close the result. onPreExecute
 * hides the chart controls and border in deltaE mode, or left-aligns the chroma layout otherwise,
 * and shows a progress dialog that cannot be cancelled. doInBackground only posts a
 * PdfCreationRunnable, which receives this task and so can reach the fragment and the shared
 * fields. onPostExecute undoes the layout changes, dismisses the progress dialog, and reads
 * pdfCreated and pdfFilePath to build the options dialog.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrerio.braneno.R;

import java.io.File;
import java.util.List;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

// This is for creating the PDF:

@SuppressLint("StaticFieldLeak")
class PdfCreationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it is null until onPreExecute has
     * run.
     */
    ProgressDialog progressDialog;
    final ResumeFragment fragment;
    /**
     * Read by the view and share handlers to build a FileProvider URI; this class never assigns it
     * after the empty default.
     */
    String pdfFilePath = "";
    /**
     * Gates the options dialog in onPostExecute; this class never sets it, so it stays false
     * unless it is assigned from outside the class.
     */
    boolean pdfCreated = false;

    PdfCreationTask(ResumeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // Each change in this branch is undone in onPostExecute: the four controls return to
        // VISIBLE and the container gets border_rectangle back. The other branch sets START here
        // and CENTER there.
        if (AppConstants.deltaEEnabled) {
            this.fragment.saveCielabChartAsPngButton.setVisibility(View.GONE);
            this.fragment.previousChartButton.setVisibility(View.GONE);
            this.fragment.nextChartButton.setVisibility(View.GONE);
            this.fragment.chartNumber.setVisibility(View.GONE);
            // Resource id 0 removes the container's background drawable.
            this.fragment.cielabWebViewContainerRL.setBackgroundResource(0);
        } else {
            this.fragment.chromaHueAndBrightnessLL.setGravity(Gravity.START);
        }

        this.progressDialog = new ProgressDialog(this.fragment.getActivity(), R.style.Theme_CustomProgressDialog);
        this.progressDialog.setMessage(this.fragment.getActivity().getString(R.string.please_wait));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);

        // The dialog was built just above and has not been shown, so this check passes and show()
        // runs.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The creation work runs on the handler's thread, not on the AsyncTask worker. This method
        // returns right after posting and does not wait for the work to finish.
        this.fragment.handler.post(new PdfCreationRunnable(this));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (AppConstants.deltaEEnabled) {
            this.fragment.saveCielabChartAsPngButton.setVisibility(View.VISIBLE);
            this.fragment.previousChartButton.setVisibility(View.VISIBLE);
            this.fragment.nextChartButton.setVisibility(View.VISIBLE);
            this.fragment.chartNumber.setVisibility(View.VISIBLE);
            this.fragment.cielabWebViewContainerRL.setBackgroundResource(R.drawable.border_rectangle);
        } else {
            this.fragment.chromaHueAndBrightnessLL.setGravity(Gravity.CENTER);
        }

        // Dismissing can throw if the dialog's window is no longer attached. The error is logged
        // and not rethrown, so the result dialog below is still reached.
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception exc) {
            FileLogger.error("ResumeFragment", "An error occurred in dismissing the dialog.");
        }

        // The options dialog appears only when pdfCreated is true; otherwise onPostExecute ends
        // after restoring the layout.
        if (this.pdfCreated) {

            // SHOW A DIALOG WITH SOME OPTIONS:
            final Dialog dialog = new Dialog(this.fragment.getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);

            TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
            // The title is formatted from AppConstants.pdfFileName, not from pdfFilePath, so the
            // two can differ.
            String text = this.fragment.getString(R.string.pdf_created_title, AppConstants.pdfFileName);
            titleTextView.setText(text);

            Button viewButton = (Button) dialog.findViewById(R.id.viewButton);
            viewButton.setOnTouchListener(new View.OnTouchListener() {                @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The switch only tints the button while it is pressed. ACTION_DOWN applies
                // pressedColor with SRC_ATOP, and UP or CANCEL clears it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button viewButton = (Button) v;
                        viewButton.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button viewButton = (Button) v;
                        viewButton.getBackground().clearColorFilter();
                        viewButton.invalidate();
                        break;
                    }
                }

                // The action runs only when the fragment's gestureDetector reports the event as
                // handled. Returning true at the end consumes every event, so the button's own
                // click handling never runs.
                if (fragment.gestureDetector.onTouchEvent(event)) {
                    dialog.dismiss();
                    File pdfFile = new File(pdfFilePath);
                    // The authority string must match a provider declared for the app, or
                    // getUriForFile throws IllegalArgumentException.
                    Uri pdfUri = FileProvider.getUriForFile(fragment.context, "com.calrerio.braneno.provider", pdfFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, "application/pdf");
                    // The read grant travels with the intent to whichever app is chosen.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, fragment.getString(R.string.view_pdf));

                    // When shouldGrantUriPermissions is true, read and write access to the URI is
                    // also granted to every package resolved for the view intent.
                    if (AppConstants.shouldGrantUriPermissions()) {
                        // Matches are queried for the inner view intent, not for the chooser
                        // wrapper.
                        List<ResolveInfo> resInfoList = fragment.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            fragment.context.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    // If no activity can be started, a short pdf_open_fail toast is shown instead
                    // of letting the exception escape.
                    try {
                        fragment.startActivity(chooser);
                    } catch (Exception e) {
                        Toast.makeText(fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
            });

            // Share follows the same press-tint and gesture flow as view. It uses ACTION_SEND with
            // the URI in EXTRA_STREAM and sets only a type, with no data URI.
            Button shareButton = (Button) dialog.findViewById(R.id.shareButton);
            shareButton.setOnTouchListener(new View.OnTouchListener() {                @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button shareButton = (Button) v;
                        shareButton.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button shareButton = (Button) v;
                        shareButton.getBackground().clearColorFilter();
                        shareButton.invalidate();
                        break;
                    }
                }

                if (fragment.gestureDetector.onTouchEvent(event)) {
                    dialog.dismiss();
                    File pdfFile = new File(pdfFilePath);
                    Uri pdfUri = FileProvider.getUriForFile(fragment.context, "com.calrerio.braneno.provider", pdfFile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, fragment.getString(R.string.share_pdf));

                    // The grant loop matches receivers of the send intent, so the granted packages
                    // can differ from those that the view handler grants.
                    if (AppConstants.shouldGrantUriPermissions()) {
                        List<ResolveInfo> resInfoList = fragment.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            fragment.context.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    try {
                        fragment.startActivity(chooser);
                    } catch (Exception e) {
                        // Share failures show the same pdf_open_fail message as view failures.
                        Toast.makeText(fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
            });

            // Close uses the same tint and gesture check but only dismisses the dialog; no file or
            // intent is touched.
            Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {                @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button closeButton = (Button) v;
                        closeButton.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button closeButton = (Button) v;
                        closeButton.getBackground().clearColorFilter();
                        closeButton.invalidate();
                        break;
                    }
                }

                if (fragment.gestureDetector.onTouchEvent(event)) {
                    dialog.dismiss();
                }

                return true;
            }
            });

            // The dialog is shown only after all three listeners are attached.
            dialog.show();
        }
    }
}
