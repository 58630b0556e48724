/*
 * Shows AnalysisCategoryFragment under a toolbar that displays one or two temperature readings and
 * a battery level, all held in static fields of AppConstants. While the activity is started, a
 * local broadcast receiver takes "MESSAGE_DELIVERED" intents, writes the new readings into
 * AppConstants and redraws the toolbar. When reporting is enabled and diagnostics are over, each
 * message also starts a background task. That task inserts a report through MainDbDataSource only
 * when a reading differs from the last one sent by more than its threshold. onResume redraws from
 * AppConstants, so values written while this screen was stopped still appear.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.AnalysisCategoryFragment;

import app.db.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AnalysisCategoryActivity extends AppCompatActivity {

    /**
     * Log tag passed to FileLogger by the background tasks and the receiver.
     */
    private final String tag = "AnalysisCategoryActivity";

    /**
     * Read only in onCreate, for the color-only toggle.
     */
    private SharedPreferences sharedPreferences;

    /**
     * The three reading views are kept so onResume can rewrite them without a lookup; the receiver
     * finds its own views through the toolbar instead.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;

    /**
     * Created in onCreate; both background tasks insert their reports through it.
     */
    private MainDbDataSource messageSender;
    /**
     * Always this activity; the tasks pass it to the AppConstants report builders.
     */
    private Context context;
    /**
     * Also read by the receiver, which checks it for null before touching any view.
     */
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before anything is inflated, so layout inflation
        // passes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_activity_layout);
        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Window window = this.getWindow();
        // Keeps the screen on and lets this window turn the screen on, show over the lock screen
        // and dismiss the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        context = this;
        messageSender = new MainDbDataSource(this);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new AnalysisCategoryFragment())
                    .commit();
        }

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            // The icon id is the one the receiver last chose; it is static, so a new instance of
            // this screen starts with the last known level.
            batteryImageView.setImageResource(AppConstants.batteryIconRes);
        }

        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);

        // When the preference is unset, AppConstants.colorModeOnlyDefault decides. Color-only mode hides
        // the sensor 1 reading and its icon.
        if (sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            View temperatureIconSeparator = toolbar.findViewById(R.id.temperatureIV);
            temperatureIconSeparator.setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            View temperatureIconSeparator = toolbar.findViewById(R.id.temperatureIV);
            temperatureIconSeparator.setVisibility(View.VISIBLE);
        }

        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);

        // The second reading and its separator are only ever made visible here; otherwise they
        // keep the visibility the layout gives them.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separator.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = toolbar.findViewById(R.id.batteryTV);

        // An empty level means none has arrived yet, and the label keeps its layout text;
        // otherwise a percent sign is added, so "75" shows as "75%".
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }

        ActionBar actionBar = getSupportActionBar();

        // The title goes into the custom toolbarTitle view, and the home button acts as Up.
        if(actionBar != null) {
            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.analysis_homepage));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, but nothing is inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up simply finishes this activity, returning to whatever is below it in the task.
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Started once per thermo message; it reads and updates AppConstants from a background thread
     * and returns no result.
     */
    private class ReportTemperatures extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {

        // When not connected, nothing is inserted and the last-sent values stay as they were, so
        // the next message compares against the same baseline.
        if (NetworkCommUtils.connected) {
            try{
                // Empty and not-available readings are skipped because parseFloat would reject
                // them. Each sensor has its own try, so a parse failure on sensor 1 does not
                // skip sensor 2 for this run.
                if(!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                    // Copying the reading means the value stored as last sent is the one that was
                    // compared, even if the receiver replaces temperature1 meanwhile.
                    String reading1 = AppConstants.temperature1;
                    // Example: reading "72.5", last sent "70.0", threshold 2 gives a difference of
                    // 2.5, which passes; if the last-sent value does not parse, the exception is
                    // caught and nothing is sent.
                    float thresholdDifference = Math.abs(Float.parseFloat(reading1) - Float.parseFloat(AppConstants.lastSentTemperature1));
                    // Strictly greater: a difference equal to the threshold sends nothing.
                    if(Float.compare(thresholdDifference, AppConstants.temperatureThreshold) > 0) {
                        String name = AppConstants.buildTemperature1Report(context);
                        // The baseline moves only after the insert returns, so if the insert
                        // throws, the next reading is compared against the old value again.
                        messageSender.insertReport(name, AppConstants.THERMO_REPORT);
                        AppConstants.lastSentTemperature1 = reading1;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                if(!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                    float thresholdDifference = Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2));
                    if(Float.compare(thresholdDifference, AppConstants.temperatureThreshold) > 0) {
                        String name = AppConstants.buildTemperature2Report(context);
                        messageSender.insertReport(name, AppConstants.THERMO_REPORT);
                        AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                    }
                }
            }catch(Exception e){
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

    /**
     * Started once per device message; same pattern as the temperature task but for the battery
     * level.
     */
    private class ReportBattery extends AsyncTask<Void, Void, Void>
    {
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (NetworkCommUtils.connected) {
                try {
                    String name = AppConstants.buildBatteryReport(context, AppConstants.batteryLevel);
                    // If the level is the not-available text, the parse throws, the exception is
                    // caught and no report is inserted.
                    float currentBattery = Float.parseFloat(AppConstants.batteryLevel);
                    // Example: last sent "80", current "74", threshold 5 gives 6, so a report is
                    // inserted and "74" becomes the new baseline.
                    float thresholdDifference = Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - currentBattery);
                    if(Float.compare(thresholdDifference, AppConstants.batteryThreshold) > 0) {
                        messageSender.insertReport(name, AppConstants.DEVICE_REPORT);
                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                FileLogger.error(tag, "The device is not connected to the internet");
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result)
        {

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Readings that arrived while the receiver was unregistered are picked up here from
        // AppConstants.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);

        // The not-available text is shown without a percent sign; an empty level leaves the label
        // as it was.
        if(getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel);
        } else if(!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }

    }

    /**
     * Dispatches on MESSAGE_TYPE_DELIVERED, compared without regard to case; the two error types
     * fall into empty branches.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (messageType.equalsIgnoreCase("thermo_monitor")) {

                String content = intent.getStringExtra("content");

                String timerEnabled = intent.getStringExtra("enable");

                String timerValue = intent.getStringExtra("target");

                String timerThreshold = intent.getStringExtra("threshold");

                String thermocouple1 = intent.getStringExtra("temperature1");

                String thermocouple2 = intent.getStringExtra("temperature2");

                // Stored globally so onResume, other screens and ReportTemperatures see the same
                // values.
                AppConstants.temperature1 = thermocouple1;
                AppConstants.temperature2 = thermocouple2;

                if (toolbar != null) {
                    TextView sensor1Reading = toolbar.findViewById(R.id.temperatureSensor1TV);
                    sensor1Reading.setText(thermocouple1);

                    TextView sensor2Reading = toolbar.findViewById(R.id.temperatureSensor2TV);
                    sensor2Reading.setText(thermocouple2);

                    // Same rule as onCreate: this can reveal the second sensor but never hides it.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separator.setVisibility(View.VISIBLE);
                        sensor2Reading.setVisibility(View.VISIBLE);
                    }
                }

                // Both flags must be set; every qualifying message starts a new task.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new ReportTemperatures().execute();
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");

                String vin = intent.getStringExtra("battery");

                if (vin != null) {

                    // The old level is kept before it is overwritten so the low-battery check can
                    // tell whether the level dropped.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;

                    AppConstants.batteryLevel = vin;

                } else {

                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;

                    // A missing battery extra is stored as the not-available text, which
                    // ReportBattery cannot parse, so no report follows.
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }


                 if (toolbar != null) {
                     TextView batteryLevelView = toolbar.findViewById(R.id.batteryTV);
                     ImageView batteryLevelIcon = toolbar.findViewById(R.id.batteryIV);


                     if (vin != null) {

                         // An empty level leaves the label unchanged.
                         if(!"".equals(vin)){
                             batteryLevelView.setText(vin + "%");
                         }

                     } else {
                         batteryLevelView.setText(getString(R.string.temperature_not_available));
                     }


                     // the icon can only be chosen for a reported level
                     if (vin != null && !"".equals(vin)) {
                         // Bands: 90 and up, 60 and up, 30 and up, 20 and up, else empty; "45"
                         // selects ic_battery_50. The chosen id is saved so onCreate can restore
                         // it.
                         if (Float.parseFloat(vin) >= 90.00) {
                             batteryLevelIcon.setImageResource(R.drawable.ic_battery_100);
                             AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                         } else if(Float.parseFloat(vin) >= 60.00) {
                             batteryLevelIcon.setImageResource(R.drawable.ic_battery_80);
                             AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                         } else if(Float.parseFloat(vin) >= 30.00) {
                             batteryLevelIcon.setImageResource(R.drawable.ic_battery_50);
                             AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                         } else if(Float.parseFloat(vin) >= 20.00){
                             batteryLevelIcon.setImageResource(R.drawable.ic_battery_20);
                             AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                         } else {
                             batteryLevelIcon.setImageResource(R.drawable.ic_battery_0);
                             AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                             try {
                                 // The toast shows only below 20 and when the level fell: previous
                                 // "19" then "18" warns, a repeated "18" does not; an unparsable
                                 // previous level is logged instead.
                                 if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)){
                                     //notify user, battery low

                                     Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                 }
                             } catch (Exception e) {
                                 FileLogger.error(tag, "An error occurred trying to notify that the battery is low");
                             }

                         }
                     }
                 }

                // Same gate as the temperature reports.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new ReportBattery().execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

            }
        }
    };

    /**
     * The receiver is live only between onStart and onStop; messages sent while stopped are not
     * seen by this activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

}
