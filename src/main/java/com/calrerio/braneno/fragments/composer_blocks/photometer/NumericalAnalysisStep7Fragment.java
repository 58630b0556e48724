/*
 * Runs a photometer analysis step that waits out a second countdown and then asks the board for a
 * spectrum reading, which it hands to the parent NumericalAnalysisRootFragment. The root fragment
 * supplies the duration and the saved elapsed time, and every few seconds the countdown writes its
 * progress back, so a recovered analysis resumes from where it stopped. When the countdown ends,
 * the step either broadcasts a plain "spectrum" command or first switches the LEDs on. A
 * LocalBroadcastManager receiver, registered while the step is resumed or visible, follows the
 * delivery and error broadcasts for this step's own commands and drives the next request. A
 * progress dialog covers the screen from the end of the countdown until the reading arrives or an
 * error dialog replaces it.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

public class NumericalAnalysisStep7Fragment extends Fragment {

    private String TAG = NumericalAnalysisStep7Fragment.class.getSimpleName();
    /**
     * Supplies the timer duration and saved timer state, and receives the readings. It is set by
     * the constructor or, after re-creation, taken from the parent fragment in onCreateView.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private RelativeLayout containerLL;
    private GestureDetector gestureDetector;
    /**
     * Length of the countdown in milliseconds, as passed to CountDownTimer and
     * ObjectAnimator.setDuration.
     */
    private int timerDuration;
    private TextView timerValue;
    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;
    private ProgressBar progressBar;
    private TextView titleTV;
    private ProgressDialog progressDialog;
    /**
     * Board error dialog, built once in onCreateView and shown when a command other than
     * "spectrum" is reported as failed.
     */
    private AlertDialog alert1;
    private ImageButton skipTimerButton;
    /**
     * Last spectrum reading. It is kept as a field because in LED mode the reading arrives first
     * and is passed to the root fragment only on a later led_management_on delivery.
     */
    private String readValues;
    private TextToSpeech textToSpeech;
    private Locale locale;
    /**
     * Elapsed countdown time in milliseconds. It is written to the root fragment at save intervals
     * and reset to 0 when the countdown finishes.
     */
    private int currentTimerValue;
    /**
     * Set when the user confirms skipping the countdown, after which a further tap shows a
     * snackbar instead of the dialog. Starting any new countdown clears it.
     */
    private boolean timersAlreadyStopped = false;
    /**
     * Guards against registering or unregistering the receiver twice, since onResume, onStop and
     * setUserVisibleHint all do both.
     */
    private boolean broadcastReceiverIsregistered = false;
    /**
     * Checked before the recovery countdown in onCreateView so a second one is not started while
     * this instance already runs one. The timer-over methods clear it.
     */
    private boolean countDownTimerIsRunning = false;
    private boolean timerFinished = false;
    /**
     * Remaining time from the latest tick, used to work out the elapsed seconds attached to
     * kinetics readings.
     */
    private long millisecondsUntilTimerFinished;

    /**
     * In LED mode, true means the next led_management_on delivery schedules a spectrum request.
     * The scheduled request sets it false, so the following LED delivery passes the stored reading
     * on instead.
     */
    private boolean getSpectrum = true;
    /**
     * Posts the delayed spectrum request in LED mode. onDestroy removes its pending callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Requestor id attached to every command this fragment sends. The receiver ignores deliveries
     * and errors whose requestor differs, compared case-insensitively.
     */
    private String classId = NumericalAnalysisStep7Fragment.class.getSimpleName();

    /**
     * The framework re-creates fragments through this public no-argument constructor. In that case
     * the root fragment reference is recovered from the parent in onCreateView.
     */
    public NumericalAnalysisStep7Fragment() {
    }

    /**
     * Lint flags fragment constructors with arguments because re-creation skips them. The parent
     * lookup in onCreateView covers that case.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep7Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.numerical_analysis_step_7_fragment, container, false);

        FileLogger.debug(TAG, "I am " + TAG);
        // The parent lookup runs only when no root fragment came through the constructor. The rest
        // of this method calls the field without further checks, so one of the two sources is
        // needed.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        // Read now because the TextToSpeech engine initialises asynchronously and sets the
        // language only in its callback.
        locale = getResources().getConfiguration().locale;
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // The language is set only when initialisation did not fail. Later speak calls are
                // wrapped in try blocks.
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }

            }
        });

        // Only the IBU analysis gets a zero duration (its second timer ran in step 5), and a zero
        // duration hides the whole timer UI further down.
        if (!((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            timerDuration = numericalAnalysisRootFragment.getSecondTimerDuration();
        } else {
            timerDuration = 0;
        }

        long millis =new Date().getTime();
        FileLogger.debug(TAG,"SAVINTIMER: this.numericalAnalysisRootFragment.getCurrentSecondTimerValue() = " + numericalAnalysisRootFragment.getCurrentSecondTimerValue() + " ; millis = " + millis + " ; this.numericalAnalysisRootFragment.getTimestampOfLastSave() = " + numericalAnalysisRootFragment.getTimestampOfLastSave());
        FileLogger.debug(TAG,"SAVINTIMER: (millis - this.numericalAnalysisRootFragment.getTimestampOfLastSave()) = " + (millis - numericalAnalysisRootFragment.getTimestampOfLastSave()));
        FileLogger.debug(TAG,"SAVINTIMER: this.currentTimerValue = = " + (int) (numericalAnalysisRootFragment.getCurrentSecondTimerValue() + (millis - numericalAnalysisRootFragment.getTimestampOfLastSave())));
        // Elapsed time is the saved elapsed value plus the wall-clock time since that save. For
        // example, 30000 ms saved 5000 ms ago gives 35000. With a 20000 ms duration, the clamp
        // below cuts it to 20000.
        currentTimerValue = (int) (numericalAnalysisRootFragment.getCurrentSecondTimerValue() + (millis - numericalAnalysisRootFragment.getTimestampOfLastSave()));
        // The clamp keeps the remaining time (timerDuration - currentTimerValue) at zero or above.
        // It also forces any positive value to 0 when the duration is 0.
        if (currentTimerValue > timerDuration)
            currentTimerValue = timerDuration;

        // Built up front and shown later from the receiver. Its OK button only closes it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alert1 = builder1.create();

        // Not cancelable, so it stays up from the end of the countdown until a reading or an error
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        timerValue = (TextView) rootView.findViewById(R.id.timerValue);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        skipTimerButton = (ImageButton) rootView.findViewById(R.id.skipTimerButton);

        // For a recovered analysis, the countdown resumes for the remaining time only. For
        // example, 15000 ms elapsed of 60000 gives ceil(25.0) = 25%, so the bar animates from 25
        // to 100 over 45000 ms.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            //when recovering the app, we update how much time has elapsed from when the process was interrupted
            int percentageOfTotalTimerHasElapsed = (int) Math.ceil( currentTimerValue * 100.0f / timerDuration );
            FileLogger.debug(TAG,"SAVINGTIMER set percentage to " + percentageOfTotalTimerHasElapsed);
                timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentageOfTotalTimerHasElapsed, 100);
                timerBarAnimation.setDuration(timerDuration - currentTimerValue);
                timerBarAnimation.start();
                if(countDownTimer!=null) {
                    countDownTimer.cancel();
                }
                // Ticks once per second over the remaining time. Because the countdown lasts
                // timerDuration - currentTimerValue, the value timerDuration - millisUntilFinished
                // is still the total elapsed time of the whole countdown.
                countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {

                    public void onTick(long millisUntilFinished) {

                        // Logs once near each sendTimeout multiple of elapsed time, but only in
                        // the final stretch: when the remaining time is no more than the larger of
                        // sendTimeout and SPECTRUM_TIMEOUT.
                        if ((timerDuration - millisUntilFinished) % NetworkCommUtils.sendTimeout <= 1100 && millisUntilFinished <= Math.max(NetworkCommUtils.sendTimeout, BLEMessageDispatcherService.SPECTRUM_TIMEOUT)) {
                            FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                        }

                        //possibly update current timer value saved as state
                        if ((timerDuration - millisUntilFinished) % NetworkCommUtils.saveIntervalMs <= 1100) {
                            currentTimerValue = (int) (timerDuration - millisUntilFinished);
                            FileLogger.debug(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                            // The saved value plus the save timestamp is what onCreateView adds up
                            // when the analysis is recovered.
                            numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                            numericalAnalysisRootFragment.saveState();
                        }

                        millisecondsUntilTimerFinished = millisUntilFinished;
                        // Shows mm:ss with minutes taken modulo an hour and seconds modulo a
                        // minute. For example, 125000 ms gives 2 minutes and 125 - 120 = 5
                        // seconds, so "02:05". Whole hours are dropped.
                        timerValue.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    }

                    public void onFinish() {
                        // The stored elapsed value goes back to 0 and is saved before the spectrum
                        // request.
                        currentTimerValue = 0;
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                        // Both branches end in the same call. The test flag only adds a wait that
                        // polls every 200 ms while the root fragment updates its reference for
                        // temperature. The wait sleeps on the thread that delivers this timer's
                        // callbacks.
                        if (AppConstants.testSkipWarmup) {

                            while (numericalAnalysisRootFragment.isUpdatingRefDueToTemperature()) {
                                FileLogger.debug(TAG,"TEST_SKIP_WARMUP: step7 is paused ...");
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The recovered countdown ends in timerIsOver2, which always requests
                            // a plain spectrum with no LED handling.
                            timerIsOver2();
                        } else {
                            timerIsOver2();
                        }
                    }
                }.start();
                countDownTimerIsRunning = true;
                timersAlreadyStopped = false;
        }

        if (timerDuration > 0) {
            // Title text is built from the duration.
            titleTV.setText(AppConstants.getTimerTitle(getActivity(), timerDuration));
        } else {
            RelativeLayout back = (RelativeLayout) rootView.findViewById(R.id.circleBackground);
            back.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        containerLL = (RelativeLayout) rootView.findViewById(R.id.containerLL);



        // Shown only when the skip feature is enabled and there is a countdown to skip.
        if (AppConstants.skipTimerEnabled && timerDuration>0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        // Tints the button while it is pressed and clears the tint on release or cancel. The
        // GestureDetector with SingleTapListener decides whether the event counts as a tap.
        // Returning true consumes every touch event.
        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) view).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((ImageButton) view).getBackground().clearColorFilter();
                        ((ImageButton) view).invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // perform your single click action

                    if (!timersAlreadyStopped) {

                        // Disabled while the confirmation dialog is open and re-enabled only by
                        // Cancel.
                        skipTimerButton.setEnabled(false);

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                getActivity());
                        builder1.setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(
                                        getActivity().getResources().getString(
                                                R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Yes stops the animation and the countdown, then calls
                                        // onFinish directly so the end-of-timer path runs at once.
                                        // Which path runs depends on the countdown held in
                                        // countDownTimer: the recovered one or the one started on
                                        // becoming visible.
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
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        skipTimerButton.setEnabled(true);
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog builder2 = builder1.create();
                        builder2.show();
                    } else {
                        // Snackbar text is recoloured white by looking up the snackbar's text
                        // view.
                        Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped,
                                Snackbar.LENGTH_SHORT);
                        View snackbarView = snackbar.getView();
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
                return true;
            }
        });


        // The recovery flag is cleared once the view is built, so a later onCreateView does not
        // start the recovery countdown again.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before the request below is sent, so a reply to that request
        // is caught.
        if (!broadcastReceiverIsregistered) {

            FileLogger.debug(TAG, "SOCKET - REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            FileLogger.debug(TAG,"SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent notify = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            // The request names this fragment as requestor, so only its own answer is asked for.
            notify.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notify);
        }
    }

    @Override
    public void onStop() {

        // Unregistering here pairs with the registration in onResume. The flag keeps it from
        // running twice after setUserVisibleHint has already unregistered.
        if (broadcastReceiverIsregistered) {
            FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // TextToSpeech is shut down with the view, since the engine was created in onCreateView.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The countdown goes on in real time while the screen is away, and its reading's answer
        // comes through onResume's request for the last answer. Here the animation and the
        // countdown stop without running onFinish, so no spectrum is requested.
        if (timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called by the pager when this step is shown or hidden, possibly before the view exists.
        // Showing it registers the receiver and starts a full countdown, while hiding it
        // unregisters the receiver.
        super.setUserVisibleHint(isVisibleToUser);

        FileLogger.debug(TAG, "In step7 setUserVisibleHint");

        if (isVisibleToUser) {

            if (isAdded()) { // prevent NPE in case fragment is not yet attached to an activity.
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_6_7));
            }

            if (!broadcastReceiverIsregistered) {
                FileLogger.debug(TAG, "SOCKET - REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                        new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }


            // progressBar is null until onCreateView has run, so the countdown starts only once
            // the views exist. Any running animation or countdown, including the recovered one, is
            // cancelled and replaced by a fresh one from 0.
            if (progressBar != null) {
                if (timerBarAnimation != null) {
                    timerBarAnimation.cancel();
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
                timerBarAnimation.setDuration(timerDuration);
                timerBarAnimation.start();
                // With a zero duration (the IBU case), CountDownTimer calls onFinish right after
                // start, so becoming visible requests the reading at once.
                countDownTimer = new CountDownTimer(timerDuration, 1000) {

                    public void onTick(long millisUntilFinished) {


                        // Same final-stretch logging as the recovered countdown. Here the
                        // countdown spans the whole duration, so timerDuration -
                        // millisUntilFinished is the elapsed time directly.
                        if ((timerDuration-millisUntilFinished)%NetworkCommUtils.sendTimeout <= 1100 && millisUntilFinished<= Math.max(NetworkCommUtils.sendTimeout,BLEMessageDispatcherService.SPECTRUM_TIMEOUT)) {
                            FileLogger.error(TAG, "No more kinetics spectra get requested since too few time left for the timer to end ("+((timerDuration-millisUntilFinished) / 1000)+" seconds)");
                        }

                        //possibly update current timer value saved as state
                        if((timerDuration-millisUntilFinished)%NetworkCommUtils.saveIntervalMs<=1100) {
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

                    public void onFinish() {
                        currentTimerValue = 0;
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                        if (AppConstants.testSkipWarmup) {

                            while (numericalAnalysisRootFragment.isUpdatingRefDueToTemperature()) {
                                FileLogger.debug(TAG,"TEST_SKIP_WARMUP: step7 is paused ...");
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // This countdown ends in timerIsOver, which may switch the LEDs on
                            // before any spectrum request.
                            timerIsOver();
                        } else {
                            timerIsOver();
                        }
                    }
                }.start();
                countDownTimerIsRunning = true;
                timersAlreadyStopped = false;
            }


        } else {

            // Hiding the step unregisters the receiver, so deliveries that arrive while it is off
            // screen are not handled until onResume or the next visible hint registers it again.
            if (broadcastReceiverIsregistered) {

                FileLogger.debug(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }



    /**
     * Ends the countdown started on becoming visible. It shows the progress dialog, then sends a
     * plain "spectrum" command unless LED management is enabled or the analysis is ethanol. In LED
     * mode, getSpectrum is armed and one led_management_on command goes out per LED, with
     * parameter_id set to the index 0 .. ledCount-1. The receiver then carries the sequence on.
     */
    private void timerIsOver() {
        countDownTimerIsRunning = false;
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!AppConstants.ledManagementEnabled && !(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL))) {
            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
        }
        else {
            getSpectrum = true;
            AppConstants.prepareLedManagement(getActivity());
            for(int i=0;i<AppConstants.ledCount;i++) {
                HashMap<String,String>map = new HashMap<>();
                map.put("parameter_id",""+i);
                NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", map, null, classId);
            }
        }
    }


    /**
     * Ends the recovered countdown. It shows the progress dialog and always sends a plain
     * "spectrum" command, whatever the LED setting.
     */
    private void timerIsOver2() {
        countDownTimerIsRunning = false;
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                FileLogger.error(TAG, "Error showing progress dialog.");
            }
        }

        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

    }

    /**
     * Listens for MESSAGE_DELIVERED broadcasts and branches on MESSAGE_TYPE_DELIVERED. Each branch
     * acts only when the requestor extra matches classId, read from the extra that matches the
     * message kind.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageType = intent
                    .getStringExtra("MESSAGE_TYPE_DELIVERED");

            FileLogger.debug(TAG,"---- RECEIVED MESSAGE : " + messageType);
            if (messageType.equalsIgnoreCase("spectrum")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // Sent before handling the reading, as the counterpart of the
                // NOTIFY_LAST_ANSWER_TO_COMMAND request made in onResume.
                Intent intentReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentReset);

                readValues = intent.getStringExtra("READ_VALUES");
                // Runs for both plain and LED mode, before the mode decides what happens to the
                // reading.
                AppConstants.handleSpectrumReceived(getActivity());
                // In plain mode, the reading goes straight to the root fragment, the dialog closes
                // and the end of the wait is spoken. In LED mode, the LEDs are switched on again
                // and the stored reading waits for the next led_management_on delivery.
                if(!AppConstants.ledManagementEnabled && !(((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL))) {
                    numericalAnalysisRootFragment.receivedReadValues(readValues);

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }

                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    for(int i=0;i<AppConstants.ledCount;i++) {
                        HashMap<String,String>map = new HashMap<>();
                        map.put("parameter_id",""+i);
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", map, null, classId);
                    }
                }

                timerFinished = true;
            }
            else if (messageType.equalsIgnoreCase("led_management_on")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // On the first LED round, getSpectrum is true, so a spectrum is requested after
                // ledWaitMillis. On the round that follows the reading, getSpectrum is false, so
                // the reading is handed over.
                if(getSpectrum) {

                    Runnable runnable = new Runnable() {
                        public void run() {
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                            getSpectrum = false;
                        }
                    };

                    //wait before requesting a spectrum with LEDs switched on
                    FileLogger.debug(TAG, "TESTING LED MANAGEMENT: waiting "+AppConstants.ledWaitMillis+" ms before requesting the spectrum...");
                    handler.postDelayed(runnable, AppConstants.ledWaitMillis);
                }
                else {
                    // readValues here is the reading stored by the "spectrum" branch above.
                    numericalAnalysisRootFragment.receivedReadValues(readValues);
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }

                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (messageType.equalsIgnoreCase("spectrum_kinetics")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Kinetics readings go to the root fragment with the elapsed whole seconds. For
                // example, a 60000 ms duration with 45000 ms left gives (60000 - 45000) / 1000 =
                // 15.
                readValues = intent.getStringExtra("READ_VALUES");
                long milisecondsLeft = (timerDuration - millisecondsUntilTimerFinished)/1000;
                numericalAnalysisRootFragment.receivedReadValuesForKinetics(readValues, milisecondsLeft);
            }
            else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Error broadcasts carry the failed command name and its requestor in their own
                // extras. Here the requestor is checked inside the branch.
                String commandName = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String commandRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if(commandRequestor.equalsIgnoreCase(classId)) {
                    // A failed "spectrum" command is sent again each time it is reported, with no
                    // retry count. Any other failed command closes the progress dialog and shows
                    // the board error dialog, unless that dialog is already showing.
                    if (commandName.equalsIgnoreCase("spectrum")) {
                        FileLogger.error(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                    }
                    else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }
            }
            else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")
                    && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                // A communication failure on led_management_on resends the command for every LED.
                // A failure on "spectrum" resends the spectrum request. Any other command closes
                // the progress dialog and reports the error.
                String commandRequestedOn = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if(commandRequestedOn.equalsIgnoreCase("led_management_on")) {
                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    //switch on LEDs
                    for(int i=0;i<AppConstants.ledCount;i++) {
                        HashMap<String,String>map = new HashMap<>();
                        map.put("parameter_id",""+i);
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", map, null, classId);
                    }
                }
                else if (commandRequestedOn.equalsIgnoreCase("spectrum")) {
                    FileLogger.error(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                }
                else {

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // The flag is shared through AppConstants so that only one communication error
                    // dialog is open at a time. It is cleared when the dialog is dismissed.
                    if(!AppConstants.communicationErrorShown) {
                        AppConstants.communicationErrorShown = true;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppConstants.communicationErrorShown = false;
                                    }
                                });

                        // This local dialog is separate from the board error dialog held in the
                        // alert1 field.
                        AlertDialog alert1 = builder1.create();
                        alert1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppConstants.communicationErrorShown = false;
                            }
                        });
                        alert1.show();
                    }
                }
            }
        }
    };

    /**
     * Stops the animation and the countdown without running onFinish, so no spectrum is requested
     * and countDownTimerIsRunning keeps its value.
     */
    public void cancelTimer() {
        if (timerBarAnimation != null)
            timerBarAnimation.cancel();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Returns false until onCreateView has created the dialog.
     */
    public boolean isProgressDialogShowing() {
        if(progressDialog!=null) {
            return progressDialog.isShowing();
        }
        return false;
    }

}
