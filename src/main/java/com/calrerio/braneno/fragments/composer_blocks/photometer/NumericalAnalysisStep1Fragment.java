/*
 * Lets the user choose how many samples an analysis will use, then passes that count to the parent
 * NumericalAnalysisRootFragment. onCreateView finds the root and takes the lower bound from the
 * root's serial flag. It wires minus and plus buttons that keep specifiedSamplesNumber between
 * minNumberOfSamples and AppConstants.maxNumberOfSamples. A tap on OK calls setSampleNumber on the
 * root.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

public class NumericalAnalysisStep1Fragment extends Fragment{
    private String TAG = "NumericalAnalysisStep1Fragment";
    private Button plusButtonKitAnalysis;
    private Button minusButtonKitAnalysis;
    private Button okButtonKitAnalysis;
    private TextView samplesNumberKitAnalysisEditText;
    private ScrollView content;
    private RelativeLayout containerRL;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    /**
     * Lower bound for the stepper. onCreateView raises it from 1 to 2 when the root is not in
     * serial mode.
     */
    private int minNumberOfSamples = 1;
    private int specifiedSamplesNumber = 1;
    private GestureDetector gestureDetector;
    /**
     * Takes the root directly. When the framework recreates the fragment it uses the no-argument
     * constructor below, and onCreateView then looks the root up.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep1Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    public NumericalAnalysisStep1Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.numerical_analysis_step_1_fragment, container, false);
        FileLogger.debug(TAG, "I am " + TAG);
        // Replaces the root only when none was passed in, and only if the parent fragment has the
        // right type. The calls further down need a non-null root.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        // Every touch on the OK button goes through this detector, and the count is handed off
        // only for events it reports as handled.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        content = (ScrollView) rootView.findViewById(R.id.content);

        okButtonKitAnalysis = (Button) rootView.findViewById(R.id.okButtonKitAnalysis);
        minusButtonKitAnalysis = (Button) rootView.findViewById(R.id.minusButtonKitAnalysis);
        plusButtonKitAnalysis = (Button) rootView.findViewById(R.id.plusButtonKitAnalysis);
        samplesNumberKitAnalysisEditText = (TextView) rootView.findViewById(R.id.samplesNumberKitAnalysisEditText);
        // Non-serial mode needs at least two samples, so the bound and the current value both move
        // to 2 and the text is refreshed. In serial mode the layout's own initial text is kept.
        if(!numericalAnalysisRootFragment.isSerial()){
            minNumberOfSamples = 2;
            specifiedSamplesNumber = 2;
            samplesNumberKitAnalysisEditText.setText("" + specifiedSamplesNumber);
        }

        minusButtonKitAnalysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrement stops at the bound. With a bound of 2 and a value of 2, a press
                // changes neither the value nor the text.
                if(specifiedSamplesNumber > minNumberOfSamples) {
                    specifiedSamplesNumber--;
                    samplesNumberKitAnalysisEditText.setText("" + specifiedSamplesNumber);
                }
            }
        });
        plusButtonKitAnalysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increment stops at the app-wide maximum. A press at the maximum leaves the value
                // unchanged and shows a toast that includes the maximum.
                if(specifiedSamplesNumber < AppConstants.maxNumberOfSamples){
                    specifiedSamplesNumber++;
                    samplesNumberKitAnalysisEditText.setText("" + specifiedSamplesNumber);
                } else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.more_than_max_number_of_samples_specified, AppConstants.maxNumberOfSamples),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Tints the background while the button is pressed and clears the tint on release or
        // cancel, so the tint does not stay after an aborted gesture.
        okButtonKitAnalysis.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    if(specifiedSamplesNumber  >  0){
                        numericalAnalysisRootFragment.setSampleNumber(specifiedSamplesNumber);
                    }
                }
                // Returning true consumes every event, so the detector receives the whole down/up
                // sequence.
                return true;
            }
        });
        // When the root reports that it is recovering a past analysis, this asks it to reset that
        // state once the view is built.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }
        return rootView;
    }
}
