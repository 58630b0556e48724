/*
 * Starts a QR-code scan with ZXing's IntentIntegrator and a custom capture screen as soon as its
 * view is created. The scanned text is handed to the host SelectAnalysisBetweenListOrQRActivity
 * through updateSelectionFragment. onActivityResult checks the text first: it must split into the
 * expected number of '|'-separated fields, and the first field must match the expected header.
 * Text that fails either check is replaced by an empty string before it is handed over.
 */
package com.calrerio.braneno.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.CustomScannerActivity;
import com.calrerio.braneno.activities.SelectAnalysisBetweenListOrQRActivity;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SelectAnalysisQRCodeScannerFragment extends Fragment
{
    private String tag = "SelectAnalysisQRCodeScannerFragment";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 0 equals Activity.RESULT_CANCELED, so leaving the scanner goes back through the
        // activity's back handling and no selection is updated.
        if (resultCode == 0)
        {
            getActivity().onBackPressed();
        } else
        {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String qrCodeResult = scanResult.getContents();
                    FileLogger.debug(tag, "QRCODE_CONTENT: " + qrCodeResult);

                    // split the String by '|' character
                    String parts[] = qrCodeResult.split("\\|");

                    // if it has the expected number of elements
                    if (parts.length == AppConstants.QR_CODE_FIELD_COUNT)
                    {
                        // and the first element is the expected header
                        if (parts[0].equals(AppConstants.QR_CODE_HEADER))
                        {
                            // start procedure
                            ((SelectAnalysisBetweenListOrQRActivity)getActivity()).updateSelectionFragment(qrCodeResult);
                        } else // invalid QR CODE
                        {
                            ((SelectAnalysisBetweenListOrQRActivity)getActivity()).updateSelectionFragment("");
                        }
                    } else // invalid QR CODE
                    {
                        ((SelectAnalysisBetweenListOrQRActivity)getActivity()).updateSelectionFragment("");
                    }

                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.qr_code_reader_fragment_layout, container, false);

        //start scanning
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setPrompt(getResources().getString(R.string.scan_qr_code));
        // Uses CustomScannerActivity as the capture screen in place of the library's default one.
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.initiateScan();


        return view;
    }
}
