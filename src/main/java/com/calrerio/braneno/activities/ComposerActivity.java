/*
 * Hosts a ComposerWebViewFragment where an experiment method is built, stores the result in the
 * local database, and opens ExecutorActivity to run it. onCreate copies the launching intent's
 * extras into fields and into the new fragment's arguments; onSave later overwrites those fields
 * and records the database id, so a second save edits the same row instead of inserting another
 * one. startExperiment validates the JSON and closes this screen once it has handed off or given
 * up. While the activity is started, a local broadcast receiver refreshes the toolbar's
 * temperature and battery readouts. When reporting is enabled, it also stores a report on a
 * background task whenever a reading has moved past a threshold since the last stored one.
 */
package com.calrerio.braneno.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ComposerWebViewFragment;
import com.calrerio.braneno.model.ComposerExperiment;
import com.calrerio.braneno.model.Session;
import com.google.gson.Gson;

import app.db.MainDbDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.ComposerExperimentAdapter;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Both listener roles end up in this activity: the fragment calls onSave and onClose, and the
 * experiment adapter's execute button calls onExecuteClicked.
 */
public class ComposerActivity extends AppCompatActivity implements ComposerWebViewFragment.WebViewListener, ComposerExperimentAdapter.ExecuteButtonListener {
    private final String tag = "ComposerActivity";
    private Context context;

    ComposerWebViewFragment webViewFragment = null;

    private Toolbar toolbar;

    private SharedPreferences preferences;
    private TextView temperatureSensor1View, temperatureSensor2View, batteryView;
    private MainDbDataSource dbHelper;
    /**
     * Guards the shared AppConstants.temperature1 and temperature2 pair, which the receiver writes
     * on the main thread and the report tasks read on worker threads.
     */
    private final Object temperatureLock = new Object();

    /**
     * Stays -1 unless the intent supplies a category; onSave maps it to an icon name and stores it
     * with the experiment.
     */
    private int categoryId = -1;
    /**
     * -1 means nothing has been saved from this screen yet, so onSave inserts a new row; any other
     * value is the row id that onSave updates and runSavedExperiment reads back.
     */
    private long experimentToEditId = -1;

    /**
     * These four start from the intent extras in onCreate, and onSave replaces them with whatever
     * was last saved.
     */
    String experimentName = "";
    String jsonStructure = "";
    String analysisTypes = "";
    String experimentMethodId = "";

    /**
     * Registered in onStart and unregistered in onStop, so it only sees "MESSAGE_DELIVERED"
     * broadcasts while the activity is started. It branches on the message type: thermo_monitor,
     * device_monitor, and two error types that it ignores.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must set this extra, because every branch below calls equalsIgnoreCase on
            // it.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                final String content = intent.getStringExtra("content");
                final String enable = intent.getStringExtra("enable");
                final String target = intent.getStringExtra("target");
                final String threshold = intent.getStringExtra("threshold");
                final String temperature1 = intent.getStringExtra("temperature1");
                final String temperature2 = intent.getStringExtra("temperature2");

                // Both values are written under the lock so a report task never reads sensor 1
                // from one message and sensor 2 from another.
                synchronized (temperatureLock) {
                    AppConstants.temperature1 = temperature1;
                    AppConstants.temperature2 = temperature2;
                }

                // The views are looked up each time rather than taken from the cached fields. The
                // second sensor is only ever made visible here; nothing in this method hides it
                // again.
                if (toolbar != null) {
                    ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(temperature1);
                    TextView temperatureSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2TV.setText(temperature2);

                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
                        temperatureSensor2TV.setVisibility(View.VISIBLE);
                    }
                }

                // Reporting needs both flags set, and it runs on an AsyncTask so that parsing and
                // database inserts stay off the main thread.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    AsyncTask<Void, Void, Void> loadTemperaturesFromThermo = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // When offline, nothing is compared or stored, and lastSentTemperature
                            // values stay unchanged for the next message.
                            if (NetworkCommUtils.connected) {
                                String tempLogEntry = "";
                                try {
                                  synchronized (temperatureLock) {
                                    // Empty and not-available readings are skipped before parsing,
                                    // since neither is a number.
                                    if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {

                                        // Each sensor has its own try block, so a parse failure on
                                        // sensor 1 does not skip sensor 2 for this message.
                                        float temperature1CurrentLog = Float.parseFloat(AppConstants.temperature1);
                                        // If the last stored value is not numeric, parseFloat
                                        // throws, the catch below logs it, and no sensor 1 report
                                        // is stored for this message.
                                        float temperature1LastLog = Float.parseFloat(AppConstants.lastSentTemperature1);

                                        float variation = Math.abs(temperature1CurrentLog - temperature1LastLog);
                                        float threshold = AppConstants.temperatureThreshold;
                                        // The change must strictly exceed the threshold. With a
                                        // threshold of 1.0 and a last stored value of 24.0, a
                                        // reading of 25.0 gives a variation of 1.0 and stores
                                        // nothing, while 25.5 gives 1.5 and stores a report.
                                        if (Float.compare(variation, threshold) > 0) {
                                            tempLogEntry = AppConstants.buildTemperature1Report(ComposerActivity.this.context);
                                            dbHelper.insertReport(tempLogEntry, AppConstants.THERMO_REPORT);
                                            // The baseline moves only when a report is stored, so
                                            // slow drift adds up against the last stored value
                                            // until it passes the threshold.
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                  }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Same check as sensor 1, with its own baseline
                                // lastSentTemperature2.
                                try {
                                  synchronized (temperatureLock) {
                                    if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {

                                        float temperature2CurrentLog = Float.parseFloat(AppConstants.temperature2);
                                        float temperature2LastLog = Float.parseFloat(AppConstants.lastSentTemperature2);

                                        float variation = Math.abs(temperature2CurrentLog - temperature2LastLog);
                                        float threshold = AppConstants.temperatureThreshold;
                                        if (Float.compare(variation, threshold) > 0) {
                                            tempLogEntry = AppConstants.buildTemperature2Report(ComposerActivity.this.context);
                                            dbHelper.insertReport(tempLogEntry, AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                  }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(tag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    };
                    loadTemperaturesFromThermo.execute();
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                String batteryLevelIntent = intent.getStringExtra("battery");

                // The old level is kept in previousBatteryLevel before it is overwritten, so the
                // low-battery toast can tell whether the level fell. A missing extra records the
                // not-available string instead of a number.
                if (batteryLevelIntent != null) {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = batteryLevelIntent;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);

                    // An empty string leaves the text as it was; a missing value shows not
                    // available.
                    if (batteryLevelIntent != null) {
                        if (!"".equals(batteryLevelIntent))
                            batteryTV.setText(batteryLevelIntent + "%");
                    } else {
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }

                    // Icon buckets by percentage: 90 and up is full, 60 and up is 80, 30 and up is
                    // 50, 20 and up is 20, and anything lower is empty. For example, 45 gives
                    // ic_battery_50. The chosen id is kept in AppConstants so that onCreate can
                    // restore the icon.
                    if (batteryLevelIntent != null && !"".equals(batteryLevelIntent)) {
                    if (Float.parseFloat(batteryLevelIntent) >= 90) {
                        batteryIV.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(batteryLevelIntent) >= 60) {
                        batteryIV.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(batteryLevelIntent) >= 30) {
                        batteryIV.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(batteryLevelIntent) >= 20) {
                        batteryIV.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        batteryIV.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                        // The toast appears only when the level dropped since the previous
                        // message. For example, 15 followed by 12 shows it, but 12 followed by 12
                        // does not, so it does not repeat at a steady level. A non-numeric
                        // previous level throws, and the catch logs it.
                        try {
                            if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel))
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            FileLogger.error(tag, "An error occurred trying to notify that the battery is low");
                        }
                    }
                    }
                }

                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    AsyncTask<Void, Void, Void> loadDeviceMonitor = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    String deviceLogEntry = "";
                                    // The report is built from the current level before the
                                    // threshold check, but it is stored only if the check passes.
                                    deviceLogEntry = AppConstants.buildBatteryReport(ComposerActivity.this.context, AppConstants.batteryLevel);

                                    float currentBattery = Float.parseFloat(AppConstants.batteryLevel);
                                    float previousBattery = Float.parseFloat(AppConstants.lastSentBatteryLevel);

                                    // The absolute change is used, so a charge and a drain count
                                    // the same. With a threshold of 5, going from 80 to 74 stores
                                    // a report and resets the baseline to 74, while going from 80
                                    // to 76 stores nothing.
                                    float variation = Math.abs(previousBattery - currentBattery);
                                    float threshold = AppConstants.batteryThreshold;
                                    if (Float.compare(variation, threshold) > 0) {
                                        dbHelper.insertReport(deviceLogEntry, AppConstants.DEVICE_REPORT);
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(tag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    };
                    loadDeviceMonitor.execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so that its inflation interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Runs the JSON supplied by the adapter directly, without saving the composer's current state
     * first.
     */
    @Override
    public void onExecuteClicked(String currentComposerJson, long experimentToEditId, String analysisTypes, String experimentName, String experimentMethodId) {
        startExperiment(currentComposerJson, experimentToEditId, analysisTypes, experimentName, experimentMethodId);
    }

    @Override
    public void onClose() {
        // Clears the edit id before leaving, so that nothing later in this instance treats the row
        // as open for editing.
        experimentToEditId = -1;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back presses go only to the visible fragment; super is not called. This screen is left
        // through the fragment's handling, onClose, the toolbar home button or startExperiment.
        if (webViewFragment != null && webViewFragment.isVisible()) webViewFragment.onBackPressed2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Keeps the screen on and lets this activity show over the lock screen while a method is
        // being composed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        context = this;
        dbHelper = new MainDbDataSource(this);
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            ((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(AppConstants.batteryIconRes);
        }
        // The first sensor's value and its icon are hidden when the color-mode-only preference is
        // on, and shown otherwise.
        temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }
        temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);

        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty level leaves the layout's default text instead of showing a bare "%".
        if (!"".equals(AppConstants.batteryLevel))
            batteryView.setText(AppConstants.batteryLevel + "%");

        if (getSupportActionBar() != null) {
            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.experiment_running));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The launching intent must carry extras; each value is read here once and reused by the
        // fragment arguments, onSave and startExperiment.
        Bundle extras = getIntent().getExtras();
        categoryId = extras.getInt("categoryInternalId");
        experimentToEditId = extras.getLong("experimentToBeEditId");
        jsonStructure = extras.getString("jsonStructure");
        experimentName = extras.getString("experimentName");
        analysisTypes = extras.getString("currentAnalysisTypes");
        experimentMethodId = extras.getString("experimentMethodId");

        // After a recreation, the fragment manager has already restored the fragment in
        // R.id.container. Reusing it avoids adding a second copy, so arguments are set only on a
        // newly created fragment.
        webViewFragment = (ComposerWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (webViewFragment == null) {
            webViewFragment = new ComposerWebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("selectedExperimentCategoryId", categoryId);
            bundle.putString("experimentName", experimentName);
            bundle.putString("jsonGraph", jsonStructure);
            bundle.putString("currentAnalysisTypes", analysisTypes);
            bundle.putString("experimentMethodId", experimentMethodId);
            webViewFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, webViewFragment).commit();
        }
        // The listener is attached in both cases, so the fragment's callbacks reach this activity
        // instance.
        webViewFragment.addListener(this);
        // Runs the add at once instead of leaving it queued until later.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the only toolbar action handled is the home button below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is unregistered while the activity is stopped, so the readouts are
        // refreshed from AppConstants on the way back.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel))
            batteryView.setText(AppConstants.batteryLevel + "%");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregister in onStop, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(ComposerActivity.this).registerReceiver(receiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ComposerActivity.this).unregisterReceiver(receiver);
    }

    @Override
    public void onSave(String composerExperimentJson, String experimentName, boolean shouldExecuteComposerExperiment, String analysisTypes, String program) {
        if ("".equals(analysisTypes)) {
            this.analysisTypes = AppConstants.defaultAnalysisTypes;
        } else {
            this.analysisTypes = analysisTypes;
        }
        // runSavedExperiment sends the saved name and program, not the ones the screen opened with.
        this.experimentName = experimentName;
        this.experimentMethodId = program;

        MainDbDataSource mainDbDataSource = new MainDbDataSource(getApplicationContext());
        Session session = mainDbDataSource.getCurrentSession();

        String methodIcon = "";
        // Maps categories 0 to 5 to icon resource names; any other category leaves the icon name
        // empty.
        if (categoryId == 1) {
            methodIcon = "default_note_image";
        } else if (categoryId == 0) {
            methodIcon = "pipetta_calrerio";
        } else if (categoryId == 2) {
            methodIcon = "vino_list";
        } else if (categoryId == 3) {
            methodIcon = "olio_list";
        } else if (categoryId == 4) {
            methodIcon = "birra_list";
        } else if (categoryId == 5) {
            methodIcon = "ic_cuvetta_store";
        }

        // Edit path. It finds the entry in the adapter's in-memory list by id and changes that
        // same object, so the list shows the change without reloading. Description and duration
        // are reset to empty.
        if (experimentToEditId != -1) {
            ComposerExperiment experimentToEdit = null;
            for (ComposerExperiment composerExperiment : ComposerExperimentAdapter.getInstance().getExperiments()) {
                if (composerExperiment.getmId() == experimentToEditId) {
                    experimentToEdit = composerExperiment;
                    experimentToEdit.setExperimentName(experimentName);
                    experimentToEdit.setmLastModified(AppConstants.timestamp());
                    experimentToEdit.setmComposerExperiment(composerExperimentJson);
                    experimentToEdit.setMethodIcon(methodIcon);
                    experimentToEdit.setMethodDescription("");
                    experimentToEdit.setMethodDuration("");
                    experimentToEdit.setmExperimentTypeId(categoryId);
                    experimentToEdit.setCurrentAnalysisTypes(this.analysisTypes);
                    experimentToEdit.setExperimentMethodId(program);
                    break;
                }
            }
            mainDbDataSource.updateComposerExperiment(experimentToEdit, experimentToEditId);
            // notifyDataSetChanged is posted to the UI thread, because adapter updates must run
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ComposerExperimentAdapter.getInstance().notifyDataSetChanged();
                }
            });
            FileLogger.debug(tag, "Edited experiment having id = " + experimentToEditId + " ; methodName = " + experimentName + " ; methodDescription =  ; methodDuration = ");
        } else {
            // The -1L id is replaced by the database id below. Created and modified times are set
            // to the same timestamp, and the owner is the current session's user.
            ComposerExperiment composerExperiment = new ComposerExperiment(experimentName, -1L, session.getmUserId(), AppConstants.timestamp(), AppConstants.timestamp(), composerExperimentJson, methodIcon, "", "", categoryId, this.analysisTypes, 0, program);
            long id = mainDbDataSource.insertComposerExperiment(composerExperiment);
            // Storing the new id turns later saves from this screen into edits, and it is the row
            // that runSavedExperiment reads.
            experimentToEditId = id;
            composerExperiment.setmId(id);
            FileLogger.debug(tag, "Inserted a new experiment having id = " + id);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The new experiment goes in as the first list entry, then two broadcasts tell
                    // listening screens that a row was added and ask them to scroll to position 0.
                    ComposerExperimentAdapter.getInstance().getExperiments().add(0, composerExperiment);
                    ComposerExperimentAdapter.getInstance().notifyDataSetChanged();
                    Intent intentOffset = new Intent("INCREMENT_OFFSET");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentOffset);
                    Intent intentScrollToTop = new Intent("SMOOTH_SCROLL_TO_POSITION");
                    intentScrollToTop.putExtra("SMOOTH_SCROLL_TO_POSITION_INDEX", 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentScrollToTop);
                }
            });
        }

        Toast.makeText(this, R.string.experiment_saved, Toast.LENGTH_SHORT).show();
        // The run uses the JSON read back from the database, not the argument passed in.
        if (shouldExecuteComposerExperiment) {
            FileLogger.debug(tag, "Starting execution");
            runSavedExperiment();
        }
    }

    private void runSavedExperiment() {
        MainDbDataSource mainDbDataSource = new MainDbDataSource(getApplicationContext());
        // A null result, meaning no JSON was found for the id, only shows a toast and nothing is
        // started.
        String currentJsonRun = mainDbDataSource.getExperimentJsonById(experimentToEditId);
        if (currentJsonRun != null) {
            startExperiment(currentJsonRun, experimentToEditId, analysisTypes, experimentName, experimentMethodId);
        } else {
            Toast.makeText(this, R.string.experiments_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates the experiment structure and, when it is valid, opens the ExecutorActivity to run it;
     * otherwise shows the validation error in a dialog.
     */
    private void startExperiment(final String json, final long composerExperimentId, final String analysisTypes, final String experimentName, final String experimentMethodId) {
        String experimentStatus;
        // Only EXPERIMENT_METHOD_OK moves on to parsing; every other status goes to the error
        // dialog.
        if ((experimentStatus = AppConstants.getExperimentMethodState(json)).equals(AppConstants.EXPERIMENT_METHOD_OK)) {
            // A null result means the JSON could not be parsed into blocks, while an empty map
            // means the graph has no blocks.
            final LinkedHashMap blocks = AppConstants.parseOrderedBlocks(json);
            if (blocks == null) {
                Toast.makeText(context, getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
            } else if (blocks.size() > 0) {
                AsyncTask<Void, Void, Void> executionTask = new AsyncTask<Void, Void, Void>() {
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        // The dialog is shown on the main thread before the background work and
                        // cannot be cancelled, so the user waits until onPostExecute dismisses it.
                        progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Date date = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
                        String now = dateFormat.format(date);
                        MainDbDataSource mainDbDataSource = new MainDbDataSource(ComposerActivity.this.context);
                        String author = mainDbDataSource.getCurrentUser().getmUsername();
                        Gson gson = new Gson();
                        // Gson serializes the LinkedHashMap in insertion order, so the executor
                        // receives the blocks in the order parseOrderedBlocks produced them.
                        String orderedBlocksAndParams = gson.toJson(blocks);

                        // Everything the run needs is passed as extras; the scan fields are left
                        // empty and numericalAnalysisJson is an empty object.
                        Bundle bundle = new Bundle();
                        bundle.putLong("userId", (new MainDbDataSource(getApplicationContext())).getCurrentSession().getmUserId());
                        bundle.putDouble("lat", 44.21212);
                        bundle.putDouble("lgt", 10.321321);
                        bundle.putString("subCategoryName", "TEST");
                        bundle.putString("orderedBlocksAndParams", orderedBlocksAndParams);
                        bundle.putString("experimentJson", json);
                        bundle.putInt("categoryId", categoryId);
                        bundle.putString("experimentName", experimentName);
                        bundle.putLong("composerExperimentId", composerExperimentId);
                        bundle.putString("currentAnalysisTypes", analysisTypes);
                        bundle.putString("experimentMethodId", experimentMethodId);
                        bundle.putString("qrCodeContent", "");
                        bundle.putString("bestBefore", "");
                        bundle.putString("batch", "");
                        bundle.putString("ref", "");
                        bundle.putString("box", "");
                        bundle.putString("numericalAnalysisJson", "{}");
                        bundle.putString("analysisTitle", experimentName);
                        bundle.putBoolean("isRecovering", false);
                        FileLogger.debug("ComposerActivity", "experimentName = " + experimentName);
                        FileLogger.debug("ComposerActivity", "experimentMethodId = " + experimentMethodId);

                        Intent executorActivityIntent = new Intent(ComposerActivity.this.context, ExecutorActivity.class);
                        executorActivityIntent.putExtras(bundle);
                        ComposerActivity.this.startActivity(executorActivityIntent);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        // The composer closes only after the executor has been started, so going
                        // back from the executor does not return to this screen.
                        progressDialog.dismiss();
                        finish();
                    }
                };
                executionTask.execute();
            } else {
                Toast.makeText(context, getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
            }
            // Whenever the status is OK the composer closes: at once when the blocks are null or
            // empty, otherwise in onPostExecute once the executor has been started.
            if (blocks == null || blocks.isEmpty()) finish();
        } else {
            // Statuses other than the two known errors leave the message empty, and the dialog
            // still opens with only its title.
            String errorMsg = "";
            final String METHOD_BLOCKS_NOT_CONNECTED = getResources().getString(R.string.some_experiment_method_blocks_are_not_connected);
            final String METHOD_MIN_FLOW_ERROR = getResources().getString(R.string.experiment_method_minimum_flow_error);
            if (experimentStatus.equals(AppConstants.EXPERIMENT_METHOD_BLOCKS_NOT_CONNECTED)) {
                errorMsg = METHOD_BLOCKS_NOT_CONNECTED;
            } else if (experimentStatus.equals(AppConstants.EXPERIMENT_METHOD_MINIMUM_FLOW_ERROR)) {
                errorMsg = METHOD_MIN_FLOW_ERROR;
            }

            // The only button is OK with no action, so the composer stays open and the method can
            // be corrected.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog dialog = builder.setTitle(context.getResources().getString(R.string.analysis_back_title))
                    .setMessage(errorMsg)
                    .setNegativeButton(context.getResources().getString(R.string.dialog_ok), null).create();
            dialog.show();
        }
    }

}
