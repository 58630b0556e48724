/*
 * Runs a timed wait inside an analysis. Tapping OK, or just becoming visible when the root's
 * step-5 title is empty, calls okButtonClicked. That method inflates the timer layout into the
 * container, prepares text-to-speech, and starts a progress-bar animation and a CountDownTimer,
 * resuming from saved progress when an analysis is being recovered. Each tick shows the time left
 * and now and then saves the elapsed time on the root fragment. The finish saves zero, speaks a
 * message and advances the root fragment's page; a confirmed skip does the same early. The running
 * and stopped flags stop a second countdown or a second skip.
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
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SingleTapListener;

public class NumericalAnalysisStep6FragmentParallel extends Fragment {

    private String TAG = "NumericalAnalysisStep6FragmentParallel";
    private ScrollView content;
    private Button okButton;
    private GestureDetector gestureDetector;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private RelativeLayout containerLL;
    private AlertDialog alert1;
    private TextView titleTV;
    private Locale locale;
    private TextToSpeech textToSpeech;
    private ProgressDialog progressDialog;
    private ImageButton skipTimerButton;
    private ProgressBar progressBar;
    private ObjectAnimator timerBarAnimation;
    private TextView timerValue;
    /**
     * Length of the wait in milliseconds, read from the root fragment; zero or less means no
     * visible countdown.
     */
    private int timerDuration;
    private CountDownTimer countDownTimer;
    private RelativeLayout containerRL;
    /**
     * Milliseconds of the wait already elapsed, measured against the full timerDuration even after
     * a resume.
     */
    private int currentTimerValue;
    /**
     * Set once a skip has been confirmed, so a later tap on skip only shows a snackbar.
     */
    private boolean timersAlreadyStopped = false;
    /**
     * True from the start of a countdown until its onFinish or onDestroy; okButtonClicked and the
     * fresh-timer branch both check it.
     */
    private boolean countDownTimerIsRunning = false;
    private boolean timerFinished = false;
    private String classId = "NumericalAnalysisStep6FragmentParallel";
    /**
     * Milliseconds left as of the latest tick.
     */
    private long millisecondsUntilTimerFinished;

    public NumericalAnalysisStep6FragmentParallel() {}

    private void okButtonClicked() {
        // A countdown that is already running is left as it is.
        if (countDownTimerIsRunning) {
            return;
        }

        // The timer view is added to containerRL, so this method needs onCreateView to have run
        // first.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.numerical_analysis_step_7_fragment, null, false);

        containerRL.addView(root);

        locale = getResources().getConfiguration().locale;

        // TTS initialization
        if (textToSpeech != null) {
            // Any earlier engine is shut down before a new one is made, so only one is held.
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    // The language is set only after a successful init, using the locale captured
                    // just above.
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        timerDuration = numericalAnalysisRootFragment.getSecondTimerDuration();
        Date date = new Date();
        long nowTimestamp = date.getTime();
        long lastSavedTimestamp = numericalAnalysisRootFragment.getTimestampOfLastSave();


        // Elapsed time is the saved value plus the real time since the last save, capped at the
        // full duration. Example: a 600000 ms wait saved at 200000 ms and resumed 50000 ms later
        // gives 250000 ms, leaving 350000 ms.
        currentTimerValue = (int)(numericalAnalysisRootFragment.getCurrentSecondTimerValue() + (nowTimestamp - lastSavedTimestamp));
        if (currentTimerValue > timerDuration) {
            currentTimerValue = timerDuration;
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alert1 = builder1.create();

        // progress dialog

        progressDialog = new ProgressDialog(getActivity(),R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis)); // Setting Message
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        titleTV = root.findViewById(R.id.titleTV);
        timerValue = root.findViewById(R.id.timerValue);

        progressBar = (ProgressBar)root.findViewById(R.id.progressBar);



        skipTimerButton = root.findViewById(R.id.skipTimerButton);

        // Recovery branch: with the example above, the bar starts at ceil(250000 * 100 / 600000) =
        // 42 percent and runs to 100 over the 350000 ms left.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            int percentage = (int)Math.ceil(((float)currentTimerValue * 100 / (float)timerDuration));
            FileLogger.debug(TAG,"SAVINGTIMER set percentage to " + percentage);
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100 );
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);
            timerBarAnimation.start();


            // Cancelling an earlier countdown keeps two timers from saving and advancing the page.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {

                public void onTick(long millisUntilFinished) {
                    // The check asks whether the elapsed time just passed a multiple of
                    // NetworkCommUtils.sendTimeout. Ticks come about every 1000 ms, so the 1100 ms
                    // window catches about one tick per multiple; the error is logged only when
                    // the time left is no more than the larger of the two timeouts.
                    if (((timerDuration - millisUntilFinished)  % NetworkCommUtils.sendTimeout)
                            <= 1100) {
                        if (millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT))

                        FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + (timerDuration - millisUntilFinished)/1000 + " seconds)");
                    }
                    // The countdown here is shorter than timerDuration, so timerDuration minus the
                    // time left is the total elapsed time including the recovered part. With the
                    // example, 300000 ms left stores 300000 ms, which is 250000 recovered plus
                    // 50000 run. The same 1100 ms window saves about once per saveIntervalMs.
                    if (((timerDuration - millisUntilFinished) % NetworkCommUtils.saveIntervalMs)
                            <= 1100) {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        FileLogger.debug(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }

                    millisecondsUntilTimerFinished = millisUntilFinished;

                    // Minutes and seconds are each taken modulo the next unit, so 125000 ms shows
                    // as 02:05.
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                // On finish, elapsed time is saved as zero so a later recovery does not resume
                // this wait. Speech errors are only printed, so the page still advances.
                public void onFinish() {
                    timerFinished = true;
                    currentTimerValue = 0;

                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numericalAnalysisRootFragment.goToNextPage();

                    content.scrollTo(0,0);
                }
            }.start();
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }

        // With no positive duration the circle, bar, time and skip button are hidden and only a
        // wait message shows. The countdown below is then zero ms long and finishes at once.
        if(timerDuration > 0 ) {
            titleTV.setText(AppConstants.getTimerTitle(getActivity(), timerDuration));
        } else {
            RelativeLayout circleBackground = root.findViewById(R.id.circleBackground);
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        containerLL = root.findViewById(R.id.containerLL);

        // The skip button is shown only when skipping is enabled and there is a real countdown.
        if (AppConstants.skipTimerEnabled && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        skipTimerButton.setOnTouchListener(new ImageButton.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton v2 = (ImageButton) v;
                        v2.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton v2 = (ImageButton) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                    }
                }
                // a tap recognized by the GestureDetector counts as a click
                if (gestureDetector.onTouchEvent(event)) {

                    // Disabling the button while the dialog is open stops a second dialog; Cancel
                    // enables it again.
                    if (timersAlreadyStopped  == false) {

                        skipTimerButton.setEnabled(false);

                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (timerBarAnimation != null) {
                                    timerBarAnimation.cancel();
                                }

                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    // After cancel, onFinish is called by hand, so a confirmed
                                    // skip saves zero, speaks and advances the page just as a
                                    // finished wait does.
                                    countDownTimer.onFinish();
                                }

                                timersAlreadyStopped = true;
                            }
                        }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                skipTimerButton.setEnabled(true);
                                dialog.dismiss();
                            }
                        }).
                                create()
                                .show();
                    } else {
                        Snackbar snackbar = Snackbar
                                .make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);


                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        // The snackbar text is turned white before it is shown.
                        textView.setTextColor(Color.WHITE);

                        snackbar.show();
                    }
                }
                return true;
            }
        });



        // only start a fresh timer if a recovered one is not already running
        if (progressBar != null && !countDownTimerIsRunning) {
            // A fresh wait runs the bar from 0 to 100 over the whole duration.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100 );
            timerBarAnimation.setDuration(timerDuration);
            timerBarAnimation.start();


            // The countdown lasts the whole timerDuration, so timerDuration minus the time left is
            // the elapsed time.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (((timerDuration - millisUntilFinished)  % NetworkCommUtils.sendTimeout)
                            <= 1100) {
                        if (millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT))

                            FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + (timerDuration - millisUntilFinished)/1000 + " seconds)");
                    }
                    // With an interval of 10000 ms, for instance, 20400 ms elapsed leaves 400,
                    // which is within 1100, so the elapsed time is saved on the root fragment.
                    if (((timerDuration - millisUntilFinished) % NetworkCommUtils.saveIntervalMs )
                            <= 1100) {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        FileLogger.debug(TAG,"SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }

                    millisecondsUntilTimerFinished = millisUntilFinished;

                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

                }

                // Unlike the recovery version, this finish leaves timerFinished unchanged;
                // otherwise it saves zero, speaks and advances the page the same way.
                public void onFinish() {
                    currentTimerValue  = 0;

                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;

                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numericalAnalysisRootFragment.goToNextPage();

                    content.scrollTo(0,0);
                }
            }.start();
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }



    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root  = (ViewGroup)inflater.inflate(R.layout.numerical_analysis_step_2_note_parallel_fragment, container, false);
        FileLogger.debug(TAG,"I am " + TAG);
        // A root passed through the constructor is kept; otherwise the parent is used only if it
        // is a NumericalAnalysisRootFragment.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        // containerRL receives the timer layout inflated later by okButtonClicked.
        containerRL = root.findViewById(R.id.containerRL);

        content = root.findViewById(R.id.content);

        // The OK button's touch listener is attached in setUserVisibleHint, not here.
        okButton = root.findViewById(R.id.nextButton);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The wait goes on in real time while the screen is away, so the bar animation and countdown
     * are cancelled only when the fragment is destroyed: then no tick saves state or touches
     * views, and onFinish does not advance the page.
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
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        FileLogger.debug(TAG, "In step6FragmentParallel setUserVisibleHint");
        // Both branches use okButton or build views, so a visible hint needs onCreateView to have
        // run first. isAdded guards only the step label, which needs the activity.
        if (visible ) {
            if (isAdded()) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_6_7));
            }
            // A non-empty step-5 title makes the page wait for an OK tap; an empty title starts
            // the wait as soon as the page is shown.
            if (!"".equals(numericalAnalysisRootFragment.getStep5Title())) {
                okButton.setOnTouchListener(new Button.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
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


                            okButtonClicked();

                            // The recovery flag is cleared only after okButtonClicked has read it
                            // to resume the saved timer.
                            if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                                numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                            }
                        }
                        return true;
                    }
                });
            } else {
                // Here the wait starts at once; a later visible hint does not restart it, because
                // of the running check in okButtonClicked.
                okButtonClicked();
            }

        }
    }

    /**
     * This constructor sets the root fragment; with the no-argument one, onCreateView takes it
     * from the parent fragment. Every later step uses it.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep6FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }
}
