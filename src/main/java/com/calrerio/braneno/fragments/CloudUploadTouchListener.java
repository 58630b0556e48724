/*
 * Handles touches on the cloud-upload ImageButton of a HistoryExperimentResultFragment. Each event
 * first tints the button background for press feedback, or clears the tint, and is then passed to
 * the fragment's gestureDetector. The listener acts only when the detector reports a gesture. It
 * then shows one of four things: a demo-mode toast, a not-yet-available toast, an upload
 * confirmation dialog, or an already-uploaded notice.
 */
package com.calrerio.braneno.fragments;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;

class CloudUploadTouchListener implements View.OnTouchListener {
    final HistoryExperimentResultFragment fragment;

    CloudUploadTouchListener(HistoryExperimentResultFragment historyExperimentResultFragment) {
        this.fragment = historyExperimentResultFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The cast is unchecked, so this listener may only be attached to ImageButton
                // views.
                ImageButton view = (ImageButton) v;
                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            }

            case MotionEvent.ACTION_UP:
            // CANCEL is handled like UP, so the tint is also cleared when the gesture is aborted.
            case MotionEvent.ACTION_CANCEL: {
                ImageButton view = (ImageButton) v;
                view.getBackground().clearColorFilter();
                view.invalidate();
                break;
            }
        }

        if (fragment.gestureDetector.onTouchEvent(event)) {
            if (AppConstants.demoMode) {
                Toast.makeText(fragment.getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
            } else if ("color".equals(fragment.defaultLicenseKey)) {
                Toast.makeText(fragment.getActivity().getApplicationContext(), R.string.upload_available_soon, Toast.LENGTH_LONG).show();
            } else if ("".equals(fragment.analysisIdOnCloud)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setMessage(R.string.confirm_cloud_upload)
                        .setPositiveButton(R.string.dialog_ok, new CloudUploadConfirmListener(this))
                        .setNegativeButton(R.string.dialog_cancel, new EmptyDialogClickListener(this));
                builder.create().show();
            } else {
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(fragment.getActivity().getResources().getString(R.string.result_already_uploaded_to_cloud))
                        .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new AlreadyUploadedCloseListener(this))
                        .create().show();
            }
        }
        // The event is always consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
