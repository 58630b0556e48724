/*
 * Renders one step of a sample-analysis flow that a NumericalAnalysisRootFragment drives, and
 * picks its layout from the host ExecutorActivity's current analysis: a generic page with up to
 * three material images, an ethanol page with up to four, or, for the IBU analysis, a paged set of
 * instructions followed by a countdown overlay. The root fragment supplies the title key, image
 * names, analyzed-sample count and timer duration, and each path that moves the flow forward calls
 * the root's goToNextPage. In the IBU layout, the next-button listener, the two timer buttons and
 * resetTimer share the working resource lists, the page counters and two timer flags. resetTimer
 * must build the animator and CountDownTimer before the start button can run them. A title key
 * equal to the empty string makes the page post an automatic advance instead of waiting for a tap.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

/**
 * Holds view references as fields because the touch listeners and resetTimer reach them after
 * onCreateView has returned. Which of them are set depends on the branch onCreateView took, so a
 * view looked up in one layout branch is null in the others.
 */
public class NumericalAnalysisStep2Fragment extends Fragment {

    /**
     * Log tag passed to every FileLogger call in this class.
     */
    private String TAG = "NumericalAnalysisStep2Fragment";
    /**
     * Drawable names from the root fragment for the generic and ethanol layouts. They are shown in
     * list order in the material slots.
     */
    private ArrayList<String> imagesResources;
    /**
     * String resource name for the sample title. When it equals the empty string, the page
     * advances by itself rather than showing content.
     */
    private String step2Title;
    private ScrollView content;
    private Button nextButton;
    private ImageView material1;
    private TextView material1TV;
    private ImageView material2;
    private TextView material2TV;
    private ImageView material3;
    private TextView material3TV;
    private ImageView material4;
    private TextView title;

    /**
     * Drives progressBar from the start percentage to 100 over the timer duration. It is built by
     * resetTimer and started only by the start button.
     */
    private ObjectAnimator timerBarAnimation;
    /**
     * Counts the IBU wait down in one-second ticks. Its onFinish closes the overlay and advances
     * the flow, and each resetTimer call replaces it with a new instance.
     */
    private CountDownTimer countDownTimer;
    private TextView timerValue;
    private ScrollView contentIbuTimer;
    private Button startTimerButton;
    private ImageButton skipTimerButton;
    /**
     * Set once the skip dialog's Yes has stopped the timers. While it is true, a further skip tap
     * only shows a snackbar; resetTimer and the start button clear it.
     */
    private boolean timersAlreadyStopped = false;
    private TextView titleTV;
    private RelativeLayout containerLL;
    /**
     * True from the start tap until onFinish or resetTimer runs. It keeps a second start tap from
     * restarting an animator and countdown that are already running.
     */
    private boolean timersAlreadyStarted = false;
    private RelativeLayout circleBackground;
    private ProgressBar progressBar;
    /**
     * Milliseconds already elapsed, subtracted from the duration when the countdown is built.
     * resetTimer sets it to 0 before using it, so each countdown covers the whole duration and the
     * bar starts at 0.
     */
    private int currentTimerValue;
    /**
     * Timer length in milliseconds from the root fragment. resetTimer divides it by 1000 and by 60
     * to phrase the title, and passes it to the animator and the countdown.
     */
    private int timerDuration;
    private ImageView tabImageView2;
    private ImageView tabImageView3;

    /**
     * Working copies of the IBU drawable and label names, paired by index. The next button removes
     * three entries from the front of each list per page, so index 0 is the first slot of the page
     * on screen.
     */
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> labelsResources = new ArrayList<>();
    /**
     * Full copies made in onCreateView. They refill the working lists when paging wraps back to
     * page 1.
     */
    private ArrayList<String> step5ImagesResourcesBackup = new ArrayList<>();
    private ArrayList<String> labelsResourcesBackup = new ArrayList<>();
    /**
     * Decides which touch sequences count as a tap in every button listener here. Each branch of
     * onCreateView creates it before registering any listener that uses it.
     */
    private GestureDetector gestureDetector;

    /**
     * Paging state for the IBU instructions, both 1-based. currentPage counts up to pagesNumber
     * and returns to 1 after the last page.
     */
    private int pagesNumber = 1;
    private int currentPage = 1;
    /**
     * Extra note below the IBU instructions, shown only when the current analysis matches one of
     * the two hydrolization constants.
     */
    private LinearLayout samplesComment;

    private boolean broadcastReceiverIsregistered = false;
    /**
     * Parent that owns the step sequence. This page reads its title, images, sample count and
     * timer duration, and calls its goToNextPage to move on.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    /**
     * The framework re-creates fragments through this no-argument constructor, which leaves
     * numericalAnalysisRootFragment null until onCreateView takes it from the parent fragment.
     */
    public NumericalAnalysisStep2Fragment(){
    }

    /**
     * Hands the root in directly, with the lint check on fragment constructors silenced. A
     * fragment that the framework re-creates goes through the no-argument constructor instead and
     * finds its root in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep2Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment){
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Inflates one of three layouts and wires its listeners. The host activity must be an
     * ExecutorActivity, because every branch casts getActivity() to it to read the current
     * analysis.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        FileLogger.debug(TAG, "I am " + TAG);
        // Covers the no-argument constructor by taking the root from the parent fragment. Every
        // branch below dereferences numericalAnalysisRootFragment, so it must be set either here
        // or by the other constructor.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        ViewGroup rootView;
        // Any analysis that is neither ethanol nor IBU gets the generic layout. The second test
        // catches ethanol, so the final else is reached only for the IBU analysis.
        if(!((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) && !((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)){
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.numerical_analysis_step_2_fragment, container, false);
            gestureDetector = new GestureDetector(this.getActivity(), new SingleTapListener());

            step2Title = numericalAnalysisRootFragment.getStep2Title();
            content = (ScrollView) rootView.findViewById(R.id.content);

            // An empty title means this step has nothing to show for the current sample. In that
            // case the else branch skips ahead without wiring any views.
            if(!"".equals(step2Title)){
                content.setVisibility(View.VISIBLE);
                imagesResources = numericalAnalysisRootFragment.getStep2ImagesResources();
                nextButton = (Button) rootView.findViewById(R.id.nextButton);
                nextButton.setVisibility(View.VISIBLE);

                material1 = (ImageView) rootView.findViewById(R.id.material1);
                material2 = (ImageView) rootView.findViewById(R.id.material2);
                material3 = (ImageView) rootView.findViewById(R.id.material3);

                tabImageView2 = (ImageView) rootView.findViewById(R.id.tabImageView2);
                tabImageView3 = (ImageView) rootView.findViewById(R.id.tabImageView3);

                // The three size checks cascade: each failed check hides its slot, every later
                // slot and the matching tab images. With two names, checks 0 and 1 load material1
                // and material2, and check 2 hides material3 and tabImageView3. tabImageView2
                // shows only with two or more names, and tabImageView3 only with all three.
                if(imagesResources.size() > 0){
                    try {
                        // getIdentifier resolves the stored name to a drawable id in the app
                        // package at runtime. An exception from the lookup or from setting the
                        // image is logged, and the slot keeps what the layout gave it.
                        int resId = getResources().getIdentifier(imagesResources.get(0), "drawable",
                                getActivity().getPackageName());
                        material1.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                }
                else{
                    // With no names at all, every slot and both tab images are hidden, and the
                    // later checks hide the same views again.
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if(imagesResources.size() > 1){
                    try {
                        int resId = getResources().getIdentifier(imagesResources.get(1), "drawable",
                                getActivity().getPackageName());
                        material2.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else{
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if(imagesResources.size() > 2){
                    try {
                        int resId = getResources().getIdentifier(imagesResources.get(2), "drawable",
                                getActivity().getPackageName());
                        material3.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else{
                    material3.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                TextView samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);

                if(!"".equals(step2Title)){
                    // The title resource takes one format argument: the 1-based number of the
                    // sample being analyzed. When getAnalyzedSamples() returns 0, the argument is
                    // 1.
                    samplesTitle.setText(getString(this.getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()),numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                }
                else{
                    samplesTitle.setText(getString(R.string.sample) + " " + (numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                }

                // Tints the button while it is pressed and clears the tint on release or cancel.
                // Returning true consumes every event, so only the gesture detector decides when a
                // tap moves the flow on.
                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button)view;
                                b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button)view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        // On a tap, the root advances and this page's scroll is reset to the top.
                        if(gestureDetector.onTouchEvent(motionEvent)){
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0,0);
                        }

                        return true;
                    }
                });

                // Once this page has been built during a recovery, the root is asked to reset its
                // recovery state.
                if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
                    numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                }

            }
            else{
                //This is just to advance to the next page automatically if the step2Title is empty.
                Handler handler = new Handler(Looper.getMainLooper());
                // Posting queues goToNextPage on the main thread. The page change then runs after
                // onCreateView has returned its view, rather than in the middle of creating it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }

        } else if(((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)){
            // Same flow as the generic branch, with a fourth material slot.
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.numerical_analysis_step_2_ethanol_fragment, container, false);
            gestureDetector = new GestureDetector(this.getActivity(), new SingleTapListener());

            step2Title = numericalAnalysisRootFragment.getStep2Title();
            content = (ScrollView) rootView.findViewById(R.id.content);

            if(!"".equals(step2Title)){
                content.setVisibility(View.VISIBLE);
                imagesResources = numericalAnalysisRootFragment.getStep2ImagesResources();
                nextButton = (Button) rootView.findViewById(R.id.nextButton);
                nextButton.setVisibility(View.VISIBLE);

                material1 = (ImageView) rootView.findViewById(R.id.material1);
                material2 = (ImageView) rootView.findViewById(R.id.material2);
                material3 = (ImageView) rootView.findViewById(R.id.material3);
                material4 = (ImageView) rootView.findViewById(R.id.material4);

                tabImageView2 = (ImageView) rootView.findViewById(R.id.tabImageView2);
                tabImageView3 = (ImageView) rootView.findViewById(R.id.tabImageView3);

                // The cascade extends to four slots. With three names, material1 to material3 load
                // and only material4 and tabImageView3 are hidden; with two names, the third check
                // also hides material3.
                if(imagesResources.size() > 0){
                    try {
                        int resId = getResources().getIdentifier(imagesResources.get(0), "drawable",
                                getActivity().getPackageName());
                        material1.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                }
                else{
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if(imagesResources.size() > 1){
                    try {
                        int resId = getResources().getIdentifier(imagesResources.get(1), "drawable",
                                getActivity().getPackageName());
                        material2.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else{
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if(imagesResources.size() > 2){
                    try {
                        int resId = getResources().getIdentifier(imagesResources.get(2), "drawable",
                                getActivity().getPackageName());
                        material3.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else{
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                // In this layout, tabImageView3 is hidden whenever there are fewer than four
                // names, so it shows only when all four slots are filled.
                if(imagesResources.size() > 3){
                    try {
                        int resId = getResources().getIdentifier(imagesResources.get(3), "drawable",
                                getActivity().getPackageName());
                        material4.setImageResource(resId);
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else{
                    material4.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                TextView samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);

                if(!"".equals(step2Title)){
                    samplesTitle.setText(getString(this.getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()),numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                }
                else{
                    samplesTitle.setText(getString(R.string.sample) + " " + (numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                }

                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button)view;
                                b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button)view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if(gestureDetector.onTouchEvent(motionEvent)){
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0,0);
                        }

                        return true;
                    }
                });

                if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
                    numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                }

            }
            else{
                //This is just to advance to the next page automatically if the step2Title is empty.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }

        } else{
            // IBU layout: the instructions are paged three at a time, then a timer overlay runs
            // before the flow continues.
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.numerical_analysis_step_5_fragment, container, false);

            // The layout's own title view is hidden for this step.
            TextView title = (TextView) rootView.findViewById(R.id.title);
            title.setVisibility(View.GONE);

            gestureDetector = new GestureDetector(this.getActivity(), new SingleTapListener());
            material1 = (ImageView) rootView.findViewById(R.id.material1);
            material2 = (ImageView) rootView.findViewById(R.id.material2);
            material3 = (ImageView) rootView.findViewById(R.id.material3);
            material1TV = (TextView) rootView.findViewById(R.id.material1TV);
            material2TV = (TextView) rootView.findViewById(R.id.material2TV);
            material3TV = (TextView) rootView.findViewById(R.id.material3TV);
            samplesComment = (LinearLayout) rootView.findViewById(R.id.samplesComment);

            nextButton = (Button) rootView.findViewById(R.id.nextButton);
            content = (ScrollView) rootView.findViewById(R.id.content);

            contentIbuTimer = (ScrollView) rootView.findViewById(R.id.contentIbuTimer);
            startTimerButton = (Button) rootView.findViewById(R.id.startTimerButton);

            // The lists are fields that outlive the view. Clearing them first keeps a repeated
            // inflation from appending a second set of five names.
            step5ImagesResources.clear();
            labelsResources.clear();
            step5ImagesResourcesBackup.clear();
            labelsResourcesBackup.clear();

            // Five drawable names and five label names, paired by index: ibu_1 goes with
            // instruction_ibu_1, and so on up to the fifth.
            step5ImagesResources.add("ibu_1");
            step5ImagesResources.add("ibu_2");
            step5ImagesResources.add("ibu_3");
            step5ImagesResources.add("ibu_4");
            step5ImagesResources.add("ibu_5");

            labelsResources.add("instruction_ibu_1");
            labelsResources.add("instruction_ibu_2");
            labelsResources.add("instruction_ibu_3");
            labelsResources.add("instruction_ibu_4");
            labelsResources.add("instruction_ibu_5");

            step5ImagesResourcesBackup.addAll(step5ImagesResources);
            labelsResourcesBackup.addAll(labelsResources);
            // Pages hold three entries each, rounded. 5 / 3.0f is about 1.67, which Math.round
            // makes 2, so page 1 shows entries 0 to 2 and page 2 shows entries 3 and 4.
            pagesNumber = (int) Math.round(step5ImagesResources.size()/3.0f);

            // Three names or fewer fit on one page and need no paging or timer. With the five
            // names added above, the size is greater than 3, so the else branch runs.
            if(!(step5ImagesResources.size() > 3)) {
                if (step5ImagesResources.size() > 0) {
                    try {
                        int resId = getResources().getIdentifier(step5ImagesResources.get(0), "drawable",
                                getActivity().getPackageName());
                        material1.setImageResource(resId);
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                } else {
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }

                if (step5ImagesResources.size() > 1) {
                    try {
                        int resId = getResources().getIdentifier(step5ImagesResources.get(1), "drawable",
                                getActivity().getPackageName());
                        material2.setImageResource(resId);
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }

                if (step5ImagesResources.size() > 2){
                    try {
                        int resId = getResources().getIdentifier(step5ImagesResources.get(2), "drawable",
                                getActivity().getPackageName());
                        material3.setImageResource(resId);
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                    }
                } else {
                    material3.setVisibility(View.GONE);
                }

                // Labels follow the same cascade as the images: a missing label hides its text
                // view and all text views after it.
                if(labelsResources.size() > 0){
                    try {
                        material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                    }
                }
                else{
                    material1TV.setVisibility(View.GONE);
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }

                if(labelsResources.size() > 1){
                    try {
                        material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                    }
                }
                else{
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }

                if(labelsResources.size() > 2){
                    try {
                        material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                    }
                }
                else{
                    material3TV.setVisibility(View.GONE);
                }

                // Single-page variant: a tap advances the root directly, with no paging and no
                // timer.
                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button)view;
                                b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button)view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if(gestureDetector.onTouchEvent(motionEvent)){
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0,0);
                        }

                        return true;
                    }
                });

                // samplesComment is made visible only when the current analysis matches one of the
                // two hydrolization constants.
                if(AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis()) || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())) {
                    samplesComment.setVisibility(View.VISIBLE);
                }
                else{
                    samplesComment.setVisibility(View.GONE);
                }
            }
            else{
                // Same page count as computed above: 2 for five entries.
                pagesNumber = (int) Math.round(step5ImagesResources.size()/3.0f);
                if (step5ImagesResources.size() > 0) {
                    try {
                        int resId = getResources().getIdentifier(step5ImagesResources.get(0), "drawable",
                                getActivity().getPackageName());
                        material1.setImageResource(resId);
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                } else {
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }

                if (step5ImagesResources.size() > 1) {
                    try {
                        int resId = getResources().getIdentifier(step5ImagesResources.get(1), "drawable",
                                getActivity().getPackageName());
                        material2.setImageResource(resId);
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }

                if (step5ImagesResources.size() > 2){
                    try {
                        int resId = getResources().getIdentifier(step5ImagesResources.get(2), "drawable",
                                getActivity().getPackageName());
                        material3.setImageResource(resId);
                    } catch (Exception ex) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                    }
                } else {
                    material3.setVisibility(View.GONE);
                }

                if(labelsResources.size() > 0){
                    try {
                        material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                    }
                }
                else{
                    material1TV.setVisibility(View.GONE);
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }

                if(labelsResources.size() > 1){
                    try {
                        material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                    }
                }
                else{
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }

                if(labelsResources.size() > 2){
                    try {
                        material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                    }catch(Exception ex){
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                    }
                }
                else{
                    material3TV.setVisibility(View.GONE);
                }

                // The timer views are looked up only in this branch, and resetTimer uses them.
                // resetTimer may therefore run only after this branch has built the page.
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
                timerValue = (TextView) rootView.findViewById(R.id.timerValue);
                skipTimerButton = (ImageButton) rootView.findViewById(R.id.skipTimerButton);

                titleTV = (TextView) rootView.findViewById(R.id.titleTV);
                containerLL = (RelativeLayout) rootView.findViewById(R.id.containerLL);
                circleBackground = (RelativeLayout) rootView.findViewById(R.id.circleBackground);

                // Start button: a tap starts the animator and the countdown that resetTimer
                // prepared. Both fields stay unset until resetTimer has run at least once.
                startTimerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button)view;
                                b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button)view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if(gestureDetector.onTouchEvent(motionEvent)){

                            // A second tap while the timers run only shows a snackbar, so the
                            // animator and countdown are never restarted partway through.
                            if(!timersAlreadyStarted){
                                timerBarAnimation.start();

                                countDownTimer.start();

                                // Clearing the stopped flag makes the skip button usable for this
                                // run.
                                timersAlreadyStopped = false;
                                timersAlreadyStarted = true;
                            }
                            else{
                                // -1 is Snackbar.LENGTH_SHORT. The message view is looked up so
                                // its text can be colored white.
                                Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_started,-1);
                                TextView tv = (TextView) snackbar.getView()
                                        .findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.WHITE);
                                snackbar.show();
                            }

                        }

                        return true;
                    }
                });

                // Skip button: asks for confirmation and, on Yes, ends the wait at once, as if the
                // countdown had finished.
                skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                ImageButton b = (ImageButton)view;
                                b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ImageButton b = (ImageButton)view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if(gestureDetector.onTouchEvent(motionEvent)){

                            if(!timersAlreadyStopped){

                                // Disabled so repeated taps cannot stack dialogs. The cancel
                                // button or the next resetTimer turns it back on.
                                skipTimerButton.setEnabled(false);

                                // Cancel only re-enables the skip button; the animator and
                                // countdown keep running.
                                DialogInterface.OnClickListener cancelButtonDialogListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int button) {
                                        skipTimerButton.setEnabled(true);
                                        dialog.dismiss();
                                    }
                                };
                                // Yes leaves the skip button disabled. resetTimer re-enables it
                                // when the next wait is prepared.
                                DialogInterface.OnClickListener okButtonDialogListener =
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int button) {
                                                if(timerBarAnimation!= null){
                                                    timerBarAnimation.cancel();
                                                }

                                                // CountDownTimer.cancel stops further callbacks,
                                                // including onFinish. onFinish is therefore called
                                                // directly to close the overlay and advance the
                                                // flow.
                                                if(countDownTimer!= null){
                                                    countDownTimer.cancel();
                                                    countDownTimer.onFinish();
                                                }

                                                // After this, any further skip tap only shows the
                                                // already-stopped snackbar.
                                                timersAlreadyStopped = true;
                                            }
                                        };

                                // The dialog is not cancelable, so it closes only through Yes or
                                // Cancel. A back-press dismissal would bypass the cancel listener
                                // and leave the skip button disabled.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers)).setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), okButtonDialogListener).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), cancelButtonDialogListener);
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                            else{
                                Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped,-1);
                                TextView tv = (TextView) snackbar.getView()
                                        .findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.WHITE);
                                snackbar.show();
                            }

                        }

                        return true;
                    }
                });

                // Paged next button. Taps before the last page move three entries forward; the tap
                // on the last page opens the timer and rewinds to page 1.
                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button)view;
                                b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button)view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if(gestureDetector.onTouchEvent(motionEvent)){
                            // The note's visibility is refreshed when a tap happens on page 1,
                            // before the page changes.
                            if(currentPage==1){
                                if(AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis()) || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())){
                                    samplesComment.setVisibility(View.VISIBLE);
                                }
                                else{
                                    samplesComment.setVisibility(View.GONE);
                                }
                            }

                            // On the last page the next tap does not leave the page. It rebuilds
                            // the timer and shows its overlay. It then restores both lists from
                            // their backups, redraws the first page and sets paging back to page 1,
                            // so a later pass starts from the first three entries again.
                            if(currentPage == pagesNumber){
                                // The timer overlay is used only for the IBU analysis. resetTimer
                                // builds a new countdown but does not start it; the start button
                                // does that.
                                if(((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)){
                                    resetTimer();
                                    contentIbuTimer.setVisibility(View.VISIBLE);
                                }

                                currentPage = 1;

                                step5ImagesResources.clear();
                                labelsResources.clear();

                                step5ImagesResources.addAll(step5ImagesResourcesBackup);
                                labelsResources.addAll(labelsResourcesBackup);
                                // Recomputed from the refilled list, which gives 2 again for five
                                // entries.
                                pagesNumber = (int) Math.round(step5ImagesResources.size()/3.0f);

                                ImageView[] pageImages = {material1, material2, material3};
                                TextView[] pageLabels = {material1TV, material2TV, material3TV};
                                // Both loops stop at the smaller of three slots and the list size.
                                // Slots are made visible again because the previous page may have
                                // hidden them: page 2 holds two entries, so material3 and
                                // material3TV were hidden.
                                for(int i = 0; i < pageImages.length && i < step5ImagesResources.size(); i++){
                                    pageImages[i].setVisibility(View.VISIBLE);
                                    pageImages[i].setImageResource(getResources().getIdentifier(step5ImagesResources.get(i), "drawable", getActivity().getPackageName()));
                                }
                                for(int i = 0; i < pageLabels.length && i < labelsResources.size(); i++){
                                    pageLabels[i].setVisibility(View.VISIBLE);
                                    try {
                                        pageLabels[i].setText(getString(getResources().getIdentifier(labelsResources.get(i), "string", getActivity().getPackageName())));
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material " + (i + 1) + " string resource");
                                    }
                                }
                            }
                            else {
                                // Drops up to three entries from the front of each list. Each
                                // removal is guarded, so a list shorter than three simply empties;
                                // from five entries, this leaves ibu_4 and ibu_5.
                                if(step5ImagesResources.size() > 0) {
                                    step5ImagesResources.remove(0);
                                }

                                if(step5ImagesResources.size() > 0) {
                                    step5ImagesResources.remove(0);
                                }

                                if(step5ImagesResources.size() > 0) {
                                    step5ImagesResources.remove(0);
                                }

                                if(labelsResources.size() > 0) {
                                    labelsResources.remove(0);
                                }

                                if(labelsResources.size() > 0) {
                                    labelsResources.remove(0);
                                }

                                if(labelsResources.size() > 0) {
                                    labelsResources.remove(0);
                                }

                                // With five entries, this makes currentPage 2, equal to
                                // pagesNumber, so the next tap takes the last-page branch above.
                                currentPage++;

                                // Redraws the shifted lists with the same cascade. Slots hidden
                                // here stay hidden until the last-page branch makes them visible
                                // again; for ibu_4 and ibu_5, material1 and material2 load and
                                // material3 is hidden.
                                if (step5ImagesResources.size() > 0) {
                                    try {
                                        int resId = getResources().getIdentifier(step5ImagesResources.get(0), "drawable",
                                                getActivity().getPackageName());
                                        material1.setImageResource(resId);
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                                    }
                                } else {
                                    material1.setVisibility(View.GONE);
                                    material2.setVisibility(View.GONE);
                                    material3.setVisibility(View.GONE);
                                }

                                if (step5ImagesResources.size() > 1) {
                                    try {
                                        int resId = getResources().getIdentifier(step5ImagesResources.get(1), "drawable",
                                                getActivity().getPackageName());
                                        material2.setImageResource(resId);
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                                    }
                                } else {
                                    material2.setVisibility(View.GONE);
                                    material3.setVisibility(View.GONE);
                                }

                                if (step5ImagesResources.size() > 2) {
                                    try {
                                        int resId = getResources().getIdentifier(step5ImagesResources.get(2), "drawable",
                                                getActivity().getPackageName());
                                        material3.setImageResource(resId);
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                                    }
                                } else {
                                    material3.setVisibility(View.GONE);
                                }

                                // For the second page, instruction_ibu_4 and instruction_ibu_5
                                // fill the first two labels and material3TV is hidden.
                                if (labelsResources.size() > 0) {
                                    try {
                                        material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                                    }
                                } else {
                                    material1TV.setVisibility(View.GONE);
                                    material2TV.setVisibility(View.GONE);
                                    material3TV.setVisibility(View.GONE);
                                }

                                if (labelsResources.size() > 1) {
                                    try {
                                        material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                                    }
                                } else {
                                    material2TV.setVisibility(View.GONE);
                                    material3TV.setVisibility(View.GONE);
                                }

                                if (labelsResources.size() > 2) {
                                    try {
                                        material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                                    } catch (Exception ex) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                                    }
                                } else {
                                    material3TV.setVisibility(View.GONE);
                                }
                            }
                        }

                        return true;
                    }
                });
            }

        }

        return rootView;
    }

    /**
     * Stops the progress animation and the countdown without running onFinish. The overlay stays
     * as it is, the root is not advanced, and the started and stopped flags keep their values;
     * each stop is skipped if its object was never built.
     */
    public void cancelTimer(){
        if(timerBarAnimation!= null){
            timerBarAnimation.cancel();
        }

        if(countDownTimer!= null){
            countDownTimer.cancel();
        }
    }

    /**
     * Prepares a new wait without starting it. It clears both flags, re-enables skip, reads the
     * duration from the root, sets the title, and builds a fresh animator and countdown for the
     * start button to run.
     */
    private void resetTimer(){
        timersAlreadyStarted = false;
        timersAlreadyStopped = false;
        skipTimerButton.setEnabled(true);

        // The duration is in milliseconds: the divisions by 1000 below, the animator and the
        // CountDownTimer all take it that way.
        timerDuration = numericalAnalysisRootFragment.getFirstTimerDuration();
        currentTimerValue = 0;

        // Skip appears only when the app-wide switch is on and there is a positive wait to skip.
        if(AppConstants.skipTimerEnabled && timerDuration > 0){
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        if(timerDuration > 0){
            // Integer division drops the remainder. 150000 ms gives 2 and the plural text, 90000
            // ms gives 1 and the singular text, and 45000 ms gives 0, so the title falls back to
            // 45 seconds.
            int minutes = timerDuration / 1000 / 60;

            if(minutes > 1){
                titleTV.setText(getString(R.string.instruction_ibu_mix_timer_minutes, minutes));
            }
            else{
                if(minutes > 0){
                    titleTV.setText(getString(R.string.instruction_ibu_mix_timer_minute, minutes));
                }
                else{
                    titleTV.setText(getString(R.string.please_wait_time, (timerDuration / 1000)));
                }
            }
        }
        else{
            // With no positive wait, the circle, progress bar, countdown text and skip button are
            // hidden, and only a generic wait message remains.
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // currentTimerValue is 0 here, so the result is 0 for any positive duration. For a
        // duration of 0, 0f / 0 is NaN, and Java's int cast of NaN is also 0.
        int percentage = (int) Math.ceil(currentTimerValue * 100f/timerDuration);

        FileLogger.debug(TAG, "SAVINGTIMER set percentage to " + percentage);

        // Animates the bar's progress property from that percentage to 100 over timerDuration
        // milliseconds.
        timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
        timerBarAnimation.setDuration(timerDuration);
        // Shows an empty bar until the start tap runs the animator.
        progressBar.setProgress(0);

        // The old countdown is cancelled before it is replaced, so its ticks and onFinish cannot
        // fire for a wait that has been reset.
        if(countDownTimer!= null){
            countDownTimer.cancel();;
        }

        // Counts down the remaining milliseconds, with one tick per second.
        countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
            public void onTick(long millisUntilFinished) {
                // Formats the time left as minutes within the hour and seconds within the minute.
                // 125000 ms shows 02:05, and 3725000 ms also shows 02:05 because whole hours are
                // dropped.
                timerValue.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

            }

            // Runs at the natural end of the countdown and also when skip's Yes calls it directly.
            // It hides the overlay, allows a new start, advances the root and resets this page's
            // scroll.
            public void onFinish() {
                contentIbuTimer.setVisibility(View.GONE);
                timersAlreadyStarted = false;

                numericalAnalysisRootFragment.goToNextPage();
                content.scrollTo(0,0);
            }
        };
    }

    /**
     * When this page becomes visible to the user and the fragment is attached, it updates the
     * activity's step label and skips ahead if the step title is empty.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        FileLogger.debug(TAG, "In step0 setUserVisibleHint");

        if(isVisibleToUser){
            // The getString and getActivity calls below need the fragment to be attached.
            if(isAdded()) {
                // For the first sample the step text goes to the footer; for later samples it goes
                // to the left section text.
                if(numericalAnalysisRootFragment.getAnalyzedSamples() == 0) {
                    ((ExecutorActivity) getActivity()).setLeftSectionFooter(getString(R.string.step_1_7));
                }
                else{
                    ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_1_7));
                }

                // Repeats the automatic advance from onCreateView. A page with an empty title is
                // therefore also skipped when it becomes visible after its view already exists.
                if("".equals(numericalAnalysisRootFragment.getStep2Title())){
                    //This is just to advance to the next page automatically if the step2Title is empty.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            numericalAnalysisRootFragment.goToNextPage();
                        }
                    });
                }
            }
        }
    }
}
