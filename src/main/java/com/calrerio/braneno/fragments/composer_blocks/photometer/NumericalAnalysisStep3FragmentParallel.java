/*
 * Parallel-analysis version of the step-3 page. It reuses the same layout, shows one fixed
 * instruction and, on a tap of Next, asks the root fragment to go to the next page.
 * setUserVisibleHint sets the same section label on the host activity as the serial page does.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

public class NumericalAnalysisStep3FragmentParallel extends Fragment{
    private String TAG = "NumericalAnalysisStep3Fragment";
    private Button nextButton;
    private ScrollView content;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private GestureDetector gestureDetector;
    /**
     * The root is assigned only here, and this class never looks it up from a parent fragment.
     * onCreateView needs it to be non-null.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep3FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    public NumericalAnalysisStep3FragmentParallel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.numerical_analysis_step_3_fragment, container, false);
        FileLogger.debug(TAG, "I am " + TAG);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        content = (ScrollView) rootView.findViewById(R.id.content);
        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        TextView samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);
        // The instruction does not depend on sample counts or on the step-2 title.
        samplesTitle.setText(getString(R.string.instruction_2_parallel));
        // Tints the button while it is pressed and clears the tint on release or cancel.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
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
                // A detected tap moves the root to the next page and scrolls the content back to
                // the top.
                if (gestureDetector.onTouchEvent(event)) {
                    numericalAnalysisRootFragment.goToNextPage();
                    content.scrollTo(0, 0);
                }
                // Returning true consumes all events, so the detector sees each full gesture.
                return true;
            }
        });
        // Resets the root's recovery state once this page's view exists.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }
        return rootView;
    }

    /**
     * isAdded guards getActivity and getString, which need the fragment to be attached. The host
     * is cast to ExecutorActivity.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        FileLogger.debug(TAG, "In step3FragmentParallel setUserVisibleHint");
        // we check that the fragment is becoming visible
        if (isFragmentVisible_ && isAdded()) {
            ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_2_7));
        }
    }
}
