package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.utils.NonSwipeableViewPager;
import app.listeners.AnalysisStepListener;
import app.analysis.CalibrationSample;
import app.db.MainDbDataSource;
import java.util.ArrayList;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;
import com.calrerio.braneno.R;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import java.util.HashMap;
import android.util.DisplayMetrics;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.concurrent.TimeUnit;
import app.analysis.NumericalDataSetListAdapter;
import app.analysis.StepResult;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import app.model.AnalysisOutputData;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import app.analysis.SampleTag;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import app.analysis.CalibrationFunction;
import app.analysis.SingleTapListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Date;
import android.annotation.SuppressLint;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;


/**
 * Holds the state shared by the numerical analysis pages; all members here are instance fields
 * except the page count and the log tag.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private static final String TAG = "NumericalAnalysisRootFragment";
    private PagerAdapter mPagerAdapter;
    private NonSwipeableViewPager mPager;
    /**
     * This is static and not final, so it is shared by every instance and any assignment changes
     * the page count for all of them. The serial step fragments Step0 to Step8 number nine,
     * matching this value.
     */
    private static int NUM_PAGES = 9;
    private ImageView arrow1;
    private RelativeLayout circleBackground;
    private ImageView bottomBg;
    private ImageView arrow2;
    private RelativeLayout glucFructSucroseInstructions1Container;
    private LinearLayout containerLL;
    private RelativeLayout containerRL;

    private NumericalAnalysisStep0Fragment numericalAnalysisStep0Fragment;
    private NumericalAnalysisStep1Fragment numericalAnalysisStep1Fragment;
    private NumericalAnalysisStep2Fragment numericalAnalysisStep2Fragment;
    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;
    private NumericalAnalysisStep3Fragment numericalAnalysisStep3Fragment;
    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
    private NumericalAnalysisStep4FragmentParallel numericalAnalysisStep4FragmentParallel;
    private NumericalAnalysisStep5Fragment numericalAnalysisStep5Fragment;
    private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;
    /**
     * This field has exactly the same name as its type. Java resolves that simple name to the
     * field first, so a static member reached through it goes via the field.
     */
    private NumericalAnalysisStep5FragmentParallel2 NumericalAnalysisStep5FragmentParallel2;
    private NumericalAnalysisStep6Fragment numericalAnalysisStep6Fragment;
    private NumericalAnalysisStep6FragmentParallel numericalAnalysisStep6FragmentParallel;
    private NumericalAnalysisStep7FragmentParallel numericalAnalysisStep7FragmentParallel;
    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ExecutorActivity executorActivity;
    private Fragment fragment = null;
    private GestureDetector gestureDetector;
    private SharedPreferences sharedPref;

    private TextView timerValue;
    private CountDownTimer countDownTimer;
    private long millisecondsUntilTimerFinished;
    private int currentTimerValue;
    private ProgressDialog progressDialog;
    private LinearLayout serialButton;
    private LinearLayout parallelButton;

    private String measureUnit;
    /**
     * This is a boxed Boolean starting at null, so it carries a third "not chosen yet" state.
     * Unboxing it while it is still null throws NullPointerException.
     */
    private Boolean serialExecution = null;
    private boolean isVisibleToUser = false;
    private boolean a2RefAcquiringNow = false;
    private int calibrationGrade = 0;
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0 ;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. The start value
     * is therefore above zero, and a "< 0" or "<= 0" test will not detect it.
     */
    private float ibuConstant = Float.MIN_VALUE;
    private float phConstant;
    private String flowId = "";
    /**
     * These lists and the strings around them start empty rather than null, so they can be
     * iterated or compared before anything is loaded.
     */
    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();
    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();
    private String step2Title = "";
    private boolean recoverFromPastAnalysis = false;
    private boolean samplesNumberSet = false;
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList<SampleTag> selectedSampleTags = new ArrayList<>();
    private ArrayList<String> equations = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    private TextView titleTV1;
    private int firstTimerDuration;
    private int currentFirstTimerValue = 0;
    private int secondTimerDuration;
    private int currentSecondTimerValue = 0;
    private TextView titleTV2;
    private TextView titleTV3;
    /**
     * This is the only timer duration given a start value. The first and second durations default
     * to 0 until they are assigned.
     */
    int thirdTimerDuration = 20000;
    private ObjectAnimator timerBarAnimation;
    private ImageButton skipTimerButton;
    private FrameLayout glucFructSucroseTimerContainer;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage3;
    private RelativeLayout glucFructSucroseInstructions2Container;
    private TextView timerTitleTV;
    private Button displayScreen2;
    private Button displayTimerButton;
    private Button displayTimerButton2;
    private Button displayTimerButton3;
    /**
     * These two flags change separately and should be kept consistent with countDownTimer.
     */
    private boolean countDownTimerIsRunning = false;
    private boolean timersAlreadyStopped = false;

    /** Molecule name */
    private String molecule = "";

    /**
     * These are int counters starting at 0, and sampleNameIndex defaults to 0 as well.
     */
    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private int sampleNameIndex;

    private Dialog serialDialog;
    private Dialog parallelAnalysisDialog;
    private RelativeLayout serialOrParallelContainer;
    private ScrollView serialOrParallelContainerSV;
    private TextView requiredOvenTV;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material3TV;
    private ImageView material4;
    private TextView material5TV;
    private TextView material6TV;
    private Button editButton;
    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private ImageView material5;
    private ImageView material6;
    private ImageView material8;
    private ImageView material6_2;
    private ProgressBar progressBar;
    private AlertDialog alert1;
    private AlertDialog alert2;
    private AlertDialog alert3;
    private Handler handler = new Handler();
    private TextView material6TV_2;
    private ImageView material7;
    private RelativeLayout rootContainer;
    private RelativeLayout glucFructSucroseContainer;
    private LinearLayout ethanolFlow2Container;
    private LinearLayout dilutionEthanolButton;
    private LinearLayout capillaryEthanolButton;
    private boolean computingA2Values = false;
    private String stringResourceTitle;
    /**
     * Unlike the other lists, these two start as null rather than empty, so every read needs a
     * null check until they are assigned.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;

    /**
     * Starts at -1, which differs from Java's default of 0 for a float field.
     */
    float darkAverageValue = -1;
    private String readValues = "";
    private String currentSampleRefValues = "";

    /// request constants
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    /**
     * Unregistering a BroadcastReceiver that is not registered throws IllegalArgumentException.
     * This flag should stay in step with the receivers below.
     */
    private boolean broadcastReceiverIsRegistered = false;
    int screenHeight;
    int screenWidth;
    int indexForCurrentFile = 0;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private int reReadingSampleIndex = -1;
    private boolean requestingRef = true;
    private String temperatureT1WhenRefWasTaken = "";
    private String temperatureT2WhenRefWasTaken = "";
    private long timestampWhenRefWasTaken = -1;
    private long sampleStartingTimestamp = -1;

    private boolean updatingRefDueToTemperature = false;
    private String currentSampleBatchTemp;
    private String oldSampleName = "";
    private String minTemperature1 = "";
    private String maxTemperature1 = "";
    private String minTemperature2 = "";
    private String maxTemperature2 = "";
    private String minBattery = "";
    private String maxBattery = "";
    private int interruptedAndResumed = 0;
    private String classId = "NumericalAnalysisRootFragment";
    private long timestampOfLastSave;
    private String ethanolHandlingMethod = "";

    private float upperThreshold;
    private float lowerThreshold;

    private float lambda;
    private float lambda2;

    private LinearLayout topBar;
    private Dialog datasetDialog;

    private MainDbDataSource datasource;
    private String spectrumType = NetworkCommUtils.spectrumTypeSample;
    /**
     * Any edit-dataset broadcast simply redraws the dataset view.
     */
    private BroadcastReceiver userPressedEditDatasetButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayDataSet();
        }
    };
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug("NumericalAnalysisRootFragment", "BLETEST ---- RECEIVED MESSAGE : " + messageDelivered);
            // The intent must carry MESSAGE_TYPE_DELIVERED. The spectrum and LED branches also
            // need a requestor extra. Replies are matched to classId case-insensitively.
            if (messageDelivered.equalsIgnoreCase("thermo_monitor")) {
                if (AppConstants.thermoMonitorEnabled) {
                    String messageContent = intent.getStringExtra("content");

                    String temperature1 = intent.getStringExtra("temperature1");
                    String temperature2 = intent.getStringExtra("temperature2");


                    // Min and max are kept as strings, with "" meaning no reading yet. Example:
                    // max "21.5" and incoming "22.0" give compare < 0, so max becomes "22.0".
                    // Empty readings and readings equal to the "not available" text are ignored.
                    // Any other value must parse as a float, or the receiver throws.
                    if (!"".equals(temperature1) && !getString(R.string.temperature_not_available).equals(temperature1)) {
                        if ("".equals(maxTemperature1)) {
                            maxTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temperature1)) < 0) {
                            maxTemperature1 = temperature1;
                        }
                    }

                    if (!"".equals(temperature1) && !getString(R.string.temperature_not_available).equals(temperature1)) {
                        if ("".equals(minTemperature1)) {
                            minTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temperature1)) > 0) {
                            minTemperature1 = temperature1;
                        }
                    }

                    if (!"".equals(temperature2) && !getString(R.string.temperature_not_available).equals(temperature2)) {
                        if ("".equals(maxTemperature2)) {
                            maxTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temperature2)) < 0) {
                            maxTemperature2 = temperature2;
                        }
                    }

                    if (!"".equals(temperature2) && !getString(R.string.temperature_not_available).equals(temperature2)) {
                        // T2 range tracking follows the same rules as T1 above.
                        if ("".equals(minTemperature2)) {
                            minTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temperature2)) > 0) {
                            minTemperature2 = temperature2;
                        }
                    }

                    // The reference is refreshed only when both the T2 taken with the reference
                    // and the new T2 are real readings. Example: with 25.0 at reference time and
                    // 26.5 now, the delta is 1.5. If the threshold were 1.0, updateRef runs. A
                    // delta equal to the threshold does not trigger it, because the comparison is
                    // strictly greater.
                    if (!"".equals(temperatureT2WhenRefWasTaken)
                            && !getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)
                            && !"".equals(temperature2)
                            && !getString(R.string.temperature_not_available).equals(temperature2)) {

                        Float temperatureT2WhenRefWasTakenFloat = Float.parseFloat(temperatureT2WhenRefWasTaken);
                        Float temperature2Float = Float.parseFloat(temperature2);
                        float delta = Math.abs(temperatureT2WhenRefWasTakenFloat.floatValue() - temperature2Float.floatValue());

                        if (Float.compare(delta, AppConstants.temperatureThreshold) > 0) {

                            FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received temperature T2: " + temperature2 + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + delta + " and is bigger than the threshold " + AppConstants.temperatureThreshold + " so the ref has to be updated");
                            // the temperature has changed more than the threshold
                            updateRef();
                        }
                    } else {
                        // Only an empty T2 is logged. A "not available" reading, or a missing
                        // reference temperature, skips the check without any trace.
                        if ("".equals(temperature2)) {
                            FileLogger.error("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: temperature T2 just received is empty string");
                        }
                    }


                }
            } else if (messageDelivered.equalsIgnoreCase("device_monitor")) {
                String messageContent = intent.getStringExtra("content");
                // update the battery data
                String batteryStatus = intent.getStringExtra("battery");
                // A missing or empty battery extra leaves min and max unchanged. Any other value
                // must parse as a float.
                if (batteryStatus != null && !"".equals(batteryStatus)) {
                    if ("".equals(maxBattery)) {
                        maxBattery = batteryStatus;
                    } else if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(batteryStatus)) < 0) {
                        maxBattery = batteryStatus;
                    }

                    if ("".equals(minBattery)) {
                        minBattery = batteryStatus;
                    } else if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(batteryStatus)) > 0) {
                        minBattery = batteryStatus;
                    }
                }
            } else if (messageDelivered.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // this message was sent by this fragment

                // remove the listener for an answer
                Intent removeListenerToExpectedAnswerIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // The pending answer is reset before the reply is processed, so a second spectrum
                // reply is not expected for this command.
                LocalBroadcastManager.getInstance(context).sendBroadcast(removeListenerToExpectedAnswerIntent);

                // These values become the baseline for the warmup check above. Resetting them on
                // every reference makes the next delta measure drift from this reading, not from
                // an earlier one.
                temperatureT1WhenRefWasTaken = AppConstants.temperature1;
                temperatureT2WhenRefWasTaken = AppConstants.temperature2;

                timestampWhenRefWasTaken = System.currentTimeMillis();
                FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                // The session id is built once, from the first reference read, as "<serial>_<user
                // uuid>_<reference millis>". If no serial is stored, the id starts with "_". Later
                // references keep the existing id.
                if ("".equals(AppConstants.sessionId)) {
                    // the session id is built when the first ref is read
                    final String userUUID = datasource.getCurrentUser().getUuid();

                    AppConstants.sessionId = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "") + "_" + userUUID + "_" + timestampWhenRefWasTaken;
                    FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + AppConstants.sessionId);
                    // The new session id is persisted at once, so an interrupted analysis resumes
                    // with the same id.
                    saveState();
                } else {
                    FileLogger.debug("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + AppConstants.sessionId);
                }


                // save the current reference values
                currentSampleRefValues = intent.getStringExtra("READ_VALUES");

                // Exactly one comma is read as a decimal comma, so a single value such as "0,53"
                // becomes "0.53" before it is parsed. Any other count leaves the string as a
                // comma-separated list of values.
                String[] currentSampleRefValuesSplit = currentSampleRefValues.split(",");
                if (currentSampleRefValuesSplit.length == 2) {
                    currentSampleRefValues = currentSampleRefValues.replace(",", ".");
                }

                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received the ref: " + currentSampleRefValues);

                // The backup report is written only when the LEDs are in use and backup is
                // enabled. It runs off the UI thread. Any failure while building or inserting it
                // is swallowed, so the analysis flow below never waits for it and never fails
                // because of it.
                if (!AppConstants.demoMode && AppConstants.backupEnabled) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                int modeInt = executorActivity.getBleConnection().getCategoryId();
                                String mode = "";
                                // Mode codes 0–5 map to fixed labels. Any other code is labelled
                                // "BEER", the same as code 4.
                                switch (modeInt) {
                                    case 0:
                                        mode = "CALIBRATION";
                                        break;
                                    case 1:
                                        mode = "GENERAL";
                                        break;
                                    case 2:
                                        mode = "WINE";
                                        break;
                                    case 3:
                                        mode = "OIL";
                                        break;
                                    case 4:
                                        mode = "BEER";
                                        break;
                                    case 5:
                                        mode = "STRESSED COWS";
                                        break;
                                    default:
                                        mode = "BEER";
                                        break;
                                }
                                ArrayList<Float> readRefValues = new ArrayList<Float>();
                                // Every part must parse as a float. One non-numeric part throws
                                // here, and the exception is caught, so no report is stored for
                                // this reference.
                                String[] currentSampleRefValuesSplitInto = currentSampleRefValues.split(",");
                                for (String aCurrentSampleRefValuesSplitInto : currentSampleRefValuesSplitInto) {
                                    readRefValues.add(Float.parseFloat(aCurrentSampleRefValuesSplitInto));
                                }
                                // Only element [1] of the computed result goes into the report.
                                ArrayList<Float> readValues = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), readRefValues)[1];
                                String readValuesString = "";
                                for (Float aReadValues : readValues) {
                                    readValuesString += aReadValues + ",";
                                }
                                // This strips the trailing separator: [0.1, 0.2] gives "0.1,0.2,"
                                // and then "0.1,0.2". An empty list gives "", and substring(0, -1)
                                // then throws, so no report is inserted.
                                readValuesString = readValuesString.substring(0, readValuesString.length() - 1);
                                String report = AppConstants.buildResultDescription(getActivity(), readValuesString, mode, executorActivity.getStepIndex(), executorActivity.getLotCounter(), executorActivity.getMeasuredValue(), executorActivity.getFragmentWeight(), executorActivity.getCurrentAnalysis(), executorActivity.getReagentLot(), executorActivity.getCalibrationCode(), executorActivity.getSampleLot(), executorActivity.getKitSerial(), executorActivity.getFragmentScore());

                                datasource.insertReport(report, AppConstants.ANALYSIS_REPORT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }
                // once the ref has been read, I can reset the leds
                FileLogger.debug("NumericalAnalysisRootFragment", "Received current sample ref values. Resetting LEDs...");

                // The LEDs are reset as soon as the reference is in, before deciding whether they
                // are switched on again for the step check.
                AppConstants.handleSpectrumReceived(executorActivity);

                // when the step check is running the LEDs are turned on again, otherwise the analysis goes on
                if (AppConstants.ledManagementEnabled || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {


                    // Each LED, from 0 to ledCount - 1, gets its own command, so this fragment
                    // receives one led_management_on reply per LED.
                    for (int parameterId = 0; parameterId < AppConstants.ledCount; parameterId++) {

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("parameter_id", parameterId + "");

                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);

                    }

                } else {
                    try {
                        // Failure to dismiss the dialog is only logged, so the steps below still
                        // run.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                    }
                    // updatingRefDueToTemperature is not cleared here, so alert3 appears after
                    // every reference read while it stays set.
                    if (updatingRefDueToTemperature) {
                        alert3.show();
                    }

                    // In serial mode, the sample for the current index is created on first use.
                    // analyzedSamples must be a valid index into currentCalibrationSampleNames, or
                    // get() throws.
                    if (isSerial()) {
                        if (currentCalibrationSample == null) {
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                        }
                        // When the A1 and A2 value lists differ in size, the A2 flag is cleared
                        // and the flow advances one step and one page.
                        if (currentCalibrationSample.getA1Values().size() != currentCalibrationSample.getA2Values().size()) {
                            a2RefAcquiringNow = false;
                            if (!isSerial()) {
                                incrementAnalyzedSamplesNumber();
                            }
                            goToNextStep(false);
                            goToNextPage();
                        }
                    }
                }

            } else if (messageDelivered.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // the leds have been turned on
                // I can now request the spectrum

                // remove the listener for an answer
                Intent removeListenerToExpectedAnswerIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(removeListenerToExpectedAnswerIntent);

                FileLogger.debug("NumericalAnalysisRootFragment", "LEDs reset");
                // The first led_management_on reply, while requestingRef is still true, schedules
                // the reference spectrum. The flag is cleared only when the delayed runnable runs.
                // Any reply that arrives before then schedules one more spectrum request.
                if (requestingRef) {
                    // send the command to request the ref


                    // store the temperatures and the time of the ref
                    temperatureT1WhenRefWasTaken = AppConstants.temperature1;
                    temperatureT2WhenRefWasTaken = AppConstants.temperature2;

                    timestampWhenRefWasTaken = System.currentTimeMillis();

                    // task that requests the spectrum
                    Runnable acquireSampleRunnable = new Runnable() {
                        @Override
                        public void run() {
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                            // After this, later LED replies take the else branch below instead of
                            // requesting another reference.
                            requestingRef = false;
                        }
                    };


                    FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: waiting " + AppConstants.ledWaitMillis + " ms before requesting the spectrum...");


                    // wait before requesting a spectrum
                    handler.postDelayed(acquireSampleRunnable, AppConstants.ledWaitMillis);
                } else {

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                    }
                    if (updatingRefDueToTemperature) {
                        alert3.show();
                    }

                    if (isSerial()) {
                        if (currentCalibrationSample == null) {
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                        }
                        if (currentCalibrationSample.getA1Values().size() != currentCalibrationSample.getA2Values().size()) {
                            a2RefAcquiringNow = false;
                            if (!isSerial()) {
                                incrementAnalyzedSamplesNumber();
                            }
                            goToNextStep(false);
                            goToNextPage();
                        }
                    }

                }
            } else if (messageDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // there has been an error for a board command
                String commandThatFailed = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                // Board errors are handled only for commands this fragment sent. A failed spectrum
                // is re-requested at once with no retry count kept. Any other failed command
                // closes the progress dialog and shows alert1, but only if it exists and is not
                // already visible.
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                    if (commandThatFailed.equalsIgnoreCase("spectrum")) {
                        // the spectrum could not be obtained
                        // request for a spectrum once again

                        FileLogger.error("NumericalAnalysisRootFragment", "The board could not get a spectrum. Sending the message again.");
                        // This request uses the same requestor tag, so its reply comes back to
                        // this receiver.
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                    } else {

                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                        } catch (Exception e) {
                            FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }

                    }
                }

            } else if (messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                // there has been an error in sending a board command
                String commandThatFailed = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                // A failed LED command resends the on command to every LED, not just the one that
                // failed, so more replies than commands may arrive.
                if (commandThatFailed.equalsIgnoreCase("led_management_on")) {
                    // the leds could not be turned on
                    // request to turn the leds on once again

                    FileLogger.error("NumericalAnalysisRootFragment", "The board could not turn the LEDs on. Sending the message again.");

                    for (int parameterId = 0; parameterId < AppConstants.ledCount; parameterId++) {

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("parameter_id", parameterId + "");

                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, classId);

                    }
                } else if (commandThatFailed.equalsIgnoreCase("spectrum")) {
                    // the spectrum could not be obtained
                    // request for a spectrum once again

                    FileLogger.error("NumericalAnalysisRootFragment", "The board could get a spectrum. Sending the message again.");
                    // A failed spectrum send is retried immediately, each time it fails, with no
                    // limit.
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);

                } else {

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                    }

                    // This global flag keeps several communication error dialogs from stacking,
                    // even across fragments. It is cleared when the dialog is dismissed in any way.
                    if (!AppConstants.communicationErrorShown) {

                        AppConstants.communicationErrorShown = true;


                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder
                                .setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppConstants.communicationErrorShown = false;
                                    }
                                });

                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppConstants.communicationErrorShown = false;
                            }
                        });
                        alertDialog.show();
                    }

                }

            }

        }
    };
    /**
     * This dialog edits the current sample's notes and copies them into the activity's selection
     * and left label. It needs currentCalibrationSample to be set. Any exception while building it
     * is caught and nothing is shown.
     */
    private BroadcastReceiver editSampleId = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText input = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
                input.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});
                input.setText(currentCalibrationSample.getNotes());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                // Tint on press and clear on release or cancel. The action runs only when
                // gestureDetector reports the event. The listener consumes every event.
                removeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        // Removal asks for confirmation only when notes are set. Otherwise a toast
                        // says there is nothing to remove.
                        if (gestureDetector.onTouchEvent(event)) {
                            if (!"".equals(currentCalibrationSample.getNotes())) {
                                new AlertDialog.Builder(getActivity()).setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        currentCalibrationSample.setNotes("");

                                        executorActivity.setFragmentValues(currentCalibrationSample.getSampleId(), "");
                                        executorActivity.setLeftSectionCaption("");

                                        try {
                                            if (numericalAnalysisStep8Fragment != null) {
                                                numericalAnalysisStep8Fragment.updateView();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        FileLogger.debug("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getNotes());

                                        executorActivity.hideSoftKeyboard(cancelButton);
                                        if (alertDialogBuilder.isShowing()) {
                                            try {
                                                alertDialogBuilder.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                            }
                                        }
                                    }
                                }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.delete_sample_id)).create().show();
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // This runs on every touch event the button gets, not only on a detected
                        // tap.
                        executorActivity.setFragmentIndex(1);
                        return true;
                    }
                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if (alertDialogBuilder.isShowing()) {
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Names containing a double quote are refused before the empty check.
                            if (input.getText().toString().contains("\"")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                            } else {
                                // Empty text is refused with a toast, and the dialog stays open.
                                if (!input.getText().toString().equals("")) {
                                    currentCalibrationSample.setNotes(input.getText().toString());

                                    executorActivity.setFragmentValues(currentCalibrationSample.getSampleId(), input.getText().toString());
                                    executorActivity.setLeftSectionCaption(input.getText().toString());

                                    try {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            numericalAnalysisStep8Fragment.updateView();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    FileLogger.debug("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getNotes());
                                    executorActivity.hideSoftKeyboard(okButton);

                                    if (alertDialogBuilder.isShowing()) {
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        executorActivity.setFragmentIndex(2);
                        return true;
                    }
                });

                alertDialogBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * This dialog edits the current sample's label and copies it into the activity's measurement
     * and left notes.
     */
    private BroadcastReceiver editDilutionFactor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_dilution_factor_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText input = (EditText) alertDialogBuilder.findViewById(R.id.dilutionFactorEditText);
                input.setText(currentCalibrationSample.getLabel());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                removeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Unlike the sample id dialog, removing the dilution factor asks for
                            // no confirmation.
                            currentCalibrationSample.setLabel("");

                            executorActivity.setFragmentMeasurement(currentCalibrationSample.getSampleId(), "");
                            executorActivity.setLeftSectionAlert("");

                            try {
                                if (numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            executorActivity.hideSoftKeyboard(cancelButton);
                            if (alertDialogBuilder.isShowing()) {
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        executorActivity.setFragmentIndex(3);
                        return true;
                    }
                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if (alertDialogBuilder.isShowing()) {
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if (!input.getText().toString().equals("")) {
                                try {
                                    // Rejects values that are not numbers
                                    Float.parseFloat(input.getText().toString());
                                    currentCalibrationSample.setLabel(input.getText().toString());

                                    executorActivity.setFragmentMeasurement(currentCalibrationSample.getSampleId(), input.getText().toString());
                                    executorActivity.setLeftSectionAlert(input.getText().toString());

                                    try {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            numericalAnalysisStep8Fragment.updateView();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    executorActivity.hideSoftKeyboard(okButton);
                                    if (alertDialogBuilder.isShowing()) {
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                            }
                        }
                        executorActivity.setFragmentIndex(4);
                        return true;
                    }
                });

                alertDialogBuilder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Renames the current sample. Suggestions come from sampleNameSuggestions, and the "OK all"
     * button is hidden.
     */
    private BroadcastReceiver editSampleName = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final Dialog alertDialogBuilder = new Dialog(executorActivity);
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
                alertDialogBuilder.setCancelable(false);

                TextView titleTextView = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
                titleTextView.setText(executorActivity.getResources().getString(R.string.sample_name));

                final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
                etSampleName.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});

                String[] strarray = AppConstants.sampleNames.toArray(new String[0]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(executorActivity, R.layout.autocomplete_sample_names, strarray);
                etSampleName.setAdapter(adapter);
                etSampleName.setText(currentCalibrationSample.getSampleId());

                alertDialogBuilder.setCancelable(false);

                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                ((Button) alertDialogBuilder.findViewById(R.id.okAllButton)).setVisibility(View.GONE);

                cancelButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if (alertDialogBuilder.isShowing()) {
                                executorActivity.hideSoftKeyboard(cancelButton);
                                try {
                                    alertDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                ((Button) v).getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if (etSampleName.getText().toString().contains("\"")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                            } else {
                                // A new name must be non-empty and absent from
                                // getCurrentCalibrationSampleNames(). Keeping a name that is
                                // already listed there counts as a duplicate.
                                if (!etSampleName.getText().toString().equals("") && getCurrentCalibrationSampleNames().indexOf(etSampleName.getText().toString()) == -1) {
                                    executorActivity.hideSoftKeyboard(okButton);

                                    // The rename happens before the dialog closes, so a failed
                                    // dismiss does not undo it.
                                    renameDatasetItem(currentCalibrationSample.getSampleId(), etSampleName.getText().toString());
                                    if (alertDialogBuilder.isShowing()) {
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }
                                    }
                                } else if (etSampleName.getText().toString().equals("")) {
                                    Toast.makeText(executorActivity, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(executorActivity, getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        executorActivity.setFragmentIndex(5);
                        return true;
                    }
                });

                // Showing is wrapped on its own so a failure is logged rather than only printed.
                try {
                    alertDialogBuilder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.error("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ArrayList<SampleTag> currentCalibrationSampleTagsTemp = new ArrayList<>();
    private AnalysisStepListener onExperimentStepCompletedListener;

    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * The framework re-creates fragments through a no-argument constructor. The values passed here
     * are held only in fields, so that path does not restore them.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisRootFragment(AnalysisStepListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        // The listener is kept here as well as in the superclass.
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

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
                lm.setOrientation(RecyclerView.VERTICAL);
                lm.scrollToPosition(0);
                rv.setLayoutManager(lm);
                rv.setHasFixedSize(true);
                rv.setAdapter(numericalDataSetListAdapter);

                FloatingActionButton fabBtn = (FloatingActionButton) datasetDialog.findViewById(R.id.addSampleButton);
                fabBtn.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {
                                ImageView view = (ImageView) v;
                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                    if (((thirdTimerDuration-millisUntilFinished) % NetworkCommUtils.saveIntervalMs) <= 1100L) {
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
            builder.setMessage(R.string.numerical_analysis_qr_code_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((ExecutorActivity) getActivity()).isFragmentActive();
                            getActivity().finish();
                        }
                    });
            builder.create().show();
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
                    if (((thirdTimerDuration-millisUntilFinished) % NetworkCommUtils.saveIntervalMs) <= 1100L) {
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
            builder.setMessage(R.string.numerical_analysis_qr_code_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((ExecutorActivity) getActivity()).isFragmentActive();
                            getActivity().finish();
                        }
                    });
            builder.create().show();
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                    if(!AppConstants.demoMode && !executorActivity.getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)){
                        NetworkCommUtils.broadcastNewCommand(NumericalAnalysisRootFragment.this.getActivity(), "spectrum", null, null,classId);
                    }else{
                        AppConstants.prepareLedManagement(getActivity());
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
                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        if(((ExecutorActivity)getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) && AppConstants.ETHANOL_HANDLING_ENABLED) {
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
                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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

    /**
     * Builds a new dialog only when neither serialDialog nor the previous parallelAnalysisDialog
     * is showing, so repeated calls never stack a second dialog.
     */
    private void startSerialAnalysis() {
        if (serialDialog == null || (serialDialog !=null && !serialDialog.isShowing())) {
                if (parallelAnalysisDialog == null || (parallelAnalysisDialog != null && !parallelAnalysisDialog.isShowing())) {
                    parallelAnalysisDialog = new Dialog(getActivity());
                    parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    parallelAnalysisDialog.setContentView(R.layout.start_serial_analysis_alert);
                    parallelAnalysisDialog.setCancelable(false);

                    Button okButton = (Button) parallelAnalysisDialog.findViewById(R.id.okButton);
                    // Every button in this class uses the same touch pattern. ACTION_DOWN tints
                    // the background with AppConstants.pressedColor, and UP or CANCEL clears the
                    // tint. The gesture detector decides whether the touch counts as a press.
                    // Returning true consumes every event, so the detector receives the whole
                    // sequence.
                    okButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    Button b = (Button) v;
                                    b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    Button b = (Button) v;
                                    b.getBackground().clearColorFilter();
                                    b.invalidate();
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                serialExecution = true;
                                // "S" tells the activity that serial execution was chosen.
                                // serialExecution is set first, so it is already true if the
                                // activity reacts at once.
                                executorActivity.setFragmentMessage("S");
                                // In a parallel analysis with parallel mode enabled, serial mode
                                // swaps the root container for the second ethanol flow container
                                // in this fragment. Otherwise execution continues straight away.
                                if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL) && AppConstants.ETHANOL_HANDLING_ENABLED) {
                                    containerLL.setVisibility(View.GONE);
                                    ethanolFlow2Container.setVisibility(View.VISIBLE);
                                    parallelAnalysisDialog.dismiss();
                                } else {
                                    continueSerialExecution();
                                }
                            }
                            return true;
                        }
                    });

                    Button cancelButton = (Button) parallelAnalysisDialog.findViewById(R.id.cancelButton);
                    cancelButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    Button b = (Button) v;
                                    b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    Button b = (Button) v;
                                    b.getBackground().clearColorFilter();
                                    b.invalidate();
                                    break;
                                }
                                default:
                                    break;

                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                parallelAnalysisDialog.dismiss();
                            }
                            return true;
                        }
                    });

                    parallelAnalysisDialog.show();
                }
        }
    }

    /**
     * Replaces the whole adapter with one built from the current lists, so the open dataset dialog
     * shows the added or removed sample. The dialog is only updated while it is showing.
     */
    private void updateDatasetDialogAfterAddingOrRemovingASample() {
        try {
            if (datasetDialog != null && datasetDialog.isShowing()) {
                NumericalDataSetListAdapter adapter = new NumericalDataSetListAdapter(getActivity(), currentCalibrationSampleNames, calibrationSamples, this);
                ((RecyclerView) datasetDialog.findViewById(R.id.samplesList)).setAdapter(adapter);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // In parallel mode at position 2, the step 2 fragment also shows the sample list, so it is
        // refreshed as well.
        if(!isSerial() && currentPosition == 2){
            if(numericalAnalysisStep2FragmentParallel != null){
                numericalAnalysisStep2FragmentParallel.updateUIAfterSampleHasBeenAdded();
            }
        }
    }

    /**
     * Sends the current sample count to the activity's left section. Call it after every change to
     * samplesNumber.
     */
    private void writeXOnUnusedSlots(){
        if(executorActivity != null){
            executorActivity.setLeftSectionStep(samplesNumber);
        }
    }

    /**
     * Asks for one sample name per dialog. Each OK opens the next dialog recursively with
     * createdSamples + 1 until numberOfSamplesToBeCreated names exist. createdSamples is
     * zero-based: with 3 samples, the first dialog has createdSamples 0 and its title shows 1 of
     * 3.
     */
    public void addSample(int numberOfSamplesToBeCreated, int createdSamples) {
        final Dialog setSampleNamesAlertDialogBuilder = new Dialog(getActivity());
        setSampleNamesAlertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setSampleNamesAlertDialogBuilder.setContentView(R.layout.add_sample_dialog);

        TextView title = (TextView) setSampleNamesAlertDialogBuilder.findViewById(R.id.titleTextView);
        title.setText(getResources().getString(R.string.add_sample, (createdSamples + 1), numberOfSamplesToBeCreated));

        final AutoCompleteTextView etSampleName = (AutoCompleteTextView) setSampleNamesAlertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});
        String[] knownSampleNames = AppConstants.sampleNames.toArray(new String[0]);
        ArrayAdapter<String> sampleNamesAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.autocomplete_sample_names, knownSampleNames);
        etSampleName.setAdapter(sampleNamesAdapter);

        setSampleNamesAlertDialogBuilder.setCancelable(false);
        // The suggested name follows the number of names collected so far. With two names already
        // stored, the field shows "Sample 3".
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size() + 1));

        Button cancelButton = (Button) setSampleNamesAlertDialogBuilder.findViewById(R.id.cancelButton);
        Button okButton = (Button) setSampleNamesAlertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = (Button) setSampleNamesAlertDialogBuilder.findViewById(R.id.okAllButton);

        // "OK all" appears only when there is more than one sample to name.
        if (numberOfSamplesToBeCreated < 2) {
            okAllButton.setVisibility(View.GONE);
        }

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    // Cancelling at any step discards every name collected in the chain and resets
                    // the sample count to 0. It does not keep a partial list.
                    samplesNumberSet = false;
                    samplesNumber = 0;
                    writeXOnUnusedSlots();
                    currentCalibrationSampleNames.clear();
                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        try {
                            setSampleNamesAlertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Double quotes are rejected outright. Other characters are limited by
                    // AppConstants.getSampleNameFilter.
                    if (etSampleName.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else if (!etSampleName.getText().toString().equals("") && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString()) != -1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                    } else {
                        // An empty field is accepted here and replaced by "Sample N", where N is
                        // createdSamples + 1. Only this default name is remembered in
                        // AppConstants.sampleNames. A typed name is not remembered on this path.
                        if (etSampleName.getText().toString().equals("")) {
                            currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (createdSamples + 1));
                            if (!AppConstants.sampleNames.contains(getActivity().getResources().getString(R.string.sample) + " " + (createdSamples + 1))) {
                                AppConstants.sampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (createdSamples + 1));
                            }
                        } else {
                            currentCalibrationSampleNames.add(etSampleName.getText().toString());
                        }

                        // Ask for the next name until all samples are named
                        if ((createdSamples + 1) < numberOfSamplesToBeCreated) {
                            addSample(numberOfSamplesToBeCreated, createdSamples + 1);
                        } else {
                            executorActivity.hideSoftKeyboard(okAllButton);
                            // The calibration sample takes the first collected name and the
                            // activity's current fragment score.
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                            saveState();

                            // A score of -1f means no lambda was provided, so the flow goes to
                            // noLambdaProvided instead of the next page.
                            if (((ExecutorActivity) getActivity()).getFragmentScore() == -1f) {
                                noLambdaProvided();
                            } else {
                                goToNextPage();
                            }
                        }
                        // This dialog is dismissed only after the next one has been created and
                        // shown, so one dialog is always on screen during the chain.
                        if (setSampleNamesAlertDialogBuilder.isShowing()) {
                            try {
                                setSampleNamesAlertDialogBuilder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }
                        }
                    }
                }
                return true;
            }
        });

        okAllButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    // Name all remaining samples with the default name
                    for (int i = (createdSamples + 1); i <= numberOfSamplesToBeCreated; i++) {
                        currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (i));
                        // Only the text currently in the field is added to
                        // AppConstants.sampleNames, never the generated names.
                        if (!AppConstants.sampleNames.contains(etSampleName.getText().toString()))
                            AppConstants.sampleNames.add(etSampleName.getText().toString());
                    }

                    currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());

                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        try {
                            setSampleNamesAlertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                    }
                    saveState();
                    if (((ExecutorActivity) getActivity()).getFragmentScore() == -1f) {
                        noLambdaProvided();
                    } else {
                        goToNextPage();
                    }
                }
                return true;
            }
        });

        try {
            setSampleNamesAlertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
        }
    }

    /**
     * Adds a single sample to an existing dataset, so "OK all" is always hidden. Unlike addSample,
     * an empty name is not replaced by a default.
     */
    public void addSampleToDataset() {
        final Dialog alertDialogBuilder = new Dialog(getActivity());
        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alertDialogBuilder.setContentView(R.layout.add_sample_dialog);

        TextView title = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
        title.setText(getResources().getString(R.string.add_sample_no_params));

        final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});
        String[] knownSampleNames = AppConstants.sampleNames.toArray(new String[0]);
        ArrayAdapter<String> sampleNamesAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.autocomplete_sample_names, knownSampleNames);
        etSampleName.setAdapter(sampleNamesAdapter);

        alertDialogBuilder.setCancelable(false);
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size() + 1));

        Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
        Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);

        okAllButton.setVisibility(View.GONE);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    if(alertDialogBuilder.isShowing())
                        try {
                            alertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    // The duplicate check is the same exact match as in addSample. A duplicate
                    // keeps the dialog open.
                    if (!etSampleName.getText().toString().equals("") && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString()) != -1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                    }else{
                        // An empty name shows a toast, but the steps after this branch still run.
                        // The dialog is then saved and closed without adding a sample.
                        if (etSampleName.getText().toString().equals(""))
                            Toast.makeText(getActivity(), getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                        else {
                            currentCalibrationSampleNames.add(etSampleName.getText().toString());
                            samplesNumber++;
                            if (!AppConstants.sampleNames.contains(etSampleName.getText().toString()))
                                AppConstants.sampleNames.add(etSampleName.getText().toString());

                            writeXOnUnusedSlots();

                            // The "analysed/total" hint is shown only past position 2. Example: 2
                            // analysed out of 5 samples shows "3/5".
                            if (currentPosition > 2) {
                                ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);
                            }
                            // The index moves past position 2 in parallel mode and past position 1
                            // in serial mode.
                            if (!serialExecution) {
                                if (currentPosition > 2) {
                                    ((ExecutorActivity) getActivity()).setLeftSectionStep(samplesNumber);
                                }
                            } else {
                                if (currentPosition > 1) {
                                    ((ExecutorActivity) getActivity()).setLeftSectionStep(samplesNumber);
                                }
                            }
                            // The step 8 fragment may not exist yet. Any error while refreshing it
                            // is printed and ignored, so the sample is still added.
                            try {
                                if(numericalAnalysisStep8Fragment != null)
                                    numericalAnalysisStep8Fragment.updateView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateDatasetDialogAfterAddingOrRemovingASample();
                        }
                        // The steps from here run for both the empty-name branch and the
                        // added-sample branch. Progress is set to samplesNumber - 1, for example 4
                        // after the fifth sample.
                        executorActivity.hideSoftKeyboard(okAllButton);
                        saveState();
                        ((ExecutorActivity) getActivity()).setLeftSectionProgress((samplesNumber - 1));
                        if(alertDialogBuilder.isShowing())
                            try {
                                alertDialogBuilder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileLogger.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }
                    }
                }

                return true;
            }
        });

        try {
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
        }
    }

    public void askForLambda() {
        
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(
                R.color.grey_white_1000);
        dialog.setContentView(R.layout.calibration_new_sample_dialog);
        // Not cancelable, so only the buttons close the dialog.
        dialog.setCancelable(false);

        TextView textView = (TextView) dialog.findViewById(R.id.textView2);
        textView.setVisibility(View.GONE);
        EditText pwdEditText = (EditText) dialog.findViewById(R.id.pwdEditText);
        pwdEditText.setVisibility(View.GONE);

        final EditText lambdaEditText = (EditText) dialog.findViewById(R.id.lambdaEditText);
        lambdaEditText.setText("");

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                dialog.dismiss(); 
            }
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                String sampleNameString = lambdaEditText.getText().toString();

                // An empty, unparsable or out-of-range value shows a message and keeps the dialog
                // open.
                if (!"".equals(sampleNameString)) {
                    
                    try {
                        float thisFloat = Float.parseFloat(sampleNameString);

                        // Both bounds are inclusive.
                        if (thisFloat >= AppConstants.MIN_LAMBDA && thisFloat <= AppConstants.MAX_LAMBDA) {
                            ((ExecutorActivity)getActivity()).setFragmentThreshold(thisFloat);
                            // The first sample was created before the lambda was known: it is
                            // made again with this lambda, and the analysis goes on.
                            if (currentCalibrationSample != null && currentCalibrationSample.getWavelength() == -1f) {
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSample.getSampleId(), thisFloat, executorActivity.getCurrentAnalysis());
                                goToNextPage();
                            }

                            dialog.dismiss();
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.lambda_empty, "" + AppConstants.formatLambda(AppConstants.MIN_LAMBDA), "" + AppConstants.formatLambda(AppConstants.MAX_LAMBDA)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.wrong_samples_number),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.lambda_empty, "" + AppConstants.formatLambda(AppConstants.MIN_LAMBDA), "" + AppConstants.formatLambda(AppConstants.MAX_LAMBDA)),
                            Toast.LENGTH_SHORT).show();
                }
                
            }
        });

        dialog.show();
    }
    
    public void askForNameAndLambda() {

        currentSampleBatchTemp = "";
        // Reset the working copies so values from an earlier opening of the dialog do not show up.
        currentCalibrationSampleTagsTemp.clear();

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.numerical_analysis_edit_dialog);
        dialog.setCancelable(false);

        final EditText sampleNameEditText = (EditText)dialog.findViewById(R.id.pwdEditText);

        // Clamp the index to the last name once every sample is analysed: with 3 names and
        // analyzedSamples 3 it is 2, with analyzedSamples 1 it is 1. The name list must hold at
        // least one entry, or the index becomes -1 and get throws.
        sampleNameIndex = (analyzedSamples >= currentCalibrationSampleNames.size())?(currentCalibrationSampleNames.size()-1):analyzedSamples;
        oldSampleName = currentCalibrationSampleNames.get(sampleNameIndex);
        sampleNameEditText.setText(currentCalibrationSampleNames.get(sampleNameIndex));
        
        FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST currentSampleBatch = " + currentSampleBatch + " ; \"\".equals(currentSampleBatch) = " + "".equals(currentSampleBatch));

        // With no batch entered yet, use the batch stored for this sample. It is used only if the
        // returned result carries the same sample name; a failed or mismatched lookup leaves the
        // batch empty.
        if ("".equals(currentSampleBatch)) {
            try {
                StepResult experimentAnalysisData = executorActivity.findFragmentResult(currentCalibrationSampleNames.get(sampleNameIndex), getBlockId());
                if (currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName())) {
                    currentSampleBatchTemp = experimentAnalysisData.getBatch();
                } else {
                    currentSampleBatchTemp = "";
                }

                FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST inside 1 , currentCalibrationSampleNames.get(sampleNameIndex) = " + currentCalibrationSampleNames.get(sampleNameIndex) + " ; currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName()) = " + currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName()) + " ; currentSampleBatchTemp = " + currentSampleBatchTemp);

            } catch (Exception e) {
                currentSampleBatchTemp = "";
            }
        } else {
            currentSampleBatchTemp = currentSampleBatch;

            FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST inside 2 , currentSampleBatchTemp = currentSampleBatch = " + currentSampleBatchTemp);
        }

        // get current tags from main activity
        if (currentCalibrationSampleTags.size() == 0) {
            try {
                StepResult experimentAnalysisData = executorActivity.findFragmentResult(currentCalibrationSampleNames.get(sampleNameIndex), getBlockId());

                if (currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName())) {
                    for (SampleTag tag : experimentAnalysisData.getTags()) {
                        currentCalibrationSampleTagsTemp.add(new SampleTag(tag.getKey(), tag.getValue()));
                    }
                } else {
                    currentCalibrationSampleTagsTemp.clear();
                }
            } catch (Exception e) {
                currentCalibrationSampleTagsTemp.clear();
            }
        } else {
            currentCalibrationSampleTagsTemp.clear();
            // Tags already entered are reused as the same objects, not copies.
            for (SampleTag tag : currentCalibrationSampleTags) {
                currentCalibrationSampleTagsTemp.add(tag);
            }
        }

        final EditText sampleBatchEditText = (EditText)dialog.findViewById(R.id.sampleBatchEditText);
        sampleBatchEditText.setText(currentSampleBatchTemp);

        // Joins names with ", " and no trailing separator: tags x, y, z give "x, y, z".
        String tagsConcatenated = "";
        if (currentCalibrationSampleTagsTemp != null) {
            for (int i = 0; i < currentCalibrationSampleTagsTemp.size(); i++) {
                tagsConcatenated += currentCalibrationSampleTagsTemp.get(i).getKey();
                if (i < currentCalibrationSampleTagsTemp.size()-1) {
                    tagsConcatenated += ", ";
                }
            }
        }

        final EditText sampleTagsEditText = (EditText)dialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(tagsConcatenated);
        sampleTagsEditText.setFilters(new InputFilter[] {AppConstants.getSampleNameFilter()});

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        // Highlight on press and clear it on release or cancel. The dialog closes only when
        // gestureDetector accepts the event. Returning true consumes every event on the button.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent motionEvent) {
                
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button b = (Button)v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button b = (Button)v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;
                }

                // Hide the keyboard before dismissing so it does not stay open over the activity.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    executorActivity.hideSoftKeyboard(cancelButton);
                    dialog.dismiss();
                }
                
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent motionEvent) {
                
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button b = (Button)v;
                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button b = (Button)v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;
                }

                // Same press highlight as the cancel button; the fields are read only when
                // gestureDetector accepts the event.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    
                    String sampleNameString = sampleNameEditText.getText().toString();
                    
                    if (!"".equals(sampleNameString)) {
                        
                        // A name that is unchanged is never a conflict. Otherwise it conflicts
                        // only if it appears elsewhere in the list. With names [A, B] and index 0,
                        // "A" is accepted and "B" is rejected.
                        boolean nameAlreadyInList = sampleNameString.equals(currentCalibrationSampleNames.get(sampleNameIndex))?false:((currentCalibrationSampleNames.indexOf(sampleNameString) < 0)?false:true);
                        
                        if (!nameAlreadyInList) {
                            
                            try {
                            
                                // The name list and the current sample are renamed together so
                                // later lookups by name still find this sample.
                                currentCalibrationSampleNames.set(sampleNameIndex, sampleNameString);
                                currentCalibrationSample.setSampleId(sampleNameString);
                                ((ExecutorActivity)getActivity()).setLeftSectionStatus(sampleNameString);

                                currentSampleBatchTemp = sampleBatchEditText.getText().toString();

                                // String.split drops trailing empty pieces but keeps inner ones.
                                // "a, b," gives two tags, "a,,b" gives three with an empty middle
                                // one, and an empty field gives one tag with an empty name.
                                String[] tagsSplit = sampleTagsEditText.getText().toString().split(",");
                                currentCalibrationSampleTagsTemp.clear();
                                for (String tag : tagsSplit) {
                                    currentCalibrationSampleTagsTemp.add(new SampleTag(tag.trim(), ""));
                                }

                                // Once committed, a non-empty batch makes the next dialog use it
                                // instead of the stored lookup.
                                currentSampleBatch = sampleBatchEditText.getText().toString();
                                currentCalibrationSampleTags.clear();
                                for (String tag : tagsSplit) {
                                    currentCalibrationSampleTags.add(new SampleTag(tag.trim(), ""));
                                }

                                ((ExecutorActivity)getActivity()).setFragmentDetails(sampleNameString, oldSampleName, currentSampleBatchTemp, tagsSplit);

                                executorActivity.hideSoftKeyboard(okButton);
                                dialog.dismiss();

                                // Only page 8 shows the details, so it is refreshed only when it
                                // is the current page.
                                if (mPager.getCurrentItem() == NUM_PAGES - 1 && numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                            }
                            catch (NumberFormatException e) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.wrong_samples_number),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.sample_name_already_used),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.name_or_lambda_empty),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                
                executorActivity.setFragmentIndex(6);
                
                return true;
            }
        });
        dialog.show();

    }

    public void askForTags(int sampleIndex) {
        // Tags can be edited for samples already read and for the one at index analyzedSamples;
        // later ones are refused.
        if (sampleIndex <= analyzedSamples) {
            editSampleTags(currentCalibrationSampleNames.get(sampleIndex));
        } else {
            Toast.makeText(getActivity(), R.string.samples_not_yet_read, Toast.LENGTH_SHORT).show();
        }
    }

    public void decrementAnalyzedSamplesNumber() {
        analyzedSamples--;
    }

    public void deleteDatasetItem(final String sampleName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setMessage(getString(R.string.confirm_delete_dataset_sample, sampleName))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Deleting the only sample needs a second confirmation and closes the
                        // activity instead of leaving an analysis with no samples.
                        if (samplesNumber == 1) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

                            builder1.setMessage(getString(R.string.confirm_delete_analysis_last_sample))
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {

                                            ((ExecutorActivity)getActivity()).isFragmentActive();
                                            getActivity().finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alertDialog = builder1.create();
                            alertDialog.show();
                        } else {

                            // sampleName must be in the name list; indexOf returns -1 otherwise
                            // and remove(-1) throws.
                            int sampleIndex = currentCalibrationSampleNames.indexOf(sampleName);

                            currentCalibrationSampleNames.remove(sampleIndex);

                            FileLogger.debug("NumericalAnalysisRootFragment", "Trying to remove " + sampleName + " calibrationSamples...");

                            boolean sampleWasCounted = false;

                            for (int i = 0; i < calibrationSamples.size(); i++) {
                                CalibrationSample calibrationSample = calibrationSamples.get(i);

                                if (calibrationSample.getSampleId() != null && sampleName.equals(calibrationSample.getSampleId())) {

                                    // A removed sample counts as analysed in serial mode. In
                                    // parallel mode it counts only on page 4 with exactly one A1
                                    // value, or on page 7 (NUM_PAGES - 2) with exactly one A2
                                    // value.
                                    boolean condition = (isSerial()||(!isSerial() && currentPosition == 4 && calibrationSample.getA1Values().size() == 1)||(!isSerial() && currentPosition == (NUM_PAGES - 2) && calibrationSample.getA2Values().size() == 1));
                                    if (condition) {
                                        sampleWasCounted = true;
                                    }

                                    calibrationSamples.remove(i);

                                    FileLogger.debug("NumericalAnalysisRootFragment", "Removed");
                                }
                            }

                            samplesNumber--;

                            if (sampleWasCounted) {
                                decrementAnalyzedSamplesNumber();
                            }

                            // The shown position is analyzedSamples + 1, capped at the total. For
                            // example, 1 analysed of 3 shows "2/3", and 3 analysed of 3 shows
                            // "3/3".
                            int actualCurrentNumber = analyzedSamples + 1 > samplesNumber ? samplesNumber : analyzedSamples + 1;
                            String sampleCountString = actualCurrentNumber + "/" + samplesNumber;

                            ((ExecutorActivity)getActivity()).showAnalysisStatus(sampleName, sampleCountString, samplesNumber, currentPosition, serialExecution);

                            updateDatasetDialogAfterAddingOrRemovingASample();

                            // If the removed sample is the one in progress, its batch and tags are
                            // cleared so the next sample does not inherit them.
                            if (currentCalibrationSample != null && currentCalibrationSample.getSampleId().equals(sampleName)) {
                                currentCalibrationSample = null;
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();

                                // serialExecution is unboxed here, so it must be set before a
                                // sample can be deleted.
                                if (serialExecution) {
                                    executorActivity.setLeftSectionEnabled(false);
                                    editButton.setEnabled(false);

                                    // Each timer is cancelled in its own try, so one failure does
                                    // not keep the others running.
                                    try {
                                        if (numericalAnalysisStep2Fragment != null) {
                                            numericalAnalysisStep2Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (numericalAnalysisStep4Fragment != null) {
                                            numericalAnalysisStep4Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (numericalAnalysisStep5Fragment != null) {
                                            numericalAnalysisStep5Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (numericalAnalysisStep7Fragment != null) {
                                            numericalAnalysisStep7Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // NUM_PAGES - 1 is page 8 and NUM_PAGES - 2 is page 7.
                                    // currentPosition is set before goToNextPage so the move
                                    // starts from that page. analyzedSamples is decremented again
                                    // on top of any decrement made above.
                                    if (analyzedSamples != samplesNumber && currentPosition != (NUM_PAGES - 1)) {
                                        currentPosition = (NUM_PAGES - 1);
                                        decrementAnalyzedSamplesNumber();
                                        goToNextPage();
                                    } else if (analyzedSamples == samplesNumber) {
                                        currentPosition = (NUM_PAGES - 2);
                                        decrementAnalyzedSamplesNumber();
                                        goToNextPage();
                                    }

                                } else {
                                    try {
                                        if (numericalAnalysisStep2FragmentParallel != null) {
                                            numericalAnalysisStep2FragmentParallel.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    
                                    // In parallel mode, no page move happens on pages 3, 6 and 8.
                                    if (currentPosition != 3 && currentPosition != 6 && currentPosition != 8) {
                                        goToNextPage();

                                        if (currentPosition == 4) {
                                            if (numericalAnalysisStep5FragmentParallel != null) {
                                                numericalAnalysisStep5FragmentParallel.removeContainerRL();
                                            }
                                        }
                                    }
                                    specifySamplesNumber();
                                }
                            }

                            try {
                                if (currentPosition == (NUM_PAGES - 1) && numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Saved after every counter and list change above, so the stored state
                            // matches the removal.
                            saveState();

                            // The dataset dialog is closed because it still lists the removed
                            // sample.
                            if (datasetDialog != null && datasetDialog.isShowing()) {
                                try {
                                    datasetDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the hydrolysis instructions. Total sugars analysis gets a narrower layout, and its
     * "total_sugars_2" flow hides the second transfer step and swaps in glass and tube images.
     * Other analyses always hide the second step and use larger images.
     */
    public void displayHydrolizationScreen(){
        skipTimerButton.setEnabled(true);
        glucFructSucroseContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1Container.setVisibility(View.VISIBLE);

        if(AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())) {
            if ("total_sugars_2".equals(flowId)) {
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                arrow2.setVisibility(View.GONE);
                material5TV.setVisibility(View.GONE);
                Drawable newGlass = ContextCompat.getDrawable(getActivity(), R.drawable.l_beer_glass_40);
                Drawable newEppendorf = ContextCompat.getDrawable(getActivity(), R.drawable.eppendorf_40);
                material4.setImageDrawable(newGlass);
                material5.setImageDrawable(newEppendorf);
                material3TV.setText(R.string.instruction_transfer_sample_gluc_fruct_sucrose_3_2);
            }else{
                material7.setVisibility(View.VISIBLE);
                material8.setVisibility(View.VISIBLE);
                arrow2.setVisibility(View.VISIBLE);
                material5TV.setVisibility(View.VISIBLE);
            }

            // Step titles are shown only when execution is not serial.
            if(!isSerial()) {
                titleTV1.setVisibility(View.VISIBLE);
                titleTV2.setVisibility(View.VISIBLE);
                titleTV3.setVisibility(View.VISIBLE);
            }
            // Sizes are given in dp and converted to pixels for the current screen density.
            material1.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
            material1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 130);
            material2.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
            material2.getLayoutParams().width = AppConstants.dpToPx(getContext(), 130);
            material3.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
            material3.getLayoutParams().width = AppConstants.dpToPx(getContext(), 130);
            arrow1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 100);
            material1TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 120);
            material2TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 280);

        }else{
            material7.setVisibility(View.GONE);
            material8.setVisibility(View.GONE);
            arrow2.setVisibility(View.GONE);
            material5TV.setVisibility(View.GONE);
            material1.getLayoutParams().height = AppConstants.dpToPx(getContext(), 320);
            material1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 160);
            material2.getLayoutParams().height = AppConstants.dpToPx(getContext(), 330);
            material2.getLayoutParams().width = AppConstants.dpToPx(getContext(), 260);
            material3.getLayoutParams().height = AppConstants.dpToPx(getContext(), 330);
            material3.getLayoutParams().width = AppConstants.dpToPx(getContext(), 260);
            arrow1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 120);
            material1TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 220);
            material2TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 460);
        }
    }

    /**
     * Opens a modal dialog to rename a sample and edit its batch, notes, dilution factor and tags.
     * Samples not yet measured allow only renaming.
     */
    public void editSampleData(String selectedSampleName) {
        Dialog editDatasetDialog = new Dialog(getActivity());
        editDatasetDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        editDatasetDialog.setContentView(R.layout.numerical_analysis_edit_dataset_dialog);
        editDatasetDialog.setCancelable(false);
        String selectedSampleBatch = "";
        // This single-element array holds the joined tag names shown in the tags field.
        final String[] selectedSampleVolume = {""};
        String selectedSampleNotes = "";
        String selectedSampleLabel = "";

        final AutoCompleteTextView sampleNameEditText = (AutoCompleteTextView) editDatasetDialog.findViewById(R.id.sampleNameEditText);
        sampleNameEditText.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});
        TextView notAvailableTextView = (TextView) editDatasetDialog.findViewById(R.id.notAvailableInstructions);
        EditText sampleBatchEditText = (EditText) editDatasetDialog.findViewById(R.id.sampleBatchEditText);
        EditText sampleNotesEditText = (EditText) editDatasetDialog.findViewById(R.id.idEditText);
        EditText dilutionFactorEditText = (EditText) editDatasetDialog.findViewById(R.id.dilutionFactorEditText);
        LinearLayout dilutionFactorLayout = editDatasetDialog.findViewById(R.id.dilutionFactorContainer);
        final EditText sampleTagsEditText = (EditText) editDatasetDialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});

        Button cancelButton, okButton;

        // A stored result for this sample and block is used first. The in-progress calibration
        // sample is used only when its id matches the name. Otherwise every field opens empty.
        StepResult spectrumRecord = executorActivity.findFragmentResult(selectedSampleName, getBlockId());
        if (spectrumRecord != null) {
            ArrayList<SampleTag> sampleTags = spectrumRecord.getTags();
            selectedSampleBatch = spectrumRecord.getBatch();
            // The record's dilution factor fills the dilution field, and its sample id fills the
            // notes field.
            selectedSampleLabel = spectrumRecord.getDilutionFactor();
            selectedSampleNotes = spectrumRecord.getSampleId();
            if (sampleTags != null) {
                // Tag names are joined with ", ". For example, tags x, y, z become "x, y, z", with
                // no trailing separator.
                for (int sampleTagIndex = 0; sampleTagIndex < sampleTags.size(); sampleTagIndex++) {
                    selectedSampleVolume[0] += sampleTags.get(sampleTagIndex).getKey();
                    if (sampleTagIndex < sampleTags.size() - 1)
                        selectedSampleVolume[0] += ", ";
                }
            }
        }else if (currentCalibrationSample != null && selectedSampleName.equals(currentCalibrationSample.getSampleId())){
            selectedSampleBatch = currentSampleBatch;
            selectedSampleLabel = currentCalibrationSample.getLabel();
            selectedSampleNotes = currentCalibrationSample.getNotes();
            if(currentCalibrationSampleTags != null) {
                for (int sampleTagIndex = 0; sampleTagIndex < currentCalibrationSampleTags.size(); sampleTagIndex++) {
                    selectedSampleVolume[0] += currentCalibrationSampleTags.get(sampleTagIndex).getKey();
                    if(sampleTagIndex < currentCalibrationSampleTags.size()-1)
                        selectedSampleVolume[0] += ", ";
                }
            }
        }

        // Logs the inverse of the editability test applied below.
        FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST sampleName = " + selectedSampleName+
                                                        " ; selectedSampleBatch = " + selectedSampleBatch +
                                                        " ; currentTagsList = " + selectedSampleVolume[0] +
                                                        " ; position "+currentCalibrationSampleNames.indexOf(selectedSampleName) + " <= analyzedSamples "+
                                                        analyzedSamples + " is "+(currentCalibrationSampleNames.indexOf(selectedSampleName)<= analyzedSamples));

        // The suggestions are a snapshot of the shared name list taken when the dialog opens.
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_sample_names, AppConstants.sampleNames.toArray(new String[0]));
        sampleNameEditText.setAdapter(adapter);

        sampleNameEditText.setText(selectedSampleName);
        sampleBatchEditText.setText(selectedSampleBatch);
        sampleNotesEditText.setText(selectedSampleNotes);
        dilutionFactorEditText.setText(selectedSampleLabel);
        sampleTagsEditText.setText(selectedSampleVolume[0]);




        // A sample whose position in the name list is past analyzedSamples has not been measured
        // yet, so only its name can be edited. For example, with analyzedSamples = 2, positions 0
        // to 2 keep every field and position 3 onward hides them. A name missing from the list
        // gives indexOf -1, which never exceeds a non-negative count.
        if(currentCalibrationSampleNames.indexOf(selectedSampleName)>analyzedSamples){
            sampleBatchEditText.setVisibility(View.GONE);
            sampleTagsEditText.setVisibility(View.GONE);
            sampleNotesEditText.setVisibility(View.GONE);
            dilutionFactorLayout.setVisibility(View.GONE);
            notAvailableTextView.setVisibility(View.VISIBLE);
        }else{
            notAvailableTextView.setVisibility(View.GONE);
        }

        cancelButton = (Button) editDatasetDialog.findViewById(R.id.cancelButton);
        okButton = (Button) editDatasetDialog.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) view;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) view;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                // The pressed colour follows the raw touch, while the gesture detector decides
                // whether the touch counts as a tap. Returning true consumes every event, so the
                // button's own click handling never runs.
                if(gestureDetector.onTouchEvent(motionEvent)) {
                    executorActivity.hideSoftKeyboard(cancelButton);
                    editDatasetDialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button button = (Button) view;
                            button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button button = (Button) view;
                            button.getBackground().clearColorFilter();
                            button.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(motionEvent)) {

                        // Double quotes are rejected in the tags, name and notes fields before
                        // anything is saved.
                        if(sampleTagsEditText.getText().toString().contains("\"") || sampleNameEditText.getText().toString().contains("\"") || sampleNotesEditText.getText().toString().contains("\"") ) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                        }else {
                            String newSampleName = sampleNameEditText.getText().toString();
                            String newSampleBatch = sampleBatchEditText.getText().toString();
                            String newSampleNotes = sampleNotesEditText.getText().toString();
                            String newSampleVolumeList = sampleTagsEditText.getText().toString();
                            String newSampleLabel = "";

                            // The dilution factor must parse as a float, but the text itself is
                            // stored, not the parsed value. If parsing fails, a message is shown
                            // and nothing is saved.
                            if (!dilutionFactorEditText.getText().toString().equals("")) {
                                try {
                                    float temp = Float.parseFloat(dilutionFactorEditText.getText().toString());
                                    newSampleLabel = dilutionFactorEditText.getText().toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    executorActivity.setFragmentIndex(15);
                                    return true;
                                }
                            }
                            // Tags are split on commas and trimmed below. For example, "a, b"
                            // becomes tags "a" and "b". Empty text still yields one tag with an
                            // empty name.
                            String[] newSampleVolumesArray = newSampleVolumeList.split(",");

                            try {
                                if (!"".equals(newSampleName)) {
                                    boolean newNameAlreadyInList = false;
                                    // The duplicate check is skipped when the name is unchanged,
                                    // so saving a sample under its own name is allowed.
                                    if (!newSampleName.equals(selectedSampleName)) {
                                        for (String name : currentCalibrationSampleNames) {
                                            if (name.equals(newSampleName)) {
                                                newNameAlreadyInList = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Saving renames the sample in the name list, in the current
                                    // sample when it is the one edited, in the activity's stored
                                    // results and in every matching calibration sample, then
                                    // refreshes the dataset views.
                                    if (newNameAlreadyInList == false) {
                                        int indexOfSelectedSampleName = currentCalibrationSampleNames.indexOf(selectedSampleName);
                                        // The new name replaces the old one at the same index, so
                                        // the list order, which the editability check relies on,
                                        // stays the same.
                                        currentCalibrationSampleNames.set(indexOfSelectedSampleName, newSampleName);

                                        ArrayList<SampleTag> sampleTagList = new ArrayList<>();
                                        for (String volumeString : newSampleVolumesArray) {
                                            sampleTagList.add(new SampleTag(volumeString.trim(), ""));
                                        }

                                        // check if it is sample from this analysis
                                        if (currentCalibrationSample != null && selectedSampleName.equals(currentCalibrationSample.getSampleId())) {
                                            currentCalibrationSample.setSampleId(newSampleName);
                                            currentSampleBatch = newSampleBatch;
                                            currentCalibrationSample.setLabel(newSampleLabel);
                                            currentCalibrationSample.setNotes(newSampleNotes);
                                            currentCalibrationSampleTags.clear();
                                            for (String volumeString : newSampleVolumesArray) {
                                                currentCalibrationSampleTags.add(new SampleTag(volumeString.trim(), ""));
                                            }
                                            ((ExecutorActivity) getActivity()).setLeftSectionStatus(newSampleName);
                                        }

                                        // The shared name list feeds the autocomplete of later
                                        // dialogs, and a name is added to it only once.
                                        if (!AppConstants.sampleNames.contains(newSampleName)) {
                                            AppConstants.sampleNames.add(newSampleName);
                                        }

                                        // The first two calls are keyed by the old name.
                                        // setFragmentDetails receives both the new and the old
                                        // name.
                                        executorActivity.setFragmentValues(selectedSampleName, newSampleNotes);
                                        executorActivity.setFragmentMeasurement(selectedSampleName, newSampleLabel);
                                        executorActivity.setFragmentDetails(newSampleName, selectedSampleName, newSampleBatch, newSampleVolumesArray);

                                        // check if it is sample from this analysis
                                        if (currentCalibrationSample != null && selectedSampleName.equals(currentCalibrationSample.getSampleId())) {
                                            executorActivity.setLeftSectionAlert(newSampleLabel);
                                            executorActivity.setLeftSectionCaption(newSampleNotes);
                                        }

                                        // Every stored calibration sample with the old id is
                                        // renamed, not just the first one.
                                        for (CalibrationSample sample : calibrationSamples) {
                                            if (selectedSampleName.equals(sample.getSampleId())) {
                                                sample.setSampleId(newSampleName);
                                                sample.setLabel(newSampleLabel);
                                                sample.setNotes(newSampleNotes);
                                            }
                                        }

                                        updateDatasetDialogAfterAddingOrRemovingASample();

                                        if(numericalAnalysisStep8Fragment!=null)
                                            numericalAnalysisStep8Fragment.updateView();


                                        executorActivity.hideSoftKeyboard(okButton);
                                        editDatasetDialog.dismiss();
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.name_or_lambda_empty), Toast.LENGTH_SHORT).show();
                                }
                            } catch (NumberFormatException e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // This runs on every recognised tap on OK, whether the edit was saved,
                        // rejected for a quote character, or rejected for a duplicate or empty
                        // name.
                        executorActivity.setFragmentIndex(15);
                    }
                    return true;
                }
        });

        editDatasetDialog.show();

    }

    /**
     * Opens a modal dialog to edit only a sample's tags, starting from the tags stored for its
     * position in the name list.
     */
    public void editSampleTags(String selectedSampleName) {

        // The result lookup uses the sample's position in the name list, which is -1 for an
        // unknown name.
        final int fragmentPosition = currentCalibrationSampleNames.indexOf(selectedSampleName);
        ArrayList<SampleTag> tagsList = ((ExecutorActivity) getActivity()).getFragmentResults(fragmentPosition, getBlockId(), serialExecution);
        selectedSampleTags.clear();
        // The fetched tags are copied into the reused field list, replacing whatever the previous
        // dialog left there.
        selectedSampleTags.addAll(tagsList);

        final Dialog setSamplesTagsDialog = new Dialog(getActivity());
        setSamplesTagsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setSamplesTagsDialog.setContentView(R.layout.numerical_analysis_set_tags_dialog);
        setSamplesTagsDialog.setCancelable(false);

        String rawTagsList = "";
        if(selectedSampleTags != null) {
            for (int sampleTagIndex = 0; sampleTagIndex < selectedSampleTags.size(); sampleTagIndex++) {
                rawTagsList += selectedSampleTags.get(sampleTagIndex).getKey();
                if(sampleTagIndex < selectedSampleTags.size()-1)
                    rawTagsList += ", ";
            }
        }

        final EditText sampleTagsEditText = setSamplesTagsDialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(rawTagsList);
        sampleTagsEditText.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});

        Button cancelButton = setSamplesTagsDialog.findViewById(R.id.cancelButton);
        Button okButton = setSamplesTagsDialog.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) view;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) view;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if(gestureDetector.onTouchEvent(motionEvent)) {
                    executorActivity.hideSoftKeyboard(sampleTagsEditText);
                    setSamplesTagsDialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) view;
                        button.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) view;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if(gestureDetector.onTouchEvent(motionEvent)) {
                    try {
                        if(sampleTagsEditText.getText().toString().contains("\"")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                        }else {
                            executorActivity.hideSoftKeyboard(sampleTagsEditText);
                            String newSampleVolumeList = sampleTagsEditText.getText().toString();
                            // As in the edit dialog, empty text gives one tag with an empty name.
                            String[] newSampleVolumesArray = newSampleVolumeList.split(",");
                            selectedSampleTags.clear();
                            for (String volumeString : newSampleVolumesArray) {
                                selectedSampleTags.add(new SampleTag(volumeString.trim(), ""));
                            }

                            ((ExecutorActivity) getActivity()).setFragmentOptions(newSampleVolumesArray, selectedSampleName);
                            setSamplesTagsDialog.dismiss();

                            // The summary page is refreshed only when the pager shows the last
                            // page, index NUM_PAGES - 1.
                            if(mPager.getCurrentItem()==(NUM_PAGES - 1)){
                                if(numericalAnalysisStep8Fragment!=null)
                                    numericalAnalysisStep8Fragment.updateView();
                            }
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });



        setSamplesTagsDialog.show();

        }

    public void endBeforeTheAnalysis(){
        // Confirmation is asked only while samples other than the current one remain. With
        // samplesNumber = 5, analyzedSamples = 3 gives 4 < 5 and the dialog opens. With
        // analyzedSamples = 4 the analysis ends at once.
        if((analyzedSamples+1)<samplesNumber){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.numerical_analysis_end_before);
            dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    noMoreSamples();
                }
            });
            // "No" leaves the analysis running, and the dialog simply closes.
            dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog messageBox = dialog.create();
            messageBox.show();
        }else{
            noMoreSamples();
        }
    }

    public int getAnalyzedSamples() {
        return analyzedSamples;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    public ArrayList<CalibrationSample> getCalibrationSamples() {
        // Returns the live list, so changes made by callers affect this fragment's state.
        return calibrationSamples;
    }

    /**
     * Returns the live list, so its order is the order used by the editability check in
     * editSampleData.
     */
    public ArrayList<String> getCurrentCalibrationSampleNames() {
        return currentCalibrationSampleNames;
    }

    public int getCurrentFirstTimerValue() {
        return currentFirstTimerValue;
    }

    public int getCurrentSecondTimerValue() {
        return currentSecondTimerValue;
    }

    public String getEthanolHandlingMethod() {
        return ethanolHandlingMethod;
    }

    public int getFirstTimerDuration() {
        return firstTimerDuration;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    public float getIbuConstant() {
        return ibuConstant;
    }

    public int getInterruptedAndResumed() {
        return interruptedAndResumed;
    }


	public ArrayList<String> getMaterialImagesResources() {
		return materialImagesResources;
	}

	public ArrayList<String> getMaterialsLabelsResources() {
		return materialsLabelsResources;
	}



	public String getMatrix() {
		// Requires executorActivity to be set, otherwise this throws a NullPointerException.
		return executorActivity.getFragmentMatrix();
	}


    public String getMaxBattery() {
        return maxBattery;
    }

    public String getMaxTemperature1() {
        return maxTemperature1;
    }

    public String getMaxTemperature2() {
        return maxTemperature2;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public String getMinBattery() {
        return minBattery;
    }

    public String getMinTemperature1() {
        return minTemperature1;
    }

    public String getMinTemperature2() {
        return minTemperature2;
    }

    public String getMolecule() {
        return molecule;
    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        FileLogger.debug("NumericalAnalysisRootFragment", "Analysis of current sample ended");
        try {
            // An empty reading is treated as no sample: nothing is written or stored and the
            // method returns null.
            if(!"".equals(readValues)) {
                // a single comma is taken as the decimal separator and replaced with a dot
                if (readValues.split(",").length == 2)
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];

                // The sample id names every output file and the header, so
                // currentCalibrationSample must be set before this runs; any runtime exception
                // here or below reaches the outer catch and yields null, with no toast and no
                // saveState.
                final String sampleJSONName = currentCalibrationSample.getSampleId();

                long sampleEndingTimestamp = System.currentTimeMillis();
                FileLogger.debug("NumericalAnalysisRootFragment", "sampleStartingTimestamp: setting sampleEndingTimestamp = " + sampleEndingTimestamp);
                StepResult stepResult = new StepResult(
                        spectrumType,
                        readValues,
                        sampleJSONName,
                        this.getBlockId(),
                        "READ_SAMPLE_BLOCK",
                        currentSampleBatch,
                        "",
                        -1,
                        currentCalibrationSample.getLabel(),
                        currentCalibrationSample.getNotes(),
                        timestampWhenRefWasTaken,
                        System.currentTimeMillis(),
                        temperatureT1WhenRefWasTaken,
                        AppConstants.TEMPERATURE_T1_LABEL,
                        temperatureT2WhenRefWasTaken,
                        AppConstants.TEMPERATURE_T2_LABEL,
                        sampleStartingTimestamp,
                        sampleEndingTimestamp);
                stepResult.setRefValues(currentSampleRefValues);
                // Tags of the current calibration sample are copied onto the result in list order.
                for (SampleTag tag : currentCalibrationSampleTags) {
                    stepResult.addTag(tag);
                }
                FileLogger.debug("NumericalAnalysisRootFragment", "Creating ExperimentAnalysisData for sample named " + sampleJSONName + " of block having id " + this.getBlockId());

                /*
                 * write data into file
                 */
                File mFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.DATA_FOLDER);
                File dataFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.DATA_FOLDER + AppConstants.PLAIN_FOLDER + "/");
                // Missing keys fall back to exposition 250, filter 1, average 25, gain true and 0
                // for each LED, and these values are what the header records.
                SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float exposition = settings.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
                int filter = settings.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = settings.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = settings.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = "" + settings.getInt("led1", 0);
                String led2 = "" + settings.getInt("led2", 0);
                String led3 = "" + settings.getInt("led3", 0);
                String led4 = "" + settings.getInt("led4", 0);
                String led5 = "" + settings.getInt("led5", 0);
                String led6 = "" + settings.getInt("led6", 0);
                String led7 = "" + settings.getInt("led7", 0);
                String led8 = "" + settings.getInt("led8", 0);
                String led9 = "" + settings.getInt("led9", 0);
                String led10 = "" + settings.getInt("led10", 0);
                String led11 = "" + settings.getInt("led11", 0);
                String led12 = "" + settings.getInt("led12", 0);

                // Despite the name this is a plain "key: value" text header, one per line (for
                // example "led3: 0"), written at the top of every output file for this sample.
                String sampleJSON = "experiment name: " + executorActivity.getFragmentId() + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: " + filter + "\n" +
                        "average: " + average + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "Name: " + sampleJSONName + "\n";

                // Folders are created only when saving is enabled; with saving off the ratio and
                // A1/A2 work below still runs.
                if (AppConstants.SAVE_FILES_ENABLED && !mFolder.exists()) {
                    mFolder.mkdirs();
                }

                if (AppConstants.SAVE_FILES_ENABLED && !dataFolder.exists()) {
                    dataFolder.mkdirs();
                }
                indexForCurrentFile++;
                // Spaces become underscores, so id "Sample 1" gives prefix + "_Sample_1" + ".txt";
                // a later sample with the same id overwrites these files, since FileOutputStream
                // truncates.
                final String fileNameSample = AppConstants.SAMPLE_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameRef = AppConstants.SAMPLE_REF_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");

                FileOutputStream fout;
                OutputStreamWriter outputWriter = null;
                FileOutputStream foutRef;
                OutputStreamWriter ouputWriterRef = null;

                // parse the read values of the current sample to calculate the ratio
                String[] sampleStringValues = stepResult.getReadValues().split(",");
                ArrayList<Float> sampleValuesFloat = new ArrayList<>();
                for (String sampleValue : sampleStringValues) {
                    // Every comma-separated token must parse as a float; one bad token throws
                    // before any file is written and the method returns null.
                    sampleValuesFloat.add(Float.parseFloat(sampleValue));
                }

                // create the sample file and write samples data into it
                if (AppConstants.SAVE_FILES_ENABLED) {
                    File fSample = new File(dataFolder, fileNameSample + ".txt");
                    File fRef = new File(dataFolder, fileNameRef + ".txt");
                    // An IOException here is only printed; the ratio computation and A1/A2 update
                    // still run for this sample.
                    try {
                        fSample = new File(dataFolder, fileNameSample + ".txt");
                        fSample.createNewFile();
                        fRef = new File(dataFolder, fileNameRef + ".txt");
                        fRef.createNewFile();
                        fout = new FileOutputStream(fSample);
                        outputWriter = new OutputStreamWriter(fout);

                        foutRef = new FileOutputStream(fRef);
                        ouputWriterRef = new OutputStreamWriter(foutRef);
                        outputWriter.append(sampleJSON);
                        ouputWriterRef.append(sampleJSON);
                        for (int i = 0; i < sampleValuesFloat.size(); i++) {
                            // write sample
                            outputWriter.append(sampleValuesFloat.get(i) + "\n");
                        }

                        // write correction result
                        ArrayList<Float> correctionResult = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), sampleValuesFloat)[1];
                        for (int i = 0; i < correctionResult.size(); i++) {
                            ouputWriterRef.append(correctionResult.get(i) + "\n");
                        }

                        outputWriter.close();
                        fout.close();
                        ouputWriterRef.close();
                        foutRef.close();
                        FileLogger.debug("NumericalAnalysisRootFragment", "--- Created " + fSample.getAbsolutePath() + " and " + fRef.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        AppConstants.closeQuietly(outputWriter);
                        AppConstants.closeQuietly(ouputWriterRef);
                    }
                }

                /*
                 * END write data into file
                 * save the dark and reference values in lists if they were not initialized
                 */
                if (darkIntensities == null && refIntensities == null) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<Float> blanks = new ArrayList<>();
                    // Results of the same type are concatenated in order, so two dark results of N
                    // values give a 2N-value dark list, and the ratio loop below runs over that
                    // total.
                    ArrayList<StepResult> stepResults = ((ExecutorActivity) getActivity()).getStepResults();
                    for (StepResult result : stepResults) {
                        if (result.getX().equals(NetworkCommUtils.spectrumTypeDark)) {
                            for (String intensityString : result.getReadValues().split(","))
                                darkIntensities.add(Float.parseFloat(intensityString));
                        } else if (result.getX().equals(NetworkCommUtils.spectrumTypeRef)) {
                            for (String intensityString : result.getReadValues().split(","))
                                refIntensities.add(Float.parseFloat(intensityString));
                        } else if (result.getX().equals(NetworkCommUtils.spectrumTypeBlank)) {
                            String[] blankSampleStringValues = result.getReadValues().split(",");
                            for (String blankValue : blankSampleStringValues) {
                                blanks.add(Float.parseFloat(blankValue));
                            }
                        }
                    }
                    float darkSum = 0;
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkSum += darkIntensities.get(i);
                    }
                    // With no dark result the list is empty and 0/0 gives NaN; the ratio loop then
                    // runs zero times and the ratio list is empty.
                    darkAverageValue = darkSum / (float) darkIntensities.size();
                }

                /* --------------------------------------------------
                 * COMPUTE RATIO
                 * --------------------------------------------------*/

                // create the file name ratio based on the spectrum name prefix
                final String fileNameRatio = AppConstants.RATIO_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameRefRatio = AppConstants.RATIO_REF_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");

                ArrayList<Float> ratioList = new ArrayList<>();
                ArrayList<Float> referenceSpectrum = new ArrayList<>();
                // Every entry of the current reference string must parse as a float, or the outer
                // catch returns null.
                String[] referenceStringValues = currentSampleRefValues.split(",");
                for (String referenceValue : referenceStringValues) {
                    referenceSpectrum.add(Float.parseFloat(referenceValue));
                }

                // ratio = log10(ref/sample) after subtracting the dark, 0 when either is not positive
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float ratio = 0;
                    float reference = 0;
                    float sample = 0;
                    // The preference picks per-pixel dark subtraction or the single dark average;
                    // for example ref 1000, sample 100 with dark 0 gives log10(10) = 1, while a
                    // dark average of 50 gives log10(950/50) = log10(19), about 1.279.
                    if(settings.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)){
                        reference = referenceSpectrum.get(i) - darkIntensities.get(i);
                        sample = sampleValuesFloat.get(i) - darkIntensities.get(i);
                    }
                    else {
                        reference = referenceSpectrum.get(i) - darkAverageValue;
                        sample = sampleValuesFloat.get(i) - darkAverageValue;
                    }
                    // The guard keeps log10 from a zero divisor or a non-positive quotient; a NaN
                    // dark average also fails both tests and leaves 0.
                    if (reference > 0 && sample > 0) {
                        ratio = (float) Math.log10(reference / sample);
                    }
                    ratioList.add(ratio);
                }

                /* --------------------------------------------------
                 * SAVE RATIO
                 * --------------------------------------------------*/

                // correction of the ratio spectrum
                ArrayList<Float> correctionResult = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), ratioList)[1];


                // Only the file writing is inside this try, so an IOException while writing ratio
                // files does not skip the A1/A2 update for this sample.
                OutputStreamWriter ratioOutputWriter = null;
                OutputStreamWriter ratioRefOutputWriter = null;
                try {
                    if (AppConstants.SAVE_FILES_ENABLED) {
                        File ratioFile = new File(dataFolder, fileNameRatio + ".txt");
                        File ratioRefFile = new File(dataFolder, fileNameRefRatio + ".txt");

                        ratioFile = new File(dataFolder, fileNameRatio + ".txt");
                        ratioFile.createNewFile();
                        ratioRefFile = new File(dataFolder, fileNameRefRatio + ".txt");
                        ratioRefFile.createNewFile();
                        FileOutputStream foutRatio = new FileOutputStream(ratioFile);
                        ratioOutputWriter = new OutputStreamWriter(foutRatio);
                        FileOutputStream foutRatioRef = new FileOutputStream(ratioRefFile);
                        ratioRefOutputWriter = new OutputStreamWriter(foutRatioRef);
                        // write the same header on both files
                        ratioOutputWriter.append(sampleJSON);
                        ratioRefOutputWriter.append(sampleJSON);
                        // write ratio on the first file (ratioOutputWriter)
                        for (int i = 0; i < ratioList.size(); i++) {
                            ratioOutputWriter.append(ratioList.get(i) + "\n");
                        }
                        // write correction result on the ref file (ratioRefOutputWriter)
                        for (int i = 0; i < correctionResult.size(); i++) {
                            ratioRefOutputWriter.append(correctionResult.get(i) + "\n");
                        }

                        ratioOutputWriter.close();
                        foutRatio.close();
                        ratioRefOutputWriter.close();
                        foutRatioRef.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    AppConstants.closeQuietly(ratioOutputWriter);
                    AppConstants.closeQuietly(ratioRefOutputWriter);
                }
                    // Outside the first analysis each sample alternates: equal A1/A2 sizes add an
                    // A1 entry, unequal sizes add the matching A2 entry, so two calls make one
                    // pair.
                    if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {
                        if (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()) {
                            // put ratio into a1 list only if a2 was already added, so that the a1 and a2 list have the same size
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                            // The IBU branch adds A1 and A2 in the same call, so the lists stay
                            // equal in size and every IBU sample forms a complete pair by itself.
                            if (!AppConstants.IBU_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {
                                currentCalibrationSample.processA1(correctionResult, molecule, executorActivity.getCurrentAnalysis());
                            } else {
                                // in case the analysis is IBU the a1 value is the IBU constant
                                ArrayList<Float> IBUA1List = new ArrayList<>();
                                IBUA1List.add(ibuConstant);
                                currentCalibrationSample.processA1(IBUA1List, molecule, executorActivity.getCurrentAnalysis());
                                // a2 = ratio (ref vs sample)
                                currentCalibrationSample.processA2(correctionResult, molecule);
                                // reset the ref taken with another analysis for the serial assessment
                                if (isSerial()) {
                                    // Clearing the reference forces a new reference before the
                                    // next serial sample; until it is retaken, the next step
                                    // result carries empty temperatures and a timestamp of -1.
                                    currentSampleRefValues = "";
                                    FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                    temperatureT1WhenRefWasTaken = "";
                                    temperatureT2WhenRefWasTaken = "";
                                    timestampWhenRefWasTaken = -1;
                                }
                            }
                        } else {
                            // a2 = ratio (ref vs sample)
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                            currentCalibrationSample.processA2(correctionResult, molecule);
                            // reset the ref taken with another analysis for the serial assessment
                            if (isSerial()) {
                                currentSampleRefValues = "";
                                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                temperatureT1WhenRefWasTaken = "";
                                temperatureT2WhenRefWasTaken = "";
                                timestampWhenRefWasTaken = -1;
                            }
                        }
                    } else {
                        // In the first analysis the Ph lists alternate the same way, first A1 then
                        // A2.
                        if (currentCalibrationSample.getA1Ph1Values().size() == currentCalibrationSample.getA2Ph1Values().size() && currentCalibrationSample.getA1Ph1Values().size() == currentCalibrationSample.getA2Ph1Values().size()) {
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                            currentCalibrationSample.processPhA1(correctionResult, molecule);
                        } else {
                            FileLogger.debug("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                            currentCalibrationSample.processPhA2(correctionResult, molecule);
                            // reset the ref taken with another analysis for the serial assessment
                            if (isSerial()) {
                                currentSampleRefValues = "";
                            }
                        }
                    }
                /*
                 * END COMPUTE RATIO
                 */
                /* --------------------------------------------------
                 * save smoothed ratio and reference files
                 * --------------------------------------------------*/

                final String fileNameAdjusted = AppConstants.FIRST_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameCorrectedRatio = AppConstants.SECOND_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");
                final String fileNameRefAdjusted = AppConstants.THIRD_FILE_PREFIX + "_" + sampleJSONName.replace(" ", "_");

                OutputStreamWriter outputWriterAdjustedRatio = null;
                OutputStreamWriter outputWriterCorrectedRatio = null;
                OutputStreamWriter outputWriterRefAdjusted = null;
                try {

                    // Smoothing runs on the uncorrected ratio list even when saving is off, and
                    // its result is used only for the files below.
                    ArrayList<Float> flatList = AppConstants.filterSpectrum(getActivity(), ratioList);

                    if(AppConstants.SAVE_FILES_ENABLED) {
                        File fileAdjustedRatio = new File(dataFolder, fileNameAdjusted + ".txt");              // smoothed ratio
                        File fileCorrectedRatio = new File(dataFolder, fileNameCorrectedRatio + ".txt");       // corrected smoothed ratio
                        File fileRefAdjusted = new File(dataFolder, fileNameRefAdjusted + ".txt");             // reference values

                        fileAdjustedRatio = new File(dataFolder, fileNameAdjusted + ".txt");
                        fileAdjustedRatio.createNewFile();
                        fileCorrectedRatio = new File(dataFolder, fileNameCorrectedRatio + ".txt");
                        fileCorrectedRatio.createNewFile();
                        fileRefAdjusted = new File(dataFolder, fileNameRefAdjusted + ".txt");
                        fileRefAdjusted.createNewFile();
                        FileOutputStream foutAdjustedRatio = new FileOutputStream(fileAdjustedRatio);
                        outputWriterAdjustedRatio = new OutputStreamWriter(foutAdjustedRatio);

                        FileOutputStream foutCorrectedRatio = new FileOutputStream(fileCorrectedRatio);
                        outputWriterCorrectedRatio = new OutputStreamWriter(foutCorrectedRatio);

                        FileOutputStream foutRefAdjusted = new FileOutputStream(fileRefAdjusted);
                        outputWriterRefAdjusted = new OutputStreamWriter(foutRefAdjusted);

                        // write the same header on all files

                        outputWriterAdjustedRatio.append(sampleJSON);
                        outputWriterCorrectedRatio.append(sampleJSON);
                        outputWriterRefAdjusted.append(sampleJSON);

                        for (int i = 0; i < flatList.size(); i++) {
                            outputWriterAdjustedRatio.append(flatList.get(i) + "\n");
                        }
                        // The same correction is applied to the smoothed ratio, again keeping
                        // element [1].
                        ArrayList<Float> correctedSpectrum = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), flatList)[1];
                        for (int i = 0; i < correctedSpectrum.size(); i++) {
                            outputWriterCorrectedRatio.append(correctedSpectrum.get(i) + "\n");
                        }

                        // This file gets the raw reference values as parsed, without dark
                        // subtraction.
                        for (int i = 0; i < referenceSpectrum.size(); i++) {
                            outputWriterRefAdjusted.append(referenceSpectrum.get(i) + "\n");
                        }

                        outputWriterAdjustedRatio.close();
                        foutAdjustedRatio.close();
                        outputWriterCorrectedRatio.close();
                        foutCorrectedRatio.close();

                        outputWriterRefAdjusted.close();
                        foutRefAdjusted.close();
                        FileLogger.debug("NumericalAnalysisRootFragment", "--- Created " + fileAdjustedRatio.getAbsolutePath()
                                + ", "
                                + fileCorrectedRatio.getAbsolutePath()
                                + " and "
                                + fileRefAdjusted.getAbsolutePath() + " file");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    AppConstants.closeQuietly(outputWriterAdjustedRatio);
                    AppConstants.closeQuietly(outputWriterCorrectedRatio);
                    AppConstants.closeQuietly(outputWriterRefAdjusted);
                }
                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                // State is saved only on the success path, after all files and A1/A2 updates.
                saveState();
                return stepResult;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

	@Override
	public String getParams() {
		return params;
	}

	public int getSamplesNumber() {
		return samplesNumber;
	}

	public int getSecondTimerDuration() {
		return secondTimerDuration;
	}

	public ArrayList<String> getStep2ImagesResources() {
		return step2ImagesResources;
	}

	public String getStep2Title() {
		return step2Title;
	}

	public ArrayList<String> getStep5ImagesResources() {
		return step5ImagesResources;
	}

	public ArrayList<String> getStep5LabelsResources() {
		return step5LabelsResources;
	}

	public String getStep5Title() {
		return step5Title;
	}

	public String getStringResourceTitle() {
		return stringResourceTitle;
	}

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    public void goToNextPage() {
        // serialExecution is a Boolean that starts as null; unboxing it here throws
        // NullPointerException unless the mode was set first.
        if (serialExecution) {

            FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: In goToNextPage serial execution and currentPosition = " + currentPosition);

            // if first step was still in progress
            if (currentPosition == 0) {
                // The first page advances without needing the sample count.
                mPager.setCurrentItem(++currentPosition);
            } else
                //if number of samples wasn't set yet
                if (samplesNumber == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    ((ExecutorActivity) getActivity()).setLeftSectionColor(0);
                    // Leaving page 1 starts the first sample's timer and saves it before the blank
                    // prompt appears.
                    if (currentPosition == 1) { //second step
                        sampleStartingTimestamp = System.currentTimeMillis();
                        FileLogger.debug("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                        saveState();

                        //hydrolysis analyses show the hydrolization screen instead of the pager
                        if (AppConstants.HYDROLIZATION_ANALYSIS.equals(executorActivity.getCurrentAnalysis())

                                || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(executorActivity.getCurrentAnalysis())
                                ) {
                            mPager.setVisibility(View.GONE);

                            displayHydrolizationScreen();
                            FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");
                        }

                        // Marks that the count was confirmed; this gates the sample hint shown on
                        // page 7.
                        samplesNumberSet = true;

                        //can now blank
                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                        alert2.show();
                    }

                    // if last but 1 step was still in progress
                    if (currentPosition == NUM_PAGES - 2) {
                        // saving result of currently analyzed sample
                        //THIS IS DONE BEFORE ANY STEP MANAGEMENT CODE
                        if (currentCalibrationSample != null) {

                            saveCalibrationSample(currentCalibrationSample);

                            if (numericalAnalysisStep8Fragment != null) {
                                numericalAnalysisStep8Fragment.updateView();
                            }
                        }

                        if (samplesNumberSet && analyzedSamples < samplesNumber) {

                            ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);

                            if (currentPosition == NUM_PAGES - 2) {
                                // Setting captions on activity
                                executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
                                executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());
                            }

                        }


                    }

                    // if last step (serial) and samples are still to be analyzed: then switching back to step #2
                    if (currentPosition == NUM_PAGES - 1) {
                        //reset measurement card parameters
                        currentFirstTimerValue = 0;
                        currentSecondTimerValue = 0;

                        incrementAnalyzedSamplesNumber();
                        // analyzedSamples was just incremented, so this is the index of the next
                        // sample's name. For example, after the first of 3 samples it is 1, so the
                        // second name is used.
                        int samplesAlreadyAnalyzed = analyzedSamples < 0 ? 0 : analyzedSamples;
                        // The count is capped so a surplus increment cannot push it past
                        // samplesNumber.
                        if (analyzedSamples > samplesNumber) {
                            analyzedSamples = samplesNumber;
                        }
                        if (analyzedSamples < samplesNumber) {
                            sampleStartingTimestamp = System.currentTimeMillis();
                            FileLogger.debug("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                            saveState();

                            //must reset sample parameters because a new sample must be created
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(samplesAlreadyAnalyzed), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                            // Batch and tags are cleared so the new sample does not inherit the
                            // previous sample's values.
                            currentSampleBatch = "";
                            currentCalibrationSampleTags.clear();

                            executorActivity.setLeftSectionEnabled(true);
                            editButton.setEnabled(true);

                            //new sample needed: go to step #2
                            if (AppConstants.HYDROLIZATION_ANALYSIS.equals(executorActivity.getCurrentAnalysis())

                                    || AppConstants.HYDROLIZATION_ANALYSIS_ALT.equals(executorActivity.getCurrentAnalysis())
                                    ) {
                                mPager.setVisibility(View.GONE);

                                displayHydrolizationScreen();
                                FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");
                            }

                            // The assignment keeps currentPosition and the pager in step. It jumps
                            // back to page index 2, so pages 0 and 1 are not repeated for later
                            // samples.
                            mPager.setCurrentItem(currentPosition = 2);

                            ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_1_7));

                            //can now blank
                            alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                            alert2.show();

                        } else {
                            noMoreSamples();
                        }

                    } else {
                        //go to the next step
                        mPager.setCurrentItem(++currentPosition);
                    }

                    // The status shows the label of the sample now in progress; it is skipped when
                    // the index is past the names list or the label is empty.
                    if (currentCalibrationSampleNames.size() > analyzedSamples) {

                        String sampleLabel = currentCalibrationSampleNames.get(analyzedSamples);

                        if (!"".equals(sampleLabel)) {
                            ((ExecutorActivity) getActivity()).setLeftSectionStatus(sampleLabel);

                        }
                    }

                    // The state is saved again after the move, so the stored position matches the
                    // page shown.
                    saveState();
                }
        } else //PARALLEL EXECUTION
        {

            FileLogger.debug("NumericalAnalysisRootFragment", "In goToNextPage parallel execution and currentPosition = " + currentPosition);

            // if first step was still in progress
            if (currentPosition == 0) {
                mPager.setCurrentItem(++currentPosition);
            } else
                //if number of samples wasn't set yet
                if (samplesNumber == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    if (currentPosition == 1) { //2nd step
                        samplesNumberSet = true;

                        //can now blank
                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                        alert2.show();
                    }
                    if (currentPosition == 3) { //4th step
                        sampleStartingTimestamp = System.currentTimeMillis();
                        FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();

                        ((ExecutorActivity) getActivity()).setLeftSectionColor(0);
                    }
                    // Parallel A1 pass: the pager stays on page 4 and each call handles one
                    // sample; it only advances once analyzedSamples reaches samplesNumber.
                    if (currentPosition == 4) { //5th step
                        if (analyzedSamples < samplesNumber) {
                            sampleStartingTimestamp = System.currentTimeMillis();
                            FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                            saveState();
                        }

                        if (!executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS
                        )

                        ) {
                            if (analyzedSamples < samplesNumber) {
                                int samplesAlreadyAnalyzed = analyzedSamples < 0 ? 0 : analyzedSamples;

                                // The previous sample is stored only when a new one replaces it,
                                // and the last one is stored in the else branch, so each sample is
                                // added once.
                                if (currentCalibrationSample != null) {
                                    calibrationSamples.add(currentCalibrationSample);
                                }

                                //build sample structures
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(samplesAlreadyAnalyzed), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();

                            } else {
                                ((ExecutorActivity) getActivity()).setLeftSectionColor(android.graphics.Color.WHITE);

                                if (currentCalibrationSample != null) {
                                    calibrationSamples.add(currentCalibrationSample);
                                }

                                mPager.setCurrentItem(++currentPosition);

                            }
                        } else {
                            if (currentCalibrationSample != null) {
                                currentCalibrationSample.computeAMean();

                                currentCalibrationSample.computeA2MinusA1Mean370();

                            }

                            if (analyzedSamples < samplesNumber) {
                                currentCalibrationSample = calibrationSamples.get(analyzedSamples);

                                //reset some sample-related variables
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();

                            } else {
                                ((ExecutorActivity) getActivity()).setLeftSectionColor(android.graphics.Color.WHITE);

                                //update numerical analysis step 8
                                if (numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }

                                mPager.setCurrentItem(++currentPosition);

                            }
                        }
                    } else {
                        // if last but 2 step (parallel) was still in progress
                        if (currentPosition == NUM_PAGES - 3) {
                            sampleStartingTimestamp = System.currentTimeMillis();
                            FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                            saveState();

                            // setting control variable and moving to next fragment
                            analyzedSamples = 0;
                            computingA2Values = true;

                            //get first sample for A2 calculus
                            currentCalibrationSample = calibrationSamples.get(0);

                            // In this branch serialExecution is false and computingA2Values has
                            // just been set to true, so only the IBU test decides whether the
                            // batch and tags are restored.
                            if (!executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS
                            )

                                    && !serialExecution
                                    && computingA2Values
                            ) {
                                //search sample result in activity, to get save data
                                StepResult result = executorActivity.findFragmentResult(currentCalibrationSample.getSampleId(), getBlockId());
                                final String batch = result.getBatch();
                                currentSampleBatch = batch;

                                final ArrayList<SampleTag> tags = result.getTags();
                                currentCalibrationSampleTags = tags;
                            }

                            mPager.setCurrentItem(++currentPosition);
                        } else {
                            // if last but 1 step (parallel) was still in progress
                            if (currentPosition == NUM_PAGES - 2) {
                                sampleStartingTimestamp = System.currentTimeMillis();
                                FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                                saveState();

                                if (analyzedSamples < samplesNumber) {
                                    // saving result of currently analyzed sample
                                    if (currentCalibrationSample != null) {

                                        if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis()
                                        )) {
                                            currentCalibrationSample.computeAMean();

                                            currentCalibrationSample.computeA2MinusA1Mean370();

                                        } else {
                                            currentCalibrationSample.computePhRatio(phConstant);

                                        }

                                    }

                                    // The index comes from analyzedSamples, which is advanced
                                    // outside this method; it must stay below
                                    // calibrationSamples.size().
                                    currentCalibrationSample = calibrationSamples.get(analyzedSamples);

                                    if (!executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS
                                    )

                                            && !serialExecution &&
                                            computingA2Values) {//search sample result in activity, to get save data
                                        StepResult result = executorActivity.findFragmentResult(currentCalibrationSample.getSampleId(), getBlockId());
                                        final String batch = result.getBatch();
                                        currentSampleBatch = batch;
                                        final ArrayList<SampleTag> tags = result.getTags();
                                        currentCalibrationSampleTags = tags;
                                    }

                                } else {
                                    // saving result of currently analyzed sample
                                    if (currentCalibrationSample != null) {

                                        if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis()
                                        )) {
                                            currentCalibrationSample.computeAMean();

                                            currentCalibrationSample.computeA2MinusA1Mean370();

                                        } else {
                                            currentCalibrationSample.computePhRatio(phConstant);

                                        }

                                    }

                                    //update numerical analysis step 8
                                    if (numericalAnalysisStep8Fragment != null) {
                                        numericalAnalysisStep8Fragment.updateView();
                                    }


                                    mPager.setCurrentItem(++currentPosition);

                                }
                            }
                            //else go to the next step (normal page-by-page behavior)
                            else {
                                mPager.setCurrentItem(++currentPosition);
                            }
                        }
                    }

                    // The state is saved after every parallel move, including the ones that stay
                    // on the same page.
                    saveState();

                }
        }

    }

    public void hideViewPager() {
        mPager.setVisibility(View.GONE);
    }

    /**
     * There is no upper bound here; only the serial last-page step caps the count.
     */
    public void incrementAnalyzedSamplesNumber() {
        ++analyzedSamples;
    }

    /**
     * The dialog cannot be dismissed; its only button asks for the wavelength again.
     */
    public void noLambdaProvided() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
        );
        builder.setTitle(R.string.no_lambda_specified_for_the_composed_experiment)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForLambda();
                    }
                });

        builder.create().show();
    }


    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData analysisOutputData) {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public boolean isRecoveringAnalysis() {
        return recoverFromPastAnalysis;
    }

    public boolean isSerial() {
        // This throws NullPointerException while the execution mode is still null.
        return serialExecution;
    }

    /**
     * This reports true while the blank prompt, the progress dialog or the third alert is showing,
     * not only during a temperature update. All three must already exist.
     */
    public boolean isUpdatingRefDueToTemperature() {
        return alert2.isShowing() || progressDialog.isShowing()
                || alert3.isShowing() || updatingRefDueToTemperature;
    }

    /**
     * Each iteration takes the next name by index, so the names list needs samplesNumber entries
     * from the current count. analyzedSamples ends up raised by samplesNumber.
     */
    public void ibuParallelCreateAllCalibrationSamples() {
        for (int i = 0; i < samplesNumber; ++i) {
            int samplesAlreadyAnalyzed = analyzedSamples < 0 ? 0 : analyzedSamples;
            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(samplesAlreadyAnalyzed), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
            currentSampleBatch = "";
            currentCalibrationSampleTags.clear();
            calibrationSamples.add(currentCalibrationSample);
            incrementAnalyzedSamplesNumber();
        }
        saveState();
    }

    public void noMoreSamples() {

        // In parallel execution, move the step results of the second half into the odd positions (1, 3, 5, ...)
        if(!serialExecution && !executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
            FileLogger.debug("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: analyzedSamples = " + analyzedSamples);
            // Starts at -1 so the first += 2 yields 1, giving the odd targets 1, 3, 5, ...
            int newIndex = -1;
            for(int i = 0; i < analyzedSamples; i++) {
                newIndex += 2;
                FileLogger.debug("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: Moving stepResult " + (analyzedSamples + i) + " to " + newIndex);
                ((ExecutorActivity) getActivity()).setFragmentPair(getBlockId(), (analyzedSamples + i), newIndex);
            }
        }


        if(AppConstants.WRITE_RESULTS_FILE) {
            File f = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.EXPERIMENT_FOLDER + "/");
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, "results.txt");
            if (f.exists()) {
                f.delete();
            }

            try {
                f.createNewFile();

                if (f.exists()) {
                    FileOutputStream fOut = new FileOutputStream(f);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    // Every break leaves this labeled block early but still runs the finally
                    // below. The sample lines are written and the writer closed whichever
                    // correction branch is taken, including none.
                    WRITE_CORRECTION_PARAMETERS:
                    try {
                        // This branch is reached only when some A parameter and some D parameter
                        // are empty. If CORRECTION_STRING is also empty, no correction line is
                        // written at all, not even "No correction".
                        if ("".equals(AppConstants.CORRECTION_A1) || "".equals(AppConstants.CORRECTION_A2) || "".equals(AppConstants.CORRECTION_A3)) {
                            if ("".equals(AppConstants.CORRECTION_D1) || "".equals(AppConstants.CORRECTION_D2) || "".equals(AppConstants.CORRECTION_D3)) {
                                if ("".equals(AppConstants.CORRECTION_STRING)) {
                                    break WRITE_CORRECTION_PARAMETERS;
                                } else {
                                    try {
                                        // Characters 4 to 6 of CORRECTION_STRING are read as a
                                        // wavelength. A string that is too short or not numeric
                                        // throws, and the catch drops the correction line.
                                        if ((Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_STRING.substring(4, 7)))) == 0) {
                                            myOutWriter.append("Correction parameters: " + AppConstants.CORRECTION_STRING + "\n");
                                            break WRITE_CORRECTION_PARAMETERS;
                                        } else {
                                            myOutWriter.append("No correction\n");
                                            break WRITE_CORRECTION_PARAMETERS;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break WRITE_CORRECTION_PARAMETERS;
                                    }
                                }
                            }
                        }

                        // Reached only when all three A parameters or all three D parameters are
                        // non-empty. Any parse or substring failure below falls to the catch and
                        // writes no correction line.
                        try {
                            // Exactly 280 takes the A/D path and never the B, C or string checks.
                            // Any other lambda skips the A set.
                            if ((Float.compare(280f, lambda)) == 0) {
                                if ("".equals(AppConstants.CORRECTION_D1) || "".equals(AppConstants.CORRECTION_D2) || "".equals(AppConstants.CORRECTION_D3)) {
                                    if (!"".equals(AppConstants.CORRECTION_A1) && !"".equals(AppConstants.CORRECTION_A2) && !"".equals(AppConstants.CORRECTION_A3)) {
                                        // The first three characters give the parameter's
                                        // wavelength, and characters 3 to 9 give its numeric
                                        // value.
                                        if (Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_A1.substring(0, 3))) == 0) {
                                            myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_A1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_A2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_A3.substring(3, 10)) + "\n");
                                            break WRITE_CORRECTION_PARAMETERS;
                                        } else {
                                            break WRITE_CORRECTION_PARAMETERS;
                                        }
                                    } else {
                                        break WRITE_CORRECTION_PARAMETERS;
                                    }
                                } else if (Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_D1.substring(0, 3))) == 0) {
                                    myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_D1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D3.substring(3, 10)) + "\n");
                                    break WRITE_CORRECTION_PARAMETERS;
                                } else {
                                    break WRITE_CORRECTION_PARAMETERS;
                                }
                            } else if (!"".equals(AppConstants.CORRECTION_B1) && Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_B1.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_B1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_B2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_B3.substring(3, 10)) + "\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else if (!"".equals(AppConstants.CORRECTION_C1) && Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_C1.substring(0, 3))) == 0) {
                                // The C set writes only two parameters.
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_C1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_C2.substring(3, 10)) + "\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else if (!"".equals(AppConstants.CORRECTION_D1) && Float.compare(lambda, Float.parseFloat(AppConstants.CORRECTION_D1.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(AppConstants.CORRECTION_D1.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D2.substring(3, 10)) + ", " + Float.parseFloat(AppConstants.CORRECTION_D3.substring(3, 10)) + "\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else if ("".equals(AppConstants.CORRECTION_STRING)) {
                                myOutWriter.append("No correction\n");
                                break WRITE_CORRECTION_PARAMETERS;
                            } else {
                                // If no parameter set matches, the CORRECTION_STRING wavelength
                                // decides between printing the string and "No correction".
                                if (lambda == Float.parseFloat(AppConstants.CORRECTION_STRING.substring(4, 7))) {
                                    myOutWriter.append("Correction parameters: " + AppConstants.CORRECTION_STRING + "\n");
                                    break WRITE_CORRECTION_PARAMETERS;
                                } else {
                                    myOutWriter.append("No correction\n");
                                    break WRITE_CORRECTION_PARAMETERS;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        for (int i = 0; i < calibrationSamples.size(); ++i) {
                            CalibrationSample s = calibrationSamples.get(i);
                            // A sample with no matching equation gets an empty result rather than
                            // failing.
                            String equation = equations.size() > i? equations.get(i) : "";

                            String text = "";
                            // One line per replicate. The corrected and A2 lists are read at the
                            // same index, so they must be at least as long as the A1 list.
                            for(int j = 0; j < s.getA1Values().size(); ++j) {
                                text += s.getSampleId() + " (" + (j + 1) + "); A1 = " + s.getA1Values().get(j) + "; A1_corrected = " + s.getCorrectedA1Values().get(j) + "; A2 = " + s.getA2Values().get(j) + "; A2_corrected = " + s.getCorrectedA2Values().get(j) + "; A2 - A1 = " + s.getAMean() + "\n";
                                // After the last replicate the wavelength and result are added.
                                // The extra newline between samples, plus the one at 150, leaves a
                                // blank line between samples. A sample with no A1 values writes
                                // only a newline.
                                if(j == (s.getA1Values().size() - 1)) {
                                    text += "lambda = " + s.getWavelength() + "\nResult: " + equation;
                                    if(i < (calibrationSamples.size() - 1)) {
                                        text += "\n";
                                    }
                                }
                            }
                            myOutWriter.append(text + "\n");
                        }
                        myOutWriter.close();
                        fOut.close();
                    }
                } else {
                    FileLogger.error("NumericalAnalysisRootFragment", "Cannot create results file!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.error("NumericalAnalysisRootFragment", "ERROR " + e.getMessage());
            }
        }

        // saveData runs off the UI thread. The non-cancelable dialog keeps the user from acting
        // until onPostExecute, which runs on the UI thread, advances the step.
        new AsyncTask<Void, Void, Void>() {
            // Separate from the field of the same name; only this task's dialog is shown and
            // dismissed.
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                progressDialog.setTitle(executorActivity.getString(R.string.processing_results) + ", " + executorActivity.getString(R.string.saving_data));
                progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                // display only if not finishing
                if (!executorActivity.isFinishing()) {
                    try {
                        progressDialog.show();
                    }
                    catch (Exception e) {
                        FileLogger.error("NumericalAnalysisRootFragment", "Error displaying the dialog");
                    }
                }
            }
            @Override
            protected Void doInBackground(Void... params) {
                numericalAnalysisStep8Fragment.saveData();
                return null;
            }
            @Override
            protected void onPostExecute(Void param) {
                readValues = "";

                // Called before dismissing, so the next step starts even if dismissal fails.
                goToNextStep(true);
                FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep from AsyncTask");

                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    FileLogger.error("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                }
            }
        }.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cached activity is used by noMoreSamples and the dialog, so it must be set before
        // noMoreSamples runs.
        executorActivity = (ExecutorActivity)getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(
                R.layout.numerical_analysis_root_fragment, container, false);


        datasource = new MainDbDataSource(getActivity());

        FileLogger.debug("NumericalAnalysisRootFragment","I am NumericalAnalysisRootFragment and params = " + params);
        // Both fields refer to this fragment.
        fragment = numericalAnalysisRootFragment = this;

        // The calibration data must parse to a JSON object that holds a string flow_id.
        String json = executorActivity.getCalibrationData();
        JsonParser parser = new JsonParser();
        JsonObject calibrationObject = parser.parse(json).getAsJsonObject();
        flowId = calibrationObject.has("flow_id") ? calibrationObject.getAsJsonPrimitive("flow_id").getAsString() : flowId;
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // AppConstants.defaultParallelAnalysis is used when the preference has never been
        // written.
        boolean showParallelAnalysis = sharedPref.getBoolean(getString(R.string.enable_parallel_analysis_shared_pref), AppConstants.defaultParallelAnalysis);

        // With the option off, the run is always serial and the chooser is never shown.
        if (!showParallelAnalysis) {
            // avoids user to choose between serial or parallel analysis
            serialExecution = true;
            executorActivity.setFragmentMessage("S");
        }

        // NUM_PAGES is static, so every instance shares it, and it is rewritten here each time the
        // view is created. IBU uses 7 pages, or 6 when a parallel run is recovered; every other
        // analysis uses 9.
        if (executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS)) {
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
        builder1.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert1 = builder1.create();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setMessage(R.string.check_cuvette_holder_is_empty).setTitle(R.string.alert).setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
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
                        if (AppConstants.ledManagementEnabled || ((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppConstants.ANALYSIS_ETHANOL)) {
                            // turns on all LEDs
                            AppConstants.prepareLedManagement(getActivity());

                            for (int ledId = 0; ledId < AppConstants.ledCount; ledId = ledId + 1) {
                                // This local params shadows the field, so the block parameters are
                                // not touched.
                                HashMap<String, String> params = new HashMap<String, String>();
                                String parameterID = "" + ledId;
                                params.put("parameter_id", parameterID);
                                NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", params, null, classId);
                            }
                        } else {
                            // get spectrum
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, classId);
                        }
                    }
                });
        alert2 = builder2.create();

        AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
        builder3.setMessage(R.string.if_there_was_a_cuvette_put_it_back_in).setTitle(R.string.alert).setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert3.dismiss();
                        updatingRefDueToTemperature = false;
                    }
                });
        alert3 = builder3.create();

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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                                new AlertDialog.Builder(getActivity()).setCancelable(false)
                                        .setTitle(getActivity().getResources()
                                                .getString(R.string.analysis_back_title))
                                        .setMessage(getActivity().getResources()
                                                .getString(R.string.confirm_stop_timers))
                                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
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
                                        .setNegativeButton(getActivity().getResources()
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
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        Snackbar snackbar = Snackbar
                                .make(containerRL,
                                        R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        View snackbarView = snackbar.getView();
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        // The snackbar text is forced to white.
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                String analysisCode = ((ExecutorActivity) getActivity()).getQrCodeContent().split("\\|")[1];
                String flowValues = AppConstants.getFlowJson(calibrationObject.getAsJsonPrimitive("flow_id").getAsString());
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
                        if (analysisCode.equals(AppConstants.PH_ANALYSIS)) {
                            // getting the pH specific constant
                            phConstant = Float.parseFloat(
                                    calibrationObject.getAsJsonPrimitive("const").getAsString());
                        }
                        // pH and IBU read the same "const" key. For IBU the raw string is also
                        // passed to the activity.
                        if (analysisCode.equals(AppConstants.IBU_ANALYSIS)) {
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
                                                calibrationGrade = calibrationFunction.getFunctionGrade();
                                                calibrationEquationParameters = calibrationFunction.getFunctionParameters();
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
                                                calibrationGrade = calibrationFunction.getFunctionGrade();
                                                calibrationEquationParameters = calibrationFunction.getFunctionParameters();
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
                        builder.setMessage(R.string.numerical_analysis_qr_code_error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((ExecutorActivity) getActivity()).isFragmentActive();
                                        getActivity().finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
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
                String analysisCode = ((ExecutorActivity) getActivity()).getQrCodeContent().split("\\|")[1];
                String flowValues = AppConstants.getFlowJson(calibrationObject.getAsJsonPrimitive("flow_id").getAsString());
                if (!"{}".equals(flowValues)) {
                    try {
                        // corrections read from the QR code
                        if (analysisCode.equals(AppConstants.IBU_ANALYSIS)) {
                            // getting the ibu constant
                            ibuConstant = Float.parseFloat(
                                    calibrationObject.getAsJsonPrimitive("const").getAsString());
                            executorActivity.setLastMessage(calibrationObject
                                    .getAsJsonPrimitive("const").getAsString());
                        }
                        if (analysisCode.equals(AppConstants.PH_ANALYSIS)) {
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
            // A null currentCalibrationSample or a null temperature string skips the update.
            if (AppConstants.REF_TEMPERATURE_CHECK_ENABLED
                    && currentCalibrationSample != null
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
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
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
                alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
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
                ((ExecutorActivity) getActivity()).setLeftSectionColor(0);
                // The counter never exceeds the total: with 1 of 3 analyzed it shows "2/3", and
                // with 3 of 3 it shows "3/3".
                int samplesNumber1 = (analyzedSamples + 1 <= samplesNumber) ? (analyzedSamples + 1) : samplesNumber;
                ((ExecutorActivity) getActivity()).setLeftSectionHint(samplesNumber1 + "/" + samplesNumber);
                executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
                executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());

                if (!serialExecution) {

                    if (!(serialExecution) && AppConstants.IBU_ANALYSIS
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

                    if (!(serialExecution) && AppConstants.IBU_ANALYSIS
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


    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the receivers from being registered twice across repeated resumes. onStop
        // clears it.
        if (!broadcastReceiverIsRegistered) {

            FileLogger.debug(TAG, "TESTING NOTIF. mMessageSentToBroker: REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton,
                    new IntentFilter(AppConstants.ACTION_EDIT_DATASET));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editDilutionFactor,
                    new IntentFilter(AppConstants.ACTION_EDIT_DILUTION_FACTOR));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleId,
                    new IntentFilter(AppConstants.ACTION_EDIT_SAMPLE_ID));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleName,
                    new IntentFilter(AppConstants.ACTION_EDIT_SAMPLE_NAME));

            broadcastReceiverIsRegistered = true;

            // Sent only after the receivers are registered, so a MESSAGE_DELIVERED reply can be
            // received. classId identifies this fragment as the requester.
            FileLogger.debug(TAG, "TESTING NOTIF. sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent i = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            i.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(executorActivity).sendBroadcast(i);

        }
    }

    @Override
    public void onStop() {

        FileLogger.debug(TAG, "TESTING: In onStop");
        // Unregisters only what onResume registered, and does so before super.onStop.
        if (broadcastReceiverIsRegistered) {
            FileLogger.debug(TAG, "TESTING NOTIF. mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleId);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleName);

            broadcastReceiverIsRegistered = false;
        }
        super.onStop();
    }

    /**
     * Handles the values read by the smart device and moves on, re-acquiring the REF first when needed.
     * @param values the read values
     */
    public void receivedReadValues(String values) {

        FileLogger.debug(TAG, "TEST_SKIP_WARMUP : in receivedReadValues (Received new values from the Smart device)");
        this.readValues = values;

        // REF re-acquisition is considered only with temperature compensation. Without it, every
        // reading advances straight to the next step and page.
        if (AppConstants.temperatureCompensationEnabled) {


            // In a serial analysis, differing A1 and A2 counts mean that A2 values were just received

            int valuesReceivedForCurrentStep = 1;

            // Unequal A1 and A2 counts mark this reading as A2, but only in a serial analysis.
            // Outside a serial analysis every reading is handled as A1. currentCalibrationSample
            // must be set before values arrive.
            if(currentCalibrationSample.getA1Values().size() !=
                    currentCalibrationSample.getA2Values().size()  && isSerial()) {
                valuesReceivedForCurrentStep = 2; /* just received A2 */
            }

            if(valuesReceivedForCurrentStep == 2) {



                FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Received A2 values. Checking if the REF" +
                        " has to be re-acquired" +
                        " (currentSampleRefValues = " + currentSampleRefValues + ")");
                // Re-acquire REF when T2 differs too much from the T2 at which the ref was taken



                Float currentT2;
                Float previousT2;
                boolean reAcquireRef = false;
                // Both temperatures must be present and not the "not available" text before
                // parsing, otherwise parseFloat would throw.
                if (!"".equals(temperatureT2WhenRefWasTaken) &&
                        !getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken) &&
                        !"".equals(AppConstants.temperature2) &&
                        !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                    /* If both values exist, we will compare them and determine based on this if
                    ref should be acquired again */

                    previousT2 = Float.parseFloat(temperatureT2WhenRefWasTaken);
                    currentT2 = Float.parseFloat(AppConstants.temperature2);

                    // Example: REF taken at 22.0, now 23.5, diff 1.5. With a threshold of 1.0 the
                    // REF is acquired again.
                    float diff = Math.abs(previousT2-currentT2);
                    float diffThreshold = AppConstants.temperatureThreshold;

                    // A difference exactly equal to the threshold does not trigger a new REF. A
                    // NaN difference compares greater and does trigger one.
                    if (Float.compare(diff, diffThreshold) > 0) {

                        // if the difference between current to T2 and the T2 at which the previous
                        // ref was taken is above the threshold, must acquire ref again
                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Current temperature T2: " + AppConstants.temperature2
                                + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is "
                                + diff + " and is bigger than the threshold " + diffThreshold + " so the ref has to be updated");

                        reAcquireRef = true;

                    } else {
                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Temperature T2 did not change much, no need to re-acquire : " +
                                "the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is "
                                + diff + " and is not bigger than the threshold " + diffThreshold);
                    }

                } else {
                    /* Without both temperatures, the REF is re-acquired only when there are no ref values for the current sample */

                    reAcquireRef = "".equals(currentSampleRefValues);



                    if(reAcquireRef) {
                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP: currentSampleRefValues is empty string, re-acquiring REF");


                    } else {

                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP : No need to re-aquire REF for A1," +
                                " using the one of A1 beacuse temp T2 did not change much");
                    }



                }


                // reaquire ref
                if(reAcquireRef) {

                    // Set before reAcquireRef is called, so the flag is already true when the REF
                    // request goes out.
                    a2RefAcquiringNow = true;

                    FileLogger.debug(TAG, "Asking for REF step 7 (ref for A2 reading)");
                    FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Calling reAcquireRef (2)");
                    reAcquireRef();
                    FileLogger.debug(TAG, "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A2");

                } else {
                    // Samples are counted here only outside a serial analysis.
                    if (!isSerial()) incrementAnalyzedSamplesNumber();
                    goToNextStep(false);
                    goToNextPage();
                }

            } else {
                FileLogger.debug(TAG, "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A1, calling gotoNextPage");
                if (!isSerial()) incrementAnalyzedSamplesNumber();
                goToNextStep(false);
                goToNextPage();
            }



        } else {
            if (!isSerial()) incrementAnalyzedSamplesNumber();
            goToNextStep(false);
            goToNextPage();
        }

    }

    /**
     * Computes absorbance for one kinetics reading, appends it to the sample's results file and
     * writes the full series to a new numbered file. Empty values do nothing.
     */
    public void receivedReadValuesForKinetics(String values, long timestamp) {
        String oldValues = values;
        try {

            if (!"".equals(values)) {

                String newValues;
                // Exactly one comma is read as a decimal comma, so "120,1234" becomes "120.1234".
                // Any other count is kept unchanged as a comma separated list.
                if (values.split(",").length == 2) {
                    //convert 120,1234 to 120.1234

                    newValues = values.split(",")[0] + "." + values.split(",")[1];


                } else {

                    newValues = oldValues;
                }

                String sampleName = currentCalibrationSample.getSampleId();

                StepResult stepResult = new StepResult(spectrumType, newValues,
                        sampleName, getBlockId(), "READ_SAMPLE_BLOCK", currentSampleBatch, "", -1, currentCalibrationSample.getLabel(),
                        currentCalibrationSample.getNotes(), -1, System.currentTimeMillis(), "", AppConstants.TEMPERATURE_T1_LABEL, "", AppConstants.temperature2,
                        -1, -1);

                for (SampleTag t : currentCalibrationSampleTags) {
                    stepResult.addTag(t);
                }

                FileLogger.debug(TAG, "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + getBlockId());

                File dataFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.DATA_FOLDER);
                File kineticsFolder = new File(AppConstants.STORAGE_ROOT + AppConstants.DATA_FOLDER + AppConstants.kineticsFolderName + "/");



                SharedPreferences preferences = this.getActivity().getSharedPreferences(
                        this.getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                // The defaults 250, 1, 25 and true apply only when the preference has never been
                // stored.
                float exposition = preferences.getFloat(this.getActivity().getResources().getString(R.string.exposition_shared_pref),
                        250.0f);
                int filter = preferences.getInt(this.getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = preferences.getInt(this.getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = preferences.getBoolean(this.getActivity().getResources().getString(R.string.gain_shared_pref), true);

                // LED values default to 0 when unset.
                String led1 = "" + preferences.getInt("led1", 0);
                String led2 = "" + preferences.getInt("led2", 0);
                String led3 = "" + preferences.getInt("led3", 0);
                String led4 = "" + preferences.getInt("led4", 0);
                String led5 = "" + preferences.getInt("led5", 0);
                String led6 = "" + preferences.getInt("led6", 0);
                String led7 = "" + preferences.getInt("led7", 0);
                String led8 = "" + preferences.getInt("led8", 0);
                String led9 = "" + preferences.getInt("led9", 0);
                String led10 = "" + preferences.getInt("led10", 0);
                String led11 = "" + preferences.getInt("led11", 0);
                String led12 = "" + preferences.getInt("led12", 0);

                String experimentInfo = "experiment name: " + executorActivity.getFragmentId() + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: " + (filter) + "\n" +
                        "average: " + (average) + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "Name: " + sampleName + " (seconds passed since the timer started: " + timestamp + ")" + "\n";



                String fileName;
                String resultsFileName;
                // The folders are created only when saving to file is enabled, and the writing
                // below uses the same condition.
                if (AppConstants.SAVE_FILES_ENABLED && !dataFolder.exists()) {
                    dataFolder.mkdirs();
                }

                if (AppConstants.SAVE_FILES_ENABLED && !kineticsFolder.exists()) {
                    kineticsFolder.mkdirs();
                }

                indexForCurrentFile++;

                // intensities of the sample just read
                ArrayList<Float> readSampleValues = new ArrayList<>();
                for (String value : stepResult.getReadValues().split(",")) {
                    readSampleValues.add(Float.parseFloat(value));
                }


                /* The dark and ref intensities are taken once from the executor's step results */
                if (darkIntensities == null && refIntensities == null) {


                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<Float> currentRefIntensities = new ArrayList<>();
                    for (StepResult result : ((ExecutorActivity)getActivity()).getStepResults()) {

                        // Every dark result is appended to the same list, so the average below
                        // covers all dark readings together.
                        if (result.getX().equals(NetworkCommUtils.spectrumTypeDark)) {

                            String[] darkValuesStringArray = result.getReadValues().split(",");
                            for (String value : darkValuesStringArray) {
                                darkIntensities.add(Float.parseFloat(value));
                            }
                        } else if (result.getX().equals(NetworkCommUtils.spectrumTypeRef)) {


                            String[] refValuesStringArray = result.getReadValues().split(",");
                            for (String value : refValuesStringArray) {
                                refIntensities.add(Float.parseFloat(value));
                            }
                        }
                    }

                    // calculate average darkFloatValue
                    float darkValuesSum = 0;
                    for (int index=0; index<darkIntensities.size(); index++) {
                        darkValuesSum += darkIntensities.get(index);

                    }
                    // Example: dark 10, 12, 14 gives 36 / 3 = 12. With no dark result this is 0 /
                    // 0, which gives NaN.
                    darkAverageValue = darkValuesSum / darkIntensities.size();
                }


                //make the file name of sample named samplename

                String algo;

                // Uses the same A1/A2 rule as receivedReadValues, but without the serial check.
                // Spaces in the sample name become underscores, for example "My sample" becomes
                // "My_sample".
                if (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()) {
                    algo = "A1";
                    fileName = AppConstants.SAMPLE_FILE_PREFIX + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                    resultsFileName = "results_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                } else {
                    algo = "A2";
                    fileName = AppConstants.SAMPLE_FILE_PREFIX + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                    resultsFileName = "results_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                }



                // The first candidate name uses the "_1" suffix.
                File touchFile = new File(kineticsFolder, fileName + "_1" + ".txt");



                // index of the nearest wavelength
                int nearestMonitoredLambdaIndex = AppConstants.findLambdaIndex(lambda);

                String resultHeader =  "experiment name: " + executorActivity.getFragmentId() + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: " + (filter) + "\n" +
                        "average: " + (average) + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "sample name: " + sampleName  + "\n" +
                        "lambda: " + AppConstants.getWavelengths().get(nearestMonitoredLambdaIndex) +  "\n" +
                        "-------------------------" + "\n" +
                        "SECONDS, ABSORBANCE" + "\n" +
                        "-------------------------" + "\n";



                ArrayList<Float> absorbanceData = new ArrayList<>();

                // intensities of the ref stored in currentSampleRefValues
                ArrayList<Float> readRefValues = new ArrayList<>();


                // get the read values
                String[] refValuesStringArray;

                // The REF comes from currentSampleRefValues, not from refIntensities. An empty
                // string splits to one empty element, parseFloat throws, and the outer catch skips
                // the whole reading.
                refValuesStringArray = currentSampleRefValues.split(",");


                for (String value : refValuesStringArray) {
                    readRefValues.add(Float.parseFloat(value));
                }

                // absorbance = log10((ref - dark) / (sample - dark)), 0 when either difference is not positive
                for (int index = 0; index < darkIntensities.size(); index++) {
                    float refMinusDark;
                    float sampleValue;
                    float darkValue;
                    // Chooses between a per-wavelength dark and the single averaged dark. The
                    // preference is read again for every index.
                    if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            AppConstants.defaultDarkRefresh)) {
                        refMinusDark = readRefValues.get(index) - darkIntensities.get(index);
                        sampleValue = readSampleValues.get(index);
                        darkValue = darkIntensities.get(index);
                    } else {
                        refMinusDark = readRefValues.get(index) - darkAverageValue;
                        sampleValue = readSampleValues.get(index);
                        darkValue = darkAverageValue;
                    }
                    float sampleMinusDark = sampleValue - darkValue;
                    float absorbance;
                    if (refMinusDark > 0 && sampleMinusDark > 0) {
                        absorbance = (float) Math.log10(refMinusDark / sampleMinusDark);
                    } else {
                        absorbance = 0;
                    }
                    absorbanceData.add(absorbance);
                }


                if (AppConstants.SAVE_FILES_ENABLED) {
                    File resultFile = new File(kineticsFolder, resultsFileName + ".txt");

                    boolean resultFileDoesNotExist = false;
                    if (!resultFile.exists()) resultFileDoesNotExist = true;

                    if (resultFileDoesNotExist) {
                        resultFile.createNewFile();
                    }


                    // Opened in append mode so each reading adds one line. The header is written
                    // only when the file was just created.
                    FileOutputStream fOutResult = new FileOutputStream(resultFile, true);

                    OutputStreamWriter myOutWriterResult = new OutputStreamWriter(fOutResult);

                    if (resultFileDoesNotExist) myOutWriterResult.append(resultHeader);

                    // if the first touch file already exists, increase the number until a free name is found
                    if (touchFile.exists()) {
                        int touchFileIndex = 2;
                        boolean touchFileNameIsAvailable = false;
                        while(!touchFileNameIsAvailable) {
                            if (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()) {
                                algo = "A1";
                                fileName = AppConstants.SAMPLE_FILE_PREFIX + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_") + "_" + touchFileIndex;
                            } else {
                                algo = "A2";
                                fileName =  AppConstants.SAMPLE_FILE_PREFIX + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_") + "_" + touchFileIndex;
                            }
                            touchFile = new File(kineticsFolder, fileName + ".txt");
                            if (!touchFile.exists()) {
                                touchFileNameIsAvailable = true;
                            } else {
                                touchFileIndex++;
                            }
                        }
                    } else {
                        touchFile = new File(kineticsFolder, fileName + "_1" + ".txt");
                    }

                    OutputStreamWriter myOutWriter = null;
                    try {
                        touchFile.createNewFile();

                        FileLogger.debug(TAG, "oooooooooooooooooo KINETICS: " + touchFile.getName() + " ; seconds passed since the timer started: " + timestamp);


                        FileOutputStream fOut = new FileOutputStream(touchFile);

                        myOutWriter = new OutputStreamWriter(fOut);

                        myOutWriter.append(experimentInfo);

                        ArrayList<Float>[] absorbanceSeries = AppConstants.computeCorrection(AppConstants.getLambdas(executorActivity), absorbanceData);

                        for (int index = 0; index < absorbanceSeries[1].size(); index++) {
                            myOutWriter.append(absorbanceSeries[1].get(index) + "\n");
                        }





                        // nearestMonitoredLambdaIndex must fall inside absorbanceSeries[1], or get
                        // throws and the reading is lost.
                        float valueAtMonitoredLambda = absorbanceSeries[1].get(nearestMonitoredLambdaIndex);
                        FileLogger.debug(TAG, "oooooooooooooooooooooooooooooo KINETICS: " + "Appending to " + resultFile.getName() + " : " +
                                (timestamp) +
                                "," + valueAtMonitoredLambda +
                                        " (lambda = " + lambda + " ; nearestLambdaIndex = " + nearestMonitoredLambdaIndex + " ; valueAtMonitoredLambda = " + valueAtMonitoredLambda + ")");
                        // One line per reading, as seconds,absorbance at the monitored index, for
                        // example "30,0.4521".
                        myOutWriterResult.append((timestamp) +
                        "," + valueAtMonitoredLambda + "\n");


                        myOutWriterResult.close();
                        fOutResult.close();

                        myOutWriter.close();
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        AppConstants.closeQuietly(myOutWriterResult);
                        AppConstants.closeQuietly(myOutWriter);
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void recoverPartialAnalysis(String stringState) {
        super.recoverPartialAnalysis(stringState);
        FileLogger.debug("NumericalAnalysisRootFragment","------------ Recovering status...");

        JsonObject root = new JsonParser().parse(stringState).getAsJsonObject();
        JsonObject state = root.getAsJsonObject("state");
        JsonObject blockState = state.getAsJsonObject(classId);
        if (blockState!=null) {

            // These keys are required. JsonObject.get returns null for an absent key, so a save
            // lacking any of them ends recovery with an exception part way through.
            samplesNumber = Integer.parseInt((blockState.get("samplesNumber").getAsString()));
            analyzedSamples = Integer.parseInt((blockState.get("analyzedSamples").getAsString()));
            currentPosition = Integer.parseInt((blockState.get("currentPosition").getAsString()));
            samplesNumberSet = blockState.get("samplesNumberSet").getAsString().equals("true");
            lambda = Float.parseFloat((blockState.get("lambda").getAsString()));
            firstTimerDuration = Integer.parseInt((blockState.get("firstTimerDuration").getAsString()));
            secondTimerDuration = Integer.parseInt((blockState.get("secondTimerDuration").getAsString()));
            measureUnit = (blockState.get("measureUnit").getAsString());
            lowerThreshold = Float.parseFloat((blockState.get("lowerThreshold").getAsString()));
            upperThreshold = Float.parseFloat((blockState.get("upperThreshold").getAsString()));
            stringResourceTitle = blockState.get("stringResourceTitle").getAsString();
            calibrationGrade = Integer.parseInt(blockState.get("calibrationGrade").getAsString());
            calibrationEquationParameters = blockState.get("calibrationEquationParameters").getAsString();
            calibrationVersion = Integer.parseInt(blockState.get("calibrationVersion").getAsString());
            step5Title = blockState.get("step5Title").getAsString();
            step2Title = blockState.get("step2Title").getAsString();
            molecule = blockState.get("molecule").getAsString();
            currentSampleRefValues = blockState.get("currentSampleRefValues").getAsString();
            // Optional keys are read only when present. When absent, the field keeps whatever
            // value it already had.
            if (blockState.has("minTemperature1")) {
                minTemperature1 = blockState.get("minTemperature1").getAsString();
            }
            if (blockState.has("maxTemperature1")) {
                maxTemperature1 = blockState.get("maxTemperature1").getAsString();
            }
            if (blockState.has("minTemperature2")) {
                minTemperature2 = blockState.get("minTemperature2").getAsString();
            }
            if (blockState.has("maxTemperature2")) {
                maxTemperature2 = blockState.get("maxTemperature2").getAsString();
            }
            if (blockState.has("minBattery")) {
                minBattery = blockState.get("minBattery").getAsString();
            }
            if (blockState.has("maxBattery")) {
                maxBattery = blockState.get("maxBattery").getAsString();
            }
            if (blockState.has("interruptedAndResumed")) {
                interruptedAndResumed = blockState.get("interruptedAndResumed").getAsInt();
            }
            if (blockState.has("currentSessionId")) {
                // Recovery overwrites the shared session id so that later saves keep storing the
                // same id.
                AppConstants.sessionId = blockState.get("currentSessionId").getAsString();
                FileLogger.debug("NumericalAnalysisRootFragment","SESSION_ID: set session id (when analysis recovered in NumericalAnalysisRootFragment) to "+AppConstants.sessionId);
            }
            if (blockState.has("ethanolHandlingMethod")) {
                ethanolHandlingMethod = blockState.get("ethanolHandlingMethod").getAsString();
            }


            // a decimal comma is turned into a decimal point
            if (currentSampleRefValues.split(",").length==2) {
                // Only a value with exactly one comma is converted, so "1,5" becomes "1.5".
                // "1,5,2" splits into three parts and is left as is. "1," splits into one part,
                // because split drops trailing empty strings, and is also left as is.
                currentSampleRefValues = currentSampleRefValues.replace(",",".");
            }



            // The full generic type is needed because of erasure. Without it Gson could not know
            // the element class, so list items would not come back as CalibrationSample.
            Type calibrationSamplesType = new TypeToken<ArrayList<CalibrationSample>>(){}.getType();
            Type calibrationSampleType = new TypeToken<CalibrationSample>(){}.getType();
            Type stringsType = new TypeToken<ArrayList<String>>(){}.getType();
            Gson gson = new Gson();
            // saveState stores each list as a JSON string inside the state, so it is read with
            // getAsString and then parsed a second time by Gson.
            calibrationSamples = gson.fromJson(blockState.get("calibrationSamples").getAsString(), calibrationSamplesType);
            currentCalibrationSample = gson.fromJson(blockState.get("currentCalibrationSample").getAsString(), calibrationSampleType);
            equations = gson.fromJson(blockState.get("equations").getAsString(), stringsType);
            currentCalibrationSampleNames= gson.fromJson(blockState.get("currentCalibrationSampleNames").getAsString(), stringsType);



            // The current sample is saved apart from the list, so after parsing it is a separate
            // object from the list entry with the same id. That entry is replaced with it so both
            // names refer to one instance and later edits reach the list as well.
            if (currentCalibrationSample!=null && currentCalibrationSample.getSampleId()!=null) {
                for (int i=0;i<calibrationSamples.size();i++) {
                    if (calibrationSamples.get(i).getSampleId().equals(currentCalibrationSample.getSampleId())) {
                        calibrationSamples.set(i,currentCalibrationSample);
                        break;
                    }
                }
            }


            materialsLabelsResources = gson.fromJson(blockState.get("materialsLabelsResources").getAsString(), stringsType);
            materialImagesResources = gson.fromJson(blockState.get("materialImagesResources").getAsString(), stringsType);
            step2ImagesResources = gson.fromJson(blockState.get("step2ImagesResources").getAsString(), stringsType);
            step5ImagesResources = gson.fromJson(blockState.get("step5ImagesResources").getAsString(), stringsType);
            step5LabelsResources = gson.fromJson(blockState.get("step5LabelsResources").getAsString(), stringsType);

            computingA2Values = blockState.get("computingA2Values").getAsBoolean();


            // serialExecution is tri-state, with null meaning no choice made yet. saveState writes
            // null as JSON null, so null survives a save and reload.
            if (blockState.get("serialExecution").isJsonNull()) {
                serialExecution = null;
            } else {
                serialExecution = blockState.get("serialExecution").getAsBoolean();
            }


            // A JSON null is restored as -1.
            if (blockState.get("sampleStartingTimestamp").isJsonNull()) {
                sampleStartingTimestamp = -1;
            } else {
                sampleStartingTimestamp = blockState.get("sampleStartingTimestamp").getAsLong();
            }


            // Refreshes the pages so they show the restored fields. It is skipped when the adapter
            // does not exist yet.
            if (mPagerAdapter!=null) {
                mPagerAdapter.notifyDataSetChanged();
            }



            currentFirstTimerValue = Integer.parseInt((blockState.get("currentFirstTimerValue").getAsString()));
            currentSecondTimerValue = Integer.parseInt((blockState.get("currentSecondTimerValue").getAsString()));

            // This is the wall-clock time in milliseconds at which saveState wrote the state.
            timestampOfLastSave = Long.parseLong(blockState.get("timestamp").getAsString());


            // This flag stays set until resetRecoverFromPastAnalysis is called.
            recoverFromPastAnalysis = true;


            // Every recovered run is marked as interrupted and resumed, whatever value was read
            // above.
            interruptedAndResumed = 1;


        } else {
            FileLogger.debug("NumericalAnalysisRootFragment","------------------ Status info not found for "+classId);
        }
    }


    public void removeSampleFromResultsStep(int position) {

        // position indexes currentCalibrationSampleNames and must be within its bounds.
        String sampleId = currentCalibrationSampleNames.get(position);
        deleteDatasetItem(sampleId);
    }


    /**
     * Nothing changes until the user confirms. Cancelling leaves every name as it was.
     */
    public void renameDatasetItem(String oldSampleId, String newSampleId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                        getString(R.string.confirm_rename_dataset_sample,oldSampleId,newSampleId))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // oldSampleId must be in currentCalibrationSampleNames. indexOf returns -1
                        // for an absent name, and set(-1, ...) throws.
                        int index = currentCalibrationSampleNames.indexOf(oldSampleId);


                        currentCalibrationSampleNames.set(index,newSampleId);


                        // Every sample carrying the old id is renamed, not only the first.
                        for (CalibrationSample cs:calibrationSamples) {
                            if (cs.getSampleId().equals(oldSampleId)) {
                                cs.setSampleId(newSampleId);
                            }
                        }

                        if (currentCalibrationSample!=null && currentCalibrationSample.getSampleId().equals(oldSampleId)) {

                            currentCalibrationSample.setSampleId(newSampleId);

                            // also update name in left layout panel
                            ((ExecutorActivity) getActivity()).setLeftSectionStatus(newSampleId);

                            // knownSampleNames holds each name at most once.
                            if (!AppConstants.sampleNames.contains(newSampleId)) {
                                AppConstants.sampleNames.add(newSampleId);
                            }
                        }


                        ((ExecutorActivity) getActivity()).setFragmentTexts(oldSampleId,newSampleId);

                        // A failure while refreshing the results view is caught so the rename is
                        // still saved and the dialog still closed.
                        try {
                            if (numericalAnalysisStep8Fragment != null) {
                                numericalAnalysisStep8Fragment.updateView();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The state is saved before the dialog closes and the page changes, so the
                        // new name is already persisted when the view moves on.
                        saveState();

                        if (datasetDialog!=null && datasetDialog.isShowing()) {
                            try {
                                datasetDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        executorActivity.setFragmentIndex(7);


                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }


    /**
     * Clears the flag that recovery sets, so that later steps stop treating the run as resumed.
     */
    public void resetRecoverFromPastAnalysis() {
        recoverFromPastAnalysis = false;
    }


    /**
     * A pH analysis computes the ratio from phConstant, and other analyses compute the means
     * instead. The sample is appended without any duplicate check, and the state is not saved
     * here, unlike saveEquation.
     */
    public void saveCalibrationSample(CalibrationSample calibrationSample) {

        if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {

            calibrationSample.computeAMean();
            calibrationSample.computeA2MinusA1Mean370();

        } else {

            calibrationSample.computePhRatio(phConstant);

        }

        calibrationSamples.add(calibrationSample);
    }


    /**
     * The equation of the sample at this position of the results list (the same position in
     * calibrationSamples), so results.txt pairs each sample with its own equation.
     */
    public void saveEquation(int position, String equation) {
        while (equations.size() <= position) {
            equations.add("");
        }
        equations.set(position, equation);

        saveState();
    }


    /**
     * Rebuilds the whole block state from the fields and stores it under classId, replacing the
     * previous entry. Any exception is logged and swallowed, so a save that fails before state.add
     * leaves the previously stored state in place.
     */
    public void saveState() {
        try {

            long timestamp = new Date().getTime();


            // Boolean.TRUE.equals treats a null serialExecution as false. The hint is 1-based:
            // with 2 of 5 samples analyzed it shows "3/5". currentCalibrationSample must be set
            // whenever this branch runs.
            if (Boolean.TRUE.equals(serialExecution) && samplesNumberSet && analyzedSamples < samplesNumber) {
                ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);

                executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
                executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());
            }


            JsonObject root = ((ExecutorActivity) getActivity()).getFragmentJson();
            JsonObject state = root.get("state").getAsJsonObject();
            JsonObject blockState = new JsonObject();


            Gson gson = new Gson();
            // Lists are stored as JSON strings rather than arrays, which is the form
            // recoverPartialAnalysis parses back.
            String calibrationSamplesJson = gson.toJson(calibrationSamples);
            String currentCalibrationSampleJson = gson.toJson(currentCalibrationSample);
            String equationsJson = gson.toJson(equations);
            String currentCalibrationSampleNamesJson = gson.toJson(currentCalibrationSampleNames);

            String materialsLabelsResourcesJson = gson.toJson(materialsLabelsResources);
            String materialImagesResourcesJson = gson.toJson(materialImagesResources);
            String step2ImagesResourcesJson = gson.toJson(step2ImagesResources);
            String step5ImagesResourcesJson = gson.toJson(step5ImagesResources);
            String step5LabelsResourcesJson = gson.toJson(step5LabelsResources);

            blockState.addProperty("timestamp", timestamp);
            blockState.addProperty("samplesNumber", samplesNumber);
            blockState.addProperty("analyzedSamples", analyzedSamples);
            blockState.addProperty("currentPosition", currentPosition);
            // Stored as the strings "true" or "false". Recovery compares against "true", so any
            // other text reads back as false.
            blockState.addProperty("samplesNumberSet", (samplesNumberSet?"true":"false"));
            blockState.addProperty("calibrationSamples", calibrationSamplesJson);
            blockState.addProperty("currentCalibrationSample", currentCalibrationSampleJson);
            blockState.addProperty("equations", equationsJson);
            blockState.addProperty("currentCalibrationSampleNames", currentCalibrationSampleNamesJson);
            blockState.addProperty("lambda", lambda);
            blockState.addProperty("firstTimerDuration", firstTimerDuration);
            blockState.addProperty("secondTimerDuration", secondTimerDuration);
            blockState.addProperty("measureUnit", measureUnit);
            blockState.addProperty("lowerThreshold", lowerThreshold);
            blockState.addProperty("upperThreshold", upperThreshold);
            blockState.addProperty("stringResourceTitle", stringResourceTitle);
            blockState.addProperty("calibrationGrade", calibrationGrade);
            blockState.addProperty("calibrationEquationParameters", calibrationEquationParameters);
            blockState.addProperty("materialsLabelsResources", materialsLabelsResourcesJson);
            blockState.addProperty("materialImagesResources", materialImagesResourcesJson);
            blockState.addProperty("step2ImagesResources", step2ImagesResourcesJson);
            blockState.addProperty("step5Title", step5Title);
            blockState.addProperty("step2Title", step2Title);
            blockState.addProperty("step5LabelsResources", step5LabelsResourcesJson);
            blockState.addProperty("step5ImagesResources", step5ImagesResourcesJson);
            // A null Boolean is written as JSON null, which recovery checks for.
            blockState.addProperty("serialExecution", serialExecution);
            blockState.addProperty("computingA2Values", computingA2Values);
            blockState.addProperty("molecule", molecule);
            blockState.addProperty("currentSampleRefValues", currentSampleRefValues);
            blockState.addProperty("currentFirstTimerValue", currentFirstTimerValue);
            blockState.addProperty("currentSecondTimerValue", currentSecondTimerValue);

            blockState.addProperty("calibrationVersion", calibrationVersion);

            blockState.addProperty("sampleStartingTimestamp", sampleStartingTimestamp);

            blockState.addProperty("minTemperature1", minTemperature1);
            blockState.addProperty("maxTemperature1", maxTemperature1);
            blockState.addProperty("minTemperature2", minTemperature2);
            blockState.addProperty("maxTemperature2", maxTemperature2);
            blockState.addProperty("minBattery", minBattery);
            blockState.addProperty("maxBattery", maxBattery);

            blockState.addProperty("interruptedAndResumed", interruptedAndResumed);

            // The global session id is saved with the block so that recovery can restore it.
            blockState.addProperty("currentSessionId", AppConstants.sessionId);

            blockState.addProperty("ethanolHandlingMethod", ethanolHandlingMethod);


            state.add(classId, blockState);
            ((ExecutorActivity) getActivity()).setFragmentJson(root);



        } catch (Exception e) {
            FileLogger.error("NumericalAnalysisRootFragment","ERROR: Could not save state: "+e.getMessage());
        }

    }


    @Override
    public void setData(AnalysisOutputData data) {

    }


    @Override
    public void setBlockId(String id) {
        this.id = id;
    }


    @Override
    public void setParams(String params) {
        this.params = params;
    }


    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }


    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }


    public void setCurrentFirstTimerValue(int val) {
        currentFirstTimerValue = val;
    }


    public void setCurrentSecondTimerValue(int val) {
        currentSecondTimerValue = val;
    }


    public void setSampleNumber(int number) {



        // Takes effect only while this page is visible and the count is not yet fixed. Otherwise
        // the call is ignored.
        if (isVisibleToUser && !samplesNumberSet) {

            samplesNumber = number;

            // This runs before the names list is cleared and refilled by addSample.
            writeXOnUnusedSlots();


            currentCalibrationSampleNames. clear();

            FileLogger.debug("NumericalAnalysisRootFragment","Setting samples number to "+number);

            addSample(samplesNumber,0);

            saveState();
        }

    }


    /**
     * Receivers are registered while the page is visible and unregistered when it is hidden. The
     * flag keeps each receiver from being registered or unregistered twice.
     */
    @Override
    public void setUserVisibleHint(boolean usrVisHint) {
        super.setUserVisibleHint(usrVisHint);

        isVisibleToUser = usrVisHint;

        FragmentActivity activity = getActivity();


        if (usrVisHint) {

            if (!broadcastReceiverIsRegistered) {

                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));


                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton, new IntentFilter(AppConstants.ACTION_EDIT_DATASET));

                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editDilutionFactor, new IntentFilter(AppConstants.ACTION_EDIT_DILUTION_FACTOR));

                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleId, new IntentFilter(AppConstants.ACTION_EDIT_SAMPLE_ID));

                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleName, new IntentFilter(AppConstants.ACTION_EDIT_SAMPLE_NAME));


                broadcastReceiverIsRegistered = true;
            }

            // The storage permissions are checked each time the page becomes visible while storage
            // access is enabled. The dialog offers only OK, which requests both permissions.
            if (activity != null && !AppConstants.hasStorageAccessDisabled()) {
                boolean readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if(!readPermission || !writePermission) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.storage_permission)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The request goes through the fragment field, which must be
                                    // set by the time OK is pressed.
                                    fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                                }
                            });

                    // Create the AlertDialog object and show it
                    builder.create().show();



                }
            }




        } else {

            if (broadcastReceiverIsRegistered) {
                FileLogger.debug("NumericalAnalysisRootFragment","TESTING NOTIF. mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");


                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleId);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleName);

                broadcastReceiverIsRegistered = false;
            }
        }
    }



    public void skipCurrentSample() {

    }


    public void specifySamplesNumber()  {

        // This is the same 1-based progress hint as in saveState, but here it does not depend on
        // serialExecution.
        if (samplesNumberSet && analyzedSamples < samplesNumber) {
            ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);

            executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
            executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());
        }

        // The bounds check skips the status update once every named sample is done. An empty name
        // also leaves the status unchanged.
        if (analyzedSamples < currentCalibrationSampleNames.size()) {
            String currentSample = currentCalibrationSampleNames.get(analyzedSamples);
            if (!"".equals(currentSample)) {
                ((ExecutorActivity) getActivity()).setLeftSectionStatus(currentSample);
            }
        }

        // !serialExecution unboxes the Boolean, so it must not be null when the analysis is
        // SPECIFY_SAMPLES_ANALYSIS. Every slot is marked "A1" only before the first sample is
        // analyzed.
        if (executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS) && !serialExecution && analyzedSamples == 0) {
            for (int i = 0; i < samplesNumber; i++) {
                ((ExecutorActivity) getActivity()).setLeftSectionDetail(i, "A1");
            }
        }

    }

	public void updateRef() {
		// waits one second off the UI thread, then decides on the main thread
		// whether the REF has to be acquired again

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... args) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged; onPostExecute still runs.
					e.printStackTrace();
				}
				return null;
			}


			@Override
			protected void onPostExecute(Void result) {
				// These checks run on the main thread after the delay, so they see the state at
				// that point, not when updateRef was called.
				if (!a2RefAcquiringNow){
					// Serial analysis with any A1 or A2 value stored keeps the current REF;
					// currentCalibrationSample must be non-null whenever isSerial() is true.
					if(isSerial() && (currentCalibrationSample.getA1Values().size() !=0 || currentCalibrationSample.getA2Values().size() !=0)){ //TODO: change with something else
						if(!isSerial()){
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureThreshold +
									" but analyis is paallel, so REF is not updated");
						}
						else{
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureThreshold +
									" degrees but A1 already read, so REF is not updated since fo A2 it's updated after its reading.");
						}
					}
					else{
						// A progress dialog in step 4 or step 7 means a sample is being read, so
						// the REF is left alone; a null step fragment counts as not reading.
						if((numericalAnalysisStep4Fragment != null && numericalAnalysisStep4Fragment.isProgressDialogShowing())
								||(numericalAnalysisStep7Fragment != null && numericalAnalysisStep7Fragment.isProgressDialogShowing()))
						{
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureThreshold +
									" degrees but the App is reading a sample, so REF is not updated");
						}
						else {
							//on main thread
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureThreshold +
									" degrees. Updating the REF...");

							if (!isUpdatingRefDueToTemperature()) {
								FileLogger.debug("NumericalAnalysisRootFragment", "Asking for REF step 8");
								// Set before reAcquireRef so a repeated updateRef while this
								// request is pending only logs.
								updatingRefDueToTemperature = true;
								FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (1)");
								reAcquireRef();
							} else {
								FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: the alert to ask the ref is already visible");
							}
						}
					}

				}else {
							FileLogger.debug("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + AppConstants.temperatureThreshold +
									" degrees but acquiring now A2 REF");
				}
			}
		}.execute();

	}


	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Null means no mode chosen yet. The first page request picks serial and reports it to
			// the activity once with "S"; later calls skip this because the field is no longer
			// null.
			if (serialExecution == null) {
				serialExecution = true;
				executorActivity.setFragmentMessage("S");
			}

			// Page count follows the mode. This runs on every page request, so it only takes
			// effect once the pager has asked for a page; getCount reads the same static.
			if (!serialExecution && AppConstants.IBU_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {
				NUM_PAGES = 6;
				FileLogger.debug("NumericalAnalysisRootFragment", "*-*-*-*-*-*-*-*-*-*-* IBUIBUIBU NUM_PAGES = " + NUM_PAGES);
			}

			// Serial T4 shows seven pages, positions 0 to 6, mapped to steps 0, 1, 2, 5, 6, 7, 8;
			// steps 3 and 4 are left out. Any other analysis uses positions 0 to 8 mapped
			// one-to-one to steps 0 to 8.
			if (serialExecution) {
				if (AppConstants.IBU_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {
					if (position == 0) {
						// Each step fragment is created on first request and cached in its field,
						// so the pager gets the same instance for a position. Every step receives
						// numericalAnalysisRootFragment as its parent.
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}
	
					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}
	
					if (position == 2) {
						if (numericalAnalysisStep2Fragment == null) {
							numericalAnalysisStep2Fragment = new NumericalAnalysisStep2Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2Fragment;
					}
	
					if (position == 3) {
						if (numericalAnalysisStep5Fragment == null) {
							numericalAnalysisStep5Fragment = new NumericalAnalysisStep5Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5Fragment;
					}
	
					if (position == 4) {
						if (numericalAnalysisStep6Fragment == null) {
							numericalAnalysisStep6Fragment = new NumericalAnalysisStep6Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep6Fragment;
					}
	
					if (position == 5) {
						if (numericalAnalysisStep7Fragment == null) {
							numericalAnalysisStep7Fragment = new NumericalAnalysisStep7Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep7Fragment;
					}
	
					if (position == 6) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}

				} else {
					if (position == 0) {
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}

					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}

					if (position == 2) {
						if (numericalAnalysisStep2Fragment == null) {
							numericalAnalysisStep2Fragment = new NumericalAnalysisStep2Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2Fragment;
					}

					if (position == 3) {
						if (numericalAnalysisStep3Fragment == null) {
							numericalAnalysisStep3Fragment = new NumericalAnalysisStep3Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep3Fragment;
					}
					if (position == 4) {
						if (numericalAnalysisStep4Fragment == null) {
							numericalAnalysisStep4Fragment = new NumericalAnalysisStep4Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep4Fragment;
					}

					if (position == 5) {
						if (numericalAnalysisStep5Fragment == null) {
							numericalAnalysisStep5Fragment = new NumericalAnalysisStep5Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5Fragment;
					}

					if (position == 6) {
						if (numericalAnalysisStep6Fragment == null) {
							numericalAnalysisStep6Fragment = new NumericalAnalysisStep6Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep6Fragment;
					}

					if (position == 7) {
						if (numericalAnalysisStep7Fragment == null) {
							numericalAnalysisStep7Fragment = new NumericalAnalysisStep7Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep7Fragment;
					}

					if (position == 8) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}
				}
			} else {
				FileLogger.debug("NumericalAnalysisRootFragment", "position = " + position);

				// Parallel execution:
				if (AppConstants.IBU_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {
					if (position == 0) {
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}
	
					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}
	
					if (position == 2) {
						if (numericalAnalysisStep2FragmentParallel == null) {
							numericalAnalysisStep2FragmentParallel = new NumericalAnalysisStep2FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2FragmentParallel;
					}
	
					if (position == 3) {
						if (numericalAnalysisStep4FragmentParallel == null) {
							numericalAnalysisStep4FragmentParallel = new NumericalAnalysisStep4FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep4FragmentParallel;
					}
	
					if (position == 4) {
						if (numericalAnalysisStep5FragmentParallel == null) {
							numericalAnalysisStep5FragmentParallel = new NumericalAnalysisStep5FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5FragmentParallel;
					}
	
					if (position == 5) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}

				} else {
					if (position == 0) {
						if (numericalAnalysisStep0Fragment == null) {
							numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep0Fragment;
					}
	
					if (position == 1) {
						if (numericalAnalysisStep1Fragment == null) {
							numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep1Fragment;
					}
	
					if (position == 2) {
						if (numericalAnalysisStep2FragmentParallel == null) {
							numericalAnalysisStep2FragmentParallel = new NumericalAnalysisStep2FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep2FragmentParallel;
					}
	
					if (position == 3) {
						if (numericalAnalysisStep4FragmentParallel == null) {
							numericalAnalysisStep4FragmentParallel = new NumericalAnalysisStep4FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep4FragmentParallel;
					}
	
					if (position == 4) {
						if (numericalAnalysisStep5FragmentParallel == null) {
							numericalAnalysisStep5FragmentParallel = new NumericalAnalysisStep5FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep5FragmentParallel;
					}
	
					if (position == 5) {
						if (NumericalAnalysisStep5FragmentParallel2 == null) {
							NumericalAnalysisStep5FragmentParallel2 = new NumericalAnalysisStep5FragmentParallel2(numericalAnalysisRootFragment);
						}
						return NumericalAnalysisStep5FragmentParallel2;
					}
	
					if (position == 6) {
						if (numericalAnalysisStep6FragmentParallel == null) {
							numericalAnalysisStep6FragmentParallel = new NumericalAnalysisStep6FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep6FragmentParallel;
					}
	
					if (position == 7) {
						if (numericalAnalysisStep7FragmentParallel == null) {
							numericalAnalysisStep7FragmentParallel = new NumericalAnalysisStep7FragmentParallel(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep7FragmentParallel;
					}
	
					if (position == 8) {
						if (numericalAnalysisStep8Fragment == null) {
							numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
						}
						return numericalAnalysisStep8Fragment;
					}
				}
			}

			// Reached for any position that the current mode and analysis do not map.
			return null;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		/**
		 * Only the first three positions have a title; every other position gets null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return getString(R.string.sample_list);
			if (position == 1)
				return getString(R.string.read_a_sample);
			if (position == 2)
				return getString(R.string.plot);

			return null;
		}
	}
}
