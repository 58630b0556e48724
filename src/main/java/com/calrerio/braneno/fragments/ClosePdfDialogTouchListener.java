/*
 * Touch handler for the close button of the PDF-created dialog. It tints the button while pressed
 * and clears the tint on release or cancel. It dismisses the dialog only when the fragment's
 * gestureDetector consumes the event.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.analysis.AppConstants;

class ClosePdfDialogTouchListener implements View.OnTouchListener {

    final Dialog dialog;
    final PdfCreateTask pdfTask;

    ClosePdfDialogTouchListener(PdfCreateTask pdfTask, Dialog dialog) {
        this.pdfTask = pdfTask;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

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

        // The method returns true for every event, so the button's own click handling never runs;
        // this detector check takes its place.
        if (pdfTask.fragment.gestureDetector.onTouchEvent(motionEvent)) {
            dialog.dismiss();
        }

        return true;
    }
}
