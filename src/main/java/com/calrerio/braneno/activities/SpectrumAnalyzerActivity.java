/*
 * Shows a spectrum analyzer screen whose toolbar displays the latest temperature and battery
 * readings, with a settings fragment that can be toggled over the analyzer. Three local broadcast
 * receivers are registered in onStart and removed in onStop. One handles BLE connection events and
 * drives the fragment's disconnection dialog. One dismisses that dialog. One handles monitor
 * messages. Monitor messages update the toolbar and static AppConstants fields, and when reports
 * are enabled a background task inserts a report through MainDbDataSource once a value has moved
 * past its threshold since the last report. Because the readings live in AppConstants, onCreate
 * and onResume can redraw them without a new message.
 */
package com.calrerio.braneno.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.SettingsFragmentForSpectrumAnalyzer;
import com.calrerio.braneno.fragments.SpectrumAnalyzerFragment;

import app.db.MainDbDataSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Description: this is the main activity of the Spectrum Analyzer functionality
 * @see SpectrumAnalyzerFragment
 * @see SettingsFragmentForSpectrumAnalyzer
 */

public class SpectrumAnalyzerActivity extends AppCompatActivity {
    private final String logTag = "SpectrumAnalyzerActivity";
    /**
     * Set to this in onCreate; the receivers, the dialog and the background tasks use it, so it is
     * null only before onCreate runs.
     */
    private Context context;
    private AppCompatActivity activity;

    /**
     * Created in onCreate; only the report tasks use it, calling insertReport from a background
     * thread.
     */
    private MainDbDataSource notifier;
    /**
     * Guards the BLE and start-using-BLE receivers so each is registered once per onStart/onStop
     * cycle; messageReceiver is registered without this flag.
     */
    private boolean receiversRegistered = false;

    private SharedPreferences preferences;

    /**
     * Assigned in onCreate and used by onResume; the message receiver looks up its own local view
     * from the toolbar instead.
     */
    private TextView batteryView;
    private Toolbar toolbar;

    /**
     * Looked up once in onCreate, then refreshed from AppConstants in onResume.
     */
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;

    /**
     * Dispatches on the string extra carried by "BLE_INTENT_FILTER" broadcasts; any action not
     * matched below is ignored.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A missing extra gives null, and every comparison below is made on the literal side,
            // so a null action simply matches nothing.
            String action = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");

            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(action)) {
                //we disconnected from the device
                FileLogger.error(logTag, "Disconnected from the device");

            } else if ("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(action)) {
                //we are connected to the device
                FileLogger.error(logTag, "Connected to the device");
                // analyzerFragment is read when the broadcast arrives; onCreate has already set it
                // before onStart registers this receiver.
                analyzerFragment.dismissDisconnectionDialog();

            } else if ("ENABLE_BLE".equals(action)) {
                //BT is not enabled. Enable it
                FileLogger.error(logTag, "BLE is disabled. Asking to enable it...");
                AppConstants.requestBleEnable(activity);
            } else if ("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(action)) {
                //device wasn't found by the BLE adapter
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        analyzerFragment.showDisconnectionDialog();
                    }
                });
            }
        }
    };

    /**
     * Any exception from the dismissal, including one from a null fragment, is caught and logged,
     * so a failure here does not reach the broadcast dispatcher.
     */
    private BroadcastReceiver startUsingBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                analyzerFragment.dismissDisconnectionDialog();
            } catch (Exception e) {
                FileLogger.error(logTag, "An error occurred in showing the dialog.");
            }
        }
    };

    /**
     * Handles "MESSAGE_DELIVERED" broadcasts. The "MESSAGE_TYPE_DELIVERED" extra must be present,
     * because messageType is dereferenced without a null check. Type names match
     * case-insensitively.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                String content 		= intent.getStringExtra("content");
                String enable 		= intent.getStringExtra("enable");
                String target 		= intent.getStringExtra("target");

                String threshold	= intent.getStringExtra("threshold");
                String temperature1 	= intent.getStringExtra("temperature1");
                String temperature2 	= intent.getStringExtra("temperature2");

                //keeping the latest temperature values
                AppConstants.temperature1 	= temperature1;
                // Stored statically so the report task, onResume and a later onCreate all read the
                // same latest values.
                AppConstants.temperature2 	= temperature2;

                if(toolbar != null) {
                    // The views are looked up in the toolbar on each message rather than read from
                    // the cached fields.
                    TextView temp1 = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    temp1.setText(temperature1);
                    TextView temp2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);

                    temp2.setText(temperature2);

                    // This branch only ever makes the second reading visible and never hides it
                    // again, so once shown it stays shown for this toolbar.
                    if(AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separator.setVisibility(View.VISIBLE);
                        temp2.setVisibility(View.VISIBLE);
                    }
                }
                // The thresholds are checked on a background thread. The task reads AppConstants
                // at run time, which may hold values from a newer message than the one that
                // started it.
                if (AppConstants.sendReportsEnabled) {
                    //report logic
                    AsyncTask<Void, Void, Void> notifierTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // When offline the baselines in AppConstants are left untouched, so
                            // the next online check still compares against the last value actually
                            // reported.
                            if (NetworkCommUtils.connected) {
                                try {
                                    //Temperature 1
                                    String temperature1Message;

                                    // Empty and "not available" readings are skipped before
                                    // parsing. If parseFloat threw here, the catch would end
                                    // only this try; temperature 2 has its own try and is still
                                    // checked in this run.
                                    if ((!"".equals(AppConstants.temperature1)) && (!getString(R.string.temperature_not_available).equals(AppConstants.temperature1))) {
                                        float currentTemp = Float.parseFloat(AppConstants.temperature1);
                                        // Any parse failure from here on aborts the temperature 1
                                        // check for this message. Nothing is reported for it and
                                        // its baseline does not change.
                                        float previousTemp = Float.parseFloat(AppConstants.lastSentTemperature1);

                                        // Only a change strictly greater than the threshold is
                                        // reported. With threshold 0.5 and last sent "20.0", a
                                        // reading of "20.7" gives 0.7 and is reported, after which
                                        // "20.7" becomes the baseline. A reading of "20.5" gives
                                        // exactly 0.5 and is skipped.
                                        if (Float.compare(Math.abs((currentTemp - previousTemp)), AppConstants.temperatureThreshold) > 0) {
                                            temperature1Message = AppConstants.buildTemperature1Report(activity);
                                            //reporting the change in temperature
                                            notifier.insertReport(temperature1Message, AppConstants.THERMO_REPORT);
                                            //remembering the reported temperature
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    //Temperature 2
                                    String temperature2Message;
                                    // Same filtering as temperature 1: empty and "not available"
                                    // readings are skipped before parsing, and a parse failure
                                    // ends only this block.
                                    if ((!"".equals(AppConstants.temperature2)) && (!getString(R.string.temperature_not_available).equals(AppConstants.temperature2))) {
                                        float currentTemp2 = Float.parseFloat(AppConstants.temperature2);
                                        float previousTemp2 = Float.parseFloat(AppConstants.lastSentTemperature2);

                                        // Same strict greater-than rule as temperature 1, using
                                        // the same temperatureThreshold but its own baseline
                                        // lastSentTemperature2.
                                        if (Float.compare(Math.abs((currentTemp2 - previousTemp2)), AppConstants.temperatureThreshold) > 0) {
                                            temperature2Message = AppConstants.buildTemperature2Report(activity);
                                            //reporting the change in temperature
                                            notifier.insertReport(temperature2Message, AppConstants.THERMO_REPORT);
                                            //remembering the reported temperature
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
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
                    };
                    // execute() runs tasks on AsyncTask's serial executor, so tasks from
                    // successive messages run one at a time, in the order the messages arrived.
                    notifierTask.execute();
                }

            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                // The battery value is expected as a number in percent, for example "45", which
                // later becomes the label "45%".
                String battery 		= intent.getStringExtra("battery");


                if(toolbar != null) {
                    TextView batteryView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
                    //Formating battery
                    if (battery != null) {
                        // The old level is saved before being overwritten so the low-battery check
                        // below can compare the new reading with the previous one.
                        AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                        AppConstants.batteryLevel = battery;
                    } else {
                        AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                        // A missing value is stored as the "not available" text. The report task
                        // then fails to parse it and sends nothing.
                        AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                    }

                    if(battery != null) {
                        // An empty battery string is stored as the level but leaves the label text
                        // unchanged.
                        if(!"".equals(battery)) {
                            batteryView.setText(battery + "%");
                        }
                    } else {
                        batteryView.setText(getString(R.string.temperature_not_available));
                    }

                    if (battery != null && !"".equals(battery)) {
                        // The bands are 90 and above, 60 to 89, 30 to 59, 20 to 29, and below 20.
                        // For example, "45" falls through the first two checks and selects
                        // ic_battery_50.
                        if (Float.parseFloat(battery) >= 90) {
                            batteryIcon.setImageResource(R.drawable.ic_battery_100);
                            // The chosen icon is kept in AppConstants so that onCreate of a later
                            // instance shows the same icon before any new message arrives.
                            AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(battery) >= 60) {
                            batteryIcon.setImageResource(R.drawable.ic_battery_80);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(battery) >= 30) {
                            batteryIcon.setImageResource(R.drawable.ic_battery_50);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(battery) >= 20) {
                            batteryIcon.setImageResource(R.drawable.ic_battery_20);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                        } else {
                            batteryIcon.setImageResource(R.drawable.ic_battery_0);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                            try {
                                // The toast appears only in the lowest band and only while the
                                // level is falling. Going from "18" to "15" shows it, but a
                                // repeated "15" does not. If the previous level was "not
                                // available", the parse throws and the failure is only logged.
                                if ( Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel) ) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                FileLogger.error(logTag,"An error occurred trying to notify that the battery is low");
                            }

                        }
                    }
                }

                // Unlike the temperature branch, this runs even when the toolbar is null, because
                // the report is based only on AppConstants.
                if (AppConstants.sendReportsEnabled) {
                    //report logic
                    AsyncTask<Void, Void, Void> notifier1Task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    // When the last message had no battery value,
                                    // AppConstants.batteryLevel holds the "not available" text.
                                    // parseFloat then throws, the catch swallows it, and no
                                    // battery report is made.
                                    String batteryMessage = AppConstants.buildBatteryReport(activity, AppConstants.batteryLevel);

                                    float currentBattery = Float.parseFloat(AppConstants.batteryLevel);
                                    // A lastSentBatteryLevel that cannot be parsed ends the check
                                    // in the same catch, so no report is made.
                                    float previousBatteryLevel = Float.parseFloat(AppConstants.lastSentBatteryLevel);

                                    // With batteryThreshold 5 and last sent "80", a reading of
                                    // "74" gives 6 and is reported, making "74" the new baseline.
                                    // A reading of "76" gives 4 and is not reported.
                                    if (Float.compare(Math.abs((previousBatteryLevel - currentBattery)), AppConstants.batteryThreshold) > 0) {
                                        notifier.insertReport(batteryMessage, AppConstants.DEVICE_REPORT);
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
                    };
                    notifier1Task.execute();
                }

            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump makes view inflation for this activity go
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * analyzerFragment is set in onCreate. settingsFragment stays null until the settings menu
     * item is first used, and a new instance is created on each opening.
     */
    SpectrumAnalyzerFragment analyzerFragment = null;
    SettingsFragmentForSpectrumAnalyzer settingsFragment = null;
    /**
     * True while the settings fragment is showing; each toggle flips it, so it must change
     * together with every show and hide.
     */
    private Boolean settingsShown = false;

    //Hides the settings fragment and resumes monitoring
    public void hideSettingsFragment(){
        getSupportFragmentManager().beginTransaction().hide(settingsFragment).commit();
        analyzerFragment.startMonitoring();
        settingsShown = !settingsShown;
    }

    // show dialog when back button is pressed
    @Override
    public void onBackPressed() {
        // Replaces the default back handling; super.onBackPressed is never called, so back alone
        // does not close the activity. Only the positive button acts, by passing true to the
        // fragment's stopMonitoring.
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context)
                .setTitle(getResources().getString(R.string.analysis_back_title))
                .setMessage(getResources().getString(R.string.stop_spectrum_analysis))
                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (analyzerFragment != null) {
                                    analyzerFragment.stopMonitoring(context, true);
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_activity_layout);
        // Used in onCreate only, to read the color-mode-only toggle.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        context = this;
        activity = this;
        // A new data source is made on each creation, so a recreated activity reports through its
        // own instance.
        notifier = new MainDbDataSource(this);

        //keeping the screen on and showing it over the lock screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        //initializing the first analyzer fragment
        if (savedInstanceState == null) {
            // On a first creation the analyzer fragment is added. After recreation the fragment
            // manager restores it itself, so it is looked up instead to avoid adding a second one.
            analyzerFragment = new SpectrumAnalyzerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, analyzerFragment)
                    .commit();
        } else {
            // If several analyzer fragments were restored, the last one in the list wins.
            for (Object f : getSupportFragmentManager().getFragments()) {
                if (f instanceof SpectrumAnalyzerFragment) {
                    analyzerFragment = (SpectrumAnalyzerFragment) f;
                }
            }
        }

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if(toolbar != null) {
            ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
            // Shows the icon chosen by the last device_monitor message, which was kept in
            // AppConstants.batteryIconRes.
            batteryIcon.setImageResource(AppConstants.batteryIconRes);
        }

        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1View.setText(AppConstants.temperature1);
        // When the preference was never saved, AppConstants.colorModeOnlyDefault decides whether the
        // temperature views are hidden.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2View.setText(AppConstants.temperature2);
        // Uses the same condition as the message receiver, so a recreated toolbar matches what the
        // previous one showed.
        if(AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView separator = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separator.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }
        batteryView = toolbar.findViewById(R.id.batteryTV);
        // An empty level leaves the label at its layout default instead of showing a bare "%".
        if(!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }
        if (getSupportActionBar() != null) {
            TextView title = (TextView) findViewById(R.id.toolbarTitle);
            // The toolbar's own TextView carries the title, set from the
            // title_oscilloscope_activity string.
            title.setText(getResources().getString(R.string.title_oscilloscope_activity));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_activities_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like back and shows the same confirmation dialog.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.show_settings:
                // Opening the settings stops monitoring with false and adds a fresh fragment on
                // top. Closing them only hides that fragment and restarts monitoring.
                if (settingsShown) {
                    getSupportFragmentManager().beginTransaction().hide(settingsFragment).commit();
                    analyzerFragment.startMonitoring();
                } else {
                    settingsFragment = new SettingsFragmentForSpectrumAnalyzer();
                    analyzerFragment.stopMonitoring(this, false);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, settingsFragment)
                            .commit();
                }
                settingsShown = !settingsShown;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Messages are not received between onStop and onStart, so the last values kept in
        // AppConstants are shown again on return.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);
        // An empty level leaves the label as it was, as in onCreate.
        if ("".equals(AppConstants.batteryLevel)) {

        } else {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and removed on every stop, so monitor messages sent while the
        // activity is stopped are not handled, and onResume redraws the last stored values.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));

        // The flag keeps these two receivers from being registered twice. onStop clears it so the
        // next onStart registers them again.
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(startUsingBleReceiver, new IntentFilter("START_USING_BLE"));
            receiversRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering mirrors onStart: the message receiver is always removed, and the BLE
        // receivers are removed only if the flag says they were registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startUsingBleReceiver);
            receiversRegistered = false;
        }
    }
}
