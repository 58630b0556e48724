/*
 * Drives the parallel-mode second step of a numerical analysis inside a pager owned by
 * NumericalAnalysisRootFragment, which supplies the title key, drawable names, sample counts,
 * timer length and page navigation. onCreateView binds the base layout and its next button, and
 * setUserVisibleHint and updateUIAfterSampleHasBeenAdded refresh the sample stickers and title
 * through updateUI. A tap on next runs nextButtonPressed, which either advances the host's pager
 * or layers an analysis-specific layout over containerRL. For the IBU analysis that layout pages
 * through instruction images three at a time and then prepares a countdown via resetTimer; the
 * countdown's finish or a confirmed skip moves the host to its next page.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import androidx.core.content.ContextCompat;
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
 * onCreateView builds the views and listeners. nextButtonPressed later reassigns many fields when
 * it inflates an overlay layout. A field may therefore point at a base-layout view or an overlay
 * view, depending on which branch ran last.
 */
public class NumericalAnalysisStep2FragmentParallel extends Fragment {

    /**
     * Log tag passed to each FileLogger call in this class.
     */
    private String TAG = "NumericalAnalysisStep2FragmentParallel";

    /**
     * Host that owns the pager. Every navigation call, sample count, timer length and step
     * resource read in this class goes through it, so it must be non-null once onCreateView passes
     * the parent lookup.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    /**
     * Starts as the base layout's scroll view. The IBU branch of nextButtonPressed rebinds it to
     * the overlay's own content view, so later scrollTo calls, including the one in the timer's
     * onFinish, act on whichever view was bound last.
     */
    private ScrollView content;
    private TextView title;
    private TextView titleTV;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material3TV;

    /**
     * Base-layout title that updateUI fills with the host's sample count. The ethanol and step-2
     * overlay branches use same-named locals, so this field keeps the base view.
     */
    private TextView samplesTitle;
    /**
     * Bound to the base layout in onCreateView and rebound to the overlay's button in the IBU
     * branch. The ethanol and other step-2 branches use locals instead.
     */
    private Button nextButton;

    private Button startTimerButton;

    /**
     * Timer panel inside the IBU overlay. It is made visible when the last instruction page is
     * passed and hidden again by the countdown's onFinish.
     */
    private ScrollView contentIbuTimer;
    private RelativeLayout containerLL;
    private ProgressBar progressBar;
    /**
     * Recreated by each resetTimer call after the previous one is cancelled. It counts in
     * milliseconds and is started only by a tap on startTimerButton.
     */
    private CountDownTimer countDownTimer;
    /**
     * Moves progressBar's progress from the start percentage to 100 over timerDuration. It is
     * started in the same tap as countDownTimer, and while currentTimerValue is 0 both span the
     * same length.
     */
    private ObjectAnimator timerBarAnimation;
    private TextView timerValue;
    private ImageButton skipTimerButton;


    private ImageView numberSticker2;
    private ImageView numberSticker4;

    private ImageView tabImageView2;
    private ImageView tabImageView3;

    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private ImageView material4;

    /**
     * Drawable resource names for the step-2 illustrations, read from the host in onCreateView and
     * resolved by name with getIdentifier. Entry i fills material(i+1), and a shorter list hides
     * the trailing image views.
     */
    private ArrayList<String> imagesResources;

    /**
     * Name of a string resource, read from the host. An empty value makes nextButtonPressed skip
     * the overlay and just advance. Otherwise it is resolved with getIdentifier, in some branches
     * first with a "_parallel" suffix.
     */
    private String step2Title;

    /**
     * Base-layout container that receives the overlay nextButtonPressed inflates for the current
     * analysis. Each call adds one more child through addView.
     */
    private RelativeLayout containerRL;

    /**
     * Decides whether a touch sequence counts as a tap; every touch listener here acts only when
     * it returns true. The IBU overlay replaces it with a fresh instance, and because listeners
     * read the field at event time, listeners bound earlier then use the new one.
     */
    private GestureDetector gestureDetector;

    /**
     * Working queue of IBU instruction drawable names. Its first three entries are the page being
     * shown, and advancing a page removes up to three entries from the front.
     */
    private ArrayList<String> step5ImagesResources = new ArrayList<String>();
    /**
     * String resource names paired by index with step5ImagesResources and consumed in step with
     * it, so entry i labels image i on the current page.
     */
    private ArrayList<String> labelsResources = new ArrayList<String>();

    private LinearLayout samplesComment;

    /**
     * Full copies of the two IBU lists, taken right after they are filled. They refill the working
     * queues when the last page wraps back to the first.
     */
    private ArrayList<String> step5ImagesResourcesBackup = new ArrayList<String>();
    private ArrayList<String> labelsResourcesBackup = new ArrayList<String>();

    /**
     * Page count and 1-based current page of the IBU instructions. pagesNumber is the list size
     * divided by three and rounded, so five entries give round(1.67) = 2 pages.
     */
    private int pagesNumber = 1;
    private int currentPage = 1;

    /**
     * Timer length in milliseconds, as returned by the host's getFirstTimerDuration. A value of
     * zero or less makes resetTimer hide the timer widgets.
     */
    private int timerDuration;
    /**
     * Elapsed milliseconds. They are subtracted from the countdown length and used for the bar's
     * starting percentage. resetTimer sets this to 0, so a fresh timer runs the full duration.
     */
    private int currentTimerValue;

    /**
     * Guard flags for the timer buttons. The started flag blocks a second start and is cleared by
     * onFinish and resetTimer. The stopped flag blocks a second skip confirmation and is cleared
     * by the start tap and resetTimer.
     */
    private boolean timersAlreadyStopped = false;
    private boolean timersAlreadyStarted = false;
    private RelativeLayout circleBackground;

    public NumericalAnalysisStep2FragmentParallel() {
        // Required empty public constructor
    }

    /**
     * Every method here dereferences the host fragment, which this constructor sets. With the
     * empty one, onCreateView takes the host from the parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep2FragmentParallel(NumericalAnalysisRootFragment hostFragment) {
        this.numericalAnalysisRootFragment = hostFragment;
    }

    /**
     * Prepares a fresh countdown and progress animation without starting them, and sets the timer
     * title from the host's duration. It uses progressBar, timerValue, skipTimerButton, titleTV
     * and circleBackground, which are bound only when the IBU overlay is built, so it may run only
     * after that branch of nextButtonPressed.
     */
    private void resetTimer() {
        timersAlreadyStarted = false;
        timersAlreadyStopped = false;
        skipTimerButton.setEnabled(true);
        // Read on every reset, so each round uses whatever the host returns at that moment.
        timerDuration = numericalAnalysisRootFragment.getFirstTimerDuration();
        currentTimerValue = 0;
        // The skip button is shown only when the global switch allows it and there is a timer to
        // skip. Otherwise it keeps its current visibility, and the zero-duration branch below
        // hides it.
        if(AppConstants.skipTimerEnabled && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        if(timerDuration > 0) {
            // Integer division floors to whole minutes. 150000 ms gives 2 and the plural text,
            // 90000 ms gives 1 and the singular text, and 45000 ms gives 0, so the title falls
            // back to seconds and shows 45.
            int totalMinutes = timerDuration /1000/60;
            if(totalMinutes > 1)
                titleTV.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.instruction_ibu_mix_timer_minutes, totalMinutes));
            else if(totalMinutes > 0)
                titleTV.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.instruction_ibu_mix_timer_minute, totalMinutes));
            else
                titleTV.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.please_wait_time,timerDuration /1000));
        }
        else {
            // With no positive duration, the circle, bar, countdown text and skip button are
            // hidden and only a generic wait title remains. The countdown below is still built
            // with that length.
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // Start percentage of the bar; with currentTimerValue at 0 it is 0. When timerDuration is
        // 0 the float division gives NaN, and Java casts NaN to int as 0, so this line does not
        // throw.
        int percentage = (int) Math.ceil(((currentTimerValue * 100F) / timerDuration));
        FileLogger.debug(TAG, "SAVINGTIMER set percentage to " + percentage);
        // The animator drives ProgressBar.setProgress through the "progress" property name, moving
        // the bar from the start percentage to 100 over timerDuration milliseconds. The bar is
        // then set to 0, so it shows empty until the start tap.
        timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
        timerBarAnimation.setDuration(timerDuration);
        progressBar.setProgress(0);
        // Cancelling the old countdown before replacing the reference stops a timer from an
        // earlier round from ticking or calling onFinish, which would advance the host a second
        // time.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Counts down the remaining milliseconds with a one-second tick. Building it does not
        // start it.
        countDownTimer = new CountDownTimer(timerDuration-currentTimerValue, 1000) {

            public void onTick(long millisUntilFinished) {
                // Formats mm:ss from the remaining time as minutes within the hour and seconds
                // within the minute. For 125000 ms, toMinutes is 2 and toHours is 0, giving 02;
                // toSeconds is 125 minus 120, giving 05. The text reads 02:05, and whole hours are
                // not shown.
                timerValue.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            // Ends a timer round. It hides the timer panel, clears the started flag so a later
            // round can start, moves the host to its next page and scrolls the bound content to
            // the top. The skip dialog also calls this directly.
            public void onFinish() {
                contentIbuTimer.setVisibility(View.GONE);
                timersAlreadyStarted = false;
                numericalAnalysisRootFragment.goToNextPage();
                content.scrollTo(0, 0);
            }

        };

    }

    /**
     * Shows the host's current sample count in the title and puts the matching numbered drawable
     * on both sticker views.
     */
    private void updateUI() {
        samplesTitle.setText(getString(R.string.step2_parallel_note, numericalAnalysisRootFragment.getSamplesNumber()));
        // Counts from 1 to 10 each pick their own drawable for both stickers. Any other count
        // leaves the stickers showing what they had before.
        switch (numericalAnalysisRootFragment.getSamplesNumber()) {
            case 1:
                Drawable drawable1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                numberSticker2.setImageDrawable(drawable1);
                numberSticker4.setImageDrawable(drawable1);
                break;
            case 2:
                Drawable drawable2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                numberSticker2.setImageDrawable(drawable2);
                numberSticker4.setImageDrawable(drawable2);
                break;
            case 3:
                Drawable drawable3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                numberSticker2.setImageDrawable(drawable3);
                numberSticker4.setImageDrawable(drawable3);
                break;
            case 4:
                Drawable drawable4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                numberSticker2.setImageDrawable(drawable4);
                numberSticker4.setImageDrawable(drawable4);
                break;
            case 5:
                Drawable drawable5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                numberSticker2.setImageDrawable(drawable5);
                numberSticker4.setImageDrawable(drawable5);
                break;
            case 6:
                Drawable drawable6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                numberSticker2.setImageDrawable(drawable6);
                numberSticker4.setImageDrawable(drawable6);
                break;
            case 7:
                Drawable drawable7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                numberSticker2.setImageDrawable(drawable7);
                numberSticker4.setImageDrawable(drawable7);
                break;
            case 8:
                Drawable drawable8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                numberSticker2.setImageDrawable(drawable8);
                numberSticker4.setImageDrawable(drawable8);
                break;
            case 9:
                Drawable drawable9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                numberSticker2.setImageDrawable(drawable9);
                numberSticker4.setImageDrawable(drawable9);
                break;
            case 10:
                Drawable drawable10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                numberSticker2.setImageDrawable(drawable10);
                numberSticker4.setImageDrawable(drawable10);
                break;
        }
    }

    /**
     * Handles a confirmed tap on the base next button. In serial mode, or with an empty
     * step2Title, the pager advances at once. Otherwise the method builds the parallel-step
     * overlay for the analysis the activity reports, and that overlay's own buttons decide when to
     * advance.
     */
    private void nextButtonPressed() {
        // Serial mode needs no overlay: the host advances and the base content returns to the top.
        if(numericalAnalysisRootFragment.isSerial()){
            numericalAnalysisRootFragment.goToNextPage();
            content.scrollTo(0, 0);
        }
        else if("".equals(step2Title)){
            // Without a title there is nothing to show, so the page change is posted to the main
            // looper. It then runs after the touch dispatch that led here has returned, not inside
            // it. A null title is not equal to the empty string and falls through to the overlay
            // branches.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    numericalAnalysisRootFragment.goToNextPage();
                }
            });
        }
        else{
            // Each branch below inflates its layout with a null parent, adds it to containerRL and
            // scrolls content to the top. The activity must be an ExecutorActivity for the
            // analysis checks, and getCurrentAnalysis must not return null wherever equals is
            // called on its result.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)
            || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

                // Ethanol overlay: up to four step-2 images from imagesResources, and a title
                // built from step2Title with the next sample number.
                if(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                    View overview = inflater.inflate(R.layout.numerical_analysis_step_2_ethanol_fragment, null, false);
                    containerRL.addView(overview);
                    content.scrollTo(0, 0);

                    material1 = (ImageView) overview.findViewById(R.id.material1);
                    material2 = (ImageView) overview.findViewById(R.id.material2);
                    material3 = (ImageView) overview.findViewById(R.id.material3);
                    material4 = (ImageView) overview.findViewById(R.id.material4);

                    tabImageView2 = (ImageView) overview.findViewById(R.id.tabImageView2);
                    tabImageView3 = (ImageView) overview.findViewById(R.id.tabImageView3);

                    // The size checks cascade so that views past the end of the list are hidden.
                    // With two names, material1 and material2 get images; the third check hides
                    // material3, material4 and tabImageView3; the fourth hides them again;
                    // tabImageView2 stays visible. A failed lookup is logged and leaves the view
                    // as inflated.
                    if (imagesResources.size() > 0) {
                        try {
                            int resource = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                            material1.setImageResource(resource);
                        } catch (Exception exception) {
                            FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                        }
                    } else {
                        material1.setVisibility(View.GONE);
                        material2.setVisibility(View.GONE);
                        material3.setVisibility(View.GONE);
                        material4.setVisibility(View.GONE);
                        tabImageView2.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    if (imagesResources.size() > 1) {
                        try {
                            int resource = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                            material2.setImageResource(resource);
                        } catch (Exception exception) {
                            FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material2.setVisibility(View.GONE);
                        material3.setVisibility(View.GONE);
                        material4.setVisibility(View.GONE);
                        tabImageView2.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    if (imagesResources.size() > 2) {
                        try {
                            int resource = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                            material3.setImageResource(resource);
                        } catch (Exception exception) {
                            FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material3.setVisibility(View.GONE);
                        material4.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    if (imagesResources.size() > 3) {
                        try {
                            int resource = getResources().getIdentifier(imagesResources.get(3), "drawable", getActivity().getPackageName());
                            material4.setImageResource(resource);
                        } catch (Exception exception) {
                            FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material4.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    // These locals shadow the samplesTitle and nextButton fields. The fields stay
                    // bound to the base-layout views, and the overlay's views are used only here.
                    TextView samplesTitle = (TextView) overview.findViewById(R.id.samplesTitle);
                    Button nextButton = (Button) overview.findViewById(R.id.nextButton);

                    String stringRepeat;
                    // The string named by step2Title is formatted with the number of the sample
                    // about to be analyzed, so with 2 samples already analyzed it receives 3.
                    stringRepeat = getString(getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()), numericalAnalysisRootFragment.getAnalyzedSamples() + 1);

                    samplesTitle.setText(getString(R.string.repeat_step_parallel) + "\n" + stringRepeat);
                    // Like the other touch listeners here, it tints the button on ACTION_DOWN and
                    // clears the tint on ACTION_UP or ACTION_CANCEL, so an aborted press does not
                    // leave it tinted. It returns true for every event, so the view keeps
                    // receiving the rest of the gesture.
                    nextButton.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    view.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    ((Button) view).getBackground().clearColorFilter();
                                    view.invalidate();
                                    break;
                                }
                            }
                            // The shared detector sees every event of the gesture. Only a sequence
                            // it reports as a tap advances the host and scrolls content back to
                            // the top.
                            if (gestureDetector.onTouchEvent(event)) {
                                numericalAnalysisRootFragment.goToNextPage();
                                content.scrollTo(0, 0);

                            }
                            return true;
                        }
                    });

                }
                else {
                    // IBU overlay: builds the instruction pager and the countdown panel, and
                    // rebinds several fields to views inside this layout.
                    View overview = inflater.inflate(R.layout.numerical_analysis_step_5_fragment, null, false);
                    containerRL.addView(overview);
                    content.scrollTo(0, 0);

                    // Replaces the detector field, so this overlay and every listener that reads
                    // the field from now on use this instance.
                    gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
                    ((TextView) overview.findViewById(R.id.title)).setText(getString(R.string.repeat_step_parallel));

                    material1 = (ImageView) overview.findViewById(R.id.material1);
                    material2 = (ImageView) overview.findViewById(R.id.material2);
                    material3 = (ImageView) overview.findViewById(R.id.material3);

                    material1TV = (TextView) overview.findViewById(R.id.material1TV);
                    material2TV = (TextView) overview.findViewById(R.id.material2TV);
                    material3TV = (TextView) overview.findViewById(R.id.material3TV);

                    samplesComment = (LinearLayout) overview.findViewById(R.id.samplesComment);

                    // Rebinding content, nextButton, contentIbuTimer and startTimerButton to the
                    // overlay makes later scrollTo calls and the timer's onFinish act on the
                    // overlay's views instead of the base layout's.
                    nextButton = (Button) overview.findViewById(R.id.nextButton);
                    content = (ScrollView) overview.findViewById(R.id.content);
                    contentIbuTimer = (ScrollView) overview.findViewById(R.id.contentIbuTimer);
                    startTimerButton = (Button) overview.findViewById(R.id.startTimerButton);

                    // Both queues and their backups are cleared before refilling, so building the
                    // overlay again does not append a second set of five entries.
                    step5ImagesResources.clear();
                    labelsResources.clear();
                    step5ImagesResourcesBackup.clear();
                    labelsResourcesBackup.clear();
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


                    // The backups are copied after filling and before any page consumes entries,
                    // so they hold the full sequence for the wrap-around.
                    step5ImagesResourcesBackup.addAll(step5ImagesResources);
                    labelsResourcesBackup.addAll(labelsResources);

                    // Instructions are shown three per page
                    pagesNumber = Math.round((((float) step5ImagesResources.size()) / 3F));

                    // More than three entries take the multi-page path. pagesNumber is recomputed
                    // here to the same value, round(5 / 3) = 2, for the five entries added above.
                    if (step5ImagesResources.size() > 3) {
                        pagesNumber = Math.round((((float) step5ImagesResources.size()) / 3F));
                        // The first page uses the same cascade as the step-2 images: each index
                        // present sets its view, and each missing index hides that view and the
                        // ones after it. The labels below follow the same pattern, with getString
                        // on the resolved string id.
                        if (step5ImagesResources.size() > 0) {
                            try {
                                int resource = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                                material1.setImageResource(resource);
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                            }
                        } else {
                            material1.setVisibility(View.GONE);
                            material2.setVisibility(View.GONE);
                            material3.setVisibility(View.GONE);
                        }

                        if (step5ImagesResources.size() > 1) {
                            try {
                                int resource = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                                material2.setImageResource(resource);
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                            }
                        } else {
                            material2.setVisibility(View.GONE);
                            material3.setVisibility(View.GONE);
                        }

                        if (step5ImagesResources.size() > 2) {
                            try {
                                int resource = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                                material3.setImageResource(resource);
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                            }
                        } else {
                            material3.setVisibility(View.GONE);
                        }

                        if (labelsResources.size() > 0) {
                            try {
                                material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                            } catch (Exception exception) {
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
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                            }
                        } else {
                            material2TV.setVisibility(View.GONE);
                            material3TV.setVisibility(View.GONE);
                        }

                        if (labelsResources.size() > 2) {
                            try {
                                material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                            }
                        } else {
                            material3TV.setVisibility(View.GONE);
                        }


                        // The countdown widgets are bound only in this branch. That is why
                        // resetTimer and the start and skip listeners below depend on this overlay
                        // having been built.
                        progressBar = (ProgressBar) overview.findViewById(R.id.progressBar);
                        timerValue = (TextView) overview.findViewById(R.id.timerValue);
                        skipTimerButton = (ImageButton) overview.findViewById(R.id.skipTimerButton);

                        titleTV = (TextView) overview.findViewById(R.id.titleTV);
                        containerLL = (RelativeLayout) overview.findViewById(R.id.containerLL);
                        circleBackground = (RelativeLayout) overview.findViewById(R.id.circleBackground);

                        // Starts the prepared countdown and bar together. Both are created by
                        // resetTimer, which the next button calls on the last page before showing
                        // the timer panel, so a start tap needs resetTimer to have run first.
                        startTimerButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        view.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ((Button) view).getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }
                                if (gestureDetector.onTouchEvent(event)) {
                                        // The started flag turns repeated taps into a short notice
                                        // instead of starting the animator and countdown again.
                                        // Clearing the stopped flag lets the skip button ask for
                                        // confirmation during this run.
                                        if (!timersAlreadyStarted) {
                                            timerBarAnimation.start();
                                            countDownTimer.start();
                                            timersAlreadyStopped = false;
                                            timersAlreadyStarted = true;
                                        } else {
                                            // The snackbar is anchored to the overlay's
                                            // containerLL. Its text view, found by the Material
                                            // library's snackbar_text id, is recolored white
                                            // before showing.
                                            Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_started, Snackbar.LENGTH_SHORT);
                                            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                            tv.setTextColor(Color.WHITE);
                                            snackbar.show();
                                        }
                                }
                                return true;
                            }
                        });

                        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((ImageButton) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        view.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ((ImageButton) view).getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }
                                // A tap on skip asks for confirmation, unless this round was
                                // already stopped; then only a notice is shown.
                                if (gestureDetector.onTouchEvent(event)) {
                                    if (!timersAlreadyStopped) {
                                        // Disabled while the dialog is open so a second tap cannot
                                        // stack dialogs. The cancel button and resetTimer re-enable it.
                                        skipTimerButton.setEnabled(false);
                                        // Back presses and outside touches cannot dismiss the
                                        // dialog, so the round is decided by one of its two
                                        // buttons: yes stops it, cancel leaves it running.
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                .setCancelable(false)
                                                .setTitle(getActivity().getResources().getString((R.string.analysis_back_title)))
                                                .setMessage(getActivity().getResources().getString((R.string.confirm_stop_timers)))
                                                .setPositiveButton(getActivity().getResources().getString((R.string.dialog_yes)), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The null checks cover a confirmation made before
                                                        // resetTimer has created anything. After cancelling,
                                                        // onFinish is called by hand because a cancelled
                                                        // CountDownTimer does not call it, and onFinish is
                                                        // what hides the panel and advances the host.
                                                        if (timerBarAnimation != null)
                                                            timerBarAnimation.cancel();
                                                        if (countDownTimer != null) {
                                                            countDownTimer.cancel();
                                                            countDownTimer.onFinish();
                                                        }
                                                        // Marks the round as stopped, so later skip taps
                                                        // only show a notice until resetTimer or a new start
                                                        // tap clears the flag.
                                                        timersAlreadyStopped = true;
                                                    }
                                                }).setNegativeButton(getActivity().getResources().getString((R.string.dialog_cancel)), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        skipTimerButton.setEnabled(true);
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create();
                                        alertDialog.show();
                                    } else {
                                        Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                        tv.setTextColor(Color.WHITE);
                                        snackbar.show();
                                    }
                                }
                                return true;

                            }
                        });

                        // Pages through the IBU instructions three at a time. On the last page,
                        // the next tap prepares and shows the timer panel and rewinds the lists to
                        // the first page instead of leaving the overlay.
                        nextButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        view.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ((Button) view).getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }
                                if (gestureDetector.onTouchEvent(event)) {

                                    // On the first page, the samples comment is shown only for the
                                    // two hydrolization analysis ids and hidden for any other
                                    // analysis.
                                    if (currentPage == 1) {
                                        if (AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())
                                        || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis()))
                                            samplesComment.setVisibility(View.VISIBLE);
                                         else
                                            samplesComment.setVisibility(View.GONE);
                                    }

                                    // Reaching pagesNumber wraps around. With five entries, the
                                    // tap on page 2 prepares the timer when the activity reports
                                    // the IBU analysis, then restores both queues and redraws page
                                    // 1.
                                    if (currentPage == pagesNumber) {
                                        if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                                            resetTimer();
                                            contentIbuTimer.setVisibility(View.VISIBLE);

                                        }
                                        // Rewinding restores the full lists from the backups and
                                        // recomputes pagesNumber from them, so the next pass shows
                                        // pages 1 and 2 again. showFirstIbuPage then re-shows any
                                        // views the last page hid.
                                        currentPage = 1;
                                        step5ImagesResources.clear();
                                        labelsResources.clear();
                                        step5ImagesResources.addAll(step5ImagesResourcesBackup);
                                        labelsResources.addAll(labelsResourcesBackup);
                                        pagesNumber = Math.round((((float) step5ImagesResources.size()) / 3F));
                                        showFirstIbuPage();
                                    } else {
                                        // Dropping up to three names from each queue moves the
                                        // next page's entries to indexes 0 to 2. The size checks
                                        // stop at an empty list, so a short last page does not
                                        // throw.
                                        if (step5ImagesResources.size() > 0)
                                            step5ImagesResources.remove(0);
                                        if (step5ImagesResources.size() > 0)
                                            step5ImagesResources.remove(0);
                                        if (step5ImagesResources.size() > 0)
                                            step5ImagesResources.remove(0);

                                        if (labelsResources.size() > 0)
                                            labelsResources.remove(0);
                                        if (labelsResources.size() > 0)
                                            labelsResources.remove(0);
                                        if (labelsResources.size() > 0)
                                            labelsResources.remove(0);

                                        currentPage += 1;
                                        // These checks only hide views and never make them visible
                                        // again. After page 1 shows ibu_1 to ibu_3, page 2 shows
                                        // ibu_4 and ibu_5 and hides material3 and its label, which
                                        // is why the wrap-around redraws through showFirstIbuPage.
                                        if (step5ImagesResources.size() > 0) {
                                            try {
                                                int resource = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                                                material1.setImageResource(resource);
                                            } catch (Exception exception) {
                                                FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                                            }
                                        } else {
                                            material1.setVisibility(View.GONE);
                                            material2.setVisibility(View.GONE);
                                            material3.setVisibility(View.GONE);
                                        }

                                        if (step5ImagesResources.size() > 1) {
                                            try {
                                                int resource = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                                                material2.setImageResource(resource);
                                            } catch (Exception exception) {
                                                FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                                            }
                                        } else {
                                            material2.setVisibility(View.GONE);
                                            material3.setVisibility(View.GONE);
                                        }

                                        if (step5ImagesResources.size() > 2) {
                                            try {
                                                int resource = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                                                material3.setImageResource(resource);
                                            } catch (Exception exception) {
                                                FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                                            }
                                        } else {
                                            material3.setVisibility(View.GONE);
                                        }

                                        if (labelsResources.size() > 0) {
                                            try {
                                                material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                                            } catch (Exception exception) {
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
                                            } catch (Exception exception) {
                                                FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                                            }
                                        } else {
                                            material2TV.setVisibility(View.GONE);
                                            material3TV.setVisibility(View.GONE);
                                        }

                                        if (labelsResources.size() > 2) {
                                            try {
                                                material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                                            } catch (Exception exception) {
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

                    } else {

                        // Three or fewer entries fit on one page. The views are filled once, and
                        // the next button below advances the host directly, with no paging and no
                        // timer.
                        if (step5ImagesResources.size() > 0) {
                            try {
                                int resource = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                                material1.setImageResource(resource);
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                            }
                        } else {
                            material1.setVisibility(View.GONE);
                            material2.setVisibility(View.GONE);
                            material3.setVisibility(View.GONE);
                        }

                        if (step5ImagesResources.size() > 1) {
                            try {
                                int resource = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                                material2.setImageResource(resource);
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                            }
                        } else {
                            material2.setVisibility(View.GONE);
                            material3.setVisibility(View.GONE);
                        }

                        if (step5ImagesResources.size() > 2) {
                            try {
                                int resource = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                                material3.setImageResource(resource);
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                            }
                        } else {
                            material3.setVisibility(View.GONE);
                        }

                        if (labelsResources.size() > 0) {
                            try {
                                material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                            } catch (Exception exception) {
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
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                            }
                        } else {
                            material2TV.setVisibility(View.GONE);
                            material3TV.setVisibility(View.GONE);
                        }

                        if (labelsResources.size() > 2) {
                            try {
                                material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                            } catch (Exception exception) {
                                FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                            }
                        } else {
                            material3TV.setVisibility(View.GONE);
                        }

                        nextButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        view.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ((Button) view).getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }
                                if (gestureDetector.onTouchEvent(event)) {
                                    numericalAnalysisRootFragment.goToNextPage();
                                    content.scrollTo(0, 0);
                                }
                                return true;
                            }
                        });

                        // The same samples-comment rule as on the paged path's first page, applied
                        // once here because there is no paging.
                        if (AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis()) ||
                                AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis()))
                            samplesComment.setVisibility(View.VISIBLE);
                        else
                            samplesComment.setVisibility(View.GONE);

                    }
                }
            }

            else if(AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())
                    || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())){

                // Hydrolization analyses: the host hides its pager and shows its hydrolization
                // screen before the step-2 overlay is added. The overlay's next button then
                // advances the host.
                numericalAnalysisRootFragment.hideViewPager();
                numericalAnalysisRootFragment.displayHydrolizationScreen();
                FileLogger.debug(TAG,"TESTING LED MANAGEMENT: mViewPager set to GONE");
                View overview = inflater.inflate(R.layout.numerical_analysis_step_2_fragment_parallel_2, null, false);
                containerRL.addView(overview);
                content.scrollTo(0, 0);
                ImageView cuvette = (ImageView) overview.findViewById(R.id.cuvette_full);
                ImageView tabImageView = (ImageView) overview.findViewById(R.id.tabImageView0);
                material1 = (ImageView) overview.findViewById(R.id.material1);
                material2 = (ImageView) overview.findViewById(R.id.material2);
                material3 = (ImageView) overview.findViewById(R.id.material3);
                // This material4 is a local bound to this layout's numberSticker4 view and leaves
                // the field of the same name untouched.
                ImageView material4 = (ImageView) overview.findViewById(R.id.numberSticker4);
                tabImageView2 = (ImageView) overview.findViewById(R.id.tabImageView2);
                tabImageView3 = (ImageView) overview.findViewById(R.id.tabImageView3);

                // For these analyses the layout is adjusted: the cuvette and first tab are hidden,
                // the second tab's rotation is cleared, material2 is sized 200 by 300 dp, and
                // containerLL loses its margins. The cast requires containerLL's parent to supply
                // LinearLayout.LayoutParams.
                if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.HYDROLIZATION_ANALYSIS)
                || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())) {
                    cuvette.setVisibility(View.GONE);
                    tabImageView.setVisibility(View.GONE);
                    tabImageView2.setRotation(0.0f);
                    material2.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
                    material2.getLayoutParams().width = AppConstants.dpToPx(getContext(), 200);
                    LinearLayout.LayoutParams containerParams =
                            (LinearLayout.LayoutParams) ((LinearLayout) overview.findViewById(R.id.containerLL)).getLayoutParams();
                    containerParams.setMargins(0,0,0,0);
                    ((LinearLayout) overview.findViewById(R.id.containerLL)).setLayoutParams(containerParams);
                }

                // At most three images here. Two names fill material1 and material2, and the third
                // check hides material3, the local material4 and tabImageView3.
                if (imagesResources.size() > 0) {
                    try {
                        int resource = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                        material1.setImageResource(resource);
                    } catch (Exception exception) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                }
                else {
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if (imagesResources.size() > 1) {
                    try {
                        int resource = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                        material2.setImageResource(resource);
                    } catch (Exception exception) {
                        FileLogger.error(TAG,"An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else {
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if (imagesResources.size() > 2) {
                    try {
                        int resource = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                        material3.setImageResource(resource);
                    } catch (Exception exception) {
                        FileLogger.error(TAG,"An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else {
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                TextView samplesTitle = (TextView) overview.findViewById(R.id.samplesTitle);
                String stringRepeat;
                // The title prefers a string named step2Title plus "_parallel", with no arguments.
                // If no such name exists, getIdentifier returns 0 and getString throws, so the
                // catch falls back to step2Title formatted with the next sample number.
                try {
                    stringRepeat = getString(R.string.repeat_step_parallel)+"\n"+getString(getResources().getIdentifier(step2Title+"_parallel", "string", getActivity().getPackageName()));

                }
                catch (Exception e) {
                    stringRepeat = getString(R.string.repeat_step_parallel)+"\n"+getString(getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()), numericalAnalysisRootFragment.getAnalyzedSamples() + 1);
                }

                samplesTitle.setText(stringRepeat);

                Button nextButton = (Button) overview.findViewById(R.id.nextButton);

                nextButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }
                        if (gestureDetector.onTouchEvent(event)) {
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0, 0);
                        }
                        return true;
                    }
                });
            }

            else{
                // Any other analysis uses the same step-2 layout, image cascade and title lookup
                // as the hydrolization branch, without the host's pager calls.
                View overview = inflater.inflate(R.layout.numerical_analysis_step_2_fragment_parallel_2, null, false);
                containerRL.addView(overview);
                content.scrollTo(0, 0);

                ImageView cuvette = (ImageView) overview.findViewById(R.id.cuvette_full);
                ImageView tabImageView = (ImageView) overview.findViewById(R.id.tabImageView0);
                material1 = (ImageView) overview.findViewById(R.id.material1);
                material2 = (ImageView) overview.findViewById(R.id.material2);
                material3 = (ImageView) overview.findViewById(R.id.material3);
                ImageView material4 = (ImageView) overview.findViewById(R.id.numberSticker4);
                tabImageView2 = (ImageView) overview.findViewById(R.id.tabImageView2);
                tabImageView3 = (ImageView) overview.findViewById(R.id.tabImageView3);

                if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.HYDROLIZATION_ANALYSIS)
                || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())) {
                    cuvette.setVisibility(View.GONE);
                    tabImageView.setVisibility(View.GONE);
                    tabImageView2.setRotation(0.0f);
                    material2.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
                    material2.getLayoutParams().width = AppConstants.dpToPx(getContext(), 200);
                    LinearLayout.LayoutParams containerParams =
                            (LinearLayout.LayoutParams) ((LinearLayout) overview.findViewById(R.id.containerLL)).getLayoutParams();
                    containerParams.setMargins(0,0,0,0);
                    ((LinearLayout) overview.findViewById(R.id.containerLL)).setLayoutParams(containerParams);
                }

                if (imagesResources.size() > 0) {
                    try {
                        int resource = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                        material1.setImageResource(resource);
                    } catch (Exception exception) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                }
                else {
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if (imagesResources.size() > 1) {
                    try {
                        int resource = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                        material2.setImageResource(resource);
                    } catch (Exception exception) {
                        FileLogger.error(TAG,"An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else {
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView2.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                if (imagesResources.size() > 2) {
                    try {
                        int resource = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                        material3.setImageResource(resource);
                    } catch (Exception exception) {
                        FileLogger.error(TAG,"An error occurred while trying to recover the material 2 image resource");
                    }
                }
                else {
                    material3.setVisibility(View.GONE);
                    material4.setVisibility(View.GONE);
                    tabImageView3.setVisibility(View.GONE);
                }

                TextView samplesTitle = (TextView) overview.findViewById(R.id.samplesTitle);
                String stringRepeat;
                try {
                    stringRepeat = getString(R.string.repeat_step_parallel)+"\n"+getString(getResources().getIdentifier(step2Title+"_parallel", "string", getActivity().getPackageName()));

                }
                catch (Exception e) {
                    stringRepeat = getString(R.string.repeat_step_parallel)+"\n"+getString(getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()), numericalAnalysisRootFragment.getAnalyzedSamples() + 1);
                }

                samplesTitle.setText(stringRepeat);

                Button nextButton = (Button) overview.findViewById(R.id.nextButton);

                nextButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }
                        if (gestureDetector.onTouchEvent(event)) {
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0, 0);
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Shows the first three IBU instruction entries again in the overlay views.
     */
    private void showFirstIbuPage() {
        // Unlike the cascades in nextButtonPressed, this sets each of the three slots' visibility
        // both ways from the current list sizes, restoring views the shorter last page hid. With
        // five entries, all three images and labels become visible.
        ImageView[] images = {material1, material2, material3};
        TextView[] labels = {material1TV, material2TV, material3TV};
        for (int i = 0; i < 3; i++) {
            images[i].setVisibility(i < step5ImagesResources.size() ? View.VISIBLE : View.GONE);
            labels[i].setVisibility(i < labelsResources.size() ? View.VISIBLE : View.GONE);
            // One try covers both lookups of a slot, so a failed image lookup also skips that
            // slot's label text. The error is logged and the loop moves on to the next slot.
            try {
                if (i < step5ImagesResources.size())
                    images[i].setImageResource(getResources().getIdentifier(step5ImagesResources.get(i), "drawable", getActivity().getPackageName()));
                if (i < labelsResources.size())
                    labels[i].setText(getString(getResources().getIdentifier(labelsResources.get(i), "string", getActivity().getPackageName())));
            } catch (Exception exception) {
                FileLogger.error(TAG, "An error occurred while trying to recover the first page resources");
            }
        }
    }

    /**
     * Stops the progress animation and the countdown if they exist. It does not call onFinish and
     * leaves the started and stopped flags as they are, so the host is not advanced.
     */
    public void cancelTimer() {
        if (timerBarAnimation != null)
            timerBarAnimation.cancel();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }


    /**
     * Inflates the base layout, resolves the host, reads the step-2 title and image names, and
     * wires the base next button to nextButtonPressed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup pContainer, Bundle savedInstanceState) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_fragment_parallel, pContainer, false);
        FileLogger.debug(TAG, "I am " + TAG);
        // The parent is used only when no host was passed in. The host is dereferenced from here
        // on, so one of the two must supply it.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        // Built before any listener is attached, so the first touch on the next button already has
        // a detector.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        content = (ScrollView) container.findViewById(R.id.content);
        samplesTitle = (TextView) container.findViewById(R.id.samplesTitle);
        containerRL = (RelativeLayout) container.findViewById(R.id.containerRL);

        // The title and image names are stored in fields that nextButtonPressed reads when it
        // builds an overlay.
        this.step2Title = numericalAnalysisRootFragment.getStep2Title();
        this.imagesResources = numericalAnalysisRootFragment.getStep2ImagesResources();
        nextButton = (Button) container.findViewById(R.id.nextButton);

        numberSticker2 = (ImageView) container.findViewById(R.id.numberSticker2);
        numberSticker4 = (ImageView) container.findViewById(R.id.numberSticker4);

        // This local is the base layout's material2, not the field. Its picture depends on the
        // host's matrix: exactly "water" picks the water drawable, and anything else picks the
        // generic one. getMatrix must not return null, because equals is called on its result.
        ImageView material2 = (ImageView) container.findViewById(R.id.material2);

        if(numericalAnalysisRootFragment.getMatrix().equals("water"))
            material2.setImageResource(R.drawable.parallel_samples_water);
        else
            material2.setImageResource(R.drawable.parallel_samples);

        // A tap on the base next button goes to nextButtonPressed. Press tinting works as on the
        // overlay buttons.
        nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    nextButtonPressed();
                }
                return true;
            }
        });


        // When the host is restoring a past analysis, creating this view clears that recovery
        // state through the host.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis())
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();

        return container;
    }

    /**
     * Runs when the pager changes whether this page is visible to the user. The isAdded check
     * keeps getString and getActivity from being called while the fragment is detached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FileLogger.debug(TAG, "In step2FragmentParallel setUserVisibleHint");
        if (isVisibleToUser && isAdded()) {
            updateUI();
            // Before any sample has been analyzed, the step label goes to the activity's footer;
            // after that, it goes to the left section text.
            if(numericalAnalysisRootFragment.getAnalyzedSamples() == 0)
                ((ExecutorActivity) getActivity()).setLeftSectionFooter(getString(R.string.step_1_7));
            else {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_1_7));
            }
        }
    }


    /**
     * Public entry point that refreshes the title and stickers through updateUI after the host's
     * sample count changes, without checking whether the page is visible.
     */
    public void updateUIAfterSampleHasBeenAdded() {
        FileLogger.debug(TAG, "INSIDE updateUIAfterSampleHasBeenAdded");
        updateUI();
    }

}
