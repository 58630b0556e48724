/*
 * Handles the OK button of the cloud-upload confirmation dialog. At click time it checks the
 * fragment's analysisIdOnCloud again. While that id is still empty, it starts a LicenseCheckTask
 * in the background. Otherwise it shows the already-uploaded notice, whose Close button does
 * nothing further.
 */
package com.calrerio.braneno.fragments;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;

class CloudUploadConfirmListener implements DialogInterface.OnClickListener {
    final CloudUploadTouchListener outer;

    CloudUploadConfirmListener(CloudUploadTouchListener cloudUploadTouchListener) {
        this.outer = cloudUploadTouchListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        if ("".equals(outer.fragment.analysisIdOnCloud)) {
            // The task receives this listener and reaches the fragment through outer.outer.
            new LicenseCheckTask(this).execute(new Void[0]);
        } else {
            new AlertDialog.Builder(outer.fragment.getActivity())
                    .setTitle(outer.fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(outer.fragment.getActivity().getResources().getString(R.string.result_already_uploaded_to_cloud))
                    .setPositiveButton(outer.fragment.getActivity().getResources().getString(R.string.dialog_close), new UploadedDialogSkipListener(this))
                    .create().show();
        }
    }
}
