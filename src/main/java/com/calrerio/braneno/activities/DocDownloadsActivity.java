package com.calrerio.braneno.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.DocDownloadsFragment;

import app.db.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Hosts the document downloads screen and keeps the toolbar's temperature and battery readouts in
 * step with AppConstants and with local broadcasts.
 */
public class DocDownloadsActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    private final String logTag = DocDownloadsActivity.class.getSimpleName();
    private Toolbar toolbar;
    private TextView temperatureSensor1TextView;
    private TextView temperatureSensor2TextView;
    private TextView batteryTextView;
    private Context context;
    private MainDbDataSource diagnosticReporter;
    private DocDownloadsFragment docDownloadsFragment;
    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private final int permissionRequestCode = 1;

    public void showDocDownloadsFragment() {
        // The new fragment is kept in the field, so later permission results reach this instance.
        docDownloadsFragment = new DocDownloadsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, docDownloadsFragment)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before any resource lookup, so strings loaded in onCreate
        // come from the wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        //Grab reference to the shared preferences file
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The background report tasks pass this to the report builders as their Context.
        context = this;
        diagnosticReporter = new MainDbDataSource(this);
        // These flags keep the screen on and let the activity show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // This field must be set before the permission request at the end of onCreate, because a
        // denial calls showStorageError on it.
        docDownloadsFragment = (DocDownloadsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (docDownloadsFragment == null) {
            docDownloadsFragment = new DocDownloadsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, docDownloadsFragment).commit();
        }
        //set our custom toolbar as the default action bar
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        //update status bar sensor info
        //grab reference to custom toolbar if present
        if (toolbar != null) {
            //update battery icon image in case it changed previously
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            // The icon chosen by the last battery update is reused, so a new screen starts with
            // the same icon.
            batteryImageView.setImageResource(AppConstants.batteryIconRes);
        }
        //update first temperature sensor info
        temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor1TextView.setText(AppConstants.temperature1);
        // When the color mode only preference is true, the first temperature and its icon are
        // hidden.
        boolean showTemperaturesCheck = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault);
        if (showTemperaturesCheck) {
            temperatureSensor1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }
        //update second temperature sensor info
        temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2TextView.setText(AppConstants.temperature2);
        // The second sensor and its separator are only ever made visible here, never hidden.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            //make sure second temperature sensor is setup visible
            TextView tempSepTextView = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            tempSepTextView.setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }
        //update battery info
        batteryTextView = toolbar.findViewById(R.id.batteryTV);
        // An empty level is skipped, so the view never shows a bare "%".
        if (!"".equals(AppConstants.batteryLevel)) {
            //update battery text
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }
        //grab reference to action bar if present
        if (getSupportActionBar() != null) {
            //set custom title
            TextView toolbarTitile = findViewById(R.id.toolbarTitle);
            toolbarTitile.setText(getResources().getString(R.string.title_doc_downloads_activity));
            //configure the action bar display options
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        // Storage permissions are requested only when AppConstants says they are required.
        if (!AppConstants.isStoragePermissionNotNeeded()) {
            //Check if we have the necessary read/write storage permission
            if (
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {
                //Permission is not granted, request for it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated. The up arrow is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //For handling runtime permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted, nothing more to do.
                } else {
                    //Let the doc download child fragment show appropriate message
                    //about the missing storage permission
                    docDownloadsFragment.showStorageError();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //update first temperature sensor info
        temperatureSensor1TextView.setText(AppConstants.temperature1);
        temperatureSensor2TextView.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel)) {
            //update battery text
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //Register the receiver for messages delivered by local broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
        //update the status bar sensor views with the latest known values
        //update temperature sensor 1 view
        if (!"".equals(AppConstants.temperature1) && toolbar != null) {
            //update toolbar temperature sensor 1 views
            TextView tempSensorTextView = toolbar.findViewById(R.id.temperatureSensor1TV);
            tempSensorTextView.setText(AppConstants.temperature1);
        }
        //update temperature sensor 2 view
        if (!"".equals(AppConstants.temperature2) && toolbar != null) {
            //update toolbar temperature sensor 2 views
            TextView tempSensorTextView = toolbar.findViewById(R.id.temperatureSensor2TV);
            tempSensorTextView.setText(AppConstants.temperature2);
        }
        //update battery view
        if (!"".equals(AppConstants.batteryLevel) && toolbar != null) {
            //update toolbar battery views
            TextView correspondingTextView = toolbar.findViewById(R.id.batteryTV);
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            //update battery text
            correspondingTextView.setText(AppConstants.batteryLevel + "%");
            //update battery image
            if (getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
                //no battery reading to pick an image from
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
                //less than 20
                batteryImageView.setImageResource(R.drawable.ic_battery_0);
                AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                //check if battery value has gone down
                try {
                    // The low battery toast appears only when the level fell below the previous
                    // reading. For example, 18 after 19 shows it, but a repeated 18 does not. An
                    // empty or non-numeric previous level makes parseFloat throw, which is caught
                    // and logged.
                    if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                        //battery has gone down to a value lower than 20 so notify
                        Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                }
            }
        }
    }

    //Broadcast receiver for messages delivered by local broadcast
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "thermo_monitor" carries both temperatures and "device_monitor" carries the battery.
            // The two error types are received but do nothing here.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                intent.getStringExtra("content");
                String startupTemperature = intent.getStringExtra("temperature1");
                String currentTemperature = intent.getStringExtra("temperature2");
                // The readings go into AppConstants as well as the views, so onStart, onResume and
                // later screens show the latest values.
                AppConstants.temperature1 = startupTemperature;
                AppConstants.temperature2 = currentTemperature;
                if (toolbar != null) {
                    //update toolbar temperature sensor 1 views
                    TextView tempSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
                    tempSensor1TextView.setText(startupTemperature);
                    //update toolbar temperature sensor 2 views
                    TextView tempSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
                    tempSensor2TextView.setText(currentTemperature);
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        //make sure second temperature sensor is setup visible
                        TextView tempSepTextView = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        tempSepTextView.setVisibility(View.VISIBLE);
                        tempSensor2TextView.setVisibility(View.VISIBLE);
                    }
                }
                // Reports are considered only when both reporting and diagnostics are enabled.
                // Building and saving run in an AsyncTask, off the main thread.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            Void returnValue = null;
                            // Each sensor has its own try, so if parsing temperature 1 or its last
                            // sent value throws, temperature 2 is still checked in this pass.
                            try {
                                //check if temperature 1 has changed by more than the threshold
                                if (
                                        !("".equals(AppConstants.temperature1) ||
                                                getString(R.string.temperature_not_available).equals(AppConstants.temperature1)
                                        )) {
                                    // A report is saved only when the reading differs from the
                                    // last saved one by more than temperatureChangeThreshold. For
                                    // example, with a threshold of 0.5 and a last saved value of
                                    // 20.0, a reading of 20.5 saves nothing and 20.6 saves.
                                    // Because the comparison is against the last saved value and
                                    // not the previous reading, slow drift adds up until it passes
                                    // the threshold.
                                    if (
                                            Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)), AppConstants.temperatureThreshold) > 0
                                    ) {
                                        //build temperature 1 report
                                        String sendToServer = AppConstants.buildTemperature1Report(DocDownloadsActivity.this.context);
                                        //save report for sending to the server
                                        diagnosticReporter.insertReport(sendToServer, AppConstants.THERMO_REPORT);
                                        //Set the last sent temperature 1 to the new value
                                        AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                //check if temperature 2 has changed by more than the threshold
                                if (!("".equals(AppConstants.temperature2) ||
                                        getString(R.string.temperature_not_available).equals(AppConstants.temperature2)
                                )) {
                                    if (
                                            Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)), AppConstants.temperatureThreshold) > 0
                                    ) {
                                        //build temperature 2 report
                                        String sendToServer = AppConstants.buildTemperature2Report(DocDownloadsActivity.this.context);
                                        //save report for sending to the server
                                        diagnosticReporter.insertReport(sendToServer, AppConstants.THERMO_REPORT);
                                        //Set the last sent temperature 2 to the new value
                                        AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return returnValue;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                intent.getStringExtra("content");
                String batt = intent.getStringExtra("battery");
                //check if battery data is not null
                if (batt != null) {
                    //save to AppConstants battery backup first
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    //save updated battery value
                    AppConstants.batteryLevel = batt;
                } else {
                    //save to AppConstants battery backup first
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    //save default battery value
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);

                }
                if (toolbar != null) {
                    //update toolbar battery views
                    TextView correspondingTextView = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
                    if (batt != null) {
                        // An empty battery string leaves the text view as it was.
                        if (!"".equals(batt)) {
                            //update battery text
                            correspondingTextView.setText(batt + "%");
                        }
                    } else {
                        //update battery text
                        correspondingTextView.setText(getString(R.string.temperature_not_available));
                    }
                    //update battery image
                    if (batt == null || "".equals(batt)) {
                        //no battery value to pick an image from
                    } else if (Float.parseFloat(batt) >= 90) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                    } else if (Float.parseFloat(batt) >= 60) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(batt) >= 30) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(batt) >= 20) {
                        batteryImageView.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        //less than 20
                        batteryImageView.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                        //check if battery value has gone down
                        try {
                            if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                //battery has gone down to a value lower than 20 so notify
                                Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                        }

                    }
                }
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    //Background process
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            Void returnValue = null;
                            try {
                                String reportedLevel = AppConstants.batteryLevel;
                                //build the battery report
                                String originalString = AppConstants.buildBatteryReport(DocDownloadsActivity.this.context, reportedLevel);
                                //compare the difference between the current and last sent battery readings to the threshold
                                float newValueFloat = Float.parseFloat(reportedLevel);
                                float difference = Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - newValueFloat);
                                FileLogger.debug(logTag, "BATTERY_LOG: Comparing current battery = " + newValueFloat + " to last sent value = " + AppConstants.lastSentBatteryLevel);
                                // The battery uses the same rule against lastSentBatteryLevel. For
                                // example, with a threshold of 5 and a last sent level of 50, a
                                // reading of 44 gives a difference of 6 and is saved.
                                // lastSentBatteryLevel changes only after a save.
                                if (Float.compare(difference, AppConstants.batteryThreshold) > 0) {
                                    FileLogger.debug(logTag, "BATTERY_LOG: Difference >  " + AppConstants.batteryThreshold + " so sending report to diagnostic server: " + originalString);
                                    //save this battery report for sending to the server
                                    diagnosticReporter.insertReport(originalString, AppConstants.DEVICE_REPORT);
                                    //set the last battery sent to the same value as the new battery received
                                    AppConstants.lastSentBatteryLevel = reportedLevel;
                                } else {
                                    FileLogger.debug(logTag, "BATTERY_LOG: Difference <= " + AppConstants.batteryThreshold + " so NOT sending report to diagnostic server");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return returnValue;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                //no action taken for error messages
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                //no action taken for communication errors
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        //Unregister the message receiver while the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
}
