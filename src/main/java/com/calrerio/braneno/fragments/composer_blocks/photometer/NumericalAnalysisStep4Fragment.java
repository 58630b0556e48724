/*
 * Runs the wait step of a photometer analysis: a countdown with a progress bar, after which it
 * asks the board, through local broadcasts, for a spectrum reading and hands the result to the
 * parent NumericalAnalysisRootFragment. Making the page visible starts a full countdown from zero.
 * When the root is recovering a past analysis, onCreateView instead resumes a countdown from the
 * elapsed time the root saved, and both countdowns periodically write elapsed time back to the
 * root. When a countdown ends, or the user confirms the skip button, a spectrum command goes out,
 * optionally framed by LED management commands, while for IBU analysis the root's IBU constant is
 * reported instead. Replies and errors arrive in one receiver that filters on this class's
 * requestor id; it is registered while the page is shown or resumed.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NumericalAnalysisStep4Fragment extends Fragment {
    private String TAG = "NumericalAnalysisStep4Fragment";

    /**
     * Total countdown length in milliseconds, taken from the root's first timer duration; zero or
     * less hides the timer views.
     */
    private int timerDuration;
    /**
     * Elapsed milliseconds of the countdown, rebuilt from saved state in onCreateView and
     * refreshed on save ticks; set to 0 when a countdown finishes.
     */
    private int currentTimerValue;
    /**
     * Remaining milliseconds as of the last tick; spectrum_kinetics replies use it to stamp their
     * elapsed time, and it stays 0 until the first tick.
     */
    private long millisecondsUntilTimerFinished;
    private TextView titleTV;
    private ProgressBar progressBar;
    private TextView timerValue;
    private ImageButton skipTimerButton;
    private RelativeLayout containerLL;

    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ProgressDialog progressDialog;
    private AlertDialog alert1;

    private GestureDetector gestureDetector;

    private TextToSpeech textToSpeech;
    private Locale locale;

    /**
     * True once the user has confirmed a skip, so a second tap only shows a snackbar; starting a
     * new countdown clears it.
     */
    private boolean timersAlreadyStopped = false;

    /**
     * Guards against registering the receiver twice, since both onResume and setUserVisibleHint
     * register it, and both onStop and setUserVisibleHint(false) unregister it.
     */
    private boolean broadcastReceiverIsregistered = false;

    /**
     * Set when a countdown starts and cleared when either finish method runs; onCreateView skips
     * the recovery countdown while it is set. cancelTimer leaves it as it is.
     */
    private boolean countDownTimerIsRunning = false;

    private boolean timerFinished = false;

    /**
     * Spectrum reading kept from the spectrum reply until the led_management_on confirmation that
     * follows it, when LED management is in use.
     */
    private String readValues;

    /**
     * Decides what a led_management_on confirmation means: while true it schedules a spectrum
     * request, and once false it ends the step by handing readValues to the root.
     */
    private boolean getSpectrum = true;

    /**
     * Holds the delayed spectrum request; onDestroy drops anything still pending on it.
     */
    private Handler handler = new Handler();

    /**
     * Requestor id attached to every command sent here; the receiver ignores replies and errors
     * whose requestor differs, compared case-insensitively.
     */
    private String classId = "NumericalAnalysisStep4Fragment";


    /**
     * Android recreates fragments through a public no-arg constructor; the root fragment is then
     * looked up in onCreateView.
     */
    public NumericalAnalysisStep4Fragment() {
    }

    /**
     * The root fragment is passed here. With the no-arg constructor, onCreateView takes it
     * from the parent fragment before reading it.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep4Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment){
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Builds the view, the text-to-speech engine and both dialogs, and on recovery starts a
     * countdown for the time still left. Elapsed time is the value the root last saved plus the
     * wall-clock time since that save, capped at the duration: with a 600000 ms duration, 120000
     * saved and the save made 30000 ms ago, it is 150000. The bar then starts at 25% and the
     * countdown runs 450000 ms. The root fragment must be known by the time it is first read
     * below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_4_fragment, container, false );

        FileLogger.debug(TAG,"I am " + TAG);
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }

        // Used only by the skip button's touch listener to decide when a touch counts as a tap.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        locale = getResources().getConfiguration().locale;
        // The language is set to the device's configured locale only once the engine initialises
        // without error.
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        // Milliseconds from the root's first timer; the tick code below saves its progress to that
        // same first timer.
        timerDuration = numericalAnalysisRootFragment.getFirstTimerDuration();

        Date now = new Date();
        currentTimerValue = (int) (numericalAnalysisRootFragment.getCurrentFirstTimerValue() + (now.getTime() - numericalAnalysisRootFragment.getTimestampOfLastSave()));

        // Covers a gap since the last save longer than the time that was left; the recovered
        // countdown then has zero length and finishes at once.
        if (currentTimerValue > timerDuration){
            currentTimerValue = timerDuration;
        }

        // Board error dialog, shown by the receiver when a board command other than spectrum
        // fails; its OK button only closes it.
        final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alert1 = builder1.create();

        // Indeterminate, non-cancelable wait dialog shown while the spectrum is read; the receiver
        // dismisses it when the step ends or when a command other than spectrum fails.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis)); // Setting Message
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        timerValue = (TextView) rootView.findViewById(R.id.timerValue);
        skipTimerButton = (ImageButton) rootView.findViewById(R.id.skipTimerButton);

        // Recovery path: runs only while the root is recovering and no countdown from this
        // instance is running.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            // Float division rounded up: 150000 of 600000 gives 25, and 150001 gives 26.
            int percentage = (int) Math.ceil(currentTimerValue * 100.0F / timerDuration);
            FileLogger.debug(TAG, "SAVINGTIMER set percentage to " + percentage);

            // The bar animates from the restored percentage to 100 over exactly the remaining
            // time, so it ends together with the countdown.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);

            timerBarAnimation.start();

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            FileLogger.debug(TAG, "**************** STEP4 timerDuration = " + timerDuration + " ; currentTimerValue = " + currentTimerValue + " ; setting timer to " + (timerDuration - currentTimerValue));
            // Counts down only the remaining time, ticking about once a second on the thread that
            // created it.
            countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
                @Override
                public void onFinish() {
                    // Resets elapsed time, stores it through setCurrentSecondTimerValue and saves,
                    // all before the spectrum is requested.
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();

                    // In the mode flagged by testSkipWarmup, waits while the root reports a
                    // reference update due to temperature. onFinish runs on the thread that made
                    // the timer, here the UI thread, so this loop holds that thread, polling every
                    // 200 ms.
                    if (AppConstants.testSkipWarmup) {
                        // wait for others to finish
                        while (numericalAnalysisRootFragment.isUpdatingRefDueToTemperature()) {
                            FileLogger.debug(TAG, "TEST_SKIP_WARMUP: step4 is paused ...");
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        timerIsOver2();
                    } else {
                        timerIsOver2();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Only logs. It fires on ticks within 1100 ms after a multiple of sendTimeout
                    // once the remaining time is no more than the larger of sendTimeout and the
                    // spectrum timeout.
                    if( ((timerDuration - millisUntilFinished) % NetworkCommUtils.sendTimeout <= 1100) && (millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT))){
                        FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + (timerDuration - millisUntilFinished) / 1000 + " seconds)");
                    }

                    // Elapsed time is measured against the full duration, because
                    // millisUntilFinished is the remaining time of the whole countdown: duration
                    // 600000 with 420000 left gives 180000. Ticks come about 1000 ms apart, so the
                    // 1100 ms window catches roughly one tick per interval, occasionally two. With
                    // saveIntervalMs at 60000, 180000 % 60000 is 0, so this tick saves.
                    if ( ((timerDuration - millisUntilFinished) % NetworkCommUtils.saveIntervalMs <= 1100) ){   // roughly once every saveIntervalMs
                        currentTimerValue = (int)(timerDuration - millisUntilFinished);
                        FileLogger.debug(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }

                    // Kept so that kinetics replies can report how far the countdown had got.
                    millisecondsUntilTimerFinished = millisUntilFinished;

                    // Shows minutes and seconds, each modulo 60, and drops hours: 3725000 ms gives
                    // 62 minutes less 60 and 3725 seconds less 3720, so "02:05".
                    timerValue.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }
            }.start();
            // Marks the countdown as running and clears any earlier skip, so the skip button acts
            // again.
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }

        // With no positive duration there is nothing to count down: the circle, bar, time text and
        // skip button are hidden and only a wait title remains.
        if (timerDuration > 0) {
            titleTV.setText(AppConstants.getTimerTitle(getActivity(), timerDuration));
        } else {
            RelativeLayout circleBackground = (RelativeLayout) rootView.findViewById(R.id.circleBackground);
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // The skip button is forced visible only when the app-wide flag allows it and there is a
        // countdown; otherwise it keeps the visibility set above or in the layout.
        if (AppConstants.skipTimerEnabled && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }
        
        containerLL = (RelativeLayout) rootView.findViewById(R.id.containerLL);

        // Tints the button while pressed and clears the tint on release or cancel; every event is
        // also fed to the gesture detector.
        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageButton button = (ImageButton) v;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton b = (ImageButton) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                }

                // A skip needs the detector to report the event as handled, as SingleTapListener
                // decides. The button is disabled while the confirmation dialog is open, and
                // Cancel enables it again.
                if (gestureDetector.onTouchEvent(event)) {
                    if (!timersAlreadyStopped) {
                        skipTimerButton.setEnabled(false);
                        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers)).setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming stops the bar and cancels the countdown, then calls
                                // onFinish directly, so the finish path (save, then spectrum
                                // request) runs at once instead of at the end of the countdown.
                                if (timerBarAnimation != null) {
                                    timerBarAnimation.cancel();
                                }
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer.onFinish();
                                }
                                // From here on, taps only show the snackbar; the button stays
                                // disabled after a confirmed skip.
                                timersAlreadyStopped = true;
                            }
                        }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                skipTimerButton.setEnabled(true);
                                dialog.dismiss();
                            }
                        }).create().show();
                    } else {
                        // Tells the user that the timers were already stopped; the snackbar text
                        // is forced to white.
                        Snackbar snack = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        View view = snack.getView();
                        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
                        tv.setTextColor(Color.WHITE);
                        snack.show();
                    }
                }
                // Returning true consumes every touch, so the button's own click handling never
                // runs and only the gesture detector decides what counts as a tap.
                return true;
            }
        });

        // Clears the recovery flag once the recovery countdown is set up, so a later onCreateView
        // does not resume again.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }

    /*
     Once the timer is done, show the progress dialog
     and send the commands to the board to start the analysis.
    */
    private void timerIsOver() {

        // Cleared first; onCreateView only starts a recovery countdown while this is false.
        countDownTimerIsRunning = false;

        // Every analysis except IBU needs the board; the IBU branch posts the root's IBU constant
        // as the reading.
        if (!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {

            // show() is wrapped so that a failure to show the dialog does not stop the command
            // below from being sent.
            try {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With LED management on, or for ethanol analysis, every LED is switched on first with
            // parameter_id 0 to ledCount-1, and getSpectrum is set so the first confirmation
            // schedules the spectrum. Otherwise the spectrum is requested at once.
            if (AppConstants.ledManagementEnabled || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                getSpectrum = true;
                AppConstants.prepareLedManagement(getActivity());

                for (int lednum=0; lednum<AppConstants.ledCount; lednum++) {
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("parameter_id", "" + lednum);
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);
                }

            } else {
                NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
            }

        } else {
            // No board involved: report fixed values
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            // Posting to the main looper hands the constant over after the current callback
            // returns, not from within it; it is sent as a decimal string, like readValues.
            handler.post(new Runnable() {
                public void run() {
                    numericalAnalysisRootFragment.receivedReadValues("" + numericalAnalysisRootFragment.getIbuConstant());
                }
            });
        }
    }

    /**
     * The countdown used when recovering finishes here. It always asks for a single spectrum with
     * no LED step. Without a board it reports the IBU constant, like timerIsOver.
     */
    private void timerIsOver2() {

        countDownTimerIsRunning = false;

        /* For this analysis there is no need to talk to the board */
        if (!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            if (!progressDialog.isShowing()) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    FileLogger.error(TAG,"Error showing progress dialog.");
                }
            }
            // No LED commands are sent first here, but the spectrum reply still goes through the
            // receiver, which checks the LED settings on its own.
            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
        } else {
            // No board involved: report fixed values
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    numericalAnalysisRootFragment.receivedReadValues("" + numericalAnalysisRootFragment.getIbuConstant());
                }
            });
        }
    }

    /**
     * Reports false until onCreateView has created the dialog.
     */
    public boolean isProgressDialogShowing() {
        if (progressDialog != null) {
                return progressDialog.isShowing();
        } else {
                return false;
        }
    }

    /**
     * Stops the bar and the countdown without calling onFinish, so, unlike a skip, no spectrum is
     * requested and the root keeps the elapsed time it last saved.
     */
    public void cancelTimer() {
        if (timerBarAnimation != null)
            timerBarAnimation.cancel();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Handles every MESSAGE_DELIVERED broadcast. The kind of message is in MESSAGE_TYPE_DELIVERED,
     * and each branch acts only when its requestor extra matches classId.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageId = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            FileLogger.debug(TAG, "---- RECEIVED MESSAGE : " + messageId);

            if (messageId.equalsIgnoreCase("spectrum")) {  // spectrum

                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");

                if (requestor.equalsIgnoreCase(classId)) {
                    // Broadcast RESET_LAST_ANSWER_TO_COMMAND before the reply is used; it is the
                    // counterpart of the NOTIFY_LAST_ANSWER_TO_COMMAND sent from onResume.
                    Intent resetBroadcastIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resetBroadcastIntent);

                    readValues = intent.getStringExtra("READ_VALUES");

                    AppConstants.handleSpectrumReceived(getActivity());

                    // With LED management or ethanol analysis, the reading is only stored and the
                    // LEDs are switched on again; the step then ends when led_management_on is
                    // confirmed with getSpectrum false. Otherwise the step ends here: the reading
                    // goes to the root, the dialog is dismissed and the notice is spoken.
                    if (AppConstants.ledManagementEnabled || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                        for (int lednum=0; lednum<AppConstants.ledCount; lednum++) {
                            HashMap<String, String> parameters = new HashMap<String, String>();
                            parameters.put("parameter_id", "" + lednum);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);
                        }
                    } else {
                        // pass the read values to the root fragment
                        numericalAnalysisRootFragment.receivedReadValues(readValues);

                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG,"An error occurred in dismissing the dialog.");
                        }

                        try {
                            // Spoken with the engine created in onCreateView; any failure is
                            // printed and ignored, so it cannot stop the step.
                            textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Set on every spectrum reply for this requestor, in either branch.
                    timerFinished = true;
                }
            } else if (messageId.equalsIgnoreCase("led_management_on")) {  // led_management_on

                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");

                if (requestor.equalsIgnoreCase(classId)) {
                    // The first round of confirmations, after timerIsOver switched the LEDs on,
                    // ends up here: the spectrum is requested after ledWaitMillis, and getSpectrum
                    // is cleared when it is sent.
                    if (getSpectrum) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null,null, classId);
                                getSpectrum = false;
                            }
                        };
                        FileLogger.debug(TAG, "TESTING LED MANAGEMENT: waiting " + AppConstants.ledWaitMillis + " ms before requesting the spectrum...");
                        // Posted on the fragment's own handler, so onDestroy can drop the request
                        // if it is still waiting.
                        handler.postDelayed(runnable, AppConstants.ledWaitMillis);
                    } else {

                        // pass the read values to the root fragment
                        numericalAnalysisRootFragment.receivedReadValues(readValues);

                        // Reached on confirmations that arrive after the spectrum reply has stored
                        // readValues and switched the LEDs on again; the reading has just gone to
                        // the root, and the dialog and spoken notice close the step as in the
                        // spectrum branch.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG,"An error occurred in dismissing the dialog.");
                        }

                        try {
                            textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (messageId.equalsIgnoreCase("spectrum_kinetics")) {
                // Kinetics readings arrive while the countdown runs; they go to the root together
                // with elapsed whole seconds.
                String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");

                if (requestor.equalsIgnoreCase(classId)) {

                    readValues = intent.getStringExtra("READ_VALUES");

                    // Uses the remaining time from the last tick: duration 600000 with 420000 left
                    // gives 180 seconds. Before the first tick it gives the whole duration in
                    // seconds.
                    long currentElapsedTime =  (timerDuration - millisecondsUntilTimerFinished) / 1000;

                    // pass the read values to the root fragment
                    numericalAnalysisRootFragment.receivedReadValuesForKinetics(readValues, currentElapsedTime);
                }

            } else if (messageId.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Board errors: a failed spectrum is requested again straight away, while any
                // other failed command ends the wait and shows the board error dialog.
                String theCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String requestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                if (requestor.equalsIgnoreCase(classId)) {

                    if (theCommand.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum",  null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG,"An error occurred in dismissing the dialog.");
                        }

                        // alert1 is reused, so it is shown only when it is not already up.
                        if ((alert1 != null) && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }

            } else if (messageId.equalsIgnoreCase("COMMUNICATION_ERROR")) {

                // Communication errors carry their own extras. LED and spectrum commands are sent
                // again; for LEDs, every LED is switched on again, because the index of the failed
                // one is not read.
                String requestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                if (requestor.equalsIgnoreCase(classId)) {

                    String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                    if (errorCommand.equalsIgnoreCase("led_management_on")) {

                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for (int lednum = 0; lednum < AppConstants.ledCount; lednum++) {
                            HashMap<String, String> parameters = new HashMap<String, String>();
                            parameters.put("parameter_id", "" + lednum);
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);
                        }
                    } else if (errorCommand.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG,"An error occurred in dismissing the dialog.");
                        }

                        // This flag is shared through AppConstants, so only one communication
                        // error dialog is open at a time. Closing the dialog in any way clears it.
                        if (!AppConstants.communicationErrorShown) {
                            AppConstants.communicationErrorShown = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, (dialog, which) -> AppConstants.communicationErrorShown = false);

                            AlertDialog alert2 = builder.create();
                            alert2.setOnDismissListener(dialog -> AppConstants.communicationErrorShown = false);

                            alert2.show();
                        }
                    }
                }
            }
        }
    };


    /**
     * Registers the receiver unless setUserVisibleHint already did, and only in that case
     * broadcasts NOTIFY_LAST_ANSWER_TO_COMMAND with classId as requestor.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "SOCKET - REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;
            FileLogger.debug(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent resetBroadcastIntent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            resetBroadcastIntent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR",classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resetBroadcastIntent);
        }
    }

    @Override
    public void onStop() {
        // Unregisters the receiver; onResume registers it again and asks for the last answer.
        // The timers go on in real time and stop in onDestroy.
        if(broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered=false;
        }

        super.onStop();
    }

    /**
     * A new engine is made in each onCreateView, so each view shuts its own engine down.
     */
    @Override
    public void onDestroyView() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Stops both timers and drops the pending delayed spectrum request, so none of their callbacks
     * run after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (timerBarAnimation != null)
            timerBarAnimation.cancel();
        if (countDownTimer != null)
            countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Paging into view restarts the countdown from zero; paging away only unregisters the
     * receiver, and the countdown keeps running.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        FileLogger.debug(TAG, "In step4 setUserVisibleHint");
        if (visible) {

            // Done only while attached, since getActivity and getString need a host.
            if (isAdded()) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_3_7));
            }

            // Unlike onResume, this path sends no NOTIFY_LAST_ANSWER_TO_COMMAND.
            if(!broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "SOCKET - REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }

            // progressBar is null until onCreateView has run, so a visibility hint that comes
            // before the view exists starts nothing.
            if (progressBar != null) {
                // Any running countdown, including the recovery one, is cancelled without its
                // onFinish, and a full-length countdown starts with the bar at 0.
                if (timerBarAnimation != null) {
                    timerBarAnimation.cancel();
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
                timerBarAnimation.setDuration(timerDuration);

                timerBarAnimation.start();
                
                FileLogger.debug(TAG, "**************** STEP4 timerDuration = " + timerDuration + " ; currentTimerValue = " + currentTimerValue + " ; setting timer to " + (timerDuration - currentTimerValue));
                // Same tick and finish logic as the recovery countdown, but over the whole
                // duration and ending in timerIsOver, which can add the LED step.
                countDownTimer = new CountDownTimer(timerDuration, 1000) {
                    @Override
                    public void onFinish() {
                        currentTimerValue = 0;
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();

                        if (AppConstants.testSkipWarmup) {
                            // wait for others to finish
                            while (numericalAnalysisRootFragment.isUpdatingRefDueToTemperature()) {
                                FileLogger.debug(TAG, "TEST_SKIP_WARMUP: step4 is paused ...");
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            timerIsOver();
                        } else {
                            timerIsOver();
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if( ((timerDuration - millisUntilFinished) % NetworkCommUtils.sendTimeout <= 1100) && (millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT))){
                            FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + (timerDuration - millisUntilFinished) / 1000 + " seconds)");
                        }

                        if ( ((timerDuration - millisUntilFinished) % NetworkCommUtils.saveIntervalMs <= 1100) ){   // roughly once every saveIntervalMs
                            currentTimerValue = (int)(timerDuration - millisUntilFinished);
                            FileLogger.debug(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                            numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                            numericalAnalysisRootFragment.saveState();
                        }

                        millisecondsUntilTimerFinished = millisUntilFinished;

                        timerValue.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    }
                }.start();
                countDownTimerIsRunning = true;
                timersAlreadyStopped = false;
            }
        } else {
            // The countdown is not stopped here; replies that arrive while the page is hidden are
            // not received.
            if(broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered=false;
            }
        }
    }
}
