/*
 * Runs one step of a guided analysis as a child of a root fragment, choosing its screen by whether
 * the activity's current analysis is the IBU analysis. For other analyses, becoming visible either
 * shows a note whose OK button calls okButtonClicked or calls it at once; that method inflates a
 * countdown screen, resumes the first timer from the elapsed time saved in the root fragment when
 * an analysis is being recovered, saves progress there periodically, and on finishing speaks a
 * notice and asks the root fragment for the next page. For the IBU analysis with more than three
 * items, onCreateView pages through image and label resource names three at a time, and the next
 * button's first tap prepares the second timer with resetTimer, which the start button then runs;
 * its end triggers creation of the calibration samples. With three or fewer items the next button
 * only moves to the next page. Timers, animations and speech are released in onDestroy, and
 * cancelTimer lets callers stop the countdown.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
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
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

/**
 * The fields hold state shared by two flows, the first-timer countdown for non-IBU analyses and
 * the paged materials list with a second timer for the IBU analysis; which of them get assigned
 * depends on the branch onCreateView takes.
 */
public class NumericalAnalysisStep4FragmentParallel extends Fragment {

    /**
     * Used as the log tag for every FileLogger call in this class.
     */
    private String TAG = "NumericalAnalysisStep6FragmentParallel";

    /**
     * Shows the remaining time as mm:ss; assigned from the layout inflated in okButtonClicked, or
     * from the IBU layout in onCreateView.
     */
    private TextView timerValue;
    /**
     * Source of timer durations, saved timer progress, recovery state and resource lists, and the
     * target for saving progress and moving to the next page.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ProgressBar progressBar;
    private CountDownTimer countDownTimer;
    private Button okButton;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Animates progressBar's progress towards 100 alongside the countdown, and is cancelled
     * together with it on skip, cancelTimer and onDestroy.
     */
    private ObjectAnimator timerBarAnimation;
    /**
     * Host into which okButtonClicked adds the inflated timer layout.
     */
    private RelativeLayout containerRL;
    /**
     * Anchor view for the snackbars shown when a button is tapped in the wrong state.
     */
    private RelativeLayout containerLL;
    /**
     * Only assigned in the IBU branch of onCreateView; resetTimer hides it when the second timer
     * has no duration.
     */
    private RelativeLayout circleBackground;
    /**
     * Recreated by each okButtonClicked after the previous engine is shut down, and used only to
     * announce the end of the wait.
     */
    private TextToSpeech textToSpeech;
    private Locale locale;
    /**
     * Decides when a touch sequence is a completed single tap; every button listener here acts
     * only when it returns true.
     */
    private GestureDetector gestureDetector;
    private ImageButton skipTimerButton;
    /**
     * Length in milliseconds of the timer being shown: the first timer after okButtonClicked, the
     * second after resetTimer.
     */
    private int timerDuration;
    private TextView titleTV;
    /**
     * Remaining time reported by the latest tick of the first timer.
     */
    private long millisecondsUntilTimerFinished;
    /**
     * Set once a skip has been confirmed, so further skip taps show a snackbar instead of another
     * dialog; cleared whenever a timer is started or reset.
     */
    private boolean timersAlreadyStopped = false;
    /**
     * True from starting the first timer until its onFinish or onDestroy; okButtonClicked returns
     * early while it is set, and it keeps the full-length timer from starting after a recovered
     * one.
     */
    private boolean countDownTimerIsRunning = false;
    private boolean timerFinished = false;
    /**
     * Elapsed milliseconds of the timer; for the first timer it is written to the root fragment as
     * the point a recovery resumes from.
     */
    private int currentTimerValue;
    /**
     * Scroll view brought back to its top whenever the step hands over to the next page.
     */
    private ScrollView content;

    /**
     * Makes the IBU next button call resetTimer and show the timer panel once per pass through the
     * pages; cleared when the last page is left.
     */
    private boolean alreadyDisplayedTimer = false;

    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material3TV;
    private LinearLayout samplesComment;
    private Button nextButton;
    private Button startTimerButton;
    /**
     * Panel holding the IBU timer, shown by the next button and hidden when the second timer
     * finishes.
     */
    private ScrollView contentIbuTimer;
    /**
     * Guards the IBU start button so the second timer is started once until resetTimer or its
     * onFinish clears the flag.
     */
    private boolean timersAlreadyStarted = false;

    /**
     * Drawable resource names still to be shown; the first three fill the three material slots.
     */
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    /**
     * String resource names paired by position with the images above.
     */
    private ArrayList<String> labelsResources = new ArrayList<>();
    /**
     * Full copies of the two lists, put back after the last page has been passed.
     */
    private ArrayList<String> step5ImagesResourcesBackup = new ArrayList<>();
    private ArrayList<String> labelsResourcesBackup = new ArrayList<>();
    /**
     * Number of three-item pages, computed in onCreateView from the image list size.
     */
    private int pagesNumber = 1;
    /**
     * One-based index of the page now shown.
     */
    private int currentPage = 1;
    private String classId = "NumericalAnalysisStep6FragmentParallel";

    /**
     * A fragment recreated by the system uses the no-argument constructor, which leaves
     * numericalAnalysisRootFragment null until onCreateView takes it from the parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep4FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    public NumericalAnalysisStep4FragmentParallel() {
    }

    /**
     * Builds and starts the first timer screen. The elapsed time is rebuilt from the root fragment
     * as the saved value plus the wall-clock time since that save, so time spent away from the
     * screen still counts; when recovering, a countdown for only the remaining time is started,
     * otherwise a full-length one is started at the end of the method.
     */
    private void okButtonClicked() {
        // A countdown that is already running is left as it is.
        if (countDownTimerIsRunning) {
            return;
        }
        // The view lookups below search only this newly added layout, so the timer fields point at
        // its views.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.numerical_analysis_step_7_fragment, null, false);
        containerRL.addView(layout);


        // Locale of the current configuration, applied to the speech engine once it has
        // initialised.
        locale = getResources().getConfiguration().locale;

        // The earlier engine is shut down before it is replaced, so only one engine is held at a
        // time.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The language is set only when initialisation did not report an error.
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        timerDuration = numericalAnalysisRootFragment.getFirstTimerDuration();
        long t = new Date().getTime();
        // For example, a saved 40000 ms with the last save 15000 ms ago gives 55000 ms elapsed,
        // leaving 5000 ms of a 60000 ms timer; anything past the duration is capped below so the
        // remaining time cannot go negative.
        currentTimerValue = (int) (numericalAnalysisRootFragment.getCurrentFirstTimerValue() + (t - numericalAnalysisRootFragment.getTimestampOfLastSave()));
        if (currentTimerValue > timerDuration) {
            currentTimerValue = timerDuration;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = alertDialogBuilder.create();

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // These four views come from the timer layout added above and are used by both countdowns
        // and the skip button.
        titleTV = (TextView) layout.findViewById(R.id.titleTV);
        timerValue = (TextView) layout.findViewById(R.id.timerValue);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        skipTimerButton = (ImageButton) layout.findViewById(R.id.skipTimerButton);

        // Resumes from the rebuilt elapsed time instead of zero, only while the root fragment
        // reports a recovery.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            // Progress in percent, rounded up: 30000 of 120000 ms gives 25, and the bar animates
            // from 25 to 100 over the remaining 90000 ms; 30500 ms would round up to 26.
            int percentage = (int) Math.ceil(currentTimerValue * 100.0F / timerDuration);
            FileLogger.debug(TAG, "SAVINGTIMER set percentage to " + percentage);
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);
            timerBarAnimation.start();

            // Any earlier countdown is cancelled so it stops ticking into the same fields.
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
            }

            // Counts down only the remaining time, about once a second. Because
            // millisUntilFinished starts at the remaining time, timerDuration minus it is still
            // the total elapsed time: a 120000 ms timer resumed at 30000 ms reports 60000 ms left
            // once 60000 ms have elapsed in total.
            this.countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Ticks within 1100 ms after each multiple of NetworkCommUtils.sendTimeout are
                    // checked; when the time left is no more than the larger of that timeout and
                    // BLEMessageDispatcherService.SPECTRUM_TIMEOUT, an error with the elapsed
                    // seconds is logged and nothing else happens.
                    if ((timerDuration - millisUntilFinished) % (NetworkCommUtils.sendTimeout) <= 1100) {
                        if (millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT)) {
                            FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                        }
                    }

                    // The window is 1100 ms wide, more than the 1000 ms tick spacing, so a tick
                    // normally falls in it; if saveIntervalMs were 10000, elapsed values from
                    // 10000 to 11100 and from 20000 to 21100 would trigger a save.
                    if ((timerDuration - millisUntilFinished) % (NetworkCommUtils.saveIntervalMs) <= 1100) {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        FileLogger.debug(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    // Minutes and seconds within the hour: 125000 ms gives 2 minutes and 125 - 120
                    // = 5 seconds, shown as 02:05; whole hours are dropped, so 3725000 ms also
                    // shows 02:05.
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    ));
                }

                // Reached at the natural end or when a confirmed skip calls it directly. Saving 0
                // clears the resume point in the root fragment before the wait is announced and
                // the root fragment moves to the next page.
                public void onFinish() {
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;
                    // An exception from speech is only printed, so it does not stop the page
                    // change that follows.
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    numericalAnalysisRootFragment.goToNextPage();
                    content.scrollTo(0, 0);
                }
            }.start();

            // Marked running after the start, so another OK tap returns early and the full-length
            // timer at the end of the method is not started.
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }

        // A positive duration gets its title from AppConstants.getTimerTitle; zero or less hides
        // the circle, bar, time and skip button and shows a plain wait message instead.
        if (timerDuration > 0) {
            titleTV.setText(AppConstants.getTimerTitle(getActivity(), timerDuration));
        } else {
            ((RelativeLayout) layout.findViewById(R.id.circleBackground)).setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        containerLL = (RelativeLayout) layout.findViewById(R.id.containerLL);

        // The skip button is shown only when skipping is enabled globally and there is a timer to
        // skip.
        if (AppConstants.skipTimerEnabled && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        // Tints the button while pressed, and on a completed tap asks for confirmation before
        // ending the wait early.
        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton view = (ImageButton) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // Click completed successfully
                    if (!timersAlreadyStopped) {
                        // Disabled while the dialog is open so repeated taps cannot stack dialogs;
                        // only the cancel choice enables it again.
                        skipTimerButton.setEnabled(false);

                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming cancels the bar and the countdown and then
                                        // runs onFinish by hand, so the step ends as if the time
                                        // had run out: the resume point is cleared, the notice is
                                        // spoken and the next page opens.
                                        if (timerBarAnimation != null) {
                                            timerBarAnimation.cancel();
                                        }
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                            countDownTimer.onFinish();
                                        }
                                        timersAlreadyStopped = true;
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                skipTimerButton.setEnabled(true);
                                                dialog.dismiss();
                                            }
                                        })
                                .create()
                                .show();
                    } else {
                        // After a confirmed skip, further taps only show this white-text snackbar.
                        Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }

                // Consuming every event keeps the rest of the touch sequence coming to this
                // listener, which the gesture detector needs in order to see the tap complete.
                return true;
            }
        });

        // The layout just inflated always supplies a progress bar. A full-length timer from zero
        // is assigned to countDownTimer and started here, unless the recovery timer is running.
        if (progressBar != null && !countDownTimerIsRunning) {
            // Full-length run: the bar goes from 0 to 100 over timerDuration.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(timerDuration);
            timerBarAnimation.start();

            // Same ticking and saving as the recovery countdown above, but it starts at
            // timerDuration, and its onFinish also sets timerFinished.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {
                public void onTick(long millisUntilFinished) {
                    if ((timerDuration - millisUntilFinished) % (NetworkCommUtils.sendTimeout) <= 1100) {
                        if (millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT)) {
                            FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                        }
                    }

                    // The elapsed time is saved periodically, in the 1100 ms window after each
                    // multiple of NetworkCommUtils.saveIntervalMs, so a later recovery can resume
                    // near this point.
                    if ((timerDuration - millisUntilFinished) % (NetworkCommUtils.saveIntervalMs) <= 1100) {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        FileLogger.debug(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    ));
                }

                // Reached at the natural end or through a confirmed skip, with the same saving,
                // speech and page change as the recovery countdown.
                public void onFinish() {
                    timerFinished = true;
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    numericalAnalysisRootFragment.goToNextPage();
                    content.scrollTo(0, 0);
                }
            }.start();

            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }
    }

    /**
     * Prepares, without starting, the second timer for the IBU flow: it clears the started and
     * stopped flags, loads the second duration from the root fragment, sets the title and builds
     * the bar animation and countdown. It has to run before the start button is tapped, since that
     * button starts timerBarAnimation and countDownTimer directly; the next button calls it on its
     * first tap of each pass.
     */
    private void resetTimer() {
        this.timersAlreadyStarted = false;
        this.timersAlreadyStopped = false;
        timerDuration = numericalAnalysisRootFragment.getSecondTimerDuration();
        currentTimerValue = 0;

        // As for the first timer, the skip button appears only when skipping is enabled and the
        // duration is positive.
        if (AppConstants.skipTimerEnabled && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        if (timerDuration > 0) {
            // Whole minutes by integer division: 150000 ms gives 2 and the plural text, 90000 ms
            // gives 1 and the singular text, and 45000 ms gives 0 and a wait message with 45
            // seconds.
            int minutes = timerDuration / 1000 / 60;
            if (minutes > 1) {
                titleTV.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.instruction_ibu_centrifuge_timer_minutes, minutes));
            } else if (minutes > 0) {
                titleTV.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.instruction_ibu_centrifuge_timer_minute, minutes));
            } else {
                titleTV.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.please_wait_time, timerDuration / 1000));
            }
        } else {
            // With no duration the whole timer display is hidden and only a wait message remains.
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }
        // currentTimerValue was just set to 0, so this is 0 for any positive duration; for a zero
        // duration 0 / 0.0F is NaN, which Java casts to 0, so the bar starts at 0 either way.
        int percentage = (int) Math.ceil(currentTimerValue * 100.0F / timerDuration);
        FileLogger.debug(TAG, "SAVINGTIMER set percentage to " + percentage);
        timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
        timerBarAnimation.setDuration(timerDuration);
        // The bar is cleared now because the animation built above does not run until the start
        // button is tapped.
        progressBar.setProgress(0);

        // Cancels whatever countdown was held before, such as one from a previous pass, so it no
        // longer fires.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }

        // Runs for the full duration because currentTimerValue is 0. Its ticks only update the
        // mm:ss text and save nothing to the root fragment, so this timer has no resume point.
        countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
            public void onTick(long millisUntilFinished) {
                timerValue.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                ));
            }

            // Reached at the natural end or when a confirmed skip calls it directly.
            public void onFinish() {
                // Hide second screen of timer
                contentIbuTimer.setVisibility(View.GONE);
                timersAlreadyStarted = false;

                // Calibration-sample creation is posted to the main looper instead of run inline,
                // so it happens after this callback and any dialog click that called it have
                // returned.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable cancelTimer = new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.ibuParallelCreateAllCalibrationSamples();
                    }
                };
                mainHandler.post(cancelTimer);
            }
        };
    }

    /**
     * Stops the bar and the countdown without calling onFinish, so unlike a skip it neither moves
     * to the next page nor writes to the root fragment, and it leaves countDownTimerIsRunning and
     * the stopped flags unchanged.
     */
    public void cancelTimer() {
        if (timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view;
        // A reference passed to the constructor is kept; otherwise the parent fragment is used
        // when it is a NumericalAnalysisRootFragment.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }

        // Non-IBU branch: only the views that setUserVisibleHint and okButtonClicked need are
        // looked up here, and the timer views come later from the layout okButtonClicked adds.
        if (!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            view = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_note_parallel_fragment, container, false);

            FileLogger.debug(TAG, "I am " + TAG);
            gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

            containerRL = (RelativeLayout) view.findViewById(R.id.containerRL);

            content = (ScrollView) view.findViewById(R.id.content);

            // The OK button is the view with id nextButton in this layout; its listener is
            // attached in setUserVisibleHint.
            okButton = (Button) view.findViewById(R.id.nextButton);
        } else {
            // IBU branch: a layout with three material slots, a next button and a hidden panel for
            // the second timer.
            view = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_5_fragment, container, false);

            FileLogger.debug(TAG, "I am " + TAG);
            gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(getString(R.string.repeat_step_parallel));

            gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

            material1 = (ImageView) view.findViewById(R.id.material1);
            material2 = (ImageView) view.findViewById(R.id.material2);
            material3 = (ImageView) view.findViewById(R.id.material3);
            material1TV = (TextView) view.findViewById(R.id.material1TV);
            material2TV = (TextView) view.findViewById(R.id.material2TV);
            material3TV = (TextView) view.findViewById(R.id.material3TV);
            samplesComment = (LinearLayout) view.findViewById(R.id.samplesComment);
            nextButton = (Button) view.findViewById(R.id.nextButton);
            content = (ScrollView) view.findViewById(R.id.content);
            contentIbuTimer = (ScrollView) view.findViewById(R.id.contentIbuTimer);
            startTimerButton = (Button) view.findViewById(R.id.startTimerButton);

            step5ImagesResources.clear();
            labelsResources.clear();
            step5ImagesResourcesBackup.clear();
            labelsResourcesBackup.clear();
            // The working lists are replaced by copies of the root fragment's lists, and the pages
            // are consumed by removing from their heads. The backups hold copies so the full lists
            // can be put back on the last page.
            step5ImagesResources = new ArrayList<>(numericalAnalysisRootFragment.getStep5ImagesResources());
            labelsResources = new ArrayList<>(numericalAnalysisRootFragment.getStep5LabelsResources());
            step5ImagesResourcesBackup = new ArrayList<>();
            labelsResourcesBackup = new ArrayList<>();
            step5ImagesResourcesBackup.addAll(step5ImagesResources);
            labelsResourcesBackup.addAll(labelsResources);

            // Items are shown three per page, and the page count is rounded up to a whole
            // number. For example, 6 items give 2 pages and 7 items give ceil(2.33) = 3 pages.
            pagesNumber = (int) Math.ceil(step5ImagesResources.size() / 3f);

            // With more than three items the screen pages through them and offers the second
            // timer; otherwise all items fit one page and the next button leaves the step at once.
            if (step5ImagesResources.size() > 3) {
                pagesNumber = (int) Math.ceil(step5ImagesResources.size() / 3f);
                if (step5ImagesResources.size() > 0) {
                    try {
                        // Names are resolved as drawables in the app package at run time;
                        // getIdentifier returns 0 for a name with no matching resource.
                        int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                        material1.setImageResource(id);
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                } else {
                    // Hiding cascades: with no item all three slots go, with one item slots 2 and
                    // 3, with two items only slot 3.
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }
                if (step5ImagesResources.size() > 1) {
                    try {
                        int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                        material2.setImageResource(id);
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }
                if (step5ImagesResources.size() > 2) {
                    try {
                        int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                        material3.setImageResource(id);
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                    }
                } else {
                    material3.setVisibility(View.GONE);
                }
                // Labels are resolved as strings the same way; an unknown name gives 0, getString
                // then throws, and the error is logged with that label left unchanged.
                if (labelsResources.size() > 0) {
                    try {
                        int idString = getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName());
                        material1TV.setText(getString(idString));
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                    }
                } else {
                    material1TV.setVisibility(View.GONE);
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }
                if (labelsResources.size() > 1) {
                    try {
                        int idString = getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName());
                        material2TV.setText(getString(idString));
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                    }
                } else {
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }
                if (labelsResources.size() > 2) {
                    try {
                        int idString = getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName());
                        material3TV.setText(getString(idString));
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                    }
                } else {
                    material3TV.setVisibility(View.GONE);
                }

                /** IBU timer */
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                timerValue = (TextView) view.findViewById(R.id.timerValue);
                skipTimerButton = (ImageButton) view.findViewById(R.id.skipTimerButton);
                titleTV = (TextView) view.findViewById(R.id.titleTV);
                containerLL = (RelativeLayout) view.findViewById(R.id.containerLL);
                circleBackground = (RelativeLayout) view.findViewById(R.id.circleBackground);

                // Tints the start button while pressed and on a completed tap starts the prepared
                // second timer.
                startTimerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button view = (Button) v;
                                view.getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {

                            // Click completed successfully
                            if (!timersAlreadyStarted) {
                                timerBarAnimation.start();
                                countDownTimer.start();
                                timersAlreadyStopped = false;
                                timersAlreadyStarted = true;
                            } else {
                                Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_started, Snackbar.LENGTH_SHORT);
                                View sbView = snackbar.getView();
                                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);
                                snackbar.show();
                            }
                        }

                        return true;
                    }
                });

                // Same confirmation flow as the first timer's skip button, applied to the second
                // timer.
                skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ImageButton view = (ImageButton) v;
                                view.getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {

                            // Click completed successfully

                            if (!timersAlreadyStopped) {
                                skipTimerButton.setEnabled(false);

                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false)
                                        .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (timerBarAnimation != null) {
                                                    timerBarAnimation.cancel();
                                                }
                                                if (countDownTimer != null) {
                                                    // Cancel and then call onFinish by hand, so a
                                                    // confirmed skip hides the timer panel and triggers
                                                    // calibration-sample creation just as the natural
                                                    // end does.
                                                    countDownTimer.cancel();
                                                    countDownTimer.onFinish();
                                                }
                                                timersAlreadyStopped = true;
                                            }
                                        })
                                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        skipTimerButton.setEnabled(true);
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .create()
                                        .show();
                            } else {
                                Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                                View sbView = snackbar.getView();
                                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);
                                snackbar.show();
                            }
                        }

                        return true;
                    }
                });

                // Advances through the pages three items at a time and leaves the step after the
                // last one.
                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button view = (Button) v;
                                view.getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {

                            // On the first tap of each pass the second timer is prepared and its
                            // panel shown; with more than three items this same tap also turns the
                            // page.
                            if (!alreadyDisplayedTimer && ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                                resetTimer();
                                contentIbuTimer.setVisibility(View.VISIBLE);
                                alreadyDisplayedTimer = true;
                            }

                            // The samples comment is shown only for the two hydrolization
                            // analyses, decided while on the first page.
                            if (currentPage == 1) {
                                if (!AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis()) &&
                                        !AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())) {
                                    samplesComment.setVisibility(View.GONE);
                                } else {
                                    samplesComment.setVisibility(View.VISIBLE);
                                }
                            }

                            // Click completed successfully
                            if (currentPage == pagesNumber) {
                                // The paging counters go back to 1 and both lists are refilled
                                // from the backups before the root fragment moves on; pagesNumber
                                // is computed again only in onCreateView.
                                pagesNumber = 1;
                                currentPage = 1;

                                step5ImagesResources.clear();
                                labelsResources.clear();
                                step5ImagesResources.addAll(step5ImagesResourcesBackup);
                                labelsResources.addAll(labelsResourcesBackup);

                                alreadyDisplayedTimer = false;
                                numericalAnalysisRootFragment.goToNextPage();

                            } else {
                                // Drops the three items just shown from the head of each list,
                                // checking the size before each removal so a short last page
                                // cannot throw. With 7 items, the first tap shows items 4 to 6,
                                // the second shows only item 7 with slots 2 and 3 hidden, and the
                                // third, on page 3 of 3, leaves the step.
                                if (step5ImagesResources.size() > 0) {
                                    step5ImagesResources.remove(0);
                                }
                                if (step5ImagesResources.size() > 0) {
                                    step5ImagesResources.remove(0);
                                }
                                if (step5ImagesResources.size() > 0) {
                                    step5ImagesResources.remove(0);
                                }
                                if (labelsResources.size() > 0) {
                                    labelsResources.remove(0);
                                }
                                if (labelsResources.size() > 0) {
                                    labelsResources.remove(0);
                                }
                                if (labelsResources.size() > 0) {
                                    labelsResources.remove(0);
                                }
                                currentPage++;
                                // The slots are refilled from the new heads of the lists with the
                                // same lookup and hiding rules as the first page.
                                if (step5ImagesResources.size() > 0) {
                                    try {
                                        int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                                        material1.setImageResource(id);
                                    } catch (Exception e) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                                    }
                                } else {
                                    material1.setVisibility(View.GONE);
                                    material2.setVisibility(View.GONE);
                                    material3.setVisibility(View.GONE);
                                }
                                if (step5ImagesResources.size() > 1) {
                                    try {
                                        int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                                        material2.setImageResource(id);
                                    } catch (Exception e) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                                    }
                                } else {
                                    material2.setVisibility(View.GONE);
                                    material3.setVisibility(View.GONE);
                                }
                                if (step5ImagesResources.size() > 2) {
                                    try {
                                        int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                                        material3.setImageResource(id);
                                    } catch (Exception e) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                                    }
                                } else {
                                    material3.setVisibility(View.GONE);
                                }
                                if (labelsResources.size() > 0) {
                                    try {
                                        int idString = getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName());
                                        material1TV.setText(getString(idString));
                                    } catch (Exception e) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                                    }
                                } else {
                                    material1TV.setVisibility(View.GONE);
                                    material2TV.setVisibility(View.GONE);
                                    material3TV.setVisibility(View.GONE);
                                }
                                if (labelsResources.size() > 1) {
                                    try {
                                        int idString = getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName());
                                        material2TV.setText(getString(idString));
                                    } catch (Exception e) {
                                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                                    }
                                } else {
                                    material2TV.setVisibility(View.GONE);
                                    material3TV.setVisibility(View.GONE);
                                }
                                if (labelsResources.size() > 2) {
                                    try {
                                        int idString = getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName());
                                        material3TV.setText(getString(idString));
                                    } catch (Exception e) {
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
                // Three or fewer items: all of them are shown on one page and there is no timer.
                if (step5ImagesResources.size() > 0) {
                    try {
                        int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                        material1.setImageResource(id);
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                } else {
                    material1.setVisibility(View.GONE);
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }
                if (step5ImagesResources.size() > 1) {
                    try {
                        int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                        material2.setImageResource(id);
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    material2.setVisibility(View.GONE);
                    material3.setVisibility(View.GONE);
                }
                if (step5ImagesResources.size() > 2) {
                    try {
                        int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                        material3.setImageResource(id);
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 image resource");
                    }
                } else {
                    material3.setVisibility(View.GONE);
                }
                if (labelsResources.size() > 0) {
                    try {
                        int idString = getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName());
                        material1TV.setText(getString(idString));
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 1 string resource");
                    }
                } else {
                    material1TV.setVisibility(View.GONE);
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }
                if (labelsResources.size() > 1) {
                    try {
                        int idString = getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName());
                        material2TV.setText(getString(idString));
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 2 string resource");
                    }
                } else {
                    material2TV.setVisibility(View.GONE);
                    material3TV.setVisibility(View.GONE);
                }
                if (labelsResources.size() > 2) {
                    try {
                        int idString = getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName());
                        material3TV.setText(getString(idString));
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred while trying to recover the material 3 string resource");
                    }
                } else {
                    material3TV.setVisibility(View.GONE);
                }

                nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button view = (Button) v;
                                view.getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }

                        // A completed tap moves straight to the next page with the scroll view
                        // back at its top.
                        if (gestureDetector.onTouchEvent(event)) {

                            // Click completed successfully
                            numericalAnalysisRootFragment.goToNextPage();

                            content.scrollTo(0, 0);
                        }

                        return true;
                    }
                });

                // The samples comment is shown only for the two hydrolization analyses.
                if (!AppConstants.HYDROLIZATION_ANALYSIS.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis()) &&
                        !AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())) {
                    samplesComment.setVisibility(View.GONE);
                } else {
                    samplesComment.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The wait goes on in real time while the screen is away, so both the countdown and the
     * animation are stopped only when the fragment is destroyed. The elapsed time last saved in
     * the root fragment is what a recovery resumes from.
     */
    @Override
    public void onDestroy() {
        if (timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimerIsRunning = false;
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FileLogger.debug(TAG, "In step4FragmentParallel setUserVisibleHint");

        if (isVisibleToUser) {
            ExecutorActivity activity = ((ExecutorActivity) getActivity());
            if (isAdded()) {
                activity.setLeftSectionText(getString(R.string.step_2_7));
                if (!activity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
                    // A non-empty step 5 title from the root fragment means there is a note to
                    // read before the timer starts.
                    if (!"".equals(numericalAnalysisRootFragment.getStep5Title())) {
                        content.setVisibility(View.VISIBLE);

                        okButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        Button view = (Button) v;
                                        view.getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    okButtonClicked();
                                    // The recovery state is cleared once OK has started the timer.
                                    if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                                        numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                                    }
                                }
                                return true;
                            }
                        });

                    } else {
                        // With no note to show, the timer screen starts as soon as the page is
                        // visible; later visibility while the countdown runs returns early inside
                        // okButtonClicked.
                        okButtonClicked();
                    }
                }
            }
        }
    }
}
