/*
 * Shows the communications screen by hosting a CommunicationsFragment in the container and keeping
 * the toolbar's temperature readings and battery level and icon in step with static fields in
 * AppConstants. A local broadcast receiver is registered in onStart and removed in onStop, and it
 * listens for "MESSAGE_DELIVERED" intents. "thermo_monitor" messages update the two temperature
 * readings, and "device_monitor" messages update the battery level and icon. The receiver writes
 * each new value back to AppConstants so that onCreate, onStart and onResume can redraw from it.
 * When sendReportsEnabled and smartDeviceDiagnosticsOver are both true, it runs an AsyncTask that
 * stores a report through MainDbDataSource.insertReport once a reading has moved past its
 * threshold from the last value sent.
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
import androidx.fragment.app.FragmentTransaction;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.CommunicationsFragment;

import app.db.MainDbDataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CommunicationsActivity extends AppCompatActivity {

    /**
     * Tag passed to FileLogger for every log line written by this activity and its receiver.
     */
    private final String tag = "CommunicationsActivity";
    private Toolbar toolbar;
    /**
     * Opened in onCreate from the preference_file_key file and read only for the color-mode-only
     * toggle.
     */
    private SharedPreferences preferences;
    /**
     * This view and the two below are looked up from the toolbar in onCreate and rewritten in
     * onResume from the AppConstants values.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Set to this activity in onCreate so the background tasks can pass it to the AppConstants
     * report builders.
     */
    private Context context;
    /**
     * Created in onCreate, before onStart registers the receiver, so it exists by the time any
     * broadcast can start a report insert.
     */
    private MainDbDataSource reportSender;
    /**
     * Either the fragment the fragment manager restored into the container or a new one added in
     * onCreate.
     */
    private CommunicationsFragment communicationsFragment;

    public CommunicationsActivity() {

    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to the views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; the flag 0 asks for no
     * special hide behaviour.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);

        preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        this.context = this;
        this.reportSender = new MainDbDataSource(this);

        //keep the screen on and show the activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Looks up the container first because after a recreation the fragment manager restores
        // the fragment on its own, and adding another would put a second copy in the container.
        communicationsFragment = (CommunicationsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (communicationsFragment == null) {
            communicationsFragment = new CommunicationsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, communicationsFragment);
            ft.commit();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // Kept in the field so that onStart and the broadcast receiver can reach the toolbar's
        // views after onCreate returns.
        this.toolbar = toolbar;

        //set battery icon
        if (toolbar != null) {
            // Shows the icon last chosen by onStart or the receiver, which they record in
            // AppConstants.batteryIconRes, so the screen opens with the previous battery state.
            ImageView batteryIcon = this.toolbar.findViewById(R.id.batteryIV);
            batteryIcon.setImageResource(AppConstants.batteryIconRes);
        }

        //temperature
        temperatureSensor1View = this.toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);
        // When the color-mode-only preference is on, the first sensor's reading and its icon are
        // hidden; when it is off or unset, which falls back to AppConstants.colorModeOnlyDefault,
        // both are shown.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            this.toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        }
        else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            this.toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }


        temperatureSensor2View = this.toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);

        // The second reading and its separator are made visible only for dual sensors that are not
        // hidden; otherwise their visibility stays as the layout sets it.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            this.toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        //battery level
        batteryView = this.toolbar.findViewById(R.id.batteryTV);
        // An empty level means none has been received, so the layout's text is kept; a level of
        // "85" is shown as "85%".
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }

        // The title is written into the toolbarTitle TextView, and the up arrow is enabled so that
        // the home item below can close the screen.
        if (getSupportActionBar() != null) {
            ((TextView)findViewById(R.id.toolbarTitle)).setText(
                    getResources().getString(R.string.communications_section_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown; no items are added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes this activity and returns to whatever is beneath it on the back
            // stack.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The receiver is unregistered while the activity is stopped, so the readings are redrawn
        // from AppConstants to pick up values set meanwhile.
        super.onResume();
        //temperature
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);

        //battery level
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Receives broadcasts only between onStart and onStop; any update sent while stopped
        // reaches this screen only through the AppConstants values redrawn here and in onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        //set the temperature
        if (!"".equals(AppConstants.temperature1)) {
            if (toolbar != null) {
                TextView temperatureView = toolbar.findViewById(R.id.temperatureSensor1TV);
                temperatureView.setText(AppConstants.temperature1);
            }
        }

        if (!"".equals(AppConstants.temperature2)) {
            if (toolbar != null) {
                TextView temperatureView = toolbar.findViewById(R.id.temperatureSensor2TV);
                temperatureView.setText(AppConstants.temperature2);
            }
        }

        //set the battery percentage level
        if (!"".equals(AppConstants.batteryLevel)) {
            if (toolbar != null) {
                TextView batteryView = toolbar.findViewById(R.id.batteryTV);
                ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
                String batteryLevel = AppConstants.batteryLevel;
                batteryView.setText(batteryLevel + "%");

                // A battery level equal to the "not available" text keeps the current icon;
                // otherwise it is parsed and sorted into bands, so "95" gives ic_battery_100, "65"
                // gives ic_battery_80, "45" gives ic_battery_50, "25" gives ic_battery_20 and
                // "19.5" gives ic_battery_0.
                if (getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
                    //no level reported: keep the current icon
                }
                else if (Float.parseFloat(AppConstants.batteryLevel) >= 90.0F) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_100);
                    // Each band also records its icon in AppConstants.batteryIconRes, which
                    // onCreate reads to restore the icon.
                    AppConstants.batteryIconRes    = R.drawable.ic_battery_100;
                }
                else if (Float.parseFloat(AppConstants.batteryLevel) >= 60.0F) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_80);
                    AppConstants.batteryIconRes    = R.drawable.ic_battery_80;
                }
                else if (Float.parseFloat(AppConstants.batteryLevel) >= 30.0F) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_50);
                    AppConstants.batteryIconRes    = R.drawable.ic_battery_50;
                }
                else if (Float.parseFloat(AppConstants.batteryLevel) >= 20.0F) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_20);
                    AppConstants.batteryIconRes    = R.drawable.ic_battery_20;
                }
                else {
                    batteryIcon.setImageResource(R.drawable.ic_battery_0);
                    AppConstants.batteryIconRes    = R.drawable.ic_battery_0;
                    //notify user that the battery is low
                    try {
                        // The low-battery toast appears only when the level fell since the
                        // previous reading: a previous "18" and a current "15" show it, while an
                        // equal or higher level shows nothing. A value that fails to parse is
                        // logged and no toast is shown.
                        float currentBattery = Float.parseFloat(AppConstants.batteryLevel);
                        float previousBattery = Float.parseFloat(AppConstants.previousBatteryLevel);

                        if (currentBattery < previousBattery)
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        FileLogger.error(tag, "An error occurred trying to notify that the battery is low");
                    }
                }
            }
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        // Paired with the registration in onStart so the receiver never outlives the visible
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /*communications broadcast intents*/
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String responseContent = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                // The readings are stored before the views are updated so that onResume, onStart
                // and the background task below all see the new values.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;

                boolean monitoring = AppConstants.sendReportsEnabled;

                if (toolbar != null) {
                    TextView temperatureView = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureView.setText(temperature1);

                    // The same variable now holds the second sensor's view, so the visibility
                    // change below applies to that reading.
                    temperatureView = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureView.setText(temperature2);

                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        //show separator
                        toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                        //show second sensor
                        temperatureView.setVisibility(View.VISIBLE);
                    }
                }

                //log the temperature data only if monitoring and logging is enabled
                if (monitoring&&AppConstants.smartDeviceDiagnosticsOver) {
                    // Runs the database insert off the main thread. It reads AppConstants when it
                    // runs rather than the extras captured here, so a later broadcast may already
                    // have replaced the values.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            // Each sensor has its own try block, so a parse failure for the first
                            // sensor does not stop the check for the second.
                            try{
                                //temperature 1
                                if (!"".equals(AppConstants.temperature1) &&
                                        !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {

                                    float currentTemperature = Float.parseFloat(AppConstants.temperature1);
                                    float lastSentTemperature = Float.parseFloat(AppConstants.lastSentTemperature1);
                                    float difference = Math.abs(currentTemperature - lastSentTemperature);

                                    // The reading is sent only when it differs from the last sent
                                    // one by strictly more than the threshold: with a last sent
                                    // "20.0" and a threshold of 0.5, a reading of "20.8" gives 0.8
                                    // and is stored, while "20.5" gives exactly 0.5 and is not.
                                    if (Float.compare(difference, AppConstants.temperatureThreshold) > 0) {
                                        String contents = AppConstants.buildTemperature1Report(CommunicationsActivity.this.context);
                                        reportSender.insertReport(contents, AppConstants.THERMO_REPORT);
                                        // The last sent value moves only after an insert, so drift
                                        // builds up against it: with a threshold of 0.5, readings
                                        // of 20.0, 20.3 and 20.6 send a report only at 20.6.
                                        AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                    }
                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                            try{
                                //temperature 2
                                if (!"".equals(AppConstants.temperature2) &&
                                        !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {

                                    // Same rule as the first sensor, compared against
                                    // lastSentTemperature2 and stored with the second sensor's
                                    // report.
                                    float currentTemperature = Float.parseFloat(AppConstants.temperature2);
                                    float lastSentTemperature = Float.parseFloat(AppConstants.lastSentTemperature2);
                                    float difference = Math.abs(currentTemperature - lastSentTemperature);

                                    if (Float.compare(difference, AppConstants.temperatureThreshold) > 0) {
                                        String contents = AppConstants.buildTemperature2Report(CommunicationsActivity.this.context);
                                        reportSender.insertReport(contents, AppConstants.THERMO_REPORT);
                                        AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                    }
                                }

                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }

                    }.execute();

                }


            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String responseContent = intent.getStringExtra("content");
                String batteryLevel = intent.getStringExtra("battery");
                if (batteryLevel != null) {
                    // The old level is kept as the previous one before it is overwritten, so the
                    // low-battery check below can tell whether the level fell.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = batteryLevel;
                }
                else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // With no battery extra, the "not available" text is stored as the level. The
                    // numeric checks that later meet it either skip it or catch the parse failure.
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
                    // A present but empty extra leaves the text unchanged, and a missing extra
                    // shows the "not available" text.
                    if (batteryLevel != null) {
                        if (!"".equals(batteryLevel)) {
                            String currentBattery = batteryLevel + "%";
                            batteryView.setText(currentBattery);
                        }
                    }
                    else {
                        batteryView.setText(getString(R.string.temperature_not_available));
                    }
                    //no level reported: keep the current icon
                    if (batteryLevel == null || "".equals(batteryLevel)) {
                    }
                    else if (Float.parseFloat(batteryLevel) >= 90.0F) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes    = R.drawable.ic_battery_100;
                    }
                    else if (Float.parseFloat(batteryLevel) >= 60.0F) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes    = R.drawable.ic_battery_80;
                    }
                    else if (Float.parseFloat(batteryLevel) >= 30.0F) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes    = R.drawable.ic_battery_50;
                    }
                    else if (Float.parseFloat(batteryLevel) >= 20.0F) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes    = R.drawable.ic_battery_20;
                    }
                    else {
                        batteryIcon.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes    = R.drawable.ic_battery_0;
                        //notify user that the battery is low
                        try {
                            // AppConstants.batteryLevel already holds the new extra here, so this
                            // compares the new reading with the one it replaced.
                            float currentBattery = Float.parseFloat(AppConstants.batteryLevel);
                            float previousBattery = Float.parseFloat(AppConstants.previousBatteryLevel);

                            if (currentBattery < previousBattery)
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                        catch (Exception ex) {
                            FileLogger.error(tag, "An error occurred trying to notify that the battery is low");
                        }
                    }
                }

                boolean monitoring = AppConstants.sendReportsEnabled;

                //log the battery level data only if monitoring and logging is enabled
                if (monitoring&&AppConstants.smartDeviceDiagnosticsOver) {
                    // Stores a device report on a background thread when the battery level has
                    // moved far enough from the last level sent.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try{

                                // The report text is built before the threshold check but is
                                // inserted only if that check passes. When the level is the "not
                                // available" text, parsing throws and no report is stored.
                                String contents = AppConstants.buildBatteryReport(CommunicationsActivity.this.context, AppConstants.batteryLevel);
                                //only log data if the level changed by more than the threshold
                                float currentBatteryValue = Float.parseFloat(AppConstants.batteryLevel);
                                float lastBatteryValue = Float.parseFloat(AppConstants.lastSentBatteryLevel);
                                float difference =  Math.abs(currentBatteryValue - lastBatteryValue);
                                FileLogger.info(tag,"BATTERY_LOG: Comparing current battery = " + currentBatteryValue +
                                        " to last sent value = " + AppConstants.lastSentBatteryLevel);
                                // For example, with a last sent "80" and a threshold of 5, a level
                                // of "74" differs by 6 and is stored and becomes the new last sent
                                // value, while "76" differs by 4 and is only logged.
                                if (Float.compare(difference ,AppConstants.batteryThreshold)>0) {
                                    FileLogger.info(tag,"BATTERY_LOG: Difference >  " + AppConstants.batteryThreshold + " so sending report to diagnostic server: " + contents);
                                    reportSender.insertReport(contents, AppConstants.DEVICE_REPORT);
                                    //set last reading
                                    AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                }
                                else {
                                    FileLogger.info(tag,"BATTERY_LOG: Difference <= " + AppConstants.batteryThreshold + " so NOT sending report to diagnostic server");
                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }

                    }.execute();

                }

            }
            else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };
}
