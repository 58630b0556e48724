/*
 * Shows the instruction for a serial analysis step and, on a tap of Next, asks the parent
 * NumericalAnalysisRootFragment to go to the next page. onCreateView finds the root and picks the
 * instruction from the root's step-2 title and analyzed-sample count. setUserVisibleHint updates
 * the host activity's section label each time the page becomes visible.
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

public class NumericalAnalysisStep3Fragment extends Fragment{
    private String TAG = "NumericalAnalysisStep3Fragment";
    private Button nextButton;
    private ScrollView content;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private GestureDetector gestureDetector;
    private TextView samplesTitle;
    /**
     * Used when the page is created with the root. The no-argument constructor is used on
     * recreation, and onCreateView then falls back to the parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep3Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    public NumericalAnalysisStep3Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.numerical_analysis_step_3_fragment, container, false);
        FileLogger.debug(TAG, "I am " + TAG);
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        content = (ScrollView) rootView.findViewById(R.id.content);
        samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);
        // An empty step-2 title selects the no-reagents variant: the extra title view is shown
        // along with a fixed instruction. Otherwise the instruction gets a one-based sample
        // number, getAnalyzedSamples() + 1, so with 2 samples analyzed it shows 3.
        if("".equals(numericalAnalysisRootFragment.getStep2Title())){
            ((TextView) rootView.findViewById(R.id.title)).setVisibility(View.VISIBLE);
            samplesTitle.setText(getString(R.string.instruction_2_no_reagents));
        } else {
            samplesTitle.setText(
                    getString(R.string.instruction_2, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
        }
        nextButton = (Button) rootView.findViewById(R.id.nextButton);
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
                // On a detected tap the root moves on, and the scroll view returns to the top so
                // the content is not left scrolled.
                if (gestureDetector.onTouchEvent(event)) {
                    numericalAnalysisRootFragment.goToNextPage();
                    content.scrollTo(0, 0);
                }
                // Consuming every event keeps the detector fed with each full gesture.
                return true;
            }
        });
        // If the root is recovering a past analysis, this resets that state after the view is
        // built.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }
        return rootView;
    }

    /**
     * The isAdded check matters because this callback can arrive while the fragment is not
     * attached, when getActivity and getString cannot be used. The host is cast to
     * ExecutorActivity.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        FileLogger.debug(TAG, "In step3 setUserVisibleHint");
        // we check that the fragment is becoming visible
        if (isFragmentVisible_ && isAdded()) {
            ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_2_7));
        }
    }
}
