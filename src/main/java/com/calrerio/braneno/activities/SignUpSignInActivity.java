/*
 * Hosts the sign-in and sign-up forms and keeps a toolbar showing two temperature readings and a
 * battery level up to date while the screen is visible. The readings live in static fields on
 * AppConstants. onCreate, onStart and onResume copy them into the toolbar. A local broadcast
 * receiver, registered in onStart and removed in onStop, overwrites them from "MESSAGE_DELIVERED"
 * broadcasts. When AppConstants.sendReportsEnabled and smartDeviceDiagnosticsOver are both true,
 * each broadcast also starts a background task that stores a report through MainDbDataSource once
 * a reading has moved beyond its threshold from the last reported value. showSignInFragment and
 * showSignUpFragment swap the two forms in the container view.
 */
package com.calrerio.braneno.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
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
import com.calrerio.braneno.fragments.users_management.SignInFragment;
import com.calrerio.braneno.fragments.users_management.SignUpFragment;

import app.db.MainDbDataSource;

import app.analysis.SingleTapListener;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SignUpSignInActivity extends AppCompatActivity {

    /**
     * Database source whose only use in this class is insertReport, called from the background
     * tasks that messageReceiver starts.
     */
    private MainDbDataSource messageSender;
    /**
     * Set to the activity itself in onCreate so the anonymous background tasks can hand a Context
     * to the AppConstants report builders.
     */
    private Context appContext;
    /**
     * Toolbar text views cached in onCreate. onResume writes the latest AppConstants readings into
     * them, while onStart and the receiver look the same views up again by id.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Assigned once in onCreate. Most later toolbar updates are guarded by a null check on this
     * field.
     */
    private Toolbar toolbar;
    /**
     * Read only in onCreate, for the color-mode-only toggle that decides whether the first
     * temperature reading is shown.
     */
    private SharedPreferences preferences;
    /**
     * Tag passed to FileLogger for this activity's error entries.
     */
    private final String logTag = "SignUpSignInActivity";
    private GestureDetector gestureDetector;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on the views this
        // activity inflates, so it has to happen here, before setContentView runs.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_sign_in_activity_layout);
        // Private preference file named by a string resource, so it holds the same settings for
        // any code that opens that name.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        // Keeps the display on while this screen is up, turns the screen on and shows the activity
        // over the lock screen, dismissing a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        messageSender = new MainDbDataSource(getApplicationContext());
        gestureDetector = new GestureDetector(this, new SingleTapListener());

        // On recreation the fragment manager restores the fragment that was in the container.
        // Adding SignInFragment only on a fresh start avoids stacking a second copy on top of it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SignInFragment())
                    .commit();
        }

        this.toolbar = findViewById(R.id.my_awesome_toolbar);

        // Making the toolbar the action bar is what lets getSupportActionBar below return non-null
        // and routes the up arrow to onOptionsItemSelected.
        setSupportActionBar(this.toolbar);

        // set the correct battery image
        if(this.toolbar != null){
            // Shows the icon last recorded in AppConstants.batteryIconRes. onStart and the
            // receiver update that field whenever they pick an icon, so a new instance starts with
            // the most recent choice.
            ImageView batteryImageView = this.toolbar.findViewById(R.id.batteryIV);
            batteryImageView.setImageResource(AppConstants.batteryIconRes);
        }

        this.appContext = this;

        // set the temperatureSensor1
        this.temperatureSensor1View = this.toolbar.findViewById(R.id.temperatureSensor1TV);
        this.temperatureSensor1View.setText(AppConstants.temperature1);

        // When the color-mode-only preference is on (default AppConstants.colorModeOnlyDefault),
        // the first reading and its icon are hidden. Otherwise both are set visible explicitly, so
        // the layout's default visibility does not decide it.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                AppConstants.colorModeOnlyDefault)) {
            this.temperatureSensor1View.setVisibility(View.GONE);

            this.toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {

            this.temperatureSensor1View.setVisibility(View.VISIBLE);

            this.toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        // set the temperatureSensor2
        this.temperatureSensor2View = this.toolbar.findViewById(R.id.temperatureSensor2TV);
        // The second reading is always written, but it is made visible only when dual sensors are
        // enabled and not hidden. Nothing in this class hides it again.
        this.temperatureSensor2View.setText(AppConstants.temperature2);
        // show the separator and the second sensor reading
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView temperatureSensorSeparatorTV = this.toolbar.findViewById(R.id.temperatureSensorSeparatorTV);

            temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);

            this.temperatureSensor2View.setVisibility(View.VISIBLE);
        }


        this.batteryView = this.toolbar.findViewById(R.id.batteryTV);
        // An empty batteryLevel means there is no reading yet, so the text keeps its layout value
        // instead of showing a bare "%".
        if (!"".equals(AppConstants.batteryLevel)) {
            this.batteryView.setText(AppConstants.batteryLevel + "%");
        }


        if (getSupportActionBar() != null) {

            // The title goes on the custom toolbarTitle view, and showSignInFragment and
            // showSignUpFragment later replace it with the name of the current form.
            TextView titleTextView = findViewById(R.id.toolbarTitle);

            String activityTitle = getResources().getString(R.string.title_activity_login);

            titleTextView.setText(activityTitle);

            // Shows the up arrow, whose presses arrive in onOptionsItemSelected as
            // android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    /**
     * Returning true lets the options menu be displayed, although nothing is added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == android.R.id.home){
            // The up arrow closes this activity through finish(), and returning true marks the
            // press as handled.
            finish();

            return true;
        }
        else{

            // Any other item falls through to the superclass handling.
            switch(item.getItemId()) {

                default:
                    return super.onOptionsItemSelected(item);

            }
        }
    }

    @Override
    protected void onResume() {

        // Runs each time the activity returns to the foreground, so readings that changed in
        // AppConstants while it was paused replace the cached text.
        super.onResume();


        // set the temperatureSensor1
        temperatureSensor1View.setText(AppConstants.temperature1);

        // set the temperatureSensor2
        temperatureSensor2View.setText(AppConstants.temperature2);

        // set the battery level
        if (!"".equals(AppConstants.batteryLevel)) {
            this.batteryView.setText(AppConstants.batteryLevel + "%");
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is live only between onStart and onStop, so broadcasts sent while the
        // activity is stopped never reach it. The code below reapplies whatever AppConstants holds
        // at this point.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));


        // set the temperatureSensor1
        if (!"".equals(AppConstants.temperature1)) {
            if (this.toolbar != null) {
                TextView temperatureSensor1TV =
                        this.toolbar.findViewById(R.id.temperatureSensor1TV);

                temperatureSensor1TV.setText(AppConstants.temperature1);
            }
        }

        // set the temperatureSensor2
        if (!"".equals(AppConstants.temperature2)) {
            if (this.toolbar != null) {
                TextView temperatureSensor2TV =
                        this.toolbar.findViewById(R.id.temperatureSensor2TV);

                temperatureSensor2TV.setText(AppConstants.temperature2);
            }
        }

        // set the battery
        if (!"".equals(AppConstants.batteryLevel)) {
            if(this.toolbar != null){
                // Besides the text, a numeric reading chooses the battery icon and records it in
                // AppConstants.batteryIconRes for later instances.
                TextView batteryTextView = this.toolbar.findViewById(R.id.batteryTV);
                ImageView batteryImageView = this.toolbar.findViewById(R.id.batteryIV);
                batteryTextView.setText(AppConstants.batteryLevel + "%");

                // The receiver stores the not-available text in batteryLevel when a broadcast has
                // no battery extra. It is checked first because Float.parseFloat would throw on
                // it.
                if (getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
                    // no reading to choose a battery icon from
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 90) {
                    // Bands are tested from the top, so each reading takes the first one it meets:
                    // 95 gives the full icon, 75 the 80 icon, 45 the 50 icon, 25 the 20 icon, and
                    // 10 the empty icon.
                    batteryImageView.setImageResource(R.drawable.ic_battery_100);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                } else if( Float.parseFloat(AppConstants.batteryLevel) >= 60) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_80);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                } else if( Float.parseFloat(AppConstants.batteryLevel) >= 30) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_50);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                } else if( Float.parseFloat(AppConstants.batteryLevel) >= 20) {
                    batteryImageView.setImageResource(R.drawable.ic_battery_20);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                } else{
                    batteryImageView.setImageResource(R.drawable.ic_battery_0);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                    // Below 20 a toast warns only when the level has dropped since the previous
                    // reading. With previousBatteryLevel "18" and batteryLevel "15" it shows; with
                    // equal values it does not. An empty or null previous value makes parsing
                    // throw, and that is logged instead of warning.
                    try{
                        float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                        float lastAndIdeallySaveBatteryLv = Float.parseFloat(AppConstants.previousBatteryLevel);

                        if (currentBatteryLevel < lastAndIdeallySaveBatteryLv){
                            Toast.makeText(this.getApplicationContext(),
                                            R.string.battery_low,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } catch (Exception e) {
                        FileLogger.error(
                                logTag,
                                "An error occurred trying to notify that the battery is low"
                        );
                    }

                }
            }
        }


    }

    @Override
    public void onStop() {

        super.onStop();

        // Pairs with the registration in onStart. Removing the receiver here stops it from
        // touching this activity's views once the activity is no longer visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Broadcast receiver that receives a message
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Dispatches on the MESSAGE_TYPE_DELIVERED extra, compared ignoring case.
        // LocalBroadcastManager delivers on the main thread, so views are updated directly and the
        // report work is moved into AsyncTasks.
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction =
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (intentAction.equalsIgnoreCase("thermo_monitor")) {
                String content;
                String enable;
                String target;
                String threshold;
                String sensorReading1;
                String sensorReading2;

                content = intent.getStringExtra("content");

                enable = intent.getStringExtra("enable");

                target = intent.getStringExtra("target");

                threshold = intent.getStringExtra("threshold");

                sensorReading1 = intent.getStringExtra("temperature1");

                sensorReading2 = intent.getStringExtra("temperature2");

                // The readings are stored before the views are touched, so onStart, onResume and
                // the report task see them even when the toolbar is missing.
                AppConstants.temperature1 = sensorReading1;

                AppConstants.temperature2 = sensorReading2;

                if (toolbar != null) {
                    TextView temperatureSensor1TV =
                            toolbar.findViewById(R.id.temperatureSensor1TV);

                    // Unlike onStart, this writes the reading even when it is empty or null,
                    // replacing whatever the view showed.
                    temperatureSensor1TV.setText(sensorReading1);

                    TextView temperatureSensor2TV =
                            toolbar.findViewById(R.id.temperatureSensor2TV);

                    temperatureSensor2TV.setText(sensorReading2);

                    // show the separator and the second sensor reading
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView temperatureSensorSeparatorTV =
                                toolbar.findViewById(
                                        R.id.temperatureSensorSeparatorTV
                                );

                        temperatureSensorSeparatorTV.setVisibility(View.VISIBLE);

                        temperatureSensor2TV.setVisibility(View.VISIBLE);
                    }
                }

                // if alerts are enabled, queue temperature alerts
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    // The task runs off the main thread and reads the AppConstants fields when it
                    // executes, not the values carried by this broadcast. If another broadcast has
                    // updated them in between, the newer values are the ones compared and
                    // reported.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            if (NetworkCommUtils.connected) {
                                // Each sensor has its own try block. A parse failure on sensor 1,
                                // such as an empty lastAlertTemperature1, therefore does not skip
                                // the sensor 2 check for this reading.
                                try {
                                    if (!"".equals(AppConstants.temperature1) &&
                                            !(getString(R.string.temperature_not_available).equals(
                                                    AppConstants.temperature1
                                            ))) {
                                /*
                                    insert a new alert in the database when the temperature
                                    changed more than the threshold since the last alert.
                                */
                                        float amountToIncrement = Math.abs(
                                                Float.parseFloat(
                                                        AppConstants.temperature1
                                                ) - Float.parseFloat(AppConstants.lastSentTemperature1)
                                        );

                                        // Float.compare(...) > 0 means the change must strictly
                                        // exceed the threshold. With a threshold of 2, going from
                                        // a last reported 21.0 to 23.5 gives 2.5 and stores a
                                        // report, while 23.0 gives exactly 2 and does not.
                                        if (Float.compare(
                                                amountToIncrement,
                                                AppConstants.temperatureThreshold
                                        ) > 0) {
                                            String alert =
                                                    AppConstants.buildTemperature1Report(
                                                            appContext
                                                    );

                                            messageSender.insertReport(alert, AppConstants.THERMO_REPORT);

                                            // The baseline moves only when a report is stored, so
                                            // slow drift adds up. With a threshold of 2, readings
                                            // of 21.0, 22.0 and then 23.5 report at 23.5, even
                                            // though no single step exceeded 2.
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                // Same check for the second sensor against its own baseline,
                                // lastSentTemperature2. It runs whether or not dualSensors is set.
                                try {
                                    if (!"".equals(AppConstants.temperature2) &&
                                            !(getString(R.string.temperature_not_available).equals(
                                                    AppConstants.temperature2
                                            ))) {
                                /*
                                    insert a new alert in the database when the temperature
                                    changed more than the threshold since the last alert.
                                */
                                        float amountToIncrement = Math.abs(
                                                Float.parseFloat(
                                                        AppConstants.temperature2
                                                ) - Float.parseFloat(AppConstants.lastSentTemperature2)
                                        );

                                        if (Float.compare(
                                                amountToIncrement,
                                                AppConstants.temperatureThreshold
                                        ) > 0) {
                                            String alert =
                                                    AppConstants.buildTemperature2Report(
                                                            appContext
                                                    );

                                            messageSender.insertReport(alert, AppConstants.THERMO_REPORT);

                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }

                                } catch(Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // Offline readings are only logged and the baselines are left as
                                // they were, so the next connected reading is still compared
                                // against the last reported value.
                                FileLogger.error(
                                        logTag,
                                        "The device is not connected to the internet"
                                );
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {

                        }
                    }.execute();
                }
            } else if (intentAction.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");

                String batteryLevel = intent.getStringExtra("battery");

                if (batteryLevel != null) {
                    // previousBatteryLevel is shifted before batteryLevel is overwritten. That
                    // order is what lets the low-battery checks tell a falling level from a
                    // repeated one.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = batteryLevel;
                } else {
                    // A missing battery extra stores the not-available text rather than null.
                    // onStart recognises that text, and parsing it in the report task throws and
                    // is caught.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }


                if (toolbar != null) {
                    TextView batteryTextView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);

                    // This branch reads the local extra, not AppConstants. A null extra shows the
                    // not-available text, an empty one leaves the text unchanged, and neither
                    // changes the icon.
                    if (batteryLevel != null) {
                        if (!"".equals(batteryLevel)) {
                            batteryTextView.setText(batteryLevel + "%");
                        }
                    }else{
                        batteryTextView.setText(
                                getString(R.string.temperature_not_available)
                        );
                    }

                    if (batteryLevel == null || "".equals(batteryLevel)) {
                        // no reading to choose a battery icon from
                    } else if (Float.parseFloat(batteryLevel) >= 90) {
                        // Same bands as onStart, so 62 gives the 80 icon and 19.5 the empty icon.
                        // Each choice is also saved in batteryIconRes.
                        batteryImageView.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if( Float.parseFloat(batteryLevel) >= 60) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if( Float.parseFloat(batteryLevel) >= 30) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if( Float.parseFloat(batteryLevel) >= 20) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else{
                        batteryImageView.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                        try {

                            // AppConstants.batteryLevel equals the local reading because it was
                            // just assigned, and previousBatteryLevel holds the level from before
                            // this broadcast. A drop from 19 to 18 warns; a second 18 does not.
                            float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                            float lastAndIdeallySaveBatteryLv = Float.parseFloat(AppConstants.previousBatteryLevel);

                            if (currentBatteryLevel < lastAndIdeallySaveBatteryLv) {
                                Toast.makeText(SignUpSignInActivity.this.getApplicationContext(),
                                                R.string.battery_low,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }catch(Exception e){
                            FileLogger.error(
                                    logTag,
                                    "An error occurred trying to notify that the battery is low"
                            );
                        }

                    }

                }

                // if alerts are enabled, queue a battery level alert
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            if (NetworkCommUtils.connected) {
                                try {

                                    // The report is built from the current level before the
                                    // comparison decides whether to store it.
                                    String alert =
                                            AppConstants.buildBatteryReport(
                                                    appContext,
                                                    AppConstants.batteryLevel
                                            );

                                /*
                                    insert a new alert in the database when the battery level
                                    changed more than the threshold since the last alert.
                                */
                                    float batterLvA =
                                            Float.parseFloat(AppConstants.batteryLevel);

                                    // With lastSentBatteryLevel "80" and a battery threshold of 5,
                                    // a reading of 74 gives 6 and is stored, while 75 gives
                                    // exactly 5 and is not. Because of Math.abs, a rise counts the
                                    // same as a fall.
                                    float amountToDecrement =
                                            Math.abs(
                                                    Float.parseFloat(
                                                            AppConstants.lastSentBatteryLevel
                                                    ) - batterLvA
                                            );

                                    if (Float.compare(
                                            amountToDecrement,
                                            AppConstants.batteryThreshold
                                    ) > 0) {
                                        messageSender.insertReport(alert, AppConstants.DEVICE_REPORT);
                                        // The baseline moves only when a report is stored. If
                                        // batteryLevel holds the not-available text, parsing
                                        // throws, the exception is printed and the baseline is
                                        // kept.
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                FileLogger.error(
                                        logTag,
                                        "The device is not connected to the internet"
                                );
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {

                        }
                    }.execute();
                }
            }else if (intentAction.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

            } else if (intentAction.equalsIgnoreCase("COMMUNICATION_ERROR")) {

            }
        }
    };

    /**
     * Retitles the toolbar and puts the sign-in form in the container. The View parameter is not
     * read; it only gives the method the public void (View) shape of a click handler.
     */
    public void showSignInFragment(View view){

        TextView titleTextView = findViewById(R.id.toolbarTitle);

        String activityTitle = getResources().getString(R.string.action_sign_in);

        titleTextView.setText(activityTitle);

        // There is no addToBackStack call, so Back leaves the activity rather than returning to
        // the previous form.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SignInFragment())
                .commit();
    }

    /**
     * Counterpart of showSignInFragment for the sign-up form. Both use replace, so switching back
     * and forth leaves only one form fragment in the container.
     */
    public void showSignUpFragment(View view){

        TextView titleTextView = findViewById(R.id.toolbarTitle);

        String activityTitle = getResources().getString(R.string.action_sign_up);

        titleTextView.setText(activityTitle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SignUpFragment())
                .commit();
    }

}
