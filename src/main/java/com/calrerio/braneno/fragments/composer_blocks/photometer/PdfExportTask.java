/*
 * Runs the PDF report export for a ResumeFragmentV2 and then offers to view or share the result.
 * onPreExecute hides or moves the chart-area controls and shows a blocking progress dialog.
 * doInBackground hands the createPDF call to the fragment's handler, which stores the result in
 * pdfCreated. onPostExecute undoes each onPreExecute change under the same
 * AppConstants.deltaEEnabled test and dismisses the progress dialog. Only when pdfCreated is true
 * does it show a dialog whose view and share buttons pass pdfFilePath, as a FileProvider content
 * URI, to a chooser.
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

//------------------------------------------------------------------------------
// Creation of the PDF file.
//------------------------------------------------------------------------------
class PdfExportTask extends AsyncTask<Void, Void, Void> {
    /**
     * Fragment that supplies the views, handler, gesture detector, context and createPDF method
     * used by every callback; getActivity() is dereferenced in both onPreExecute and
     * onPostExecute, so the fragment must be attached while the task runs.
     */
    final ResumeFragmentV2 resumeFragment;
    PdfExportTask(ResumeFragmentV2 resumeFragment) { this.resumeFragment = resumeFragment; }
    /**
     * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the user
     * cannot close it while the export is pending.
     */
    ProgressDialog progressDialog;
    /**
     * Path of the generated PDF; the view and share handlers build a File and a content URI from
     * it, so it must hold the real file path before either button is tapped.
     */
    String pdfFilePath = "";
    /**
     * Receives the value returned by createPDF; onPostExecute offers the view/share dialog only
     * when it is true.
     */
    boolean pdfCreated = false;

    @Override
    protected void onPreExecute() {

        // Hide the chart controls and the chart border while the PDF is created.
        if (AppConstants.deltaEEnabled) {
            resumeFragment.saveCielabChartAsPngButton                     .setVisibility(View.GONE);
            resumeFragment.previousChartButton                .setVisibility(View.GONE);
            resumeFragment.nextChartButton                    .setVisibility(View.GONE);
            resumeFragment.chartNumber                        .setVisibility(View.GONE);
            // Removing the background resource takes the border away; onPostExecute restores
            // R.drawable.border_rectangle.
            resumeFragment.cielabWebViewContainerRL           .setBackgroundResource(0);
        } else {
            // Without the delta E chart, only the alignment of the chroma, hue and brightness row
            // changes; onPostExecute sets it back to CENTER.
            resumeFragment.chromaHueAndBrightnessLL           .setGravity(Gravity.START);
        }

        // Indeterminate because the task publishes no progress while the export runs.
        progressDialog = new ProgressDialog(resumeFragment.getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(resumeFragment.getActivity().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // No export work runs on the background thread itself: createPDF is posted to the
        // fragment's handler and runs on that handler's thread, writing its result into pdfCreated
        // for onPostExecute to read.
        resumeFragment.handler.post(new Runnable() {
            public void run () {
                pdfCreated = resumeFragment.createPDF();
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Restore the chart controls and the chart border.
        if (AppConstants.deltaEEnabled) {
            resumeFragment.saveCielabChartAsPngButton                 .setVisibility(View.VISIBLE);
            resumeFragment.previousChartButton            .setVisibility(View.VISIBLE);
            resumeFragment.nextChartButton                .setVisibility(View.VISIBLE);
            resumeFragment.chartNumber                    .setVisibility(View.VISIBLE);
            // Each change made in onPreExecute is reversed here under the same flag, so both
            // methods must be kept in step when a control is added.
            resumeFragment.cielabWebViewContainerRL       .setBackgroundResource(R.drawable.border_rectangle);
        } else {
            resumeFragment.chromaHueAndBrightnessLL       .setGravity(Gravity.CENTER);
        }

        // If dismissing throws, the error is only logged, so the report dialog can still be
        // offered.
        try {if (progressDialog.isShowing()) progressDialog.dismiss();} catch (Exception e) { FileLogger.error(ResumeFragmentV2.TAG, "An error occurred in dismissing the dialog."); }

        // Offer to open the report if it has been created.
        if (pdfCreated) {

            // Show a dialog offering to view or share the PDF.
            final Dialog dialog = new Dialog(resumeFragment.getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);
            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            // The title embeds AppConstants.pdfFileName through the pdf_created_title format
            // string.
            titleTextView.setText(resumeFragment.getString(R.string.pdf_created_title, AppConstants.pdfFileName));

            final Button nextButton = dialog.findViewById(R.id.viewButton);
            // A touch listener is used instead of a click listener. The switch tints the button
            // while it is pressed, and the gesture detector then decides whether the event
            // completes a tap.
            nextButton.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            // SRC_ATOP tints the background drawable with the pressed color; UP
                            // and CANCEL both clear the filter, so the tint does not stay after
                            // the finger leaves or the gesture is aborted.
                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }

                    // The action runs only when the fragment's shared gesture detector accepts the
                    // event; every other event just updates the tint.
                    if (resumeFragment.gestureDetector.onTouchEvent(event)) {

                        dialog.dismiss();

                        // getUriForFile throws IllegalArgumentException when the path lies outside
                        // the paths configured for this provider authority, and the authority
                        // string must match the provider declared in the manifest.
                        File pdfFile = new File(pdfFilePath);

                        // Get the URI Path of file.
                        Uri uriPdfPath = FileProvider.getUriForFile(resumeFragment.context,
                                "com.calrerio.braneno.provider", pdfFile);

                        // Start intent to view the PDF.
                        Intent intentOpen = new Intent(Intent.ACTION_VIEW);
                        intentOpen.setDataAndType(uriPdfPath, "application/pdf");
                        // The read grant on the intent lets the chosen viewer open the content URI
                        // without any storage permission of its own.
                        intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooseIntent = Intent.createChooser(intentOpen, resumeFragment.getString(R.string.view_pdf));

                        // When shouldGrantUriPermissions() is true, read and write access is also
                        // granted explicitly to every package whose activities resolve the view
                        // intent, in addition to the flag carried by the intent inside the
                        // chooser.
                        if (AppConstants.shouldGrantUriPermissions()) {
                            List<ResolveInfo> resInfoList =
                                    resumeFragment.context.getPackageManager().queryIntentActivities(intentOpen, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                resumeFragment.context.grantUriPermission(packageName, uriPdfPath, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        }

                        try {
                            // If starting the chooser throws, the user sees a short pdf_open_fail
                            // toast instead of the exception propagating.
                            resumeFragment.startActivity(chooseIntent);
                        } catch (Exception e) {
                            Toast.makeText(resumeFragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Returning true consumes every event, so the button's own click handling
                    // never runs and the detector receives the whole gesture.
                    return true;
                }
            });

            Button shareButton = dialog.findViewById(R.id.shareButton);
            // Uses the same press tint and tap detection as the view button, but sends the file
            // with ACTION_SEND.
            shareButton.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }

                    if (resumeFragment.gestureDetector.onTouchEvent(event)) {

                        dialog.dismiss();

                        File pdfFile = new File(pdfFilePath);

                        // Get the URI Path of file.
                        Uri uriPdfPath = FileProvider.getUriForFile(resumeFragment.context,
                                "com.calrerio.braneno.provider", pdfFile);

                        // Start intent to share the PDF.
                        Intent intentOpen = new Intent(Intent.ACTION_SEND);
                        intentOpen.setType("application/pdf");
                        // The PDF travels as an EXTRA_STREAM content URI; the read flag and the
                        // grants below give the receiving app access to it.
                        intentOpen.putExtra(Intent.EXTRA_STREAM, uriPdfPath);
                        intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooseIntent = Intent.createChooser(intentOpen, resumeFragment.getString(R.string.share_pdf));

                        if (AppConstants.shouldGrantUriPermissions()) {
                            // The grants are resolved against the send intent, so the packages
                            // that receive them are the share targets rather than the PDF viewers.
                            List<ResolveInfo> resInfoList =
                                    resumeFragment.context.getPackageManager().queryIntentActivities(intentOpen, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                resumeFragment.context.grantUriPermission(packageName, uriPdfPath, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        }

                        try {
                            resumeFragment.startActivity(chooseIntent);
                        } catch (Exception e) {
                            Toast.makeText(resumeFragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    return true;
                }
            });

            Button cancelButton = dialog.findViewById(R.id.closeButton);
            // The close button only tints and dismisses the dialog; nothing here touches the
            // exported file.
            cancelButton.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }

                    if (resumeFragment.gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            // Shown only after all three listeners are in place.
            dialog.show();
        }
    }
}
