/*
 * Shows a stored analysis result through a fragment and keeps the toolbar's temperature and
 * battery readouts current. onCreate builds the fragment from the launching intent and resolves
 * the screen title, while showAnalysisRecord swaps in another record loaded from the database.
 * Between onStart and onStop a local broadcast receiver takes thermo and device monitor messages,
 * writes them into static AppConstants fields shared with other screens, and stores report records
 * in the background when readings move past their thresholds. Back and home navigation both let
 * the fragment finish rename or edit mode first, then clear the shared colour-only selection.
 */
package com.calrerio.braneno.activities;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.HistoryExperimentResultFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.analysis.NetworkCommUtils;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.db.MainDbDataSource;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import static app.analysis.AppConstants.colorOnly;
import static app.analysis.AppConstants.IS_FRAGMENT_SHOWN;
import static app.analysis.AppConstants.batteryThreshold;
import static app.analysis.AppConstants.DEVICE_REPORT;
import static app.analysis.AppConstants.batteryLevel;
import static app.analysis.AppConstants.buildBatteryReport;
import static app.analysis.AppConstants.buildTemperature1Report;
import static app.analysis.AppConstants.buildTemperature2Report;
import static app.analysis.AppConstants.colorModeOnlyDefault;
import static app.analysis.AppConstants.selectedSampleIdentities;
import static app.analysis.AppConstants.lastSentBatteryLevel;
import static app.analysis.AppConstants.lastSentTemperature1;
import static app.analysis.AppConstants.lastSentTemperature2;
import static app.analysis.AppConstants.getFlowJson;
import static app.analysis.AppConstants.sendReportsEnabled;
import static app.analysis.AppConstants.previousBatteryLevel;
import static app.analysis.AppConstants.THERMO_REPORT;
import static app.analysis.AppConstants.dualSensors;
import static app.analysis.AppConstants.secondSensorHidden;
import static app.analysis.AppConstants.temperature1;
import static app.analysis.AppConstants.temperature2;
import static app.analysis.AppConstants.temperatureThreshold;

/**
 * This class represents an activity where
 * fragment HistoryExperimentResultFragment
 * is shown.
 */

public class HistoryExperimentResultActivity extends AppCompatActivity {

    /**
     * Tag passed to every FileLogger call in this class, including the ones in the receiver's
     * background tasks.
     */
    private final String TAG = "HistoryExperimentResultActivity";

    /**
     * Set to this activity in onCreate; the background report tasks pass it to the AppConstants
     * report builders.
     */
    private Context context;

    /**
     * Looked up from the toolbar in onCreate and used by onResume, so onCreate must have run
     * first.
     */
    private Toolbar toolbar;
    private TextView sensor1TextView;
    private TextView sensor2TextView;
    private TextView batteryTextView;

    /**
     * Created in onCreate; serves record lookups in showAnalysisRecord and report inserts from the
     * receiver's background tasks.
     */
    private MainDbDataSource dataStore;

    /**
     * Null until onCreate, which either creates it or finds the one restored in the container;
     * showAnalysisRecord replaces it, and back and home handling check it for null.
     */
    HistoryExperimentResultFragment historyExperimentResultFragment = null;

    // Shared Preferences
    private SharedPreferences preferences;

    /**
     * Turns a record's step results into a JSON string so they can travel in the fragment's
     * argument bundle.
     */
    private Gson gson = new Gson();

    /**
     * Show the AnalysisHistoryRecordDescriptor with id passed as argument
     *
     * @param analysisHistoryRecordDescriptorId
     *          The id of the experiment result to show
     */
    public void showAnalysisRecord(long analysisHistoryRecordDescriptorId){
        // Loads the record for the given id from the database opened in onCreate.
        AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor = dataStore.getResultById(analysisHistoryRecordDescriptorId);


        // The launching intent's extras are reused, so keys such as experimentName carry over and
        // only the three record keys below are replaced.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("stepResultsArrayList")){
            bundle.remove("stepResultsArrayList");
        }
        // Step results go to the fragment as JSON text under the same key the launching intent
        // uses.
        bundle.putString("stepResultsArrayList", gson.toJson(analysisHistoryRecordDescriptor.getStepResults()));
        if (bundle.containsKey("finalResults")){
            bundle.remove("finalResults");
        }
        bundle.putString("finalResults", analysisHistoryRecordDescriptor.getFinalResults());
        if (bundle.containsKey("analysisNameProvidedByTheUser")){
            bundle.remove("analysisNameProvidedByTheUser");
        }
        bundle.putString("analysisNameProvidedByTheUser", analysisHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser());
        // A new fragment replaces the one in the container, and the field is pointed at it so back
        // and home handling act on the record now shown.
        historyExperimentResultFragment = new HistoryExperimentResultFragment();
        historyExperimentResultFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, historyExperimentResultFragment).commit();
        // Static flag in AppConstants, set once the replace transaction has been committed.
        IS_FRAGMENT_SHOWN = true;
    }

    /**
     * (non-Javadoc)
     * @see Activity#attachBaseContext(Context)
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation for this activity goes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Closes the soft keyboard attached to the given view's window; the flag 0 requests no extra
     * options.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Priority order: a fragment in rename mode asks to confirm leaving rename, one in edit mode
     * asks to confirm cancelling the edit, and only otherwise does the default back run and the
     * shared colour state get reset.
     */
    @Override
    public void onBackPressed() {
        FileLogger.debug(TAG, "COLOR_TOOLS: in onBackPressed");
        if (historyExperimentResultFragment!=null && historyExperimentResultFragment.isRenameMode()){
            historyExperimentResultFragment.confirmExitRename();
        }else{
            FileLogger.debug(TAG, "COLOR_TOOLS: in onBackPressed 1 - AppConstants.colorOnly = " + AppConstants.colorOnly + " ; historyExperimentResultFragment != null = " + (historyExperimentResultFragment != null));
            if (historyExperimentResultFragment!=null && historyExperimentResultFragment.isEditMode()){
                FileLogger.debug(TAG, "COLOR_TOOLS: in onBackPressed 2");
                historyExperimentResultFragment.confirmCancelEdit();
            }else{
                FileLogger.debug(TAG, "COLOR_TOOLS: in onBackPressed 3");
                // Default back first, then the fragment is told to show its empty state.
                super.onBackPressed();
                if (historyExperimentResultFragment != null) {
                    historyExperimentResultFragment.showEmptyState();
                }
                // colorOnly and the sample selection are static, so they are cleared here to keep
                // the next screen from inheriting them.
                AppConstants.colorOnly = false;
                AppConstants.selectedSampleIdentities.clear();
                FileLogger.debug(TAG, "COLOR_TOOLS: Set AppConstants.colorOnly to " + AppConstants.colorOnly);
            }
        }
    }

    /**
     * (non-Javadoc)
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout provides the fragment container and the toolbar that the rest of onCreate
        // looks up.
        setContentView(R.layout.general_activity_layout);
        // Get the shared preferences
        preferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;

        // Database access used for record lookups and for storing monitor reports.
        dataStore = new MainDbDataSource(this);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The fragment is added only on a first creation, because after recreation the fragment
        // manager restores it. In that case the field is looked up from the container.
        if (savedInstanceState == null) {
            historyExperimentResultFragment = new HistoryExperimentResultFragment();
            historyExperimentResultFragment.setArguments(getIntent().getExtras());
            this.getSupportFragmentManager().beginTransaction().add(R.id.container, historyExperimentResultFragment).commit();
        } else {
            // After recreation the restored fragment is taken from the container, so the field
            // again refers to the fragment on screen.
            historyExperimentResultFragment = (HistoryExperimentResultFragment) this.getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // Title: the experiment name, or the analysis title of the flow when available
        String numericalAnalysisTitle = getIntent().getExtras().getString("experimentName");

        // An empty string or "{}" means no numerical analysis is attached, and the title stays the
        // experiment name.
        String numericalAnalysisJson = getIntent().getExtras().getString("numericalAnalysisJson");
        if (!"".equals(numericalAnalysisJson) && !"{}".equals(numericalAnalysisJson)){
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(numericalAnalysisJson).getAsJsonObject();
            // The flow_id string selects a flow description through AppConstants.getFlowJson; a
            // result of "{}" leaves the title unchanged.
            String flowId = jsonObject.getAsJsonPrimitive("flow_id").getAsString();
            String numericalAnalysisFlow = AppConstants.getFlowJson(flowId);
            if (!"{}".equals(numericalAnalysisFlow)){
                try {
                    parser = new JsonParser();
                    jsonObject = parser.parse(numericalAnalysisFlow).getAsJsonObject();
                    String analysisTitle = jsonObject.getAsJsonPrimitive("analysis_title").getAsString();
                    // analysis_title holds the name of a string resource; if no such resource
                    // exists getIdentifier returns 0, getString then throws, the catch prints the
                    // trace, and the experiment name is kept as title.
                    int id = getResources().getIdentifier(analysisTitle, "string", getPackageName());
                    numericalAnalysisTitle = getString(id);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Made the action bar, so the home button arrives in onOptionsItemSelected as
        // android.R.id.home.
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // The battery icon comes from the static AppConstants.batteryIconRes, which the receiver
        // updates, so the last icon shown on any screen is carried over here.
        if (toolbar != null) {
            ((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(AppConstants.batteryIconRes);
        }

        // Starts from the last temperature stored in AppConstants; the receiver and onResume
        // refresh it later.
        sensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
        sensor1TextView.setText(AppConstants.temperature1);
        // need to check on "color mode only" status
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), colorModeOnlyDefault)) {
            // only the color sensor value, so hide the temperature sensor
            sensor1TextView.setVisibility(View.GONE);
            // hide also its icon, so we don't have an empty block
            View temperatureIcon = toolbar.findViewById(R.id.temperatureIV);
            // The icon is hidden together with the text so the toolbar shows no empty temperature
            // block.
            temperatureIcon.setVisibility(View.GONE);
        } else {
            sensor1TextView.setVisibility(View.VISIBLE);
            View temperatureIcon = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon.setVisibility(View.VISIBLE);
        }
        sensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
        sensor2TextView.setText(AppConstants.temperature2);
        // The separator and second reading are shown only with two sensors where the second is not
        // hidden; there is no else, so otherwise the layout's own visibility stays.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView temperatureSensor2SepTV = ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV));
            temperatureSensor2SepTV.setVisibility(View.VISIBLE);
            sensor2TextView.setVisibility(View.VISIBLE);
        }
        batteryTextView = toolbar.findViewById(R.id.batteryTV);
        // The battery text is set only when a level is known, with a percent sign appended.
        if (!"".equals(batteryLevel)) {
            batteryTextView.setText(batteryLevel + "%");
        }

        // Show the custom action bar view also and set the title
        if (getSupportActionBar() != null) {
            ((TextView) findViewById(R.id.toolbarTitle)).setText(numericalAnalysisTitle);
            // Enabling home as up makes the toolbar show the up button handled in
            // onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * (non-Javadoc)
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the options menu is shown but has no items
        // of its own.
        return true;
    }

    /**
     * (non-Javadoc)
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home follows the same order as back, but in the last case the fragment's empty state is
        // shown first and finish() closes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                FileLogger.debug(TAG, "COLOR_TOOLS: in onOptionsItemSelected");
                if (historyExperimentResultFragment!=null && historyExperimentResultFragment.isRenameMode()){
                    historyExperimentResultFragment.confirmExitRename();
                }else{
                    FileLogger.debug(TAG, "COLOR_TOOLS: in onOptionsItemSelected 1 - AppConstants.colorOnly = " + AppConstants.colorOnly + " ; historyExperimentResultFragment != null = " + (historyExperimentResultFragment != null));
                    if (historyExperimentResultFragment!=null && historyExperimentResultFragment.isEditMode()){
                        FileLogger.debug(TAG, "COLOR_TOOLS: in onOptionsItemSelected 2");
                        historyExperimentResultFragment.confirmCancelEdit();
                    }else{
                        FileLogger.debug(TAG, "COLOR_TOOLS: in onOptionsItemSelected 3");
                        if (historyExperimentResultFragment!=null){
                            historyExperimentResultFragment.showEmptyState();
                        }
                        AppConstants.colorOnly = false;
                        AppConstants.selectedSampleIdentities.clear();
                        FileLogger.debug(TAG, "COLOR_TOOLS: Set AppConstants.colorOnly to " + AppConstants.colorOnly);
                        finish();
                    }
                }
                // Home is consumed here in every branch, so the framework does no further up
                // navigation.
                return true;
            default:
                break;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the delivered thermo and device monitor messages
     * and updates the toolbar and the stored reports.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // The message kind comes from the MESSAGE_TYPE_DELIVERED extra: thermo_monitor updates
        // temperatures, device_monitor updates the battery, and error kinds are ignored. Local
        // broadcasts arrive on the main thread, so the toolbar views can be changed here directly.
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageToDeliver = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageToDeliver.equalsIgnoreCase("thermo_monitor")) {
                String boardCommand = intent.getStringExtra("content");
                String enable = intent.getStringExtra("enable");
                String target = intent.getStringExtra("target");
                String threshold = intent.getStringExtra("threshold");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                // The static values are updated before the views, so onResume and other screens
                // show the newest reading even when the toolbar is missing.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;
                if (toolbar != null) {
                    TextView tv = (toolbar.findViewById(R.id.temperatureSensor1TV));
                    tv.setText(temperature1);
                    TextView tvS2 = (toolbar.findViewById(R.id.temperatureSensor2TV));
                    tvS2.setText(temperature2);

                    // Sensors two part - activated and displayed
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView temperatureSensor2SepTV = ((toolbar.findViewById(R.id.temperatureSensorSeparatorTV)));
                        temperatureSensor2SepTV.setVisibility(View.VISIBLE);
                        tvS2.setVisibility(View.VISIBLE);
                    }
                }

                // Reports are written only when sending is enabled; the checks and database
                // inserts run in an AsyncTask off the main thread.
                if (AppConstants.sendReportsEnabled) {
                    AsyncTask<Void, Void, Void> writeDataAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            // nothing to do
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {

                            // Without a connection nothing is stored and the baselines stay
                            // unchanged, so the next reading is compared against the last value
                            // actually stored.
                            if (NetworkCommUtils.connected) {
                                try {
                                    // A reading is stored only when it is neither empty nor the
                                    // "not available" text. It must also differ from the last
                                    // stored value by strictly more than AppConstants.temperatureThreshold.
                                    // With a limit of 0.5 and a last value of 20.0, a reading of
                                    // 20.4 or 20.5 is skipped, while 20.6 is stored and becomes
                                    // the new baseline.
                                    if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        // Each sensor has its own try block. A non-numeric reading
                                        // or baseline on sensor 1 throws, which does not skip the
                                        // sensor 2 check for this message.
                                        if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)), AppConstants.temperatureThreshold) > 0) {
                                            // The report is built and inserted before the baseline
                                            // moves, so a failing build or insert leaves the old
                                            // baseline in place.
                                            String temperature1CurvePoint = AppConstants.buildTemperature1Report(HistoryExperimentResultActivity.this.context);
                                            dataStore.insertReport(temperature1CurvePoint, AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Sensor 2 follows the same rule as sensor 1, compared against its
                                // own baseline in lastSentTemperature2.
                                try {
                                    if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)), AppConstants.temperatureThreshold) > 0) {
                                            String temperature2CurvePoint = AppConstants.buildTemperature2Report(HistoryExperimentResultActivity.this.context);
                                            dataStore.insertReport(temperature2CurvePoint, AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                FileLogger.error(TAG, "The device is not connected to the internet");
                            }
                            return null;
                        }
                    };
                    // Each thermo message with reporting enabled starts its own task.
                    writeDataAsyncTask.execute();
                }
            } else if (messageToDeliver.equalsIgnoreCase("device_monitor")) {
                String boardCommand = intent.getStringExtra("content");
                String batteryLevelString = intent.getStringExtra("battery");
                // The old level is kept in previousBatteryLevel before the new one is stored, so a
                // drop can be detected below; a missing battery extra stores the "not available"
                // text.
                if (batteryLevelString != null) {
                    previousBatteryLevel = batteryLevel;
                    batteryLevel = batteryLevelString;
                } else {
                    previousBatteryLevel = batteryLevel;
                    batteryLevel = getString(R.string.temperature_not_available);
                }
                if (toolbar != null) {
                    TextView tv = toolbar.findViewById(R.id.batteryTV);
                    ImageView iv = toolbar.findViewById(R.id.batteryIV);
                    // Text rules: a non-empty reading gets a percent sign, an empty one leaves the
                    // text as it is, and a missing one shows the "not available" text.
                    if (batteryLevelString != null) {
                        if (!"".equals(batteryLevelString)) {
                            tv.setText(batteryLevelString + "%");
                        }
                    } else {
                        tv.setText(getString(R.string.temperature_not_available));
                    }
                    // Icon buckets by level: 90 and up, 60 up to 90, 30 up to 60, 20 up to 30, and
                    // below 20. For example "45" picks ic_battery_50 and "19.5" picks
                    // ic_battery_0; the choice is also saved in AppConstants.batteryIconRes for
                    // other screens.
                    if (batteryLevelString == null || "".equals(batteryLevelString)) {
                        // no battery reading: the icon is left as it is
                    } else if (Float.parseFloat(batteryLevelString) >= 90.0) {
                        iv.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(batteryLevelString) >= 60.0) {
                        iv.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(batteryLevelString) >= 30.0) {
                        iv.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(batteryLevelString) >= 20.0) {
                        iv.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        iv.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                        try {
                            // The low battery toast appears only when the level has dropped since
                            // the last message: previous "18" and current "15" shows it, while
                            // "15" arriving twice does not. A non-numeric previous level makes
                            // parseFloat throw, which is only logged.
                            if (Float.parseFloat(batteryLevel) < Float.parseFloat(previousBatteryLevel)) {
                                // the battery is low, we are below 20%
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred trying to notify that the battery is low");
                        }
                    }
                }

                // Battery reports follow the same enabled flag and background pattern as the
                // temperature reports.
                if (AppConstants.sendReportsEnabled) {
                    AsyncTask<Void, Void, Void> writeDataAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            // nothing to do
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {

                            if (NetworkCommUtils.connected) {
                                try {
                                    // The record is built before the change check but stored only
                                    // when the level moved by strictly more than
                                    // AppConstants.batteryThreshold since the last stored level. A "not
                                    // available" level makes parseFloat throw, so nothing is
                                    // stored.
                                    String batteryMonitorValue = AppConstants.buildBatteryReport(HistoryExperimentResultActivity.this.context, batteryLevel);
                                    float currentBatteryLevel = Float.parseFloat(batteryLevel);
                                    // With a threshold of 5 and a last stored level of 80, a level
                                    // of 74 differs by 6 and is stored, while 76 differs by 4 and
                                    // is skipped.
                                    if (Float.compare(Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - currentBatteryLevel), AppConstants.batteryThreshold) > 0) {
                                        dataStore.insertReport(batteryMonitorValue, AppConstants.DEVICE_REPORT);
                                        // The baseline moves only after a successful insert.
                                        AppConstants.lastSentBatteryLevel = batteryLevel;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // No report is stored and lastSentBatteryLevel keeps its value
                                // while offline.
                                FileLogger.error(TAG, "The device is not connected to the internet");
                            }
                            return null;
                        }
                    };
                    // Each device message with reporting enabled starts its own task.
                    writeDataAsyncTask.execute();
                }
            } else if (messageToDeliver.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // not managed
            } else if (messageToDeliver.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };

    /**
     * The receiver is unregistered while the activity is stopped, so the toolbar is refilled here
     * from the static values that other screens may have updated meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sensor1TextView.setText(AppConstants.temperature1);
        sensor2TextView.setText(AppConstants.temperature2);
        // As in onCreate, the battery text changes only when a level is known.
        if (!"".equals(batteryLevel)) {
            batteryTextView.setText(batteryLevel + "%");
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see Activity#onStart()
     */
    @Override
    public void onStart() {
        // Registered in onStart and unregistered in onStop, so monitor messages reach this screen
        // only while it is visible.
        super.onStart();
        // Register for delivered messages
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering the same receiver instance pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
