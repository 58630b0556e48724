/*
 * Handles touches on a dialog button: tints the button while pressed, and when the fragment's
 * gestureDetector recognises a gesture, dismisses the dialog and opens the PDF at pdfTask.pdfPath
 * in an external viewer through a FileProvider content URI. pdfPath is set by
 * ExportResultCallback; if it is still null, new File throws a NullPointerException.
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

class OpenPdfTouchListener implements View.OnTouchListener {

    final PdfCreateTask pdfTask;
    final Dialog dialog;

    OpenPdfTouchListener(PdfCreateTask pdfCreateTask, Dialog dialog) {
        this.pdfTask = pdfCreateTask;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The cast assumes the listener is attached to a Button; any other view throws
                // ClassCastException.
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
        // Every event, including moves, is forwarded to the gesture detector after the tint
        // update; only a recognised gesture opens the viewer.
        if (pdfTask.fragment.gestureDetector.onTouchEvent(event)) {
            dialog.dismiss();
            // open it in the phone pdf viewer
            File file = new File(pdfTask.pdfPath);
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under its configured paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri shareUri = FileProvider.getUriForFile(pdfTask.fragment.context, "com.calrerio.braneno.provider", file);
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(shareUri, "application/pdf");
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intent = Intent.createChooser(target, pdfTask.fragment.getString(R.string.view_pdf));

            // When shouldGrantUriPermissions() is true, read and write access to the URI is granted
            // to each package that matches the view intent.
            if (AppConstants.shouldGrantUriPermissions()) {
                List<ResolveInfo> resInfoList = pdfTask.fragment.context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    pdfTask.fragment.context.grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            try {
                // A failure to start the chooser, for example when no app can view PDFs, is caught
                // and reported with a short toast.
                pdfTask.fragment.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(pdfTask.fragment.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
            }
        }
        // Returning true consumes every event, so this view keeps receiving the rest of the
        // gesture, including the ACTION_UP that clears the tint.
        return true;
    }

}
