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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.users_management.UpdateUserDetailsFragment;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Screen that hosts UpdateUserDetailsFragment and shows temperature and battery readings in the
 * toolbar. Readings come from "MESSAGE_DELIVERED" local broadcasts and are kept in static
 * AppSettings fields, so a recreated activity can show them again. While
 * AppConstants.monitoringEnabled is set, a report is inserted through MainDbDataSource whenever a
 * reading moves by more than its threshold.
 */
public class UpdateUserDetailsActivity extends AppCompatActivity {

    /** Variable used for logging purposes */
    private final String tag = "UpdateUserDetailsActivity";

    // Shared preferences object
    private SharedPreferences preferences;

    // Activity context
    private Context context;

    // View for app temperature
    private TextView temperatureSensor1TextView;

    // View for app temperature
    private TextView temperatureSensor2TextView;

    // View for app battery
    private TextView batteryTextView;

    /** Object that handles the database */
    private MainDbDataSource dataUploader;

    /** Variable used to represent the app action bar */
    private Toolbar toolbar;

    /**
     * Since this activity depends from Locale, we need to attach our created base context to activity context
     * 
     * @param base The base context
     *
     */
    @Override
    protected void attachBaseContext(Context base) {

        // Call superclass method
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));

    }

    // Broadcast receiver for receiving device messages
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        // Dispatches on the "MESSAGE_TYPE_DELIVERED" extra, compared case-insensitively. The
        // receiver is registered only between onStart and onStop. Messages sent while the activity
        // is stopped never reach this method, so onResume redraws the views from AppConstants.
        public void onReceive(Context context, Intent intent) {
            // Retrieve message type from the intent
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            // Check the message type and update the views accordingly
            if (messageType.equalsIgnoreCase("thermo_monitor")) {

                // Retrieve status from intent
                String status = intent.getStringExtra("content");

                // Retrieve enabled flag from intent
                String enabled = intent.getStringExtra("enable");

                // Retrieve target temperature from intent
                String target = intent.getStringExtra("target");

                // Retrieve temperature threshold from intent
                String threshold = intent.getStringExtra("threshold");

                // Retrieve sensor1 temperature from intent
                String temperature1 = intent.getStringExtra("temperature1");

                // Retrieve sensor2 temperature from intent
                String temperature2 = intent.getStringExtra("temperature2");

                // Set new temperatures
                AppConstants.temperature1 = temperature1;
                // The readings are stored in AppSettings before any view is touched. The
                // background upload and onResume both read these fields rather than the local
                // variables.
                AppConstants.temperature2 = temperature2;

                // The toolbar is looked up in onCreate, so this guard only skips the view updates.
                // AppSettings is still updated.
                if (toolbar != null) {
                    ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(temperature1);
                    TextView temperatureSensor2TV = ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV));
                    temperatureSensor2TV.setText(temperature2);
                    // The second sensor views are only ever made visible in this class. Muting the
                    // sensor later does not hide them again here.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
                        temperatureSensor2TV.setVisibility(View.VISIBLE);
                    }
                }

                // Insert report if needed (only if the cloud monitoring is active)
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {

                    // Perform an asynchronous upload
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }


                        // Reads the AppSettings fields when the task runs, not when the message
                        // arrived. A later message may already have replaced them.
                        @Override
                        protected Void doInBackground(Void... params) {

                            // Check if we are currently connected to the internet
                            boolean connected = NetworkCommUtils.connected;

                            if (connected) {
                                try {
                                    // Empty readings and the "not available" placeholder are
                                    // skipped. The match is against the string resource, so the
                                    // placeholder must equal that resource exactly.
                                    if (!"".equals(AppConstants.temperature1) &&
                                            !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        // Check if the difference between current and last stored temperature exceeds the threshold
                                        String reading1 = AppConstants.temperature1;
                                        float currDiff = Math.abs(Float.parseFloat(reading1) - Float.parseFloat(AppConstants.lastSentTemperature1));
                                        // A report is inserted only when the change is strictly
                                        // greater than the threshold. For example, with
                                        // lastTemperature1 "20.0" and a threshold of 0.5, "20.5"
                                        // is not reported but "20.6" is, and "20.6" becomes the
                                        // new baseline. The baseline moves only after insertReport
                                        // returns, so a failed insert is retried on the next
                                        // reading.
                                        if (Float.compare(currDiff, AppConstants.temperatureThreshold) > 0) {
                                            // Build new temp1 label
                                            String temp1Label = AppConstants.buildTemperature1Report(UpdateUserDetailsActivity.this.context);
                                            // Insert cloud report for temperature sensor 1
                                            dataUploader.insertReport(temp1Label, AppConstants.THERMO_REPORT);
                                            // Update latest stored temperature value
                                            AppConstants.lastSentTemperature1 = reading1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Sensor 2 is checked in its own try block, so an exception
                                    // while parsing sensor 1's values does not skip this check.
                                    if (!"".equals(AppConstants.temperature2) &&
                                            !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        // Check if the difference between current and last stored temperature exceeds the threshold
                                        float currDiff = Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2));
                                        if (Float.compare(currDiff, AppConstants.temperatureThreshold) > 0) {
                                            // Build new temp2 label
                                            String temp2Label = AppConstants.buildTemperature2Report(UpdateUserDetailsActivity.this.context);
                                            // Insert cloud report for temperature sensor 2
                                            dataUploader.insertReport(temp2Label, AppConstants.THERMO_REPORT);
                                            // Update latest stored temperature value
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parse or insert failures land here. No baseline is updated,
                                    // so the same change is evaluated again on the next message.
                                    e.printStackTrace();
                                }
                            } else {
                                // Nothing is queued while offline. The baseline stays at the last
                                // reported value, so the first reading after reconnecting is
                                // compared against it.
                                FileLogger.error(tag, "The device is not connected to the internet");
                            }
                            return null;
                        }


                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }

                            .execute();

                }

            } else if (messageType.equalsIgnoreCase("device_monitor")) {

                // Retrieve status from intent
                String status = intent.getStringExtra("content");

                // Retrieve battery level from the intent
                String battery = intent.getStringExtra("battery");

                // The old level is copied to previousBatteryLevel in both branches. The
                // low-battery toast below compares the new reading with the one before it.
                if (battery != null) {
                    // Keep last battery level
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // Set new value
                    AppConstants.batteryLevel = battery;
                } else {
                    // Keep last battery level
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // A missing battery extra is stored as the same placeholder used for
                    // unavailable temperatures.
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryTV = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = (ImageView) toolbar.findViewById(R.id.batteryIV);

                    // An empty battery string keeps the previous text, rather than showing "%" on
                    // its own.
                    if (battery != null) {
                        if (!"".equals(battery)) {
                            // Update battery text view
                            batteryTV.setText(battery + "%");
                        }
                    } else {
                        // Update battery text view
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }

                    // Icon bands are: 90 and up shows 100, 60 and up shows 80, 30 and up shows 50,
                    // 20 and up shows 20, anything lower shows 0. For example, "45" shows the 50
                    // icon. The chosen resource is kept in AppConstants.batteryIconRes so onCreate
                    // can restore it.
                    if (battery == null || "".equals(battery)) {
                        // No numeric level, so the icon is left as it is
                    } else if (Float.parseFloat(battery) >= 90) {
                        // Update battery icon view
                        batteryIV.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(battery) >= 60) {
                        // Update battery icon view
                        batteryIV.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(battery) >= 30) {
                        // Update battery icon view
                        batteryIV.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(battery) >= 20) {
                        // Update battery icon view
                        batteryIV.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        // Update battery icon view
                        batteryIV.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                        // Send a simple toast for notifying that the battery level is low
                        try {
                            // The warning appears only while the level is falling below 20. It
                            // fires once per drop, not on every message: 18 after 19 warns, 18
                            // after 18 does not.
                            if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                // Show a message saying that the battery is low
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // If either level is not numeric, no toast is shown. The icon has
                            // already been updated.
                            FileLogger.error(tag, "An error occurred trying to notify that the battery is low");
                        }

                    }
                }

                // Insert report if needed (only if the cloud monitoring is active)
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {

                    // Perform an asynchronous upload
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }


                        @Override
                        protected Void doInBackground(Void... params) {

                            // Check if we are currently connected to the internet
                            boolean connected = NetworkCommUtils.connected;

                            if (connected) {
                                try {
                                    String labelBattery = AppConstants.buildBatteryReport(UpdateUserDetailsActivity.this.context, AppConstants.batteryLevel);
                                    float localBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                                    // Check if the difference between current and last stored battery level exceeds the threshold
                                    float currDiff = Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - localBatteryLevel);
                                    // Same strict rule as for temperatures. With
                                    // lastBatteryLevelReported "50" and a batteryThreshold of 5, a
                                    // level of "45" is not reported but "44" is, and "44" becomes
                                    // the new baseline.
                                    if (Float.compare(currDiff, AppConstants.batteryThreshold) > 0) {
                                        // Insert cloud report for battery
                                        dataUploader.insertReport(labelBattery, AppConstants.DEVICE_REPORT);
                                        // Update latest stored battery level
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    // On failure, lastBatteryLevelReported is left unchanged, so
                                    // the next message is compared against the same baseline.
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
                    }

                            .execute();

                }

            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                // Do nothing...

            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

                // Do nothing...

            }
        }
    };


    /**
     * Create activity
     * 
     * @param savedInstanceState The activity state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call superclass method
        super.onCreate(savedInstanceState);

        // Set the activity layout
        setContentView(R.layout.general_activity_layout);

        // Get shared preferences
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Get activity context
        context = this;

        // Create an instance of the cloud datamodel service
        dataUploader = new MainDbDataSource(this);

        // Set window flags to keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );

        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing fragment, and adding another would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new UpdateUserDetailsFragment()).commit();
        }

        // Find the toolbar view in the activity
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        // Set the toolbar as the activity Action Bar
        setSupportActionBar(toolbar);

        // Update battery icon view
        if (toolbar != null) {
            ((ImageView)toolbar.findViewById(R.id.batteryIV)).setImageResource(AppConstants.batteryIconRes);
        }

        // Update temperature view
        temperatureSensor1TextView = ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV));
        temperatureSensor1TextView.setText(AppConstants.temperature1);

        // Color-only mode hides the first sensor's text and the temperature icon. The second
        // sensor views below do not depend on this setting.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        // Update temperature view
        temperatureSensor2TextView = ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV));
        temperatureSensor2TextView.setText(AppConstants.temperature2);
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            ((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }

        // Get a reference to the battery view
        batteryTextView = ((TextView)toolbar.findViewById(R.id.batteryTV));

        // An empty level leaves the layout's default text instead of a bare "%".
        if (!"".equals(AppConstants.batteryLevel)) {
            // Update battery text view
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }

        // Get a support ActionBar corresponding to this toolbar
        if (getSupportActionBar() != null) {
            // Set the toolbar title
            ((TextView)findViewById(R.id.toolbarTitle)).setText(getResources().getString(R.string.title_update_user_details_activity));
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Enable the App icon directly in the action bar (as a Home-button)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Show the App title in the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }


    /**
     * Method that creates the options menu when the activity starts
     * 
     * @param menu The menu bar
     * 
     * @return always true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated. The only toolbar action is the Up button handled in
        // onOptionsItemSelected.
        return true;
    }


    /**
     * We select the option item (we have only one option in this case as we provide only the title of the selected object)
     * 
     * @param item Item menu
     *
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Excluding the Up button all other items will be handled in parent class
        switch (item.getItemId()) {
            // Up finishes this activity instead of navigating to a declared parent. The user
            // returns to whichever screen started this one.
            case android.R.id.home:
                // Destroy activity
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * This method is called when the activity state changes to resume. We refresh the temperature and battery views
     * 
     */
    @Override
    protected void onResume() {

        // Call superclass method
        super.onResume();

        // Catches readings received while the receiver was unregistered. The second sensor's
        // visibility is not re-evaluated here.
        temperatureSensor1TextView.setText(AppConstants.temperature1);

        temperatureSensor2TextView.setText(AppConstants.temperature2);

        if (!"".equals(AppConstants.batteryLevel)) {
            // Update battery text view
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }

    }


    /**
     * Start activity
     * 
     */
    @Override
    public void onStart() {

        // Call superclass method
        super.onStart();

        // Set an intent filter for everything that we receive in this activity
        IntentFilter filter = new IntentFilter("MESSAGE_DELIVERED");

        // Register the local broadcast receiver for receiving messages
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);

    }


    /**
     * Stop activity
     * 
     */
    @Override
    public void onStop() {

        // Call superclass method
        super.onStop();

        // Unregister the local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

    }

}
