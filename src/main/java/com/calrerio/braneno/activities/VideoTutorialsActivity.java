/*
 * Hosts the video tutorials fragment under a toolbar that mirrors the device's temperature and
 * battery readings. While the screen is started, a local broadcast receiver takes each reading,
 * copies it into the shared AppConstants fields and refreshes the toolbar. When reporting is on
 * and diagnostics are over, it also queues a report on a background thread whenever a reading has
 * moved past its threshold since the last value sent. onStart shows the values already kept in
 * AppConstants, so the toolbar is current before the next broadcast arrives; onStop removes the
 * receiver again.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.VideoTutorialsFragment;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.db.MainDbDataSource;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Video tutorials screen (opened from CommunicationsFragment): hosts VideoTutorialsFragment under
 * the general toolbar, which shows the sensor temperatures and the battery level like the other
 * screens do.
 */
public class VideoTutorialsActivity extends AppCompatActivity {

    /**
     * Tag for FileLogger, used when the stored battery level cannot be parsed as a number.
     */
    private final String logTag = "VideoTutorialsActivity";
    private Toolbar toolbar;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Created in onCreate; the background runnables of the receiver insert their reports through
     * it.
     */
    private MainDbDataSource reporter;

    /** Toolbar readings from BLEMessageDispatcherService, received between onStart and onStop. */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message kind is compared case-insensitively, and any kind other than the two
            // handled here, including a missing one, is ignored.
            String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if ("thermo_monitor".equalsIgnoreCase(type)) {
                // Stored in AppConstants so that onStart and other screens can show the latest
                // readings; a missing extra stores null.
                AppConstants.temperature1 = intent.getStringExtra("temperature1");
                AppConstants.temperature2 = intent.getStringExtra("temperature2");
                temperatureSensor1View.setText(AppConstants.temperature1);
                temperatureSensor2View.setText(AppConstants.temperature2);
                // The second sensor view is only ever made visible here, never hidden, so once
                // dual sensors are reported it stays shown.
                if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                    toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                    temperatureSensor2View.setVisibility(View.VISIBLE);
                }
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    // Read on the main thread before the runnable starts, so the background check
                    // compares against the same localized text.
                    final String notAvailable = getString(R.string.temperature_not_available);
                    // AsyncTask.execute runs the check on the shared serial executor, which keeps
                    // the database insert off the main thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A report needs a non-empty, available reading that differs from
                                // the last sent value by strictly more than the threshold: with
                                // threshold 0.5 and last sent "21.0", a reading of "21.4"
                                // (difference 0.4) sends nothing, while "21.6" (0.6) sends a
                                // report and becomes the new last sent value. An equal difference
                                // does not count, because Float.compare must be above zero.
                                if (!"".equals(AppConstants.temperature1) && !notAvailable.equals(AppConstants.temperature1)
                                        && Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)), AppConstants.temperatureThreshold) > 0) {
                                    reporter.insertReport(AppConstants.buildTemperature1Report(VideoTutorialsActivity.this), AppConstants.THERMO_REPORT);
                                    // Updated only after the insert, so the next comparison is
                                    // made against the value that was last reported.
                                    AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (!"".equals(AppConstants.temperature2) && !notAvailable.equals(AppConstants.temperature2)
                                        && Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)), AppConstants.temperatureThreshold) > 0) {
                                    reporter.insertReport(AppConstants.buildTemperature2Report(VideoTutorialsActivity.this), AppConstants.THERMO_REPORT);
                                    AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if ("device_monitor".equalsIgnoreCase(type)) {
                String battery = intent.getStringExtra("battery");
                // The old level is kept before it is overwritten, so showBatteryLevel can tell
                // whether the level has fallen.
                AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                // A missing extra becomes the not-available text, which showBatteryLevel then
                // fails to parse and logs.
                AppConstants.batteryLevel = battery != null ? battery : getString(R.string.temperature_not_available);
                showBatteryLevel();
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Same rule as the temperatures: with threshold 5 and last sent
                                // "80", a level of "74" (difference 6) inserts a report. A level
                                // that is not a number throws and is caught below.
                                if (Float.compare(Math.abs(Float.parseFloat(AppConstants.batteryLevel) - Float.parseFloat(AppConstants.lastSentBatteryLevel)), AppConstants.batteryThreshold) > 0) {
                                    reporter.insertReport(AppConstants.buildBatteryReport(VideoTutorialsActivity.this, AppConstants.batteryLevel), AppConstants.DEVICE_REPORT);
                                    AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so that layout inflation for this activity goes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        reporter = new MainDbDataSource(this);

        // Lets this screen show over the lock screen, dismiss the keyguard, turn the screen on and
        // keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new VideoTutorialsFragment())
                    .commit();
        }

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        ((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(AppConstants.batteryIconRes);

        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        batteryView = toolbar.findViewById(R.id.batteryTV);
        // The colour-mode-only preference hides both the first sensor reading and its icon; when
        // it is unset, the default comes from AppConstants.
        int sensor1Visibility = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault) ? View.GONE : View.VISIBLE;
        temperatureSensor1View.setVisibility(sensor1Visibility);
        toolbar.findViewById(R.id.temperatureIV).setVisibility(sensor1Visibility);
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        // The title goes into the layout's own title view, and the action bar gets the Up arrow
        // that onOptionsItemSelected handles.
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.title_video_tutorials_activity));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /** Shows batteryLevel with its icon band (as the other screens do) and toasts a falling low level. */
    private void showBatteryLevel() {
        // The percent sign is appended even when the level is not a number.
        ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
        batteryView.setText(AppConstants.batteryLevel + "%");
        try {
            float level = Float.parseFloat(AppConstants.batteryLevel);
            // Icon bands: 90 and above shows full, 60 to below 90 shows 80, 30 to below 60 shows
            // 50, 20 to below 30 shows 20, and lower shows empty; for example 45 gives
            // ic_battery_50. The choice is kept in AppConstants, and onCreate sets the icon from
            // it.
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
            }
            batteryIcon.setImageResource(AppConstants.batteryIconRes);
            // The toast appears only below 20 and below the previous reading, so 19 after 25
            // toasts but 19 after 19 does not. If the previous level does not parse, the exception
            // is logged after the icon is set, and no toast is shown.
            if (level < 20 && level < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException e) {
            FileLogger.error(logTag, "Battery level not available: " + AppConstants.batteryLevel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered here and removed in onStop, so readings arrive only while the
        // screen is started, after onCreate has found the views.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);
        // An empty level is not shown, which avoids writing a bare percent sign into the toolbar.
        if (!"".equals(AppConstants.batteryLevel)) {
            showBatteryLevel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
