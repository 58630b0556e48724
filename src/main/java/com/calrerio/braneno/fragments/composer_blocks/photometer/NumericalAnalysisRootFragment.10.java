package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import app.analysis.AppConstants;
import analysis.BoardCommands;
import app.analysis.CalibrationFunction;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;
import app.db.MainDbDataSource;
import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.utils.NonSwipeableViewPager;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pager fragment, used to handle the block execution screens
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    /**
     * Number of steps of the analysis
     */
    private static int NUM_PAGES = 9;

    private String stringResourceTitle;
    private boolean requestingRef;

    private RelativeLayout containerRL;
    private LinearLayout containerLL;
    private NonSwipeableViewPager mPager;
    private ImageView bottomBg;
    private LinearLayout topBar;
    private Fragment fragment;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ExecutorActivity executorActivity;

    /**
     * Controls whether the analysis is serial or parallel
     */
    private Boolean serialExecution = null;

    // values read from the QR code
    private int calibrationGrade = 0;
    /**
     * Calibration coefficients joined with "_": two for grade 1, three for grade 2, for example
     * "-0.0634_-0.0196".
     */
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0;
    private String molecule = "";
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. The value stays
     * so unless an IBU QR supplies "const".
     */
    private float ibuConstant = Float.MIN_VALUE;
    private String flowId = "";
    private RelativeLayout rootContainer;

    /**
     * Filled from the flow's s0_lab array, in order.
     */
    private ArrayList<String> materialsLabelsResources = new ArrayList<String>();
    private ArrayList<String> materialImagesResources = new ArrayList<String>();
    private ArrayList<String> step2ImagesResources = new ArrayList<String>();
    private ArrayList<String> step5ImagesResources = new ArrayList<String>();
    private ArrayList<String> step5LabelsResources = new ArrayList<String>();
    private String step5Title = "";
    private String step2Title = "";
    /**
     * When true, onCreateView restores the screen state and re-reads only the constants instead of
     * loading the whole calibration.
     */
    private boolean recoverFromPastAnalysis;

    private LinearLayout serialButton;
    private LinearLayout parallelButton;
    private ScrollView serialOrParallelContainerSV;
    private RelativeLayout serialOrParallelContainer;
    private TextView requiredOvenTV;

    private ProgressBar progressBar;
    private ObjectAnimator timerBarAnimation;
    private Button displayTimerButton;
    private Button editButton;
    private TextView material1TV;
    private TextView material2TV;
    private ImageView arrow1;
    private TextView material5TV;
    private TextView material6TV_2;
    private ImageView material6_2;
    private TextView material6TV;
    private RelativeLayout circleBackground;
    private ImageView material5;
    private ImageView material4;
    private ImageView material3;
    private ImageView material2;
    private ImageView material1;
    private ImageView arrow2;
    private ImageView material8;
    private ImageView material7;
    private ImageView material6;

    private RelativeLayout glucFructSucroseInstructions1Container;
    private RelativeLayout glucFructSucroseInstructions2Container;

    private ImageButton skipTimerButton;
    private FrameLayout glucFructSucroseTimerContainer;
    private TextView timerValue;
    private TextView titleTV1;
    private TextView titleTV2;
    private TextView titleTV3;
    private TextView material3TV;
    private RelativeLayout glucFructSucroseContainer;
    private Button displayTimerButton2;
    private TextView timerTitleTV;

    /**
     * Lambda read from the flow
     */
    private float lambda;
    /**
     * Timer lengths in milliseconds, converted from seconds when read.
     */
    private int firstTimerDuration;
    private int secondTimerDuration;
    private String measureUnit;
    /**
     * Passed to the activity together with upperThreshold through setFragmentRange.
     */
    private float lowerThreshold;
    private float upperThreshold;
    private float phConstant;
    /**
     * Sent with every board command issued from this fragment.
     */
    private String classId;
    private String id;
    private String params;

    /**
     * Gates the sample counter and sample labels restored on recovery.
     */
    private boolean samplesNumberSet = false;

    int screenHeight;
    int screenWidth;

    /**
     * The screen slide pager adapter
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Dialog to show until the board response
     */
    private ProgressDialog progressDialog;

    /**
     * The OK handler is empty; the dialog just closes.
     */
    private AlertDialog alert1;

    // used to read and store the calibration functions
    private MainDbDataSource datasource;

    /**
     * Null until set. On recovery with the temperature check enabled, its A1 and A2 lists are
     * read.
     */
    private CalibrationSample currentCalibrationSample = null;
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<String>();
    private String ethanolHandlingMethod = "";

    private CountDownTimer countDownTimer;
    private GestureDetector gestureDetector;

    /**
     * An empty string means no temperature was stored with the reference; null skips the update
     * check.
     */
    private String temperatureT2WhenRefWasTaken;
    private boolean updatingRefDueToTemperature;
    private Button displayTimerButton3;
    private Button displayScreen2;
    private LinearLayout ethanolFlow2Container;
    private LinearLayout capillaryEthanolButton;
    private LinearLayout dilutionEthanolButton;
    /**
     * Once true, the skip button only shows a snackbar.
     */
    private boolean timersAlreadyStopped = false;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage3;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    /**
     * Its OK handler starts a new reference measurement.
     */
    private AlertDialog alert2;
    private AlertDialog alert3;
    private SharedPreferences sharedPref;
    /**
     * The current position of the viewpager
     */
    private int currentPosition = 0;
    private int samplesNumber = 0;
    /**
     * Index of the current sample in step results and sample names, and the base of the "n/total"
     * counter.
     */
    private int analyzedSamples = 0;
    /**
     * An empty string at position 2 means no reference has been recorded yet.
     */
    private String currentSampleRefValues = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(
                R.layout.numerical_analysis_root_fragment, container, false);


        datasource = new MainDbDataSource(getActivity());

        FileLogger.debug("NumericalAnalysisRootFragment","I am NumericalAnalysisRootFragment and params = " + params);
        // Both fields refer to this fragment.
        numericalAnalysisRootFragment = fragment = this;

        // The calibration data must parse to a JSON object that holds a string flow_id.
        String json = executorActivity.getCalibrationData();
        JsonParser parser = new JsonParser();
        JsonObject calibrationObject = parser.parse(json).getAsJsonObject();
        flowId = calibrationObject.getAsJsonPrimitive("flow_id").getAsString();
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // AppConstants.PARALLEL_ANALYSIS_DEFAULT is used when the preference has never been
        // written.
        boolean showParallelAnalysis = sharedPref.getBoolean(getString(R.string.enable_parallel_analysis_shared_pref), AppConstants.PARALLEL_ANALYSIS_DEFAULT);

        // With the option off, the run is always serial and the chooser is never shown.
        if (!showParallelAnalysis) {
            // avoids user to choose between serial or parallel analysis
            serialExecution = true;
            executorActivity.setFragmentMessage("S");
        }

        // NUM_PAGES is static, so every instance shares it, and it is rewritten here each time the
        // view is created. IBU uses 7 pages, or 6 when a parallel run is recovered; every other
        // analysis uses 9.
        if (executorActivity.getCurrentAnalysis().equals(AppConstants.ANALYSIS_IBU)) {
            if (!recoverFromPastAnalysis) {
                NUM_PAGES = 7;
            } else {
                // if parallel analysis
                if (!serialExecution) {
                    NUM_PAGES = 7 - 1;
                } else {
                    NUM_PAGES = 7;
                }
            }
        } else {
            NUM_PAGES = 9;
        }
        FileLogger.debug("NumericalAnalysisRootFragment", "*-*-*-*-*-*-*-*-*-*-* IBUIBUIBU NUM_PAGES = " + NUM_PAGES);


        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // Back and outside touches cannot dismiss this dialog.
        progressDialog.setCancelable(false);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.h(R.string.board_error).n(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert1 = builder1.a();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.h(R.string.check_cuvette_holder_is_empty).q(R.string.alert).d(false)
                .n(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert2.dismiss();
                        // The progress dialog is shown only if it is not already up, and the user
                        // cannot cancel it.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        // the user is taking a new reference
                        requestingRef = true;
                        // Multi-LED mode and ethanol send one led_management_on per LED, with ids
                        // 0 to LED_COUNT−1 as decimal strings. Every other case sends a single
                        // spectrum command.
                        if (AppConstants.MULTI_LED_MODE || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                            // turns on all LEDs
                            AppConstants.prepareLedManagement(getActivity());

                            for (int ledId = 0; ledId < AppConstants.LED_COUNT; ledId = ledId + 1) {
                                // This local params shadows the field, so the block parameters are
                                // not touched.
                                HashMap<String, String> params = new HashMap<String, String>();
                                String parameterID = "" + ledId;
                                params.put("parameter_id", parameterID);
                                BoardCommands.broadcastNewCommand(getActivity(), "led_management_on", params, null, classId);
                            }
                        } else {
                            // get spectrum
                            BoardCommands.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                        }
                    }
                });
        alert2 = builder2.a();

        AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
        builder3.h(R.string.if_there_was_a_cuvette_put_it_back_in).q(R.string.alert).d(false)
                .n(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert3.dismiss();
                        updatingRefDueToTemperature = false;
                    }
                });
        alert3 = builder3.a();

        mPager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        bottomBg = (ImageView) rootView.findViewById(R.id.bottomBg);
        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);
        rootContainer = (RelativeLayout) rootView.findViewById(R.id.rootContainer);
        serialOrParallelContainer = (RelativeLayout) rootView.findViewById(R.id.serialOrParallelContainer);
        serialOrParallelContainerSV = (ScrollView) rootView.findViewById(R.id.serialOrParallelContainerSV);
        serialButton = (LinearLayout) rootView.findViewById(R.id.serialButton);
        parallelButton = (LinearLayout) rootView.findViewById(R.id.parallelButton);
        requiredOvenTV = (TextView) rootView.findViewById(R.id.requiredOvenTV);
        glucFructSucroseContainer = (RelativeLayout) rootView.findViewById(R.id.glucFructSucroseContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        timerValue = (TextView) rootView.findViewById(R.id.timerValue);
        skipTimerButton = (ImageButton) rootView.findViewById(R.id.skipTimerButton);
        glucFructSucroseInstructions1Container = (RelativeLayout) rootView.findViewById(R.id.glucFructSucroseInstructions1Container);
        glucFructSucroseInstructions1ContainerPage2 = (RelativeLayout) rootView.findViewById(R.id.glucFructSucroseInstructions1ContainerPage2);
        glucFructSucroseInstructions1ContainerPage3 = (RelativeLayout) rootView.findViewById(R.id.glucFructSucroseInstructions1ContainerPage3);
        glucFructSucroseInstructions2Container = (RelativeLayout) rootView.findViewById(R.id.glucFructSucroseInstructions2Container);
        glucFructSucroseTimerContainer = (FrameLayout) rootView.findViewById(R.id.glucFructSucroseTimerContainer);

        displayTimerButton = (Button) rootView.findViewById(R.id.displayTimerButton);
        displayScreen2 = (Button) rootView.findViewById(R.id.displayScreen2);
        displayTimerButton2 = (Button) rootView.findViewById(R.id.displayTimerButton2);
        displayTimerButton3 = (Button) rootView.findViewById(R.id.displayTimerButton3);
        circleBackground = (RelativeLayout) rootView.findViewById(R.id.circleBackground);
        timerTitleTV = (TextView) rootView.findViewById(R.id.timerTitleTV);

        material1 = (ImageView) rootView.findViewById(R.id.material1);
        material2 = (ImageView) rootView.findViewById(R.id.material2);
        material3 = (ImageView) rootView.findViewById(R.id.material3);
        material4 = (ImageView) rootView.findViewById(R.id.material4);
        material5 = (ImageView) rootView.findViewById(R.id.material5);
        material6 = (ImageView) rootView.findViewById(R.id.material6);
        material6_2 = (ImageView) rootView.findViewById(R.id.material6_2);
        arrow1 = (ImageView) rootView.findViewById(R.id.arrow1);
        material7 = (ImageView) rootView.findViewById(R.id.material7);
        material8 = (ImageView) rootView.findViewById(R.id.material8);
        arrow2 = (ImageView) rootView.findViewById(R.id.arrow2);
        material1TV = (TextView) rootView.findViewById(R.id.material1TV);
        material2TV = (TextView) rootView.findViewById(R.id.material2TV);
        material5TV = (TextView) rootView.findViewById(R.id.material5TV);
        material3TV = (TextView) rootView.findViewById(R.id.material3TV);
        material6TV = (TextView) rootView.findViewById(R.id.material6TV);
        material6TV_2 = (TextView) rootView.findViewById(R.id.material6TV_2);
        titleTV1 = (TextView) rootView.findViewById(R.id.titleTV1);
        titleTV2 = (TextView) rootView.findViewById(R.id.titleTV2);
        titleTV3 = (TextView) rootView.findViewById(R.id.titleTV3);
        ethanolFlow2Container = (LinearLayout) rootView.findViewById(R.id.ethanolFlow2Container);
        capillaryEthanolButton = (LinearLayout) rootView.findViewById(R.id.capillaryEthanolButton);
        dilutionEthanolButton = (LinearLayout) rootView.findViewById(R.id.dilutionEthanolButton);
        containerLL = (LinearLayout) rootView.findViewById(R.id.containerLL);

        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The background is tinted while pressed and cleared on release or cancel,
                // independently of the gesture check below.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton view = (ImageButton) v;
                        view.getBackground().setColorFilter(AppConstants.BUTTON_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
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
                // The action fires only when gestureDetector accepts the event.
                if (gestureDetector.onTouchEvent(event)) {
                    // The button is disabled while the dialog is up so repeated taps cannot stack
                    // dialogs. Cancel re-enables it; Yes leaves it disabled.
                    if (!timersAlreadyStopped) {
                        skipTimerButton.setEnabled(false);
                        // asks for confirmation
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity()).d(false)
                                        .r(getActivity().getResources()
                                                .getString(R.string.analysis_back_title))
                                        .i(getActivity().getResources()
                                                .getString(R.string.confirm_stop_timers))
                                        .o(getActivity().getResources().getString(R.string.dialog_yes),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (timerBarAnimation != null) {
                                                            // stops animation and causes the timer to finish immediately
                                                            timerBarAnimation.cancel();
                                                        }
                                                        if (countDownTimer != null) {
                                                            countDownTimer.cancel();
                                                            // CountDownTimer.cancel() does not call onFinish(),
                                                            // so it is called here to run the end-of-timer work
                                                            // at once.
                                                            countDownTimer.onFinish();
                                                        }
                                                        // After this, taps on the skip button only show the
                                                        // "timers already stopped" snackbar.
                                                        timersAlreadyStopped = true;
                                                    }
                                                })
                                        .k(getActivity().getResources()
                                                .getString(R.string.dialog_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        skipTimerButton.setEnabled(true);
                                                        dialog.dismiss();
                                                    }
                                                });
                        // display dialog
                        AlertDialog dialog = builder.a();
                        dialog.show();
                    } else {
                        Snackbar snackbar = Snackbar
                                .make(containerRL,
                                        R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        View snackbarView = snackbar.G();
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        // The snackbar text is forced to white.
                        textView.setTextColor(Color.WHITE);
                        snackbar.W();
                    }
                }
                // Consuming every event stops the view's own click handling from running.
                return true;
            }
        });

        displayTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.BUTTON_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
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
                    // null is routed like serial. total_sugars_2 always gets the 5-minute timer
                    // whatever the mode, and every other parallel flow goes to the second
                    // instruction screen.
                    if (serialExecution == null) {
                        if ("total_sugars_2".equals(flowId)) {
                            // 5 minutes hydrolization for total sugars 2 flow
                            displayHydrolizationTimerScreen5Min();
                        } else {
                            displayHydrolizationTimerScreen();
                        }
                    } else if (!serialExecution) {
                        // parallel
                        if ("total_sugars_2".equals(flowId)) {
                            // 5 minutes hydrolization for total sugars 2 flow
                            displayHydrolizationTimerScreen5Min();
                        } else {
                            displayHydrolizationInstructions2Screen();
                        }
                    } else {
                        if ("total_sugars_2".equals(flowId)) {
                            // 5 minutes hydrolization for total sugars 2 flow
                            displayHydrolizationTimerScreen5Min();
                        } else {
                            // serial
                            displayHydrolizationTimerScreen();
                        }
                    }
                }
                return true;
            }
        });

        displayTimerButton3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.BUTTON_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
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
                    // Same routing as displayTimerButton, but without the total_sugars_2 case.
                    if (serialExecution == null) {
                        // serial or parallel not selected yet
                        displayHydrolizationTimerScreen();
                    } else if (!serialExecution) {
                        // parallel
                        displayHydrolizationInstructions2Screen();
                    } else {
                        // serial
                        displayHydrolizationTimerScreen();
                    }
                }
                return true;
            }
        });

        displayScreen2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.BUTTON_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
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
                    // Parallel runs swap in the full-plate image and the oven label before the
                    // page is shown. Only one of the three instruction pages stays visible.
                    if (!isSerial()) {
                        // parallel
                        Drawable myDrawable = ContextCompat.getDrawable(getActivity(),
                                R.drawable.parallel_plate_full);
                        material6.setImageDrawable(myDrawable);
                        material6TV.setText(R.string.put_cuvettes_in_oven);
                    }
                    glucFructSucroseInstructions1ContainerPage2.setVisibility(View.VISIBLE);
                    glucFructSucroseInstructions1ContainerPage3.setVisibility(View.GONE);
                    glucFructSucroseInstructions1Container.setVisibility(View.GONE);
                }
                return true;
            }
        });

        displayTimerButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.BUTTON_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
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
                    // This always opens the timer screen, whatever the execution mode.
                    displayHydrolizationTimerScreen();
                }
                return true;
            }
        });

        requiredOvenTV.setText(Html.fromHtml(getString(R.string.numerical_analysis_parallel_requirements)));
        // underline
        requiredOvenTV.setPaintFlags(requiredOvenTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        serialButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().setColorFilter(AppConstants.LAYOUT_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    startSerialAnalysis();
                }
                return true;
            }
        });

        parallelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().setColorFilter(AppConstants.LAYOUT_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    startParallelAnalysis();
                }
                return true;
            }
        });

        dilutionEthanolButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().setColorFilter(AppConstants.LAYOUT_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // replaces current flow data with the dilution ethanol flow data
                    ethanolHandlingMethod = "dilution";
                    // Same shadowing as above: the dilution flow JSON is held in a local, and the
                    // field params keeps the block parameters.
                    String params = AppConstants.DILUTION_ETHANOL_FLOW;

                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject flowObject = parser.parse(params).getAsJsonObject();
                        stringResourceTitle = flowObject.getAsJsonPrimitive("title").getAsString();
                        lambda = Float.parseFloat(flowObject.getAsJsonPrimitive("lambda").getAsString());
                        step5Title = flowObject.getAsJsonPrimitive("s5_title").getAsString();
                        step2Title = flowObject.getAsJsonPrimitive("s2_title").getAsString();
                        molecule = flowObject.getAsJsonPrimitive("molecule").getAsString();
                        // The lists are cleared first so the dilution resources replace the ones
                        // loaded at start instead of being appended after them.
                        materialImagesResources.clear();
                        materialsLabelsResources.clear();
                        step2ImagesResources.clear();
                        step5ImagesResources.clear();
                        step5LabelsResources.clear();

                        JsonArray materialImages = flowObject.getAsJsonArray("s0_img");
                        for (int i = 0; i < materialImages.size(); i++) {
                            String materialId = (materialImages.get(i)).getAsString();
                            materialImagesResources.add(materialId);
                        }
                        JsonArray materialLabels = flowObject.getAsJsonArray("s0_lab");
                        for (int i = 0; i < materialLabels.size(); i++) {
                            String materialName = (materialLabels.get(i)).getAsString();
                            materialsLabelsResources.add(materialName);
                        }
                        JsonArray stepImages = flowObject.getAsJsonArray("s2_img");
                        for (int i = 0; i < stepImages.size(); i++) {
                            String imageId = (stepImages.get(i)).getAsString();
                            step2ImagesResources.add(imageId);
                        }
                        JsonArray step5Images = flowObject.getAsJsonArray("s5_img");
                        for (int i = 0; i < step5Images.size(); i++) {
                            String imageId = (step5Images.get(i)).getAsString();
                            step5ImagesResources.add(imageId);
                        }
                        JsonArray step5Labels = flowObject.getAsJsonArray("s5_lab");
                        for (int i = 0; i < step5Labels.size(); i++) {
                            String stepLabel = (step5Labels.get(i)).getAsString();
                            step5LabelsResources.add(stepLabel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isSerial()) {
                        continueSerialExecution();
                    } else {
                        continueParallelExecution();
                    }
                }
                return true;
            }
        });

        capillaryEthanolButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().setColorFilter(AppConstants.LAYOUT_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        LinearLayout view = (LinearLayout) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Capillary keeps the flow data loaded at start and only records the handling
                    // method.
                    ethanolHandlingMethod = "capillary";
                    if (isSerial()) {
                        continueSerialExecution();
                    } else {
                        continueParallelExecution();
                    }
                }
                return true;
            }
        });

        // null means no choice between serial and parallel has been made yet. In that case only
        // the chooser is shown and the pager gets no adapter here.
        if (serialExecution == null) {
            serialOrParallelContainerSV.setVisibility(View.VISIBLE);
        } else {
            serialOrParallelContainerSV.setVisibility(View.GONE);
            bottomBg.setVisibility(View.GONE);
            rootContainer.setVisibility(View.VISIBLE);
            // Instantiate a ViewPager and a PagerAdapter.
            mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // This keeps one page on each side of the current one alive.
            mPager.setOffscreenPageLimit(1);
        }

        // -------------------------
        // GET THE CALIBRATION DATA
        // -------------------------

        if (!recoverFromPastAnalysis) {
            // sets and saves the starting values of the flows

            // calibration data coming from the QR code reading
            if (!"{}".equals(json)) {

                // The QR text is split on "|" and its second field is the analysis code. With
                // fewer than two fields this throws, and the try block below does not cover it.
                String analysisCode = ((ExecutorActivity) getActivity()).getQrCodeData().split("\\|")[1];
                String flowValues = AppConstants.getFlowValues(calibrationObject.getAsJsonPrimitive("flow_id").getAsString());
                // "{}" means the flow id is unknown. Nothing is loaded and no error is shown, so
                // lambda, timers, thresholds and unit keep their field defaults.
                if (!"{}".equals(flowValues)) {
                    try {
                        parser = new JsonParser();
                        JsonObject flowObject = parser.parse(flowValues).getAsJsonObject();
                        stringResourceTitle = flowObject.getAsJsonPrimitive("title").getAsString();
                        lambda = Float.parseFloat(flowObject.getAsJsonPrimitive("lambda").getAsString());

                        step5Title = flowObject.getAsJsonPrimitive("s5_title").getAsString();
                        step2Title = flowObject.getAsJsonPrimitive("s2_title").getAsString();
                        molecule = flowObject.getAsJsonPrimitive("molecule").getAsString();

                        // corrections read from the QR code
                        lowerThreshold = Float.parseFloat(
                                calibrationObject.getAsJsonPrimitive("low_th").getAsString());
                        upperThreshold = Float.parseFloat(
                                calibrationObject.getAsJsonPrimitive("up_th").getAsString());
                        // tim1 and tim2 are in seconds; for example "90" becomes 90000 ms.
                        firstTimerDuration = Integer.parseInt(
                                calibrationObject.getAsJsonPrimitive("tim1").getAsString()) * 1000;
                        secondTimerDuration = Integer.parseInt(
                                calibrationObject.getAsJsonPrimitive("tim2").getAsString()) * 1000;
                        measureUnit = calibrationObject.getAsJsonPrimitive("unit").getAsString();
                        if (analysisCode.equals(AppConstants.ANALYSIS_PH)) {
                            // getting the pH specific constant
                            phConstant = Float.parseFloat(
                                    calibrationObject.getAsJsonPrimitive("const").getAsString());
                        }
                        // pH and IBU read the same "const" key. For IBU the raw string is also
                        // passed to the activity.
                        if (analysisCode.equals(AppConstants.ANALYSIS_IBU)) {
                            // getting the ibu constant (in IBU)
                            ibuConstant = Float.parseFloat(
                                    calibrationObject.getAsJsonPrimitive("const").getAsString());
                            executorActivity.setLastMessage(calibrationObject
                                    .getAsJsonPrimitive("const").getAsString());
                        }

                        String currentAnalysis = ((ExecutorActivity) getActivity()).getCurrentAnalysis();
                        String calibrationCode = ((ExecutorActivity) getActivity()).getCalibrationCode();
                        String reagentLot = ((ExecutorActivity) getActivity()).getReagentLot();
                        calibrationCode.substring(calibrationCode.length() - 4,
                                calibrationCode.length() - 2);

                        // set the calibration equation grade and parameters if any
                        if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL)
                                && !"".equals(AppConstants.ETHANOL_425_FIRST_CONSTANT) && !"".equals(AppConstants.ETHANOL_425_SECOND_CONSTANT)) {
                            // hardcoded values for known ethanol reagent lots
                            FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : The kit is Ethanol and the Smart contains the 425 constants : " + AppConstants.ETHANOL_425_FIRST_CONSTANT + " and " + AppConstants.ETHANOL_425_SECOND_CONSTANT);
                            // Lots match exactly and case-sensitively, and GRAL013 and GRAL0013
                            // are separate entries with separate values. Every hardcoded lot
                            // leaves calibrationVersion at 0 and never reads or writes the
                            // database.
                            if (reagentLot.equals("GRAL013")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0653_-0.0318";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL013 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL014")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0653_-0.0318";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL014 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL015")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL015 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL016")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL016 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL017")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0008_-0.0719_-0.0308";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL017 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL018")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL018 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL019")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0014_-0.0719_-0.0607";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL019 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL020")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0704_-0.0376";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL020 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL021")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0621_-0.0150";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL021 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("REBETH003")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0608_-0.0223";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : REBETH003 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("REBETH005")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0608_-0.0223";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL027 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("REBETH011")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0733_-0.028";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : REBETH011 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("REBETH012")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0645_-0.0291";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : REBETH012 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL0013")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0013 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL0014")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0004_-0.0695_-0.0183";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0014 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL0015")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0019_-0.0768_-0.0395";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0015 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL0016")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0016 " + calibrationEquationParameters);
                            } else if (reagentLot.equals("GRAL0017")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0017 " + calibrationEquationParameters);
                            } else {

                                final JsonArray calibrationArray;
                                // the QR may contain the new ethanol calibration
                                if (calibrationObject.has("new_eth_calib")) {
                                    calibrationArray = calibrationObject.getAsJsonArray("new_eth_calib");
                                    // With the suffix, the new ethanol calibration is looked up
                                    // and stored under a different key from the plain calib one,
                                    // so the two keep separate versions.
                                    analysisCode = analysisCode + "_new_eth_calib";
                                    FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : The kit is new because it includes the new calibration");
                                } else {
                                    calibrationArray = calibrationObject.getAsJsonArray("calib");
                                    FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : The kit is old because it does NOT include the new calibration");
                                }

                                // The array is read as [version, grade, coefficients...]. An empty
                                // version string means the QR carries no calibration, so grade
                                // stays 0 and nothing below is stored in the database or saved to
                                // preferences.
                                if (!"".equals(calibrationArray.get(0).getAsString())) {
                                    calibrationVersion = Integer.parseInt(calibrationArray.get(0).getAsString());
                                    FileLogger.debug("NumericalAnalysisRootFragment", "The QR contains the version " + calibrationVersion + " of " + analysisCode + " calibration line");
                                    calibrationGrade = Integer.parseInt(calibrationArray.get(1).getAsString());
                                    // Grade 1 yields two coefficients and grade 2 yields three,
                                    // joined with "_". Any other grade keeps the previous
                                    // parameter string, which is empty on a new instance, while
                                    // the grade itself is still saved.
                                    if (calibrationGrade == 1) {
                                        // Each coefficient goes through Float.parseFloat and back
                                        // to text, so the stored form can differ from the QR:
                                        // "-0.0634" stays "-0.0634" but "0.0006" becomes "6.0E-4".
                                        // The literal strings in the lot tables above are not
                                        // reformatted this way.
                                        calibrationEquationParameters = Float.parseFloat(calibrationArray.get(2).getAsString()) +
                                                "_" + Float.parseFloat(calibrationArray.get(3).getAsString());
                                    } else if (calibrationGrade == 2) {
                                        calibrationEquationParameters = Float.parseFloat(calibrationArray.get(2).getAsString()) +
                                                "_" + Float.parseFloat(calibrationArray.get(3).getAsString()) +
                                                "_" + Float.parseFloat(calibrationArray.get(4).getAsString());
                                    }

                                    // A version of -1 uses the QR values for this run only,
                                    // without reading or writing the database.
                                    if (calibrationVersion != -1) {
                                        // the stored calibration function is replaced only by a newer version
                                        CalibrationFunction calibrationFunction = datasource.getCalibrationFunction(analysisCode);
                                        if (calibrationFunction == null) {
                                            // the reagent is new
                                            CalibrationFunction calibrationFunction1 = new CalibrationFunction(analysisCode,
                                                    calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                            datasource.insertCalibrationFunction(calibrationFunction1);
                                        } else {
                                            int calibrationFunctionVersion = calibrationFunction.getVersion();
                                            // Equal versions fall into the else branch, so on a
                                            // tie the stored function is used instead of the QR
                                            // values.
                                            if (calibrationFunctionVersion < calibrationVersion ) {
                                                // overwriting the current calibration function with the new one
                                                CalibrationFunction calibrationFunction1 = new CalibrationFunction(analysisCode,
                                                        calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                                datasource.updateCalibrationFunction(calibrationFunction1);
                                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : overwritten the calibration in shared preferences");
                                            } else {
                                                // retrieving the calibrationFunction with higher version
                                                calibrationGrade = calibrationFunction.getGrade();
                                                calibrationEquationParameters = calibrationFunction.getEquationParameters();
                                                calibrationVersion = calibrationFunction.getVersion();
                                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : NOT overwritten the calibration in shared preferences");
                                            }
                                        }
                                    }
                                    FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : used the values in the QR " + calibrationEquationParameters);
                                }
                            }
                        } else {

                            // other reagents
                            FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : the condition 'kit is Ethanol AND the 425 constants exist is false'");
                            if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL011")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0172";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0111 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL012")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0672_-0.0302";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL012 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL013")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0658_-0.0231";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL013 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL014")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0658_-0.0231";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL014 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL015")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL015 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL016")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL016 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL017")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0720_-0.0280";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL017 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL018")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL018 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL019")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0017_-0.0759_-0.04";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL019 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL020")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0687_-0.0376";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL020 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_TOTAL_ACIDITY) && reagentLot.equals("ACTOT027")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1336_-0.0419";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT027 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_TOTAL_ACIDITY) && reagentLot.equals("ACTOT029")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1336_-0.0419";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT029 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_TOTAL_ACIDITY) && reagentLot.equals("ACTOT032")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1228_-0.034";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT032 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_TOTAL_ACIDITY) && reagentLot.equals("ACTOT033")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1336_-0.0419";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT033 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_TOTAL_ACIDITY) && reagentLot.equals("ACTOT034")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1282_-0.0312";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT034 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("REBETH011")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0008_-0.0715_-0.0273";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : REBETH011 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("REBETH012")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0629_-0.0283";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : REBETH012 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL0013")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0013 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL0014")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0004_-0.0678_-0.0179";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0014 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL0015")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0019_-0.0749_-0.0386";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0015 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL0016")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0016 " + calibrationEquationParameters);
                            } else if (currentAnalysis.equals(AppConstants.ANALYSIS_ETHANOL) && reagentLot.equals("GRAL0017")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0017 " + calibrationEquationParameters);
                            } else {
                                final JsonArray calibrationArray;
                                calibrationArray = calibrationObject.getAsJsonArray("calib");
                                if (!"".equals(calibrationArray.get(0).getAsString())) {
                                    calibrationVersion = Integer.parseInt(calibrationArray.get(0).getAsString());
                                    FileLogger.debug("NumericalAnalysisRootFragment", "The QR contains the version " + calibrationVersion + " of " + analysisCode + " calibration line");
                                    calibrationGrade = Integer.parseInt(calibrationArray.get(1).getAsString());
                                    if (calibrationGrade == 1) {
                                        calibrationEquationParameters = Float.parseFloat(calibrationArray.get(2).getAsString()) +
                                                "_" + Float.parseFloat(calibrationArray.get(3).getAsString());
                                    } else if (calibrationGrade == 2) {
                                        calibrationEquationParameters = Float.parseFloat(calibrationArray.get(2).getAsString()) +
                                                "_" + Float.parseFloat(calibrationArray.get(3).getAsString()) +
                                                "_" + Float.parseFloat(calibrationArray.get(4).getAsString());
                                    }

                                    if (calibrationVersion != -1) {
                                        // the stored calibration function is replaced only by a newer version
                                        CalibrationFunction calibrationFunction = datasource.getCalibrationFunction(analysisCode);
                                        if (calibrationFunction == null) {
                                            // the reagent is new
                                            CalibrationFunction calibrationFunction1 = new CalibrationFunction(analysisCode,
                                                    calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                            datasource.insertCalibrationFunction(calibrationFunction1);
                                        } else {
                                            int calibrationFunctionVersion = calibrationFunction.getVersion();
                                            // Same rule as above: equal versions keep the stored
                                            // function and override the QR values.
                                            if (calibrationFunctionVersion < calibrationVersion ) {
                                                // overwriting the current calibration function with the new one
                                                CalibrationFunction calibrationFunction1 = new CalibrationFunction(analysisCode,
                                                        calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                                datasource.updateCalibrationFunction(calibrationFunction1);
                                            } else {
                                                // retrieving the calibrationFunction with higher version
                                                calibrationGrade = calibrationFunction.getGrade();
                                                calibrationEquationParameters = calibrationFunction.getEquationParameters();
                                                calibrationVersion = calibrationFunction.getVersion();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Values are appended without clearing; the lists start empty for each new
                        // fragment instance.
                        JsonArray materialImages = flowObject.getAsJsonArray("s0_img");
                        for (int i = 0; i < materialImages.size(); i++) {
                            String materialId = (materialImages.get(i)).getAsString();
                            materialImagesResources.add(materialId);
                        }
                        JsonArray materialLabels = flowObject.getAsJsonArray("s0_lab");
                        for (int i = 0; i < materialLabels.size(); i++) {
                            String materialName = (materialLabels.get(i)).getAsString();
                            materialsLabelsResources.add(materialName);
                        }

                        JsonArray stepImages = flowObject.getAsJsonArray("s2_img");
                        for (int i = 0; i < stepImages.size(); i++) {
                            String imageId = (stepImages.get(i)).getAsString();
                            step2ImagesResources.add(imageId);
                        }
                        JsonArray step5Images = flowObject.getAsJsonArray("s5_img");
                        for (int i = 0; i < step5Images.size(); i++) {
                            String imageId = (step5Images.get(i)).getAsString();
                            step5ImagesResources.add(imageId);
                        }
                        JsonArray step5Labels = flowObject.getAsJsonArray("s5_lab");
                        for (int i = 0; i < step5Labels.size(); i++) {
                            String stepLabel = (step5Labels.get(i)).getAsString();
                            step5LabelsResources.add(stepLabel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Every missing key or malformed number in the flow or QR data lands here.
                        // The dialog can only be closed by finishing the activity, but this method
                        // still finishes building the view with whatever was read before the
                        // failure.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.h(R.string.numerical_analysis_qr_code_error)
                                .d(false)
                                .n(R.string.dialog_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ExecutorActivity) getActivity()).isFragmentActive();
                                        getActivity().finish();
                                    }
                                });
                        AlertDialog alert = builder.a();
                        alert.show();
                    }
                }
            } else {
                // parameters of the block
                JsonArray array = parser.parse(params).getAsJsonArray();
                JsonObject wavelengthObject = array.get(0).getAsJsonObject();
                JsonObject timeObject1 = array.get(1).getAsJsonObject();
                JsonObject timeObject2 = array.get(2).getAsJsonObject();
                JsonObject methodObject = array.get(3).getAsJsonObject();
                JsonObject pvalueObject1 = array.get(4).getAsJsonObject();
                JsonObject pvalueObject2 = array.get(5).getAsJsonObject();

                lambda = Float.parseFloat(wavelengthObject.getAsJsonPrimitive("lambda").getAsString());

                // timer1 arrives in seconds; "300" ends up as 300000 ms after the conversion
                // below.
                firstTimerDuration = Integer.parseInt(timeObject1.getAsJsonPrimitive("timer1").getAsString());
                // seconds to milliseconds
                firstTimerDuration = firstTimerDuration * 1000;

                secondTimerDuration = Integer.parseInt(timeObject2.getAsJsonPrimitive("timer2").getAsString());
                // seconds to milliseconds
                secondTimerDuration = secondTimerDuration * 1000;

                measureUnit = methodObject.getAsJsonPrimitive("measureUnit").getAsString();

                lowerThreshold = Float.parseFloat(pvalueObject1.getAsJsonPrimitive("threshold1").getAsString());
                upperThreshold = Float.parseFloat(pvalueObject2.getAsJsonPrimitive("threshold2").getAsString());
            }
            ((ExecutorActivity) getActivity()).setFragmentThreshold(lambda);
        } else {
            // I read the calibration data without showing anything...

            // calibration data coming from the QR code reading
            if (!"{}".equals(json)) {

                // On recovery only the IBU and pH constants are re-read from the QR. Lambda,
                // timers, thresholds, unit and resource lists keep whatever the fields hold at
                // this point, and a parse failure here is only logged.
                String analysisCode = ((ExecutorActivity) getActivity()).getQrCodeData().split("\\|")[1];
                String flowValues = AppConstants.getFlowValues(calibrationObject.getAsJsonPrimitive("flow_id").getAsString());
                if (!"{}".equals(flowValues)) {
                    try {
                        // corrections read from the QR code
                        if (analysisCode.equals(AppConstants.ANALYSIS_IBU)) {
                            // getting the ibu constant
                            ibuConstant = Float.parseFloat(
                                    calibrationObject.getAsJsonPrimitive("const").getAsString());
                            executorActivity.setLastMessage(calibrationObject
                                    .getAsJsonPrimitive("const").getAsString());
                        }
                        if (analysisCode.equals(AppConstants.ANALYSIS_PH)) {
                            // getting the pH specific constant
                            phConstant = Float.parseFloat(
                                    calibrationObject.getAsJsonPrimitive("const").getAsString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The update runs only when the temperature check is on, the run is parallel or a
            // serial run has as many A1 as A2 values, and the stored temperature is exactly "".
            // currentCalibrationSample must be non-null for the size test to run. A null
            // temperature string skips the update.
            if (AppConstants.REF_TEMPERATURE_CHECK_ENABLED
                    && (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()
                    || !isSerial())
                    && "".equals(temperatureT2WhenRefWasTaken)) {
                // no temperature was recorded when the reference was taken
                updateRef();
            }
        }

        // set the calibration grade and parameters in shared preferences
        if (calibrationGrade > 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getString(R.string.calibration_equation_grade_shared_pref), calibrationGrade);
            editor.putString(getString(R.string.calibration_equation_params_shared_pref), calibrationEquationParameters);
            // apply() writes the preferences asynchronously.
            editor.apply();
        }

        ((ExecutorActivity) getActivity()).setStepIndex(calibrationGrade);
        ((ExecutorActivity) getActivity()).setLotCounter(calibrationEquationParameters);
        ((ExecutorActivity) getActivity()).setChannelCount(calibrationVersion);
        if (((ExecutorActivity) getActivity()).getFragmentScore() == -1) {
            noLambdaProvided();
        }

        ((ExecutorActivity) getActivity()).setFragmentStatus(measureUnit);
        ((ExecutorActivity) getActivity()).setFragmentRange(lowerThreshold, upperThreshold);

        topBar = (LinearLayout) rootView.findViewById(R.id.topBar);
        // The top bar stays hidden unless a recovered run at position 2 or later shows it below.
        topBar.setVisibility(View.GONE);

        editButton = (Button) rootView.findViewById(R.id.editButton);
        editButton.setVisibility(View.GONE);
        editButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.BUTTON_PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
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
                    try {
                        // Editing requires the samples number to be set, and any exception from it
                        // is only logged.
                        if (samplesNumber > 0) {
                            askForNameAndLambda();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        // With parallel analysis disabled, serialExecution was forced to true earlier, so this
        // replaces the adapter already set in the branch above.
        if (!showParallelAnalysis) {
            // Instantiate a ViewPager and a PagerAdapter.
            mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setOffscreenPageLimit(1);
        }

        if (recoverFromPastAnalysis) {
            // Recover the screen state
            ((ExecutorActivity) getActivity()).setFragmentThreshold(lambda);
            ((ExecutorActivity) getActivity()).setHeaderTitle(getString(R.string.preparation_title));
            // At position 2 with no reference values recorded, the user is asked again to empty
            // the holder. alert2's OK handler then starts a new reference measurement.
            if (currentPosition == 2 && "".equals(currentSampleRefValues)) {
                // writes "check cuvette holder is empty"
                alert2.n(getString(R.string.check_cuvette_holder_is_empty));
                alert2.show();
            }

            // This unboxing also requires serialExecution to be non-null for every recovered
            // analysis.
            if (serialExecution) {
                executorActivity.setLeftSectionNumber(View.GONE);
                executorActivity.setFragmentMessage("S");
            } else {
                executorActivity.setLeftSectionNumber(View.VISIBLE);
                executorActivity.setFragmentMessage("P");
            }
            // Step results are indexed by analyzedSamples, and the size test keeps the lookup in
            // range. When samplesNumberSet is true, the alert and caption set here are overwritten
            // below.
            if (executorActivity.getStepResults().size() > analyzedSamples) {
                String dilution = ((StepResult) executorActivity.getStepResults().get(analyzedSamples))
                        .getDilutionFactor();
                executorActivity.setLeftSectionAlert(dilution);
                String sampleId = ((StepResult) executorActivity.getStepResults().get(analyzedSamples))
                        .getSampleId();
                executorActivity.setLeftSectionCaption(sampleId);
            }
            if (samplesNumberSet) {
                ((ExecutorActivity) getActivity()).setLeftSectionCount(0);
                // The counter never exceeds the total: with 1 of 3 analyzed it shows "2/3", and
                // with 3 of 3 it shows "3/3".
                int samplesNumber1 = (analyzedSamples + 1 <= samplesNumber) ? (analyzedSamples + 1) : samplesNumber;
                ((ExecutorActivity) getActivity()).setLeftSectionHint(samplesNumber1 + "/" + samplesNumber);
                executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
                executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());

                if (!serialExecution) {

                    if (!(serialExecution) && AppConstants.ANALYSIS_IBU
                            .equals(executorActivity.getCurrentAnalysis())) {

                        // In a parallel IBU run, pages after 3 belong to the A2 reading and the
                        // earlier pages to A1.
                        if (currentPosition > 3) {
                            executorActivity.setFragmentValueA2(analyzedSamples, "A2",
                                    samplesNumber);
                        } else {
                            executorActivity.setFragmentValueA2(analyzedSamples, "A1",
                                    samplesNumber);
                        }
                    }
                    // Adds the X icons to all slots without values
                    writeXOnUnusedSlots();
                }
            }
            if (currentCalibrationSampleNames.size() > analyzedSamples) {
                String sampleName = currentCalibrationSampleNames.get(analyzedSamples);
                if (!"".equals(sampleName)) {
                    ((ExecutorActivity) getActivity()).setLeftSectionStatus(sampleName);
                }

                if (!serialExecution) {

                    if (!(serialExecution) && AppConstants.ANALYSIS_IBU
                            .equals(executorActivity.getCurrentAnalysis())) {
                        // This uses the same page split as above: after page 3 the A1 detail is
                        // shown, and before it an empty one.
                        if (currentPosition > 3) {
                            ((ExecutorActivity) getActivity()).setLeftSectionDetail(analyzedSamples, "A1");
                        } else {
                            ((ExecutorActivity) getActivity()).setLeftSectionDetail(analyzedSamples, "");
                        }
                    }
                    ((ExecutorActivity) getActivity()).setLeftSectionColor(analyzedSamples);
                }
            }
            // Each matching threshold overwrites the previous label, so the highest one wins. From
            // position 2 upward, position p shows step p−1 of 7; for example, position 5 shows
            // step_4_7.
            if (currentPosition >= 2) {
                topBar.setVisibility(View.VISIBLE);
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_1_7));
            }
            if (currentPosition >= 3) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_2_7));
            }
            if (currentPosition >= 4) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_3_7));
            }
            if (currentPosition >= 5) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_4_7));
            }
            if (currentPosition >= 6) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_5_7));
            }
            if (currentPosition >= 7) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_6_7));
            }
            if (currentPosition >= 8) {
                ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_7_7));
            }

            // This is set after the adapter and labels, so the pager opens directly on the
            // restored page.
            mPager.setCurrentItem(currentPosition);

        } else {

            // Only a new analysis calls saveState here; a recovered one does not.
            saveState();
        }

        return rootView;
    }
}
