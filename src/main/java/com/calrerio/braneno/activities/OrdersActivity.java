/*
 * Hosts the orders fragment and keeps a toolbar showing two sensor temperatures and a battery
 * level, all read from static fields in AppConstants so any instance can redraw them. onCreate
 * fills the toolbar from those fields, and onStart refreshes it and picks the battery icon.
 * Between onStart and onStop a local broadcast receiver listens for "MESSAGE_DELIVERED" intents
 * and writes new readings back into AppConstants before updating the views. When reporting is
 * enabled and diagnostics are over, a background task inserts a report through MainDbDataSource
 * only if a reading moved past a threshold from the last value reported, then records that value
 * as the last sent.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.OrdersFragment;

import app.db.MainDbDataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class OrdersActivity extends AppCompatActivity {

    /**
     * Tag passed to FileLogger for every error and debug line written by this activity.
     */
    private final String TAG = "OrdersActivity";
    private OrdersFragment ordersFragment;
    /**
     * Database source that the background tasks insert reports into; it is created in onCreate,
     * which runs before onStart registers the receiver, so the receiver never sees it null.
     */
    private MainDbDataSource reporter;
    private Toolbar toolbar;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    /**
     * Holds the activity itself so the background tasks can hand it to the AppConstants report
     * builders through OrdersActivity.this.context.
     */
    private Context context;
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before the activity uses it, so layout inflation
        // passes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Hides the keyboard of the window that the given view belongs to, found through the view's
     * window token; flag 0 adds no extra conditions to the hide request.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_activity_layout);

        // Private preference file named by a string resource; here it is read only for the
        // colour-mode-only toggle.
        preferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;
        reporter = new MainDbDataSource(this);

        // Lets the activity show over the lock screen, dismiss the keyguard, turn the screen on
        // and keep it on while visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The fragment manager restores the fragment after recreation, such as a rotation, so it
        // is looked up first; adding it every time would stack a second copy in the container.
        ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (ordersFragment == null) {
            ordersFragment = new OrdersFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ordersFragment)
                    .commit();
        }

        toolbar = findViewById(R.id.my_awesome_toolbar);
        // Installing the toolbar as the support action bar is what makes getSupportActionBar
        // non-null further down.
        this.setSupportActionBar(toolbar);

        if(toolbar != null)
        {
            ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
            // Uses the icon resource cached the last time the battery thresholds were applied in
            // onStart or the receiver, so a new instance starts with the same icon.
            batteryIV.setImageResource(AppConstants.batteryIconRes);
        }

        // From here the toolbar is used without a null check, so the layout must contain it.
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);
        // When the colour-mode-only preference is on (the default comes from AppConstants), both
        // the temperature text and its icon are removed from the layout; otherwise both are shown.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                                                    AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }
        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);

        // The separator and second reading are only ever made visible here, never hidden, so they
        // keep the layout's visibility unless dual sensors are on and the second sensor is not
        // hidden.
        if(AppConstants.dualSensors && !AppConstants.secondSensorHidden)
        {
            TextView tempSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            tempSeparatorTV.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }

        batteryView = toolbar.findViewById(R.id.batteryTV);
        // An empty battery level means no reading has arrived yet, so the layout's text stays; a
        // level of "75" is shown as "75%".
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }

        // The title goes into the custom title view, and the Up button enabled here is handled by
        // onOptionsItemSelected.
        if(getSupportActionBar() != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.orders_section_title));
            // get a support ActionBar corresponding to this toolbar
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(true);
            // enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the action bar shows no option items even though the
        // menu is accepted.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up simply finishes this activity, which returns to whatever screen was beneath it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Unlike onStart, no empty check is made for the temperatures, so an empty value clears
        // the text; the battery icon is not refreshed here.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);

        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here is paired with unregistration in onStop, so readings update the views
        // only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("MESSAGE_DELIVERED"));

        if(!"".equals(AppConstants.temperature1))
        {
            if(toolbar != null)
            {
                TextView temperatureSensor1TV = toolbar.findViewById(R.id.temperatureSensor1TV);
                temperatureSensor1TV.setText(AppConstants.temperature1);
            }
        }
        if(!"".equals(AppConstants.temperature2))
        {
            if(toolbar != null)
            {
                TextView temperatureSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
                temperatureSensor2TV.setText(AppConstants.temperature2);
            }
        }

        if (!"".equals(AppConstants.batteryLevel)) {
            if (toolbar != null) {
                TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
                ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
                batteryTV.setText(AppConstants.batteryLevel + "%");
                try {
                // Thresholds pick the icon: 90 and up gives 100, 60 to under 90 gives 80, 30 to
                // under 60 gives 50, 20 to under 30 gives 20, and anything lower gives 0; for
                // example "45" selects ic_battery_50. Each choice is also cached in batteryIconRes
                // for onCreate.
                if (Float.parseFloat(AppConstants.batteryLevel) >= 90.0f) {
                    batteryIV.setImageResource(R.drawable.ic_battery_100);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 60.0f) {
                    batteryIV.setImageResource(R.drawable.ic_battery_80);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 30.0f) {
                    batteryIV.setImageResource(R.drawable.ic_battery_50);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                } else if (Float.parseFloat(AppConstants.batteryLevel) >= 20.0f) {
                    batteryIV.setImageResource(R.drawable.ic_battery_20);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                } else {
                    batteryIV.setImageResource(R.drawable.ic_battery_0);
                    AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                    // The low-battery toast appears only if the level fell since the previous
                    // reading, e.g. previous "18" and current "15"; an unchanged "15" stays
                    // silent, and a non-numeric previous value is logged instead.
                    try {
                        if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        FileLogger.error(TAG, "An error occurred trying to notify that the battery is low");
                    }
                }
                } catch (NumberFormatException e) {
                    // Non-numeric levels, such as the not-available text, land here: the text is
                    // already shown but the icon keeps its previous image.
                    FileLogger.error(TAG, "Could not read the battery level");
                }
            }
        }
    }

    /**
     * Created with the activity, so the toolbar it updates always belongs to this instance.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String key;
            // Every sender must set this extra, since equalsIgnoreCase on a missing value would
            // throw.
            key = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if(key.equalsIgnoreCase("thermo_monitor")) {
                String loggableData = intent.getStringExtra("content");
                String temperature1 = intent.getStringExtra("temperature1");
                String temperature2 = intent.getStringExtra("temperature2");

                // The shared fields are updated before the views, so onStart and onResume can
                // redraw the new values even when the toolbar is absent.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;
                if(toolbar != null) {
                    TextView temperatureSensor1TV = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1TV.setText(temperature1);
                    TextView temperatureSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2TV.setText(temperature2);

                    if(AppConstants.dualSensors && !AppConstants.secondSensorHidden)
                    {
                        TextView tempSeparatorTV = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        tempSeparatorTV.setVisibility(View.VISIBLE);
                        temperatureSensor2TV.setVisibility(View.VISIBLE);
                    }
                }

                // Reports are queued only when both reporting and the diagnostics phase allow it;
                // the readings above are shown either way.
                if(AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    // The threshold check and database insert run off the main thread in an
                    // AsyncTask.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {

                                // Empty and not-available temperatures are skipped. Otherwise,
                                // with a threshold of 0.5 and a last sent "20.0", a reading of
                                // "20.7" differs by 0.7 and is reported, after which "20.7"
                                // becomes the last sent; "20.3" differs by 0.3 and nothing is
                                // stored.
                                if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available)
                                        .equals(AppConstants.temperature1)) {
                                    float value1 = Float.parseFloat(AppConstants.temperature1);
                                    // If the last sent value is not numeric, this parse throws and
                                    // is caught, so no report is inserted for sensor 1.
                                    float value2 = Float.parseFloat(AppConstants.lastSentTemperature1);
                                    float unsignedDifference = Math.abs(value1 - value2);
                                    // Float.compare above zero means strictly greater, so a
                                    // difference exactly equal to the threshold is not reported.
                                    if (Float.compare(unsignedDifference, AppConstants.temperatureThreshold) > 0) {
                                        String reportContent = AppConstants.buildTemperature1Report(OrdersActivity.this.context);

                                        reporter.insertReport(reportContent, AppConstants.THERMO_REPORT);
                                        AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A separate try block, so a parse failure for sensor 1 does not stop
                            // the check for sensor 2.
                            try {
                                if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available)
                                        .equals(AppConstants.temperature2)) {
                                    float value1 = Float.parseFloat(AppConstants.temperature2);
                                    float value2 = Float.parseFloat(AppConstants.lastSentTemperature2);
                                    float unsignedDifference = Math.abs(value1 - value2);
                                    if (Float.compare(unsignedDifference, AppConstants.temperatureThreshold) > 0) {
                                        String reportContent = AppConstants.buildTemperature2Report(OrdersActivity.this.context);

                                        reporter.insertReport(reportContent, AppConstants.THERMO_REPORT);
                                        AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }
            } else if(key.equalsIgnoreCase("device_monitor")) {
                String loggableData = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // The prior level is saved in both branches before the new one is written, so the
                // low-battery comparison below sees the reading that came just before; a missing
                // extra stores the not-available text.
                if(battery!=null) {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = battery;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }
                if(toolbar != null) {
                    TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
                    if(battery!=null) {
                        // An empty battery string leaves the displayed text as it was.
                        if(!"".equals(battery)) {
                            batteryTV.setText(battery + "%");
                        }
                    } else {
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }
                    // the icon can only be chosen when a battery level was received
                    if(battery != null) {
                        try {
                        // Same thresholds and caching as in onStart, applied to the level just
                        // received.
                        if(Float.parseFloat(battery) >= 90.0f)
                        {
                            batteryIV.setImageResource(R.drawable.ic_battery_100);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                        } else if(Float.parseFloat(battery) >= 60.0f)
                        {
                            batteryIV.setImageResource(R.drawable.ic_battery_80);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                        } else if(Float.parseFloat(battery) >= 30.0f)
                        {
                            batteryIV.setImageResource(R.drawable.ic_battery_50);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                        } else if(Float.parseFloat(battery) >= 20.0f)
                        {
                            batteryIV.setImageResource(R.drawable.ic_battery_20);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                        } else
                        {
                            batteryIV.setImageResource(R.drawable.ic_battery_0);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                            try{
                                // AppConstants.batteryLevel already holds the new reading here, so
                                // this compares it with the level saved just before it.
                                if(Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                    Toast.makeText(getApplicationContext(),R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception e) {
                                FileLogger.error(TAG, "An error occurred trying to notify that the battery is low");
                            }
                        }
                        } catch (NumberFormatException e) {
                            FileLogger.error(TAG, "Could not read the battery level");
                        }
                    }
                }

                if(AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                // If the current or last sent level is not numeric, such as the
                                // not-available text, a parse throws, the exception is printed,
                                // nothing is inserted and the last sent level stays unchanged.
                                String reportContent = AppConstants.buildBatteryReport(OrdersActivity.this.context, AppConstants.batteryLevel);
                                float currentBatteryLevel = Float.parseFloat(AppConstants.batteryLevel);
                                float lastBatteryLevelSent = Float.parseFloat(AppConstants.lastSentBatteryLevel);
                                float unsignedDifference = Math.abs(currentBatteryLevel - lastBatteryLevelSent);
                                FileLogger.debug(TAG, "BATTERY_LOG: Comparing current battery = "
                                                       + currentBatteryLevel
                                                       + " to last sent value = " + AppConstants.lastSentBatteryLevel);
                                // With a threshold of 5 and a last sent "80", a new "74" differs
                                // by 6 and is inserted and then becomes the last sent; "76"
                                // differs by 4 and is only logged.
                                if(Float.compare(unsignedDifference, AppConstants.batteryThreshold) > 0) {
                                    FileLogger.debug(TAG, "BATTERY_LOG: Difference >  "
                                                           + AppConstants.batteryThreshold +
                                                           " so sending report to diagnostic server: "
                                                           + reportContent);
                                    reporter.insertReport(reportContent, AppConstants.DEVICE_REPORT);
                                    AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                } else {
                                    FileLogger.debug(TAG, "BATTERY_LOG: Difference <= "
                                                           + AppConstants.batteryThreshold +
                                                           " so NOT sending report to diagnostic server");

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }
            } else if (key.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

            } else if (key.equalsIgnoreCase("COMMUNICATION_ERROR")) {

            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }
}
