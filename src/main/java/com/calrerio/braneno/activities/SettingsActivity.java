/*
 * Runs the settings screen, which hosts SettingsFragment under a toolbar that shows live sensor
 * temperatures and the battery level. While the activity is started, a local broadcast receiver
 * takes "MESSAGE_DELIVERED" intents. For "thermo_monitor" and "device_monitor" messages it copies
 * the readings into shared AppConstants statics and into the toolbar views. When report sending is
 * enabled, it also starts an AsyncTask that compares each reading with the last one sent and
 * stores a report through MainDbDataSource once the change passes a threshold. onCreate builds the
 * toolbar from AppConstants, onResume refreshes it, and onStart/onStop register and unregister the
 * receiver.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.SettingsFragment;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Tag passed to FileLogger for every error this activity logs.
     */
    private final String logTag = "SettingsActivity";

    /**
     * Found in onCreate and kept so onResume can refresh them without looking them up again.
     */
    private TextView sensor1TextView;
    private TextView sensor2TextView;
    private TextView batteryTextView;
    private Toolbar toolbar;

    /**
     * Opened in onCreate and read there only, for the color-mode-only toggle.
     */
    private SharedPreferences preferences;

    /**
     * Dispatches on the "MESSAGE_TYPE_DELIVERED" extra, compared case-insensitively; the two error
     * types are accepted and ignored. LocalBroadcastManager delivers on the main thread, so views
     * are touched here directly, while report work is pushed to an AsyncTask.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message_type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            String message;

            if(message_type.equalsIgnoreCase("thermo_monitor")){

                message = intent.getStringExtra("content");
                String enable = intent.getStringExtra("enable");
                String target = intent.getStringExtra("target");
                String threshold = intent.getStringExtra("threshold");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                // The raw strings go into the shared statics first, because the background task
                // below and onCreate/onResume of later screens read them from there, not from the
                // intent.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;

                if(toolbar != null){

                    TextView sensor1TemperatureTV = toolbar.findViewById(R.id.temperatureSensor1TV);
                    sensor1TemperatureTV.setText(temperature1);

                    TextView sensor2TemperatureTV = toolbar.findViewById(R.id.temperatureSensor2TV);
                    sensor2TemperatureTV.setText(temperature2);

                    // The second sensor and its separator are only ever made visible here, never
                    // hidden again.
                    if(AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separator.setVisibility(View.VISIBLE);
                        sensor2TemperatureTV.setVisibility(View.VISIBLE);
                    }
                }

                if(AppConstants.sendReportsEnabled) {

                    // A new task is started for every qualifying broadcast; AsyncTask.execute runs
                    // tasks one after another on a single background thread, so reports keep
                    // arrival order.
                    new AsyncTask<Void, Void, Void>(){

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            // When the shared connected flag is false, nothing is queued and the
                            // reading is dropped, with only an error logged.
                            if (NetworkCommUtils.connected) {
                                String label;
                                float temperature;
                                float previousTemperature;
                                float difference;
                                try {
                                    // Empty or "not available" text is skipped because
                                    // Float.parseFloat would throw on it. Any other parse failure
                                    // lands in the catch below; the second sensor has its own try
                                    // and is still checked.
                                    if(!"".equals(AppConstants.temperature1) &&
                                            !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        temperature = Float.parseFloat(AppConstants.temperature1);
                                        // The last sent value must parse as well; if it does not,
                                        // the exception goes to the catch below and this sensor
                                        // cannot report until it holds a number.
                                        previousTemperature = Float.parseFloat(AppConstants.lastSentTemperature1);
                                        difference = Math.abs(temperature - previousTemperature);

                                        // The comparison is strict, so a change equal to the
                                        // threshold sends nothing.
                                        if(Float.compare(difference, AppConstants.temperatureThreshold) > 0) {
                                            label = AppConstants.buildTemperature1Report(SettingsActivity.this.context);
                                            notificationSender.insertReport(label, AppConstants.THERMO_REPORT);
                                            // The baseline moves only when a report is stored, so
                                            // small steps add up: with threshold 1.0, sent 24.0,
                                            // then 24.6 (diff 0.6, skipped), then 25.2 (diff 1.2),
                                            // a report goes out and 25.2 becomes the new baseline.
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if(!"".equals(AppConstants.temperature2) &&
                                            !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        temperature = Float.parseFloat(AppConstants.temperature2);
                                        previousTemperature = Float.parseFloat(AppConstants.lastSentTemperature2);
                                        difference = Math.abs(temperature - previousTemperature);

                                        // The report is either saved through
                                        // storeTemperatureLocally or inserted through
                                        // insertReport, depending on the connected and
                                        // useLocalStorage flags. In both branches
                                        // lastSentTemperature2 is then advanced.
                                        if(Float.compare(difference, AppConstants.temperatureThreshold) > 0) {
                                            label = AppConstants.buildTemperature2Report(SettingsActivity.this.context);
                                            if (NetworkCommUtils.connected && !AppConstants.useLocalStorage) {
                                                AppConstants.storeTemperatureLocally(SettingsActivity.this.context, label);
                                            } else {
                                                notificationSender.insertReport(label, AppConstants.THERMO_REPORT);
                                            }

                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Logged once per broadcast that arrives while the flag says the
                                // device is offline.
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                        }

                    }.execute();
                }

            }else if(message_type.equalsIgnoreCase("device_monitor")){

                message = intent.getStringExtra("content");
                String battere_level = intent.getStringExtra("battery");

                if(battere_level != null) {
                    // The old level is shifted before being overwritten, so the low-battery check
                    // below compares the new reading with the one just before it.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = battere_level;
                }
                else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // A missing battery extra stores the "not available" string as the level,
                    // which later makes the report task's parse fail and skip the report.
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if(toolbar != null){

                    TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);

                    // An empty level leaves the current text unchanged; only null switches the
                    // text to "not available".
                    if(battere_level != null) {
                        if (!"".equals(battere_level))
                            batteryTV.setText(battere_level + "%");
                    }
                    else
                        batteryTV.setText(getString(R.string.temperature_not_available));

                    // Bands are tested top down and the first match wins: "45" fails >=90 and >=60
                    // and passes >=30, giving ic_battery_50. The chosen icon is also saved in
                    // AppConstants.batteryIconRes, so a later onCreate can show it before any
                    // broadcast arrives.
                    if(battere_level == null || "".equals(battere_level)) {
                        // No level to choose an icon from; the current icon is kept.
                    }
                    else if(Float.parseFloat(battere_level) >=90) {
                        batteryIV.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    }
                    else if (Float.parseFloat(battere_level) >= 60 ) {
                        batteryIV.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    }
                    else if (Float.parseFloat(battere_level) >= 30) {
                        batteryIV.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    }
                    else if (Float.parseFloat(battere_level) >= 20) {
                        batteryIV.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    }
                    else {
                        batteryIV.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                        // The toast only fires in the lowest band and only while the level is
                        // falling: 15 after 18 shows it, 15 after 15 does not. A previous level
                        // that does not parse, such as "not available", lands in the catch and is
                        // just logged.
                        try{
                            if(Float.parseFloat(AppConstants.batteryLevel) <
                                    Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception e){
                            FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                        }

                    }
                }

                if(AppConstants.sendReportsEnabled) {

                    new AsyncTask<Void, Void, Void>(){

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            if (NetworkCommUtils.connected) {
                                try {
                                    // The label is built before the threshold test, and any parse
                                    // failure, such as a "not available" level, is caught so that
                                    // no report is stored.
                                    String label;
                                    float battery;
                                    float previousBattery;
                                    float difference;

                                    //Device monitor report
                                    label = AppConstants.buildBatteryReport(SettingsActivity.this.context, AppConstants.batteryLevel);
                                    battery = Float.parseFloat(AppConstants.batteryLevel);
                                    previousBattery = Float.parseFloat(AppConstants.lastSentBatteryLevel);
                                    difference = Math.abs(previousBattery - battery);

                                    // This uses the same strict test as the temperatures: with
                                    // batteryThreshold 5, a drop from 80 to 75 (difference 5)
                                    // sends nothing, while 80 to 74 sends and makes 74 the new
                                    // baseline.
                                    if(Float.compare(difference, AppConstants.batteryThreshold) > 0) {
                                        notificationSender.insertReport(label, AppConstants.DEVICE_REPORT);
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                        }

                    }.execute();
                }

            }else if(message_type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
            }else if(message_type.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }

    };

    /**
     * Created in onCreate and used from the background tasks to store reports.
     */
    private MainDbDataSource notificationSender;

    /**
     * Set to this in onCreate so the anonymous tasks can reach the activity as
     * SettingsActivity.this.context.
     */
    private Context context;

    /**
     * Wrapping the base context lets the ViewPump interceptors act on every view this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity, including the "not available" string compared
        // above, goes through the context returned by ViewPumpContextWrapper.wrap.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Asks the input method manager to close any soft keyboard tied to the given view's window,
     * passing no extra flags.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_activity_layout);

        // The file key comes from a string resource, so it matches whatever file other screens
        // open under that resource name.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;

        notificationSender = new MainDbDataSource(this);

        Window window = getWindow();
        // Keeps the screen on and lets this activity turn the screen on and show above the lock
        // screen, dismissing the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids stacking a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }

        // The toolbar from the layout becomes the action bar, which is what makes the home arrow
        // below reach onOptionsItemSelected.
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if(toolbar != null){

            ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
            // The icon is restored from the last band chosen by any receiver, because no broadcast
            // may have arrived yet for this instance.
            batteryIV.setImageResource(AppConstants.batteryIconRes);

        }

        sensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
        sensor1TextView.setText(AppConstants.temperature1);

        // When the color-mode-only preference is on, the first sensor's text and the temperature
        // icon are hidden; otherwise both are shown.
        boolean modeOnlyToggleValue =
                preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault);

        if(modeOnlyToggleValue) {
            sensor1TextView.setVisibility(View.GONE);
            View temperatureIV = toolbar.findViewById(R.id.temperatureIV);
            temperatureIV.setVisibility(View.GONE);
        }
        else {
            sensor1TextView.setVisibility(View.VISIBLE);
            View temperatureIV = toolbar.findViewById(R.id.temperatureIV);
            temperatureIV.setVisibility(View.VISIBLE);
        }

        sensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
        sensor2TextView.setText(AppConstants.temperature2);

        if(AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separator.setVisibility(View.VISIBLE);
            sensor2TextView.setVisibility(View.VISIBLE);
        }

        batteryTextView = toolbar.findViewById(R.id.batteryTV);

        // An empty level leaves the layout's default text in place rather than showing a bare "%".
        if(!"".equals(AppConstants.batteryLevel))
            batteryTextView.setText(AppConstants.batteryLevel + "%");

        // The title goes into the layout's own toolbarTitle view, while setDisplayHomeAsUpEnabled
        // adds the back arrow that onOptionsItemSelected handles.
        if(getSupportActionBar() != null){

            TextView titleTV = findViewById(R.id.toolbarTitle);
            titleTV.setText(getResources().getString(R.string.title_settings_activity));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows an options menu with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the home arrow is handled, by closing this screen; other items fall through to the
        // superclass.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is unregistered while the activity is stopped, so the views are reloaded
        // from the shared statics to pick up values written during that time.
        sensor1TextView.setText(AppConstants.temperature1);
        sensor2TextView.setText(AppConstants.temperature2);

        if(!"".equals(AppConstants.batteryLevel))
            batteryTextView.setText(AppConstants.batteryLevel + "%");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with onStop, so the receiver only updates views while the
        // activity is visible and cannot run after the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop(){
        super.onStop();

        // Unregistering here balances the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
