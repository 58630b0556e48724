/*
 * Builds one step page of a sample analysis, nested inside NumericalAnalysisRootFragment. The page
 * shows an instruction with the number of the next sample and a next button that moves the root
 * fragment to the following page. For IBU analyses the left column and the third tab image are
 * hidden, and the remaining column and tab lose their margins. Creating the view clears the root
 * fragment's recovery flag, and becoming visible sets the activity's step label.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

public class NumericalAnalysisStep6Fragment extends Fragment {

    private String TAG = "NumericalAnalysisStep6Fragment";
    private ScrollView content;
    private Button nextButton;
    private GestureDetector gestureDetector;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ImageView tabImageView2;
    private ImageView tabImageView3;
    private LinearLayout leftContent;
    private LinearLayout rightContent;

    public NumericalAnalysisStep6Fragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root  = (ViewGroup)inflater.inflate(R.layout.numerical_analysis_step_6_fragment, container, false);
        FileLogger.debug(TAG,"I am " + TAG);
        // A root passed through the constructor is kept; otherwise the parent fragment is used,
        // and only when it really is a NumericalAnalysisRootFragment.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        // SingleTapListener decides which touch sequences count as a tap; the touch listener below
        // uses this detector instead of the button's own click handling.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        nextButton = root.findViewById(R.id.nextButton);

        leftContent = root.findViewById(R.id.leftContent);
        tabImageView3 = root.findViewById(R.id.tabImageView3);
        rightContent = root.findViewById(R.id.rightContent);
        tabImageView2 = root.findViewById(R.id.tabImageView2);


        // The activity must be an ExecutorActivity, or this cast throws. For IBU analyses, zeroing
        // the margins lets the right column and the second tab fill the space left by the hidden
        // views.
        if (((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            leftContent.setVisibility(View.GONE);
            tabImageView3.setVisibility(View.GONE);
            LinearLayout.LayoutParams lps3 = (LinearLayout.LayoutParams)rightContent.getLayoutParams();
            lps3.setMargins(0, 0, 0, 0);
            rightContent.setLayoutParams(lps3);
            LinearLayout.LayoutParams lps2 = (LinearLayout.LayoutParams)tabImageView2.getLayoutParams();
            lps2.setMargins(0, 0, 0, 0);
            tabImageView2.setLayoutParams(lps2);
        }

        content = root.findViewById(R.id.content);

        TextView samplesTitle = (TextView)root.findViewById(R.id.samplesTitle);
        // The instruction numbers samples from one, so after 2 analysed samples it shows sample 3.
        samplesTitle.setText(getString(R.string.instruction_2,numericalAnalysisRootFragment.getAnalyzedSamples() + 1));


        nextButton.setOnTouchListener(new Button.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The press tint is added on ACTION_DOWN and removed on ACTION_UP or
                // ACTION_CANCEL, so the button never stays tinted after the finger leaves.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button v2 = (Button) v;
                        v2.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button v2 = (Button) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                    }
                }
                // a tap recognized by the GestureDetector counts as a click
                if (gestureDetector.onTouchEvent(event)) {
                    numericalAnalysisRootFragment.goToNextPage();

                    // Scrolling back to the top means this page's scroll view starts at the top
                    // the next time it is shown.
                    content.scrollTo(0,0);
                }
                // Returning true consumes every event, so the detector check above is the only way
                // the button advances the page.
                return true;
            }
        });


        // Recovery of a saved analysis ends once this page has been built, so later pages start
        // from a normal state.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        FileLogger.debug(TAG, "In step6 setUserVisibleHint");
        // A visibility hint can arrive while the fragment is not attached; getActivity() and
        // getString need it attached.
        if (visible && isAdded()) {
            ((ExecutorActivity)getActivity()).setLeftSectionText(getString(R.string.step_5_7));

        }
    }

    /**
     * This constructor sets the root fragment; otherwise onCreateView takes it from the parent
     * fragment. The no-argument one leaves it null, and both
     * onCreateView and the touch handler dereference it.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep6Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }
}
