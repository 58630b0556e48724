/*
 * Shows a scan button that, when tapped, launches the ZXing barcode scanner and then checks the
 * scanned text. The touch listener tints the button while it is pressed and also feeds each event
 * to a GestureDetector. A scan starts only when that detector reports the gesture, through an
 * IntentIntegrator bound to this fragment. The scanner's answer comes back to onActivityResult,
 * which checks the text with ValidCodeList and then either calls HomeActivity.initAfterSignIn or
 * shows an error dialog. The host must be HomeActivity, because the activity is cast to it without
 * a check.
 */
package com.calrerio.braneno.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;
import app.analysis.ValidCodeList;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanBarCodeHomeFragment extends Fragment
{
    /**
     * Holds this fragment so the anonymous touch listener, where this means the listener, can bind
     * the scan to the fragment; it is set in onCreateView.
     */
    private ScanBarCodeHomeFragment fragment;
    private Button scanButton;
    private final String tag = "ScanBarCodeHomeFragment";

    /**
     * Created in onCreateView; it decides which touch sequences count as the tap that starts a
     * scan.
     */
    private GestureDetector gestureDetector;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A result code of 0 is Activity.RESULT_CANCELED, so leaving the scanner without a code
        // goes back through the activity's back handling and nothing is parsed.
        if (resultCode == 0)
        {
            getActivity().onBackPressed();
        } else
        {
            // parseActivityResult returns null when the request code is not the scanner's, and
            // getContents is null when nothing was read; both cases are ignored.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String barCodeResult = scanResult.getContents();

                    FileLogger.debug(tag, "Bar code content: " + barCodeResult);

                    // check if it is a valid bar code
                    ValidCodeList validCodeList = new ValidCodeList();
                    // A new ValidCodeList is built for each result, and the raw scanned text is
                    // passed to it unchanged.
                    boolean isValid = validCodeList.isValid(barCodeResult);

                    if (isValid)// valid
                    {
                        // start procedure
                        ((HomeActivity)getActivity()).initAfterSignIn();
                    } else // not valid
                    {
                        // create dialog
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                        // The OK listener does nothing; the dialog's default button handling
                        // dismisses it, which leaves the user on this screen to tap scan again.
                        dialogBuilder.setMessage(R.string.invalid_bar_code)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {

                                    }
                                });

                        // create and start dialog
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED)
                {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.scan_bar_code_homepage_fragment, container, false);

        fragment = this;
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        scanButton = (Button) view.findViewById(R.id.scanBarCodeButton);

        // Returning true consumes every event, so the button's own click handling never runs and
        // the tap check below takes its place.
        scanButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    // The background is tinted while the finger is down and cleared on release or
                    // cancel, and invalidate forces a redraw so the change shows at once.
                    case MotionEvent.ACTION_DOWN:
                    {
                        ((Button)v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        ((Button)v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Every event also reaches the detector, and a scan starts only when it returns
                // true; forSupportFragment sends the result to this fragment's onActivityResult
                // rather than the activity's.
                if (gestureDetector.onTouchEvent(event)) // if single tap
                {
                    IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
                    integrator.setPrompt(getResources().getString(R.string.scan_barcode));
                    integrator.initiateScan();
                }

                return true;
            }
        });

        return view;
    }
}
