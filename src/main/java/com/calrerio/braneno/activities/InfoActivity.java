/*
 * Shows the info screen: it hosts an InfoFragment and keeps toolbar readouts for two temperature
 * sensors and the battery level in step with the shared static fields in AppConstants. A local
 * broadcast receiver, registered in onStart and removed in onStop, gets "MESSAGE_DELIVERED"
 * intents, writes the new readings into AppConstants and updates the toolbar views. When reports
 * are enabled, a background task then compares each reading with the last value reported and
 * stores a new report through MainDbDataSource only when the change is greater than the configured
 * threshold. onCreate and onResume fill the toolbar from AppConstants, so readings survive across
 * activity instances.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.InfoFragment;

import app.db.MainDbDataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class InfoActivity extends AppCompatActivity {

    private final String logTag = "InfoActivity";
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private SharedPreferences preferences;
    private Toolbar toolbar;
    /**
     * Database source that queued reports are inserted into; created in onCreate and used only
     * from the background report tasks.
     */
    private MainDbDataSource messageSender;
    /**
     * Set to this activity in onCreate so the background tasks can pass a Context to the
     * AppConstants report builders.
     */
    private Context context;
    /**
     * Active only between onStart and onStop, so readings broadcast while the activity is stopped
     * never reach it; onResume re-reads AppConstants to make up for that.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The message kind is matched case-insensitively against "thermo_monitor" and
            // "device_monitor"; any other kind is ignored.
            String title = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (title.equalsIgnoreCase("thermo_monitor")) {
                String message = intent.getStringExtra("content");
                String enabled = intent.getStringExtra("enable");
                String target = intent.getStringExtra("target");
                String threshold = intent.getStringExtra("threshold");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");
                // Stored in the shared fields so that onCreate, onResume and the background task
                // below all read the same latest values.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;

                if (toolbar != null) {
                    TextView temperature1View = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperature1View.setText(temperature1);
                    TextView temperature2View = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperature2View.setText(temperature2);
                    // The separator and second reading are made visible only for a dual-sensor
                    // setup that is not hidden; otherwise their visibility is left as the layout
                    // set it.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView temperatureSensorsSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        temperatureSensorsSeparatorTV.setVisibility(View.VISIBLE);
                        temperature2View.setVisibility(View.VISIBLE);
                    }
                }

                // Check to see if values have changed so that the change can be reported
                if (AppConstants.sendReportsEnabled) {
                    // The database insert runs off the main thread. The task reads the
                    // AppConstants fields when it runs, not values captured here, so a newer
                    // broadcast can change what it compares.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {

                                // Check temperature sensor 1
                                try {

                                    // Report if changed beyond threshold
                                    if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        // Readings that are empty or the "not available" text are
                                        // skipped. A last-sent value that fails to parse throws
                                        // here and is caught below, so nothing is reported for
                                        // this sensor.
                                        float ftemperature1 = Float.parseFloat(AppConstants.temperature1);
                                        float ftemperature1sent = Float.parseFloat(AppConstants.lastSentTemperature1);
                                        // Only a change strictly greater than the threshold is
                                        // reported. Example with threshold 1.0 and last sent
                                        // "20.0": 20.6 and 20.9 report nothing, 21.2 gives a
                                        // difference of 1.2 and is reported.
                                        if (Float.compare(Math.abs(ftemperature1sent - ftemperature1), AppConstants.temperatureThreshold) > 0) {
                                            String temperatureSensorReportSv = AppConstants.buildTemperature1Report(InfoActivity.this.context);
                                            messageSender.insertReport(temperatureSensorReportSv, AppConstants.THERMO_REPORT);
                                            // The baseline moves only when a report is stored, so
                                            // small drifts add up against the last reported value
                                            // until they pass the threshold.
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A separate try block, so a parse failure for sensor 1 does not
                                // stop the check for sensor 2.
                                try {
                                    // Now do the same for temperature sensor 2
                                    if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        float ftemperature2 = Float.parseFloat(AppConstants.temperature2);
                                        float ftemperature2sent = Float.parseFloat(AppConstants.lastSentTemperature2);
                                        if (Float.compare(Math.abs(ftemperature2sent - ftemperature2), AppConstants.temperatureThreshold) > 0) {
                                            String temperatureSensorReportSv = AppConstants.buildTemperature2Report(InfoActivity.this.context);
                                            messageSender.insertReport(temperatureSensorReportSv, AppConstants.THERMO_REPORT);
                                            // Same baseline rule as for sensor 1: the last-sent
                                            // value changes only after an insert.
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Nothing is queued while offline and the last-sent values stay
                                // the same, so the first reading after reconnecting is compared
                                // with the old baseline.
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.execute();
                }
            } else if (title.equalsIgnoreCase("device_monitor")) {

                String message = intent.getStringExtra("content");
                String batteryStrLevel = intent.getStringExtra("battery");

                if (batteryStrLevel != null) {
                    // The old level is kept in both branches before it is overwritten, so the
                    // low-battery check below can tell whether the level fell.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = batteryStrLevel;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // A missing level is stored as the "not available" text. It then fails to
                    // parse in the low-battery check and in the report task, so those steps are
                    // skipped.
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView battery = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);

                    if (batteryStrLevel != null) {
                        // An empty level leaves the current text unchanged, and no "%" is shown on
                        // its own.
                        if (!"".equals(batteryStrLevel))
                            battery.setText(batteryStrLevel + "%");
                    } else {
                        battery.setText(getString(R.string.temperature_not_available));
                    }

                    // Icon bands by parsed level: 90 and up is full, 60 to under 90 is 80, 30 to
                    // under 60 is 50, 20 to under 30 is 20, and below 20 is empty. Example: "75"
                    // shows ic_battery_80.
                    if (batteryStrLevel == null || "".equals(batteryStrLevel)) {
                        // Without a level the current icon is left in place.
                    } else if (Float.parseFloat(batteryStrLevel) >= 90) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_100);
                        // Kept in AppConstants so that onCreate of a later instance can restore
                        // the same icon.
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(batteryStrLevel) >= 60) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(batteryStrLevel) >= 30) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(batteryStrLevel) >= 20) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        batteryIcon.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                        // The toast appears only when the level is both below 20 and lower than
                        // the previous reading. For example, 18 then 15 shows it, but 15 then 15
                        // does not. A previous value that does not parse is logged and ignored.
                        try {
                            float batteryLevelNow = Float.parseFloat(AppConstants.batteryLevel);
                            float batteryLevelBefore = Float.parseFloat(AppConstants.previousBatteryLevel);
                            if (batteryLevelNow < batteryLevelBefore) {
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                        }
                    }
                }

                // Check to see if value has changed so that the change can be reported
                if (AppConstants.sendReportsEnabled) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            if (NetworkCommUtils.connected) {
                                try {
                                    String battery = AppConstants.batteryLevel;
                                    // The report text is built before the threshold test, but it
                                    // is inserted only if the change is greater than
                                    // batteryThreshold. A level that does not parse ends in the
                                    // catch, and nothing is inserted.
                                    String batteryReportSv = AppConstants.buildBatteryReport(InfoActivity.this.context, battery);
                                    float fbattery = Float.parseFloat(AppConstants.batteryLevel);
                                    float fbatterysent = Float.parseFloat(AppConstants.lastSentBatteryLevel);
                                    if (Float.compare(Math.abs(fbatterysent - fbattery), AppConstants.batteryThreshold) > 0) {
                                        messageSender.insertReport(batteryReportSv, AppConstants.DEVICE_REPORT);
                                        // The baseline moves only on insert, the same rule used
                                        // for the temperatures.
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.execute();
                }

            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        // Reads the preference that decides whether the first temperature readout is hidden.
        preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        context = this;
        messageSender = new MainDbDataSource(this);

        // Lets the screen show over the lock screen, turns the display on and keeps it awake while
        // this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Add the InfoFragment to the fragment container
        if (savedInstanceState == null) {
            // Added only on first creation. On recreation the fragment manager restores the
            // existing fragment, and adding it again would put a duplicate in the container.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new InfoFragment())
                    .commit();
        }

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        // Kept in the field so the receiver can look up toolbar views. The receiver checks it for
        // null before using it.
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);

        // TOOLBAR: Initialize battery icon
        if (toolbar != null) {
            ImageView icon = toolbar.findViewById(R.id.batteryIV);
            // Restores the last icon chosen by a device_monitor message, or whatever
            // AppConstants.batteryIconRes starts with.
            icon.setImageResource(AppConstants.batteryIconRes);
        }

        // TOOLBAR: Initialize thermometer icon
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);
        // In color-mode-only mode, the first temperature and its icon are removed from the layout.
        // Otherwise both are shown.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            View temperatureIcon1 = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon1.setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            View temperatureIcon1 = toolbar.findViewById(R.id.temperatureIV);
            temperatureIcon1.setVisibility(View.VISIBLE);
        }
        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView temperatureSensorsSeparatorTV = this.toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSensorsSeparatorTV.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = toolbar.findViewById(R.id.batteryTV);
        // The battery text is set only when a level is known, so no bare "%" appears.
        if (!"".equals(AppConstants.batteryLevel))
            batteryView.setText(AppConstants.batteryLevel + "%");

        if (getSupportActionBar() != null) {
            // The title goes in the toolbar's own TextView. The action bar is also set to show the
            // up button, which onOptionsItemSelected handles.
            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            String titleText = getResources().getString(R.string.title_info_activity);
            toolbarTitle.setText(titleText);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true only lets the options menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button finishes this activity and returns to whatever is below it in the back
            // stack.
            case android.R.id.home: {
                this.finish();
                return (true);
            }
            default: {
                return (super.onOptionsItemSelected(item));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the toolbar again from AppConstants, which may have changed while the receiver was
        // not registered.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel))
            batteryView.setText(AppConstants.batteryLevel + "%");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Notification messages
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                messageReceiver
        );
    }
}
