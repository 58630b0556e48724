/*
 * Touch handler for the share button of the PDF-created dialog. It tints the button while pressed.
 * When the fragment's gestureDetector consumes the event, it dismisses the dialog, wraps
 * pdfTask.pdfPath in a FileProvider content URI and starts a chooser for an ACTION_SEND intent
 * that carries the PDF.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrerio.braneno.R;

import java.io.File;
import java.util.List;

import app.analysis.AppConstants;

class SharePdfTouchListener implements View.OnTouchListener {

    final Dialog dialog;
    final PdfCreateTask pdfTask;

    SharePdfTouchListener(PdfCreateTask pdfTask, Dialog dialog) {
        this.pdfTask = pdfTask;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Press feedback is done by hand, because returning true below consumes every event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Button myView = (Button) view;
                myView.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Button myView = (Button) view;
                myView.getBackground().clearColorFilter();
                view.invalidate();
                break;
            }
        }

        if (pdfTask.fragment.gestureDetector.onTouchEvent(motionEvent)) {
            // The dialog is dismissed before sharing, so it is gone whether or not the share
            // succeeds.
            dialog.dismiss();
            File pdfFile = new File(pdfTask.pdfPath);
            // The authority must match the FileProvider declared in the app manifest, and the file
            // must lie in one of its configured paths.
            Uri pdfUri = FileProvider.getUriForFile(pdfTask.fragment.context, "com.calrerio.braneno.provider", pdfFile);
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("application/pdf");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // The read grant on the intent lets the chosen receiver open the content URI.
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser wraps the send intent so a target is picked each time.
            Intent shareIntent = Intent.createChooser(intentShareFile, pdfTask.fragment.getString(R.string.share_pdf));

            // When the flag is set, every package resolving the share intent is granted read and
            // write access to the URI. This is on top of the read flag already set on the inner
            // intent.
            if (AppConstants.shouldGrantUriPermissions()) {
                List<ResolveInfo> resInfoList = pdfTask.fragment.context.getPackageManager().queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    pdfTask.fragment.context.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // Any failure to start the chooser shows the pdf_open_fail toast instead of
            // propagating.
            try {
                pdfTask.fragment.startActivity(shareIntent);
            }
            catch (Exception e) {
                Toast.makeText(pdfTask.fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }
}
