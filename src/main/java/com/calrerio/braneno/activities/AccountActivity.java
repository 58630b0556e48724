/*
 * Shows the account screen: AccountFragment sits below a toolbar that shows two temperature
 * readings and a battery level, all stored in shared fields of AppConstants. Between onStart and
 * onStop, local "MESSAGE_DELIVERED" broadcasts update these fields and the toolbar. Thermo_monitor
 * messages carry the temperatures and device_monitor messages carry the battery level, which also
 * selects a battery icon and can show a low-battery toast. When reporting is on and device
 * diagnostics are over, each message starts a background task that compares the latest value with
 * the last one reported. If the change is larger than a threshold, the task writes a report row
 * into the local database. onCreate, onStart and onResume redraw the toolbar from the shared
 * fields, so readings taken while this screen was hidden still appear.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.AccountFragment;

import app.db.MainDbDataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AccountActivity extends AppCompatActivity {
    private final String TAG = "AccountActivity";
    /**
     * Holds this activity; the background tasks pass it to the AppConstants report builders.
     */
    private Context context;
    private SharedPreferences preferences;
    private Toolbar toolbar;
    /**
     * Local database source that report rows are inserted into when a reading changes by more than
     * its threshold.
     */
    private MainDbDataSource reporter;
    private AccountFragment accountFragment;
    private TextView sensor1TextView;
    private TextView sensor2TextView;
    private TextView batteryTextView;

    /**
     * Registered only from onStart to onStop, so it runs on the main thread while the screen is
     * visible. Messages sent while this screen is stopped are not handled here.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every sender must set MESSAGE_TYPE_DELIVERED, because a method is called on the
            // value directly. The type is matched without regard to case.
            final String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (type.equalsIgnoreCase("thermo_monitor")) {
                String content = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");
                // The shared fields are written before the toolbar is updated, so other screens
                // and the background check see the newest readings.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;
                if (toolbar != null) {
                    TextView tempTextView1 = toolbar.findViewById(R.id.temperatureSensor1TV);
                    tempTextView1.setText(temperature1);
                    TextView tempTextView2 = toolbar.findViewById(R.id.temperatureSensor2TV);
                    tempTextView2.setText(temperature2);
                    // The second reading and its separator are only made visible, never hidden, so
                    // a reading already on screen stays shown until the screen is rebuilt.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView tempSeparatorTextView = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        tempSeparatorTextView.setVisibility(View.VISIBLE);
                        tempTextView2.setVisibility(View.VISIBLE);
                    }
                }
                // Reports are queued only when sending is enabled and device diagnostics have
                // finished. Otherwise the readings are shown but nothing is recorded.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    // Save value if the difference exceeds the threshold
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {

                                // Empty and "not available" values are skipped because they cannot
                                // be parsed as numbers. Each sensor has its own try, so a parse
                                // failure on sensor 1 does not skip sensor 2.
                                if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                    // The task reads the shared fields when it runs, not the
                                    // values carried by this message. If the last-sent value
                                    // cannot be parsed, the exception is caught and this sensor is
                                    // skipped. For example, with a threshold of 0.5, a last-sent
                                    // value of "25.00" and a new value of "25.80", the difference
                                    // is 0.8, so a report is inserted.
                                    Float newTemperature = Float.parseFloat(AppConstants.temperature1);
                                    Float oldTemperature = Float.parseFloat(AppConstants.lastSentTemperature1);
                                    Float difference = Math.abs(newTemperature - oldTemperature);
                                    // Float.compare(...) > 0 means strictly greater, so a change
                                    // exactly equal to the threshold is not reported.
                                    if (Float.compare(difference, AppConstants.temperatureThreshold) > 0) {
                                        String temperatureReport = AppConstants.buildTemperature1Report(AccountActivity.this.context);
                                        reporter.insertReport(temperatureReport, AppConstants.THERMO_REPORT);
                                        // The baseline moves only when a report is written, so
                                        // small steps add up against the last reported value. With
                                        // a threshold of 0.5, the readings 25.0, 25.3 and 25.6
                                        // report nothing at 25.3 but report at 25.6 (a difference
                                        // of 0.6).
                                        AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                    Float newTemperature = Float.parseFloat(AppConstants.temperature2);
                                    Float oldTemperature = Float.parseFloat(AppConstants.lastSentTemperature2);
                                    Float difference = Math.abs(newTemperature - oldTemperature);
                                    if (Float.compare(difference, AppConstants.temperatureThreshold) > 0) {
                                        String temperatureReport = AppConstants.buildTemperature2Report(AccountActivity.this.context);
                                        reporter.insertReport(temperatureReport, AppConstants.THERMO_REPORT);
                                        AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }
            } else if (type.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");
                // In both branches the old level is copied to previousBatteryLevel before it is
                // overwritten; the low-battery toast compares the two. A missing level is stored
                // as the "not available" text.
                if (battery!=null) {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = battery;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                    // A null level shows the "not available" text. An empty string leaves the
                    // current text unchanged, and any other value gets a "%" suffix.
                    if (battery==null) {
                        batteryTextView.setText(getString(R.string.temperature_not_available));
                    } else if (!"".equals(battery)) {
                        batteryTextView.setText(battery + "%");
                    }
                    // Each icon band is checked from the top down: 90 and above, 60 and above, 30
                    // and above, 20 and above, then the rest. For example, "45" gets
                    // ic_battery_50. The chosen icon is saved in batteryIconRes so that onCreate
                    // can restore it.
                    if (battery == null || "".equals(battery)) {
                        // No level to choose an icon for; the current icon is kept.
                    } else if (Float.parseFloat(battery) >= 90) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(battery) >= 60) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(battery) >= 30) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(battery) >= 20) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        batteryImageView.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                        // Below 20 the toast appears only while the level is falling. For example,
                        // previous "19" and current "15" show the toast, but two messages in a row
                        // with "15" do not. A previous value such as "not available" fails to
                        // parse, and only an error is logged.
                        try {
                            float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                            float lastBatteryLevel = Float.parseFloat(AppConstants.previousBatteryLevel);
                            if (currentBatteryLevel < lastBatteryLevel) {
                                Toast.makeText(AccountActivity.this.getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred trying to notify that the battery is low");
                        }
                    }
                }

                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // When the level is the "not available" text, parsing throws, the
                                // exception is caught, and no report is written. For example, with
                                // a threshold of 5, a last-sent value of "80" and a current level
                                // of "74", the difference is 6, so a DEVICE_REPORT row is inserted
                                // and "74" becomes the new baseline.
                                String batteryLevelReport = AppConstants.buildBatteryReport(AccountActivity.this.context, AppConstants.batteryLevel);
                                float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                                float lastBatteryLevel = Float.parseFloat(AppConstants.lastSentBatteryLevel);
                                float batteryDifference = Math.abs(currentBatteryLevel - lastBatteryLevel);
                                FileLogger.debug(TAG, "BATTERY_LOG: Comparing current battery = " + currentBatteryLevel + " to last sent value = " + AppConstants.lastSentBatteryLevel);
                                if (Float.compare(batteryDifference, AppConstants.batteryThreshold) > 0) {
                                    FileLogger.debug(TAG, "BATTERY_LOG: Difference >  " + AppConstants.batteryThreshold + " so sending report to diagnostic server: " + batteryLevelReport);
                                    reporter.insertReport(batteryLevelReport, AppConstants.DEVICE_REPORT);
                                    AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                } else {
                                    FileLogger.debug(TAG, "BATTERY_LOG: Difference <= " + AppConstants.batteryThreshold + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }.execute();
                }

            } else if (type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

            } else if (type.equalsIgnoreCase("COMMUNICATION_ERROR")) {

            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        context = this;

        reporter = new MainDbDataSource(this);

        // Lets this screen wake the display and keep it on.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // After the activity is recreated, for example on rotation, the fragment manager has
        // already restored the fragment, so a new one is added only when none exists. Adding one
        // every time would stack duplicate fragments in the container.
        accountFragment = (AccountFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (accountFragment == null) {
            accountFragment = new AccountFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.container, accountFragment).commit();
        }

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            // Restores the icon chosen by the last battery message or by the last onStart. The
            // icon is only chosen again when one of those runs.
            batteryImageView.setImageResource(AppConstants.batteryIconRes);
        }

        sensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
        sensor1TextView.setText(AppConstants.temperature1);
        // The color-mode-only preference hides the first temperature reading and its indicator.
        // The default comes from AppConstants.colorModeOnlyDefault.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            sensor1TextView.setVisibility(View.GONE);
            View deviceTypeIndicatorImageView = toolbar.findViewById(R.id.temperatureIV);
            deviceTypeIndicatorImageView.setVisibility(View.GONE);
        } else {
            sensor1TextView.setVisibility(View.VISIBLE);
            View deviceTypeIndicatorImageView = toolbar.findViewById(R.id.temperatureIV);
            deviceTypeIndicatorImageView.setVisibility(View.VISIBLE);
        }
        sensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
        sensor2TextView.setText(AppConstants.temperature2);
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView tempSeparatorTextView = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            tempSeparatorTextView.setVisibility(View.VISIBLE);
            sensor2TextView.setVisibility(View.VISIBLE);
        }

        batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
        // An empty level means that no battery reading exists yet, so the text is left as the
        // layout set it.
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }

        // The title goes into the layout's own toolbarTitle view. The home flags show the up
        // arrow, which onOptionsItemSelected handles.
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.account_section_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow simply finishes this activity and returns to the previous screen in the
        // back stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the text from the shared fields each time the screen comes back. Icons are
        // refreshed in onStart, which runs before onResume.
        sensor1TextView.setText(AppConstants.temperature1);
        sensor2TextView.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the receiver never updates the toolbar of
        // a stopped activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
        //Sets the temperature, in case it was read before this activity was visible
        if (!"".equals(AppConstants.temperature1)) {
            if (toolbar != null) {
                TextView sensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
                sensor1TextView.setText(AppConstants.temperature1);
            }
        }
        if (!"".equals(AppConstants.temperature2)) {
            if (toolbar != null) {
                TextView sensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
                sensor2TextView.setText(AppConstants.temperature2);
            }
        }
        //Sets the battery, in case it was read before this activity was visible
        if (!"".equals(AppConstants.batteryLevel)) {
            if (toolbar != null) {
                TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                batteryTextView.setText(AppConstants.batteryLevel + "%");
                // Adjust battery image
                if (getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
                    // No reading to choose a battery icon from; the current icon is kept.
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 90) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_100);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 60) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_80);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 30) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_50);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 20) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_20);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                } else {
                    batteryImageView.setImageResource(R.drawable.ic_battery_0);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                    try {
                        float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                        float lastBatteryLevel = Float.parseFloat(AppConstants.previousBatteryLevel);
                        if (currentBatteryLevel < lastBatteryLevel) {
                            Toast.makeText(AccountActivity.this.getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred trying to notify that the battery is low");
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
