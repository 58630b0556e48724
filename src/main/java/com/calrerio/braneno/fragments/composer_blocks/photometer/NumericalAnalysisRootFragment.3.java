package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.utils.NonSwipeableViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.NumericalDataSetListAdapter;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    /**
     *  UI Elements
     */
    private RelativeLayout rootContainer;

    private TextView material6TV_2;
    private ImageView material6_2;
    private Dialog parallelAnalysisDialog;
    private Dialog datasetDialog;
    private ImageView bottomBg;
    private ScrollView serialOrParallelContainerSV;
    private LinearLayout containerLL;
    private LinearLayout ethanolFlow2Container;

    // Timer Elements
    private ProgressBar progressBar;
    private TextView timerValue;
    private TextView timerTitleTV;
    private ImageButton skipTimerButton;

    private ObjectAnimator timerBarAnimation;

    private GestureDetector gestureDetector;
    private ProgressDialog progressDialog;

    private NonSwipeableViewPager mPager;

    /**
     * View Pager adapter
     */
    private PagerAdapter mPagerAdapter;

    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ExecutorActivity executorActivity;
    /**
     * null means neither serial nor parallel execution has been chosen yet.
     */
    private Boolean serialExecution  = null;
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<CalibrationSample>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    private RelativeLayout glucFructSucroseContainer;
    private FrameLayout glucFructSucroseTimerContainer;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    private RelativeLayout glucFructSucroseInstructions2Container;

    private RelativeLayout glucFructSucroseInstructions1ContainerPage3;

    private RelativeLayout circleBackground;

    private boolean countDownTimerIsRunning = false;
    private boolean timersAlreadyStopped = false;

    /**
     * The default of 20000 ms is replaced every time a timer screen starts.
     */
    int thirdTimerDuration = 20000;
    private int currentTimerValue;
    private long millisecondsUntilTimerFinished;
    private CountDownTimer countDownTimer;
    private boolean requestingRef;

    private Fragment fragment;
    private int currentPosition = 0;
    private int samplesNumber =0;
    private String classId;
    private String id;

    /**
     * Parallel mode starts the left section counter at 0. The serial variant below differs only in
     * starting at 8.
     */
    private void continueParallelExecution() {
        this.serialOrParallelContainerSV.setVisibility(View.GONE);
        this.bottomBg.setVisibility(View.GONE);
        this.rootContainer.setVisibility(View.VISIBLE);
        executorActivity.setLeftSectionNumber(0);

        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // A limit of 1 keeps one page on each side of the current page alive.
        mPager.setOffscreenPageLimit(1);

        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
        saveState();
        // parallelAnalysisDialog must already exist, because both continue paths dismiss it.
        parallelAnalysisDialog.dismiss();

    }

    private void continueSerialExecution(){
        this.serialOrParallelContainerSV.setVisibility(View.GONE);
        this.bottomBg.setVisibility(View.GONE);
        this.rootContainer.setVisibility(View.VISIBLE);
        executorActivity.setLeftSectionNumber(8);

        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(1);

        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
        saveState();
        parallelAnalysisDialog.dismiss();
    }

    private void displayDataSet() {
        // The guard stops a second dataset dialog from stacking on one already showing.
        if(datasetDialog == null || !datasetDialog.isShowing()){
            // With no sample names, nothing is shown and no feedback is given.
            if(currentCalibrationSampleNames.size() > 0){
                NumericalDataSetListAdapter numericalDataSetListAdapter = new NumericalDataSetListAdapter(getActivity(), currentCalibrationSampleNames, calibrationSamples,this);

                datasetDialog = new Dialog(getActivity());
                datasetDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                datasetDialog.setContentView(R.layout.numerical_analysis_dataset_details_alert);
                datasetDialog.setCancelable(false);
                final DisplayMetrics metrics = new DisplayMetrics();
                datasetDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The dialog takes 70% of each screen dimension. For example, 1920 x 1080 gives
                // 1344 x 756.
                int alertHeight = (int) (metrics.heightPixels *0.7);
                int alertWidth = (int) (metrics.widthPixels *0.7);

                RelativeLayout containerLL = (RelativeLayout)datasetDialog.findViewById(R.id.containerLL);
                containerLL.getLayoutParams().height = alertHeight;
                containerLL.getLayoutParams().width = alertWidth;

                RecyclerView rv = (RecyclerView) datasetDialog.findViewById(R.id.samplesList);
                LinearLayoutManager lm = new LinearLayoutManager(getActivity());
                lm.B2(RecyclerView.VERTICAL);
                lm.A1(0);
                rv.setLayoutManager(lm);
                rv.setHasFixedSize(true);
                rv.setAdapter(numericalDataSetListAdapter);

                FloatingActionButton fabBtn = (FloatingActionButton) datasetDialog.findViewById(R.id.addSampleButton);
                fabBtn.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {
                                ImageView view = (ImageView) v;
                                view.getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ImageView view = (ImageView) v;
                                view.getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            }
                        }
                        // The action runs only when the gesture detector accepts the event,
                        // whatever the switch above did. Returning true consumes every event, so
                        // the button's own click handling never runs.
                        if(gestureDetector.onTouchEvent(event)){

                            // serialExecution is null until a mode is chosen. Unboxing it here
                            // requires the choice to have been made first.
                            if(serialExecution){
                                // A dataset holds at most 10 samples. In parallel mode samples can
                                // be added only while currentPosition is 4 or less.
                                if(samplesNumber<10) {
                                    addSampleToDataset();
                                }else{
                                    Toast.makeText(getActivity(), getResources().getString(R.string.max_samples_number_created), Toast.LENGTH_SHORT).show();
                                }
                            }else if(currentPosition <= 4){
                                if(samplesNumber<10) {
                                    addSampleToDataset();
                                }else{
                                    Toast.makeText(getActivity(), getResources().getString(R.string.max_samples_number_created), Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getActivity(), getResources().getString(R.string.cannot_create_samples_at_this_point), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }

                });


                ImageButton closeBtn = (ImageButton)datasetDialog.findViewById(R.id.closeButton);
                closeBtn.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {
                                ImageButton view = (ImageButton) v;
                                view.getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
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
                        if(gestureDetector.onTouchEvent(event)){

                            // By this time the dialog may already be gone or its window detached,
                            // hence the null, showing and exception checks.
                            if(datasetDialog != null && datasetDialog.isShowing()){
                                try {
                                    datasetDialog.dismiss();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        }
                        return true;
                    }
                });
                datasetDialog.show();
            }
        }
    }


    private void displayHydrolizationInstructions2Screen() {
        glucFructSucroseInstructions2Container.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
        glucFructSucroseInstructions1ContainerPage3.setVisibility(View.GONE);
    }


    /**
     * Shows the configured timer. Its length in seconds comes from the calibration data, and when
     * it finishes it reveals the pager.
     */
    private void displayHydrolizationTimerScreen() {
        glucFructSucroseTimerContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage3.setVisibility(View.GONE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
        glucFructSucroseInstructions2Container.setVisibility(View.GONE);

        String calibrationData = executorActivity.getCalibrationData();
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(calibrationData).getAsJsonObject();
            int time1 = Integer.parseInt(obj.getAsJsonPrimitive("tim3").getAsString());
            // "tim3" is read as whole seconds. A missing key, a non-numeric value or unparseable
            // calibration data all end in the catch below. Values above 2147483 seconds overflow
            // the int product.
            thirdTimerDuration = time1 * 1000;

            // With zero the timer widgets are hidden, and the CountDownTimer finishes at once, so
            // onFinish runs right after start. A negative value makes the animator's setDuration
            // throw, which sends it to the error dialog instead.
            if (thirdTimerDuration > 0) {
                timerTitleTV.setText(AppConstants.getTimerTitle(getActivity(), thirdTimerDuration));
            } else {
                circleBackground.setVisibility(View.GONE);
                timerTitleTV.setText(getString(R.string.please_wait));
                progressBar.setVisibility(View.GONE);
                timerValue.setVisibility(View.GONE);
                skipTimerButton.setVisibility(View.GONE);
            }

            // The skip button is shown only for a positive duration, so the zero case above keeps
            // it hidden.
            if (AppConstants.skipTimerEnabled && thirdTimerDuration > 0) {
                skipTimerButton.setVisibility(View.VISIBLE);
            }
            // The bar animation and the countdown run on separate clocks that share only their
            // duration. Pausing one does not pause the other.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(thirdTimerDuration);
            timerBarAnimation.start();

            countDownTimer = new CountDownTimer(thirdTimerDuration, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Persist the elapsed time near each interval boundary
                    if (((thirdTimerDuration-millisUntilFinished) % NetworkCommUtils.defaultPort) <= 1100L) {
                        // Ticks arrive about every 1000 ms, so the 1100 ms window above lets at
                        // least one tick per interval through. Sometimes two ticks fall inside it,
                        // and both save.
                        currentTimerValue = (int)(thirdTimerDuration-millisUntilFinished);
                        FileLogger.debug("NumericalAnalysisRootFragment","SAVINGTIMER set currentTimerValue to "+ currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    // Minutes drop whole hours and seconds drop whole minutes, so the label is
                    // mm:ss. For example, 125000 ms gives 2 min and 125 - 120 = 5 s, shown as
                    // "02:05". An hour or more loses the hour: 3725000 ms also shows "02:05".
                    timerValue.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                public void onFinish() {

                    currentTimerValue= 0;
                    // The finished value of 0 is stored through the second-timer setter, while
                    // ticks store through the first-timer setter.
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;
                    mPager.setVisibility(View.VISIBLE);
                    glucFructSucroseTimerContainer.setVisibility(View.GONE);
                    glucFructSucroseContainer.setVisibility(View.GONE);
                    FileLogger.debug("NumericalAnalysisRootFragment","TESTING LED MANAGEMENT: mViewPager set to VISIBLE");
                }

            }.start();
            // The flags are set only after start() succeeds. A failure earlier in the try leaves
            // them unchanged.
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        } catch (Exception e){
            // Any failure while setting up the timer ends here. The dialog cannot be cancelled,
            // and its only button finishes the whole activity.
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.h(R.string.numerical_analysis_qr_code_error)
                    .d(false)
                    .n(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((ExecutorActivity) getActivity()).isFragmentActive();
                            getActivity().finish();
                        }
                    });
            builder.a().show();
        }
    }


    /**
     * Shows a fixed five-minute timer. When it finishes it returns to the instruction pages.
     */
    private void displayHydrolizationTimerScreen5Min() {
        glucFructSucroseTimerContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
        glucFructSucroseInstructions2Container.setVisibility(View.GONE);
        glucFructSucroseInstructions1ContainerPage3.setVisibility(View.GONE);

        String calibrationData = executorActivity.getCalibrationData();
        try {
            JsonParser parser = new JsonParser();
            // The parsed object is not used for the duration here. Parsing still makes unreadable
            // calibration data show the same error dialog as the configured timer.
            JsonObject obj = parser.parse(calibrationData).getAsJsonObject();
            int time1 = 5;
            // Fixed at 5 * 60 * 1000 = 300000 ms. It is always positive, so there is no branch for
            // hiding the timer widgets.
            thirdTimerDuration = time1*60*1000;

            timerTitleTV.setText(AppConstants.getTimerTitle(getActivity(), thirdTimerDuration));

            if (AppConstants.skipTimerEnabled && thirdTimerDuration > 0) {
                skipTimerButton.setVisibility(View.VISIBLE);
            }
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(thirdTimerDuration);
            timerBarAnimation.start();

            countDownTimer = new CountDownTimer(thirdTimerDuration, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Persist the elapsed time near each interval boundary
                    if (((thirdTimerDuration-millisUntilFinished) % NetworkCommUtils.defaultPort) <= 1100L) {
                        currentTimerValue = (int)(thirdTimerDuration-millisUntilFinished);
                        FileLogger.debug("NumericalAnalysisRootFragment","SAVINGTIMER set currentTimerValue to "+ currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    timerValue.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                // This timer leads back to the instruction pages rather than revealing the pager.
                // It resets none of the saved timer values.
                public void onFinish() {
                    timersAlreadyStopped=false;

                    skipTimerButton.setEnabled(true);
                    // The material 6 hint is hidden only when isSerial() is false.
                    if(!isSerial()){
                        material6_2.setVisibility(View.GONE);
                        material6TV_2.setVisibility(View.GONE);
                    }
                    glucFructSucroseInstructions2Container.setVisibility(View.VISIBLE);
                    glucFructSucroseInstructions1ContainerPage2.setVisibility(View.VISIBLE);
                    glucFructSucroseTimerContainer.setVisibility(View.GONE);
                    glucFructSucroseInstructions1ContainerPage3.setVisibility(View.VISIBLE);
                }

            }.start();
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        } catch (Exception e){
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.h(R.string.numerical_analysis_qr_code_error)
                    .d(false)
                    .n(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((ExecutorActivity) getActivity()).isFragmentActive();
                            getActivity().finish();
                        }
                    });
            builder.a().show();
        }
    }

    /**
     * Asks for a new reference reading. progressDialog must already be built, and requestingRef is
     * raised before any command goes out.
     */
    private void reAcquireRef() {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.re_read_ref_dialog);
        dialog.setCancelable(false);
        Button okBtn =(Button)dialog.findViewById(R.id.okButton);
        okBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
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
                    if(!progressDialog.isShowing())
                        progressDialog.show();

                    requestingRef = true;
                    // A real, non-ethanol analysis sends one "spectrum" command. Simulation or
                    // ethanol mode resets the LEDs first and then turns each one on.
                    if(!AppConstants.simulationMode && !executorActivity.getCurrentAnalysis().equals(AppConstants.ETHANOL_ANALYSIS_TYPE)){
                        NetworkCommUtils.broadcastNewCommand(NumericalAnalysisRootFragment.this.getActivity(), "spectrum", null, null,classId);
                    }else{
                        AppConstants.resetLedStates(getActivity());
                        // Sends one command per LED index. For example, ledCount 3 sends
                        // parameter_id "0", "1" and "2".
                        for(int i=0;i<AppConstants.ledCount;i++){
                            HashMap<String, String> parameters = new HashMap<>();
                            parameters.put("parameter_id",i+"");
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null,classId);
                        }
                    }

                    // The dialog is dismissed after the commands are broadcast. A failed dismissal
                    // is only logged.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FileLogger.error("NumericalAnalysisRootFragment", "Error dismissing Dialog");
                    }
                }


                return true;
            }

        });
        dialog.show();
    }

    private void startParallelAnalysis()
    {
        // A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
        if(parallelAnalysisDialog == null || !parallelAnalysisDialog.isShowing()) {

            parallelAnalysisDialog = new Dialog(getActivity());
            parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            parallelAnalysisDialog.setContentView(R.layout.start_parallel_analysis_alert);
            parallelAnalysisDialog.setCancelable(false);
            Button okBtn =(Button)parallelAnalysisDialog.findViewById(R.id.okButton);
            okBtn.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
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

                    if(gestureDetector.onTouchEvent(event)){
                        // The mode and the "P" message are set before branching, so both paths
                        // leave the fragment in parallel mode.
                        serialExecution = false;
                        executorActivity.setFragmentMessage("P");
                        // Ethanol flow 2 shows its own container and skips building the pager.
                        // continueParallelExecution is not called on this path.
                        if(((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.ETHANOL_ANALYSIS_TYPE) && AppConstants.ethanolFlow2Enabled) {
                            containerLL.setVisibility(View.GONE);
                            ethanolFlow2Container.setVisibility(View.VISIBLE);
                            parallelAnalysisDialog.dismiss();
                        }else{
                            continueParallelExecution();
                        }

                    }
                    return true;
                }
            });

            Button cancelBtn =(Button)parallelAnalysisDialog.findViewById(R.id.cancelButton);
            cancelBtn.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(AppConstants.highlightColor, PorterDuff.Mode.SRC_ATOP);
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
                    if(gestureDetector.onTouchEvent(event)){
                        // Cancelling only closes the dialog and leaves serialExecution unchanged.
                        parallelAnalysisDialog.dismiss();
                    }
                    return true;
                }
            });
            parallelAnalysisDialog.show();
        }
    }

}
