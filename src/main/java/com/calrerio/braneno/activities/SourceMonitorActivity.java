/*
 * Shows a source-monitoring screen: it hosts a SourceMonitorFragment and fills a custom toolbar
 * with temperature and battery readings kept as static values in AppConstants. Between onStart and
 * onStop it listens to in-process local broadcasts for BLE connection events and for delivered
 * sensor messages. Each sensor message updates AppConstants and the toolbar. When reporting is
 * enabled, a background AsyncTask inserts a report into MainDbDataSource once a reading has moved
 * beyond a threshold from the last value sent. The window flags set in onCreate keep the screen on
 * and let the activity show over the lock screen.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.SourceMonitorFragment;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SourceMonitorActivity extends AppCompatActivity {

    /**
     * Tag written with every FileLogger entry from this activity and its receivers.
     */
    private final String tag = "SourceMonitorActivity";

    /**
     * Holds this activity so the anonymous receivers and AsyncTasks, where `this` means the inner
     * object, can pass the Activity to AppConstants helpers.
     */
    private AppCompatActivity activity;

    /**
     * Opened once in onCreate and read only for the color-mode-only toggle.
     */
    private SharedPreferences sharedPreferences;

    /**
     * These views are cached in onCreate so onResume can repaint them without looking them up
     * again.
     */
    private TextView temperatureSensor1TextView;
    private TextView temperatureSensor2TextView;
    private TextView batteryTextView;

    /**
     * After recreation this points at the fragment restored by the fragment manager, so the dialog
     * calls in the receivers reach the attached instance.
     */
    private SourceMonitorFragment sourceMonitorFragment;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so views inflated by this activity go through ViewPump's
        // inflation pipeline.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Used only from background tasks, to queue thermo and device reports through insertReport.
     */
    private MainDbDataSource notificationSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        // The preferences file name comes from a string resource and is private to the app.
        sharedPreferences = this.getSharedPreferences(
                this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        activity = this;

        notificationSender = new MainDbDataSource(this);

        //set activity to stay on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // A new fragment is added only on a first launch; on recreation the framework has already
        // restored one into R.id.container, and adding another would stack a duplicate, so the
        // restored one replaces this instance.
        sourceMonitorFragment = new SourceMonitorFragment();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, sourceMonitorFragment)
                    .commit();
        } else {
            sourceMonitorFragment = (SourceMonitorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
        }

        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        // Restores the battery icon last chosen by the device_monitor handler, which stores its
        // drawable id in AppConstants.batteryIconRes.
        if (null != toolbar) {
            //toolbar is present
            ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            batteryImageView.setImageResource(AppConstants.batteryIconRes);
        }

        // Shows the last cached reading, so a newly created screen does not start blank.
        temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1TextView.setText(AppConstants.temperature1);

        // whether the 'Color mode only' options is checked
        if (sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                AppConstants.colorModeOnlyDefault)) {
            // With the color-mode-only preference on (default AppConstants.colorModeOnlyDefault),
            // sensor 1's text and icon use GONE so they take no toolbar space; otherwise both are
            // set VISIBLE explicitly.
            temperatureSensor1TextView.setVisibility(View.GONE);

            ImageView temperatureImageView = toolbar.findViewById(R.id.temperatureIV);
            temperatureImageView.setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);

            ImageView temperatureImageView = toolbar.findViewById(R.id.temperatureIV);
            temperatureImageView.setVisibility(View.VISIBLE);
        }

        temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2TextView.setText(AppConstants.temperature2);

        // The separator and second reading appear only for dual sensors that are not hidden; with
        // no else branch, they otherwise keep their layout-defined visibility.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView temperatureSensorSeparator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSensorSeparator.setVisibility(View.VISIBLE);

            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }

        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty level means no battery reading has arrived yet, so the label keeps its layout
        // text; for example "75" is shown as "75%".
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }

        // Non-null only because the toolbar was installed with setSupportActionBar above; the
        // title goes in the custom toolbarTitle view.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // change the title text in the toolbar in this activity
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.title_source_monitor_activity));

            // enable the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The Home/Up button closes the activity.
        int id = item.getItemId();

        switch (id)
        {
            // The Up arrow enabled in onCreate finishes this activity and does not navigate to a
            // parent.
            case android.R.id.home:
                finish();
                return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Receivers are unregistered while the activity is stopped, so the toolbar is reloaded
        // from the values cached in AppConstants.
        super.onResume();

        temperatureSensor1TextView.setText(AppConstants.temperature1);
        temperatureSensor2TextView.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }
    }

    /*
    * BROADCAST RECEIVER FOR BLE INTENTS
    * */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event kind travels in this extra; any value not matched below is ignored.
            String actionString = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");

            // A lost connection is only logged; the disconnection dialog appears only for the
            // device-not-found case.
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(actionString)) {
                // The BLE connection was lost
                FileLogger.error(tag, "Disconnected from the device");

            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(actionString)) {
                // The BLE connection was established
                FileLogger.error(tag, "Connected to the device");

                // A restored connection closes any disconnection dialog the fragment is showing.
                sourceMonitorFragment.hideDisconnectionDialog();
            } else if ("ENABLE_BLE".equals(actionString)) {
                // Need to ask the user to enable BLE at cellphone
                FileLogger.error(tag, "BLE is disabled. Asking to enable it...");
                // AppConstants receives the Activity so it can ask the user to turn Bluetooth on.
                AppConstants.requestBleEnable(activity);
            } else if ("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(actionString)) {
                // The BLE device was not found
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through runOnUiThread so the fragment's dialog is shown on the
                        // main thread.
                        sourceMonitorFragment.showDisconnectionDialog();
                    }
                });
            }
        }
    };
    /**
     * One flag covers both bleReceiver and bleStartReceiver, since they are always registered and
     * unregistered together.
     */
    private boolean bleReceiversRegistered = false;

    /*
     * BROADCAST RECEIVER FOR SEND BLE START INTENT
     * */
    private BroadcastReceiver bleStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from the fragment is caught and logged, so a START_USING_BLE broadcast
            // cannot crash the activity.
            try {
                sourceMonitorFragment.hideDisconnectionDialog();
            } catch (Exception e) {
                FileLogger.error(tag, "An error occurred in showing the dialog.");
            }
        }
    };

    /*
     * BROADCAST RECEIVER FOR INCOMING COMMANDS RECOGNIZED
     * */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // get intent's contents
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            // Matching ignores case, so "THERMO_MONITOR" and "thermo_monitor" take the same
            // branch.
            if (messageType.equalsIgnoreCase("thermo_monitor")) {

                String content = intent.getStringExtra("content");

                String enabled = intent.getStringExtra("enable");

                String target = intent.getStringExtra("target");

                String threshold = intent.getStringExtra("threshold");

                String temperatureSensor1Str = intent.getStringExtra("temperature1");

                String temperatureSensor2Str = intent.getStringExtra("temperature2");

                // The readings are cached statically so onCreate and onResume of any later
                // instance can repaint them.
                AppConstants.temperature1 = temperatureSensor1Str;
                AppConstants.temperature2 = temperatureSensor2Str;

                if (toolbar != null) {
                    TextView temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1TextView.setText(temperatureSensor1Str);

                    TextView temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2TextView.setText(temperatureSensor2Str);

                    // This only ever shows the second reading; nothing here hides it again.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView temperatureSensorSeparator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        temperatureSensorSeparator.setVisibility(View.VISIBLE);

                        temperatureSensor2TextView.setVisibility(View.VISIBLE);
                    }
                }

                // only check difference if logging is enabled
                if (AppConstants.sendReportsEnabled) {
                    // The threshold checks run off the main thread and read AppConstants when the
                    // task executes, not when the broadcast arrived.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Offline, no report is written and the last-sent baselines stay the
                            // same, so the next reading is compared with the same values.
                            if (NetworkCommUtils.connected) {
                                // Each sensor has its own try, so one parse failure, for example an
                                // empty last saved value, aborts only that sensor's check.
                                try {
                                    // An empty string or the not-available text is not a number,
                                    // so sensor 1 is skipped for those values.
                                    if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        // Example: temperature1 "25.4", lastSentTemperature1
                                        // "24.0", threshold 1.0 gives a difference of about 1.4,
                                        // Float.compare returns a positive value, and a report is
                                        // queued; a difference exactly equal to the threshold
                                        // returns 0 and sends nothing.
                                        if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)), AppConstants.temperatureThreshold) > 0) {
                                            // the temperature changed by more than the threshold
                                            String temperatureReport = AppConstants.buildTemperature1Report(activity);
                                            // The baseline moves only when a report is inserted,
                                            // so slow drift builds up against the last value sent
                                            // until it crosses the threshold.
                                            notificationSender.insertReport(temperatureReport, AppConstants.THERMO_REPORT);

                                            // update this variable with the saved temperature
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    // A parse or insert failure is only printed; the baseline
                                    // stays unchanged, so the next reading is checked again.
                                    e.printStackTrace();
                                }
                                try {
                                    // Sensor 2 is checked whenever it has a numeric value,
                                    // whatever the dualSensors flag says, and keeps its own
                                    // baseline in lastSentTemperature2.
                                    if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        // We have a second temperature value. Check for sensor change as well
                                        if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)), AppConstants.temperatureThreshold) > 0) {
                                            // the temperature changed by more than the threshold
                                            String temperatureReport = AppConstants.buildTemperature2Report(activity);
                                            notificationSender.insertReport(temperatureReport, AppConstants.THERMO_REPORT);

                                            // update this variable with the saved temperature
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Logged as an error on each sensor message received while
                                // offline.
                                FileLogger.error(tag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void res) {
                        }
                    }.execute();
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");

                // Whatever arrives, the old level is first copied to previousBatteryLevel so the
                // low-battery check can compare against it.
                String batteryLevel = intent.getStringExtra("battery");
                if (null != batteryLevel) {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = batteryLevel;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // A missing battery extra stores the not-available text, which later makes the
                    // parse in the report task fail and skip the report.
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    // A null level shows the not-available text; an empty one leaves the label
                    // unchanged.
                    if (null != batteryLevel) {
                        if (!"".equals(batteryLevel)) {
                            batteryTextView.setText(batteryLevel + "%");
                        }
                    } else {
                        // the battery value is not available
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    }

                    // set image depending on battery level
                    if (null != batteryLevel && !"".equals(batteryLevel)) {
                        // Bands: 90 and up shows the full icon, 60 to 89 the 80 icon, 30 to 59 the
                        // 50 icon, 20 to 29 the 20 icon, and anything lower the empty icon; for
                        // example "45" selects ic_battery_50. Each choice is also stored in
                        // AppConstants.batteryIconRes for onCreate.
                        if (Float.parseFloat(batteryLevel) >= 90) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_100);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(batteryLevel) >= 60) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_80);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(batteryLevel) >= 30) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_50);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(batteryLevel) >= 20) {
                            batteryImageView.setImageResource(R.drawable.ic_battery_20);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                        } else {
                            batteryImageView.setImageResource(R.drawable.ic_battery_0);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                            // warn when the battery level is dropping
                            try {
                                // The warning appears only below 20 and only when the level fell
                                // since the last message; for example previous "19" and current
                                // "18" show the toast. A non-numeric previous value throws here,
                                // and the catch logs it.
                                if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                FileLogger.error(tag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                // only check difference if logging is enabled
                if (AppConstants.sendReportsEnabled) {
                    // Battery reporting follows the same background pattern as the temperature
                    // check, with its own baseline and threshold.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // save the battery level if it changed enough
                            if (NetworkCommUtils.connected) {
                                try {
                                    // The report text is built before the threshold test, so it
                                    // carries the level being checked.
                                    String batteryReport = AppConstants.buildBatteryReport(activity, AppConstants.batteryLevel);
                                    // If the stored level is not numeric, for example the
                                    // not-available text, parsing throws and the catch skips this
                                    // report.
                                    float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                                    // Check whether the battery level has changed enough to save this value in the db
                                    if (Float.compare(Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - currentBatteryLevel), AppConstants.batteryThreshold) > 0) {
                                        // Example: lastSentBatteryLevel "80", current "74",
                                        // batteryThreshold 5 gives a difference of 6, which
                                        // exceeds 5, so a DEVICE_REPORT is queued and the baseline
                                        // becomes "74".
                                        notificationSender.insertReport(batteryReport, AppConstants.DEVICE_REPORT);

                                        // update this variable with the saved battery level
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
                        protected void onPostExecute(Void res) {
                        }
                    }.execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // nothing to do
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // nothing to do
            }
        }
    };
    /**
     * Stops onStart from registering the message receiver twice and onStop from unregistering a
     * receiver that is not registered.
     */
    private boolean messageReceiverRegistered = false;

    @Override
    public void onStart() {
        // Registration happens in onStart and is undone in onStop, so broadcasts update the views
        // only while the activity is visible.
        super.onStart();

        if (!messageReceiverRegistered) {
            // LocalBroadcastManager delivers only intents sent inside this app's process with the
            // matching action.
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                    new IntentFilter("MESSAGE_DELIVERED"));
            messageReceiverRegistered = true;
        }

        if (!bleReceiversRegistered) {
            // BLE events and the start signal use separate actions, so each receiver gets its own
            // filter.
            LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver,
                    new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(bleStartReceiver,
                    new IntentFilter("START_USING_BLE"));
            bleReceiversRegistered = true;
        }
    }

    @Override
    public void onStop() {
        // Unregistering here balances onStart, so a stopped activity keeps no receivers that would
        // touch its views.
        super.onStop();

        if (messageReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiverRegistered = false;
        }

        if (bleReceiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStartReceiver);
            bleReceiversRegistered = false;
        }
    }
}
