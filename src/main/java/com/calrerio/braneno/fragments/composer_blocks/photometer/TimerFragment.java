/*
 * Makes a block of the run wait for a set time. onCreateView reads the seconds from the first
 * params element's "timer" value, converts them to milliseconds and shows the full duration.
 * startCountDown then runs a CountDownTimer that updates the label every second and calls
 * goToNextStep(true) when it ends. The countdown starts from onCreateView or setMenuVisibility,
 * whichever finds the page current with the view built; the started flag makes it run once per
 * instance, and onDestroy cancels it.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.listeners.AnalysisStepListener;
import app.model.AnalysisOutputData;

/**
 * Block that waits: it counts down the seconds its params give ([{"timer":"60"}]) once it is the
 * current page, then completes the step. It hands on no result.
 */
public class TimerFragment extends ExperimentBlockFragment {

    private final String TAG = "TimerFragment";

    private String id, params;
    private String graphicalParams;
    private String bgImageParams;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    private TextView timerValue;
    private CountDownTimer countDownTimer;
    /**
     * Set in onCreateView; it is 0 until then.
     */
    private long durationMillis = 0;
    /**
     * Never reset, so leaving the page and coming back does not restart or duplicate the
     * countdown.
     */
    private boolean started = false;

    public TimerFragment() {
    }

    @SuppressLint("ValidFragment")
    public TimerFragment(AnalysisStepListener analysisStepListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(analysisStepListener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * This block takes nothing from earlier blocks.
     */
    @Override
    public void setData(AnalysisOutputData outputAnalysisData) {
    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData outputAnalysisData) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_block_timer_fragment, container, false);
        FileLogger.debug(TAG, "I am TimerFragment and params = " + this.params);
        // params must be a JSON array whose first element is an object with a "timer" string;
        // anything else throws here and the view is not created.
        JsonArray timerInfo = new JsonParser().parse(params).getAsJsonArray();
        // Whole seconds only: "60" gives 60 000 ms, while "1.5" throws NumberFormatException.
        durationMillis = Long.parseLong(timerInfo.get(0).getAsJsonObject().getAsJsonPrimitive("timer").getAsString()) * 1000L;
        timerValue = view.findViewById(R.id.timerValue);
        // The int cast holds durations up to Integer.MAX_VALUE milliseconds, about 24.8 days.
        timerValue.setText(AppConstants.getTimerTitle(getActivity(), (int) durationMillis));
        // Visibility can be reported before the view exists, when setMenuVisibility skips the
        // start, so creation checks the flag itself.
        if (isMenuVisible()) {
            startCountDown();
        }
        return view;
    }

    /** The countdown starts when this block becomes the current page. */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // A null label means the view is not built yet; onCreateView starts the countdown then.
        if (visible && timerValue != null) {
            startCountDown();
        }
    }

    private void startCountDown() {
        if (started) {
            return;
        }
        started = true;
        // Ticks every 1000 ms, each showing the remaining time, e.g. about 59 000 ms one second
        // into a 60 s wait.
        countDownTimer = new CountDownTimer(durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerValue.setText(AppConstants.getTimerTitle(getActivity(), (int) millisUntilFinished));
            }

            @Override
            public void onFinish() {
                FileLogger.debug(TAG, "Timer over");
                // The last tick can come before zero, so the label is set to 0 explicitly.
                timerValue.setText(AppConstants.getTimerTitle(getActivity(), 0));
                goToNextStep(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // Without cancelling, the timer would go on ticking and call goToNextStep after the
        // fragment is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
