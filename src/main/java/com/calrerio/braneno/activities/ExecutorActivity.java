/*
 * Hosts a running analysis. It builds the run's starting state from the launching intent, which is
 * either a new run or a recovered record, and places the side panel and the block pager in their
 * containers. It also keeps the toolbar's temperature and battery readouts current. The blocks
 * reach the run through this activity: kit and calibration values live in its own fields, sample
 * results and descriptive record columns are forwarded to ExecutorFragment, and display changes go
 * to ExecutorLeftSectionFragment, so both fragment references must be assigned before those calls.
 * Three local broadcast receivers end the run, follow the device connection and feed the toolbar.
 */
package com.calrerio.braneno.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ExecutorFragment;
import com.calrerio.braneno.fragments.ExecutorLeftSectionFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.analysis.ActivityState;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.analysis.StepResult;
import app.db.MainDbDataSource;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Runs a composer method: hosts ExecutorFragment (the block pager) and
 * ExecutorLeftSectionFragment (the side panel), and keeps the run's state that the blocks read
 * and set.
 */
public class ExecutorActivity extends AppCompatActivity {

    // ---- area executor ----
    private static final String TAG = "ExecutorActivity";

    /**
     * Created fresh on a first launch and looked up from the fragment manager after re-creation;
     * every run-data accessor further down dereferences it.
     */
    private ExecutorFragment executorFragment;
    /**
     * Same lifecycle as executorFragment; each side-panel method further down writes through it.
     */
    private ExecutorLeftSectionFragment leftSectionFragment;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Opened in onCreate from the app's named preference file; in this class it is read only for
     * the colour-only toggle that hides the first temperature readout.
     */
    private SharedPreferences preferences;
    /**
     * Built in onCreate and used only from messageReceiver's background tasks, to queue
     * temperature and battery reports.
     */
    private MainDbDataSource messageSender;

    /** What ExecutorFragment last handed over: the step results as JSON and the experiment identity. */
    private ActivityState bleConnection;
    /** The record last written by a block that ends the analysis. */
    private AnalysisHistoryRecordDescriptor analysisRecord;

    // The run's kit and calibration values, as the record columns name them.
    /** The text of the kit QR code ("" for a composer or colour run). */
    private String qrCodeContent = "";
    /** The kit's numerical analysis JSON (QR field 8), "{}" when there is no kit. */
    private String calibrationData = "{}";
    /** Location description typed in the initialization block. */
    private String kitType = "";
    /** Kit batch (lot). */
    private String reagentLot = "";
    /** Kit reference. */
    private String sampleLot = "";
    /** Kit box. */
    private String calibrationCode = "";
    /** Kit best-before date. */
    private String kitSerial = "";
    /** Grade of the calibration function. */
    private int stepIndex = 0;
    /** Parameters of the calibration function. */
    private String lotCounter = "";
    /** Version of the calibration function. */
    private int channelCount = 0;
    /** Unit of the measured analyte. */
    private String analyteUnit = "";
    /**
     * Set together with upperThreshold by setFragmentRange and read back through
     * getFragmentWeight; it stays 0 until a block sets the range.
     */
    private float lowerThreshold = 0f;
    /**
     * Read back through getMeasuredValue; 0 until setFragmentRange runs.
     */
    private float upperThreshold = 0f;
    /** The analysis name typed by the user in the initialization block. */
    private String deviceName = "";
    /** Kinetics: interval between two readings and total duration. */
    private long startTime = 0L;
    /**
     * Defaults to 0, like startTime, until a block stores a value through setEndTime.
     */
    private long endTime = 0L;
    private String kitLevel = "";
    /** Calibration constant of the kit (IBU). */
    private String calibrationConstant = "";

    /**
     * Registered in onCreate and unregistered in onDestroy, so a local "finishActivityIntent"
     * broadcast closes this screen at any point in its life, including while it is stopped.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug(TAG, "finishActivityIntent received: closing the analysis");
            finish();
        }
    };

    /** Tells the run when the device connection is lost or comes back. */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action travels as a string extra on the single "BLE_INTENT_FILTER" broadcast;
            // any action value other than the two compared here is ignored.
            String action = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(action)) {
                FileLogger.error(TAG, "Disconnected from the device");
                if (executorFragment != null) {
                    // The disconnect dialog is owned by the fragment; the reconnect branch below
                    // asks the same fragment to dismiss it, so the two calls pair up.
                    executorFragment.showDisconnectDialog();
                }
            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(action)) {
                FileLogger.debug(TAG, "Connected to the device");
                if (executorFragment != null) {
                    executorFragment.dismissDisconnectDialog();
                }
            }
        }
    };

    /** Temperatures and battery for the toolbar, as on the other screens. */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every MESSAGE_DELIVERED broadcast carries its kind in MESSAGE_TYPE_DELIVERED;
            // "thermo_monitor" and "device_monitor" are matched without regard to case, and any
            // other kind does nothing.
            String title = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if ("thermo_monitor".equalsIgnoreCase(title)) {
                // The readings are stored in AppConstants before they reach this toolbar, so
                // onResume and onCreate can repaint from them later.
                AppConstants.temperature1 = intent.getStringExtra("temperature1");
                AppConstants.temperature2 = intent.getStringExtra("temperature2");
                temperatureSensor1View.setText(AppConstants.temperature1);
                temperatureSensor2View.setText(AppConstants.temperature2);
                // This branch only makes the second readout and its separator visible; nothing in
                // this class hides them again during the run.
                if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                    toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                    temperatureSensor2View.setVisibility(View.VISIBLE);
                }
                // Reporting runs on an AsyncTask so the database insert stays off the main thread.
                // Nothing is queued while NetworkCommUtils reports no connection; in that case
                // only an error is logged.
                if (AppConstants.sendReportsEnabled) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    // Empty or "not available" readings are skipped before
                                    // parsing. A report is queued only when the reading has moved
                                    // more than temperatureThreshold from the last value sent.
                                    // With a last sent value of "20.0" and a threshold of 0.5, a
                                    // reading of "20.4" queues nothing, while "20.6" queues a
                                    // report and becomes the new last sent value.
                                    if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        float ftemperature1 = Float.parseFloat(AppConstants.temperature1);
                                        float ftemperature1sent = Float.parseFloat(AppConstants.lastSentTemperature1);
                                        if (Float.compare(Math.abs(ftemperature1sent - ftemperature1), AppConstants.temperatureThreshold) > 0) {
                                            messageSender.insertReport(AppConstants.buildTemperature1Report(ExecutorActivity.this), AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Each sensor has its own try block, so a parse or insert failure
                                // on the first sensor is printed and does not stop the check of
                                // the second.
                                try {
                                    if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        float ftemperature2 = Float.parseFloat(AppConstants.temperature2);
                                        float ftemperature2sent = Float.parseFloat(AppConstants.lastSentTemperature2);
                                        if (Float.compare(Math.abs(ftemperature2sent - ftemperature2), AppConstants.temperatureThreshold) > 0) {
                                            messageSender.insertReport(AppConstants.buildTemperature2Report(ExecutorActivity.this), AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(TAG, "The device is not connected to the internet");
                            }
                            return null;
                        }
                    }.execute();
                }
            } else if ("device_monitor".equalsIgnoreCase(title)) {
                String batteryStrLevel = intent.getStringExtra("battery");
                // The old level is saved before it is overwritten, so the low-battery toast below
                // can tell a falling level from a steady one.
                AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                // A null extra stores and shows the not-available text without "%". An empty extra
                // is stored but leaves the old text. Both cases return before the icon is touched,
                // so the icon keeps its last state.
                if (batteryStrLevel != null) {
                    AppConstants.batteryLevel = batteryStrLevel;
                    if (!"".equals(batteryStrLevel)) {
                        batteryView.setText(batteryStrLevel + "%");
                    } else {
                        return;
                    }
                } else {
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                    batteryView.setText(AppConstants.batteryLevel);
                    return;
                }
                ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
                // Icon bands by level: 90 and up gives the full icon, 60 to under 90 the 80 icon,
                // 30 to under 60 the 50 icon, 20 to under 30 the 20 icon, and anything lower the
                // empty icon. For example, "45" picks ic_battery_50. The chosen resource is kept
                // in AppConstants, which is where onCreate reads its starting icon.
                float level = Float.parseFloat(batteryStrLevel);
                if (level >= 90) {
                    AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                } else if (level >= 60) {
                    AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                } else if (level >= 30) {
                    AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                } else if (level >= 20) {
                    AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                } else {
                    AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                    // Below 20, the toast appears only when the level dropped since the previous
                    // message. A previous level of "18" followed by "15" warns, while a steady
                    // "15" does not. A previous level that does not parse is only logged.
                    try {
                        if (level < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred trying to notify that the battery is low");
                    }
                }
                batteryIcon.setImageResource(AppConstants.batteryIconRes);
                // Same rule as the temperatures, using batteryThreshold against
                // lastSentBatteryLevel. A parse or insert failure is printed and leaves the last
                // sent level unchanged, so the next message tries again.
                if (AppConstants.sendReportsEnabled) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    float fbattery = Float.parseFloat(AppConstants.batteryLevel);
                                    float fbatterysent = Float.parseFloat(AppConstants.lastSentBatteryLevel);
                                    if (Float.compare(Math.abs(fbatterysent - fbattery), AppConstants.batteryThreshold) > 0) {
                                        messageSender.insertReport(AppConstants.buildBatteryReport(ExecutorActivity.this, AppConstants.batteryLevel), AppConstants.DEVICE_REPORT);
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the ViewPump library can intercept the inflation of every view
        // on this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * The extras are those of a new run (experimentJson, orderedBlocksAndParams, qrCodeContent,
     * numericalAnalysisJson, bestBefore, batch, ref, box, analysisTitle…, isRecovering false) or of
     * a recovery (the stored AnalysisHistoryRecordDescriptor as JSON, isRecovering true). They go
     * to ExecutorFragment as its arguments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.executor_activity_layout);
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        messageSender = new MainDbDataSource(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A launch without extras is treated as a new run in which every value takes its default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String methodName;
        String title;
        // On recovery the kit values come from the stored record, and null record fields fall back
        // to "" and "{}". kitSerial, reagentLot, sampleLot and calibrationCode are not restored
        // here and stay "" until a block sets them.
        if (extras.getBoolean("isRecovering", false)) {
            AnalysisHistoryRecordDescriptor record = new Gson().fromJson(
                    extras.getString("AnalysisHistoryRecordDescriptor"), AnalysisHistoryRecordDescriptor.class);
            // The stored final results go on with the run (updateRecord and the summary read them).
            setAnalysisRecord(record);
            qrCodeContent = record.getQrCodeContent() != null ? record.getQrCodeContent() : "";
            calibrationData = record.getNumericalAnalysisJson() != null ? record.getNumericalAnalysisJson() : "{}";
            methodName = record.getExperimentName();
            title = record.getExperimentName();
        } else {
            // For a new run each missing extra falls back to a default: "" for the kit fields and
            // "{}" for the calibration JSON.
            qrCodeContent = extras.getString("qrCodeContent", "");
            calibrationData = extras.getString("numericalAnalysisJson", "{}");
            kitSerial = extras.getString("bestBefore", "");
            reagentLot = extras.getString("batch", "");
            sampleLot = extras.getString("ref", "");
            calibrationCode = extras.getString("box", "");
            methodName = extras.getString("experimentName", "");
            // Without an analysisTitle extra, the toolbar shows the experiment name instead.
            title = extras.getString("analysisTitle", methodName);
        }
        // Set before the fragments are added and cleared again in onDestroy, so it stays true from
        // here until this screen is destroyed.
        AppConstants.analysisOngoing = true;
        // The wavelength of each pixel, which the blocks index their spectra by.
        AppConstants.getLambdas(this);

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
        ((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(AppConstants.batteryIconRes);
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);
        // In colour-only mode the first temperature readout and its icon are hidden, and nothing
        // later in this class shows them again.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        }
        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }
        batteryView = toolbar.findViewById(R.id.batteryTV);
        // An empty level leaves the battery text as laid out, so no lone "%" appears.
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }
        // The visible title comes from the custom toolbarTitle view, so the action bar's own title
        // is turned off; the home arrow enabled here is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // On re-creation the fragment manager has already restored both fragments into their
        // containers, so adding new ones would stack duplicates; instead they are looked up by
        // container id. The intent extras reach ExecutorFragment as its arguments only on the
        // first creation.
        if (savedInstanceState == null) {
            leftSectionFragment = new ExecutorLeftSectionFragment(methodName);
            executorFragment = new ExecutorFragment();
            executorFragment.setArguments(extras);
            // The side panel is added first: the run writes to it while its view is created.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.leftSectionContainer, leftSectionFragment)
                    .add(R.id.executorContainer, executorFragment)
                    .commit();
        } else {
            leftSectionFragment = (ExecutorLeftSectionFragment) getSupportFragmentManager().findFragmentById(R.id.leftSectionContainer);
            executorFragment = (ExecutorFragment) getSupportFragmentManager().findFragmentById(R.id.executorContainer);
        }

        // These two receivers stay registered until onDestroy, unlike messageReceiver, which
        // follows onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finishActivityIntent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, new IntentFilter("BLE_INTENT_FILTER"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints from AppConstants, because monitor messages sent while this screen was stopped
        // were not received by messageReceiver.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so the toolbar views are written only while
        // the screen is visible; onResume then brings them up to date.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // The receivers are removed before the base call, and analysisOngoing is cleared so that
        // code reading it sees that no run is on screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
        AppConstants.analysisOngoing = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow finishes this activity directly; every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ExecutorFragment getExecutorFragment() {
        return executorFragment;
    }

    public void setHeaderTitle(String title) {
        // Lets a block replace the title that onCreate set from the analysis title or the
        // experiment name.
        toolbarTitle.setText(title);
    }

    public void hideSoftKeyboard(View view) {
        // Uses the given view's window token, so the view has to be attached to a window for the
        // keyboard to be hidden.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Ends the run after an error that stops it. */
    public void runUnregisterTask() {
        // Only finishes the activity; the receivers are removed and analysisOngoing is cleared
        // later, in onDestroy.
        finish();
    }

    // ---- what ExecutorFragment hands over ----

    public void setBleConnection(ActivityState bleConnection) {
        // Keeps the reference as handed over, and getBleConnection returns that same object.
        this.bleConnection = bleConnection;
    }

    public ActivityState getBleConnection() {
        return bleConnection;
    }

    public void setAnalysisRecord(AnalysisHistoryRecordDescriptor analysisRecord) {
        // Also called from onCreate on recovery, so getAnalysisRecord returns the stored record
        // before any block writes a new one.
        this.analysisRecord = analysisRecord;
    }

    public ArrayList<StepResult> getStepResults() {
        // Read from ExecutorFragment on each call; this activity keeps no list of its own.
        return executorFragment.getStepResults();
    }

    public int getSampleCount() {
        // The sample count is the fragment's page count.
        return executorFragment.getPageCount();
    }

    /** The analysis code: field 2 of the kit QR code, "" without a kit. */
    public String getCurrentAnalysis() {
        // The QR text is split on "|". For "K|ABC|7" the fields are "K", "ABC" and "7", and "ABC"
        // is returned. An empty QR text splits into one empty field and gives "".
        String[] fields = qrCodeContent.split("\\|");
        return fields.length > 1 ? fields[1] : "";
    }

    public String getKitDescription() {
        String[] fields = qrCodeContent.split("\\|");
        // Needs at least three fields. For "K|ABC|7" the description is looked up from "ABC" and
        // "7", while "K|ABC" gives "".
        return fields.length > 2 ? AppConstants.getKitDescription(this, fields[1], fields[2]) : "";
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        // Both getCurrentAnalysis and getKitDescription split the text again on every call, so a
        // new value here changes their next results.
        this.qrCodeContent = qrCodeContent;
    }

    public String getCalibrationData() {
        return calibrationData;
    }

    public void setCalibrationData(String calibrationData) {
        // Kept as given; onCreate is the only place in this class that supplies the "{}" default.
        this.calibrationData = calibrationData;
    }

    public String getKitType() {
        return kitType;
    }

    public void setKitType(String kitType) {
        this.kitType = kitType;
    }

    public String getReagentLot() {
        return reagentLot;
    }

    public void setReagentLot(String reagentLot) {
        this.reagentLot = reagentLot;
    }

    public String getSampleLot() {
        return sampleLot;
    }

    public void setSampleLot(String sampleLot) {
        this.sampleLot = sampleLot;
    }

    public String getCalibrationCode() {
        return calibrationCode;
    }

    public void setCalibrationCode(String calibrationCode) {
        this.calibrationCode = calibrationCode;
    }

    public String getKitSerial() {
        return kitSerial;
    }

    public void setKitSerial(String kitSerial) {
        this.kitSerial = kitSerial;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        // A plain field with no range check, so any int is kept.
        this.stepIndex = stepIndex;
    }

    public String getLotCounter() {
        return lotCounter;
    }

    public void setLotCounter(String lotCounter) {
        this.lotCounter = lotCounter;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        // A plain field with no range check, like stepIndex.
        this.channelCount = channelCount;
    }

    /** The analyte's measure unit. */
    public String getFragmentCaption() {
        return analyteUnit;
    }

    public void setFragmentStatus(String analyteUnit) {
        // Writes the analyteUnit field that getFragmentCaption returns.
        this.analyteUnit = analyteUnit;
    }

    /** The lower threshold of the kit range. */
    public float getFragmentWeight() {
        return lowerThreshold;
    }

    /** The upper threshold of the kit range. */
    public float getMeasuredValue() {
        return upperThreshold;
    }

    public void setFragmentRange(float lowerThreshold, float upperThreshold) {
        // Both bounds are stored as given; nothing here checks that the lower one is below the
        // upper one.
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getKitLevel() {
        return kitLevel;
    }

    public void setLastMessage(String calibrationConstant) {
        this.calibrationConstant = calibrationConstant;
    }

    // ---- the run, kept by ExecutorFragment ----

    /** The wavelength (nm) of the analysis. */
    public float getFragmentScore() {
        return executorFragment.getTemperature();
    }

    public void setFragmentThreshold(float lambda) {
        // Writes through to ExecutorFragment.setTemperature; no copy is kept in this activity.
        executorFragment.setTemperature(lambda);
    }

    /** The folder of this run's files. */
    public String getFragmentTitle() {
        return executorFragment.getFilesFolder();
    }

    /** The dark read after the warm-up replaces the first dark of the run. */
    public void setFragmentTitle(String darkReadValues) {
        // Hands the post-warm-up dark values to the fragment as given.
        executorFragment.updatePostWarmupDarkValues(darkReadValues);
    }

    public String getFragmentId() {
        return executorFragment.getExperimentName();
    }

    public String getFragmentMatrix() {
        return executorFragment.getMatrix();
    }

    /** The "name:flag|name:flag" list of the analysis types of the run. */
    public String getFragmentSummary() {
        return executorFragment.getCurrentAnalysisTypes();
    }

    public JsonObject getFragmentJson() {
        // Read from ExecutorFragment on each call; setFragmentJson hands a replacement state back
        // the same way.
        return executorFragment.getAnalysisState();
    }

    public void setFragmentJson(JsonObject state) {
        executorFragment.setAnalysisState(state);
    }

    /** Saves the record again after the step results were changed in place. */
    public void startFragmentAction() {
        executorFragment.refreshRecord();
    }

    /** Deletes the record of the run, which is being abandoned. */
    public boolean isFragmentActive() {
        // Returns whatever ExecutorFragment.removeRecord reports.
        return executorFragment.removeRecord();
    }

    public StepResult findFragmentResult(String sampleName, String blockId) {
        // The lookup by sample name and block id happens in ExecutorFragment.
        return executorFragment.findStepResult(sampleName, blockId);
    }

    public ArrayList<SampleTag> getFragmentResults(int offset, String blockId, Boolean isAnalyteBlock) {
        // The offset, block id and analyte flag are passed through untouched for ExecutorFragment
        // to interpret.
        return executorFragment.getTagsOffset(offset, blockId, isAnalyteBlock);
    }

    public void setFragmentIndex(int position) {
        // From here to setFragmentOptions, each sample or step change is forwarded to
        // ExecutorFragment unchanged; positions, block ids and sample names are interpreted there,
        // and the record is held there.
        executorFragment.logStepResults(position);
    }

    public void setFragmentCallback(int position, StepResult newResult, String blockId) {
        executorFragment.updateSampleValues(position, newResult, blockId);
    }

    public void setFragmentResult(int position, String sampleName, String blockId) {
        executorFragment.setSampleNameAt(position, sampleName, blockId);
    }

    public void setFragmentLevelText(int position, String blockId) {
        executorFragment.removeStepResult(position, blockId);
    }

    public void setFragmentStepList(int position, ArrayList<SampleTag> tags) {
        executorFragment.updateTagsAt(position, tags);
    }

    public void setFragmentPair(String blockId, int fromIncrementOfPosition, int toIncrementOfPosition) {
        executorFragment.moveStepResult(blockId, fromIncrementOfPosition, toIncrementOfPosition);
    }

    public void setFragmentTexts(String currentName, String newName) {
        executorFragment.renameSample(currentName, newName);
    }

    /** Sets the id of the sample. */
    public void setFragmentValues(String sampleName, String sampleId) {
        executorFragment.updateSampleId(sampleName, sampleId);
    }

    public void setFragmentMeasurement(String sampleName, String dilutionFactor) {
        executorFragment.updateDilutionFactor(sampleName, dilutionFactor);
    }

    public void setFragmentDetails(String newName, String sampleName, String batch, String[] tags) {
        executorFragment.updateSampleInfo(newName, sampleName, batch, tags);
    }

    public void setFragmentOptions(String[] tags, String sampleName) {
        executorFragment.updateTags(tags, sampleName);
    }

    // The descriptive columns of the record (ColExecution … ColWarehouse), typed in the
    // initialization block or chosen by a block.

    /** Execution: "S" serial or "P" parallel. */
    public void setFragmentMessage(String execution) {
        // Each descriptive column from here to getFragmentAlert is a setter and getter pair that
        // both call ExecutorFragment. This one goes to the fragment's setQrCodeContent and does
        // not change this activity's own qrCodeContent field, which getCurrentAnalysis and
        // getKitDescription read.
        executorFragment.setQrCodeContent(execution);
    }

    public String getFragmentUnit() {
        // Reads the fragment's value, which may differ from the activity's getQrCodeContent.
        return executorFragment.getQrCodeContent();
    }

    /** Container name. */
    public void setFragmentLevel(String value) {
        // Forwarded to ExecutorFragment.setLocationDescription; getFragmentDetail reads it back
        // from the same fragment.
        executorFragment.setLocationDescription(value);
    }

    public String getFragmentDetail() {
        return executorFragment.getLocationDescription();
    }

    /** Container kind. */
    public void setFragmentNotes(String value) {
        // Forwarded to ExecutorFragment.setAnalyst; isFragmentReady returns the fragment's
        // getAnalyst text, not a readiness flag.
        executorFragment.setAnalyst(value);
    }

    public String isFragmentReady() {
        return executorFragment.getAnalyst();
    }

    /** Container volume. */
    public void setFragmentError(String value) {
        // Forwarded to ExecutorFragment.setLocationName and read back through getFragmentInfo.
        executorFragment.setLocationName(value);
    }

    public String getFragmentInfo() {
        return executorFragment.getLocationName();
    }

    /** Container material. */
    public void setFragmentColor(String value) {
        // Forwarded to ExecutorFragment.setAnalysisNote and read back through getFragmentStatus.
        executorFragment.setAnalysisNote(value);
    }

    public String getFragmentStatus() {
        return executorFragment.getAnalysisNote();
    }

    /** Container filling date. */
    public void setFragmentAnalysis(String value) {
        executorFragment.setNotes(value);
    }

    public String getFragmentMode() {
        return executorFragment.getNotes();
    }

    /** Content state. */
    public void setFragmentSource(String value) {
        // Forwarded to ExecutorFragment.setMeasureUnit; this is separate from analyteUnit, which
        // getFragmentCaption returns.
        executorFragment.setMeasureUnit(value);
    }

    public String getFragmentNote() {
        return executorFragment.getMeasureUnit();
    }

    /** Content colour. */
    public void setFragmentWarning(String value) {
        executorFragment.setRef(value);
    }

    public String getFragmentLabel() {
        return executorFragment.getRef();
    }

    /** Content kind. */
    public void setFragmentHint(String value) {
        executorFragment.setBoxLabel(value);
    }

    public String getFragmentLabelSecondary() {
        return executorFragment.getBoxLabel();
    }

    /** Content variety. */
    public void setFragmentCode(String value) {
        // Forwarded to ExecutorFragment.setCalibrationGrade and read back through getFragmentName.
        executorFragment.setCalibrationGrade(value);
    }

    public String getFragmentName() {
        return executorFragment.getCalibrationGrade();
    }

    /** Content quantity. */
    public void setFragmentSummary(String value) {
        executorFragment.setThresholdUnit(value);
    }

    public String getFragmentCode() {
        return executorFragment.getThresholdUnit();
    }

    /** Content year. */
    public void setFragmentKey(String value) {
        executorFragment.setLocationDetail(value);
    }

    public String getFragmentTime() {
        return executorFragment.getLocationDetail();
    }

    /** Vineyard. */
    public void setFragmentFooter(String value) {
        // Forwarded to ExecutorFragment.setBestBeforeLabel; this activity's kitSerial field is not
        // touched.
        executorFragment.setBestBeforeLabel(value);
    }

    public String getFragmentSignal() {
        return executorFragment.getBestBeforeLabel();
    }

    /** Department. */
    public void setFragmentFlag(String value) {
        executorFragment.setSampleRef(value);
    }

    public String getFragmentValue() {
        return executorFragment.getSampleRef();
    }

    /** Farm. */
    public void setFragmentHeader(String value) {
        executorFragment.setAnalysisLabel(value);
    }

    public String getFragmentLimit() {
        return executorFragment.getAnalysisLabel();
    }

    /** Warehouse. */
    public void setFragmentInfo(String value) {
        executorFragment.setSampleLabel(value);
    }

    public String getFragmentAlert() {
        return executorFragment.getSampleLabel();
    }

    // ---- the side panel (ExecutorLeftSectionFragment) ----

    /** The analysis category. */
    public void setLeftSectionHeader(String sectionName) {
        // Every side-panel method from here to resetLeftSection forwards to
        // ExecutorLeftSectionFragment and keeps no value in this activity.
        leftSectionFragment.setSectionName(sectionName);
    }

    public void setLeftSectionIcon(int drawableId) {
        // The drawable id is resolved against this activity with ContextCompat before the drawable
        // is handed to the panel.
        leftSectionFragment.setSectionBackground(ContextCompat.getDrawable(this, drawableId));
    }

    /** The method name. */
    public void setLeftSectionMessage(String methodName) {
        leftSectionFragment.setMethodName(methodName);
    }

    /** Visibility of the matrix line. */
    public void setLeftSectionMode(int visibility) {
        leftSectionFragment.setMatrixVisibility(visibility);
    }

    /** Visibility of the cuvette slots (parallel runs). */
    public void setLeftSectionNumber(int visibility) {
        leftSectionFragment.setOvenSlotsVisibility(visibility);
    }

    public void showLeftSectionResult(float lowerThreshold, float upperThreshold, String unit, String reference) {
        leftSectionFragment.setRangeAndReference(lowerThreshold, upperThreshold, unit, reference);
    }

    public void showBestBefore(String bestBefore) {
        leftSectionFragment.setBestBeforeDate(bestBefore);
    }

    public void updateLeftSectionLot(String batch) {
        leftSectionFragment.setBatchNumber(batch);
    }

    /** The kit view gives way to the calculations. */
    public void resetLeftSectionView() {
        leftSectionFragment.showCalculations();
    }

    /** Highlights a slot; -1 stops the highlight. */
    public void setLeftSectionColor(int holeId) {
        // The panel receives the slot id as given, including the -1 that ends the highlight.
        leftSectionFragment.highlightHole(holeId);
    }

    /** Colours a slot for the reading it got ("A1", "A2"). */
    public void setLeftSectionDetail(int holeId, String label) {
        leftSectionFragment.animateHoleButton(holeId, label);
    }

    public void setFragmentValueA2(int holeId, String label, int measurementCycleId) {
        // Like setLeftSectionDetail, but also passes the measurement cycle id on to the panel.
        leftSectionFragment.animateHoleSelection(holeId, label, measurementCycleId);
    }

    /** Marks with an X the slots from samplesNumber on, which no sample uses. */
    public void setLeftSectionStep(int samplesNumber) {
        leftSectionFragment.updateHoleLabels(samplesNumber);
    }

    public void setLeftSectionProgress(int holeId) {
        leftSectionFragment.clearHoleText(holeId);
    }

    /** The "current/total" sample count. */
    public void setLeftSectionHint(String samplesNumber) {
        // The text is shown as given, so the caller builds the "current/total" form.
        leftSectionFragment.setSamplesNumber(samplesNumber);
    }

    /** The current sample's name. */
    public void setLeftSectionStatus(String sampleName) {
        leftSectionFragment.setSampleName(sampleName);
    }

    /** The current sample's dilution factor. */
    public void setLeftSectionAlert(String dilutionFactor) {
        leftSectionFragment.setSampleDilutionFactor(dilutionFactor);
    }

    /** The current sample's id. */
    public void setLeftSectionCaption(String sampleId) {
        leftSectionFragment.setSampleId(sampleId);
    }

    public void setLeftSectionEnabled(boolean enabled) {
        leftSectionFragment.setEditingEnabled(enabled);
    }

    public void showAnalysisStatus(String sampleName, String sampleCount, int samplesNumber, int currentPosition, Boolean serialExecution) {
        leftSectionFragment.setSampleName(sampleName);
        // The "current/total" count is updated only past the first position in serial runs (above
        // 1) and past the second in parallel runs (above 2). Position 2 therefore updates it in a
        // serial run but not in a parallel one. The sample name and the slot labels are updated on
        // every call.
        if (currentPosition > (serialExecution ? 1 : 2)) {
            leftSectionFragment.setSamplesNumber(sampleCount);
        }
        leftSectionFragment.updateHoleLabels(samplesNumber);
    }

    /** The description of the running block. */
    public void setLeftSectionInfo(String description) {
        leftSectionFragment.setSessionInfo(description);
    }

    /** The step of the numerical analysis. */
    public void setLeftSectionText(String step) {
        leftSectionFragment.setSessionLabInfo(step);
    }

    public void setLeftSectionFooter(String step) {
        leftSectionFragment.setSampleStatus(step);
    }

    /** ΔE: the reference in use. */
    public void setLeftSectionData(SampleRecord reference) {
        leftSectionFragment.showSampleInfo(reference);
    }

    /** ΔE: no reference in use. */
    public void clearLeftSectionView() {
        leftSectionFragment.clearSampleInfo();
    }

    public void setLeftSectionVisible(boolean deltaEActive) {
        // Sets the panel's ΔE checkbox state to match whether a reference comparison is active.
        leftSectionFragment.setDeltaEChecked(deltaEActive);
    }

    /** ΔE controls shown (CIELab runs). */
    public void clearLeftSection() {
        leftSectionFragment.showDeltaEContainer();
    }

    /** ΔE controls disabled when the readings are over. */
    public void resetLeftSection() {
        leftSectionFragment.disableDeltaE();
    }


    // ---- area colour ----

    // ---- area numerical ----

    // ---- area resume ----
    /** The record last written by a block that ends the analysis (null until one is written). */
    public AnalysisHistoryRecordDescriptor getAnalysisRecord() {
        // Set through setAnalysisRecord, either by onCreate on recovery or by the block that ends
        // the analysis.
        return analysisRecord;
    }
}
