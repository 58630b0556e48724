/*
 * Shows the list of unfinished analyses and keeps a toolbar of temperature and battery readings
 * current while the screen is open. Readings live in static fields of AppConstants: onCreate
 * paints the toolbar from them, and a local broadcast receiver, registered in onStart and removed
 * in onStop, overwrites them as "thermo_monitor" or "device_monitor" messages arrive. When reports
 * are enabled, each message starts an AsyncTask that stores a report through MainDbDataSource once
 * a reading has moved past its threshold since the last stored value. The list fragment's own
 * receivers are unregistered before the activity closes through back or home.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.UnfinishedAnalysisListFragment;

import app.analysis.FileLogger;
import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UnfinishedAnalysisListActivity extends AppCompatActivity {

    /**
     * Tag passed to FileLogger for the connection and low-battery errors logged by the receiver.
     */
    private final String logTag = "UnfinishedAnalysisListActivity";
    /**
     * Hosted list. It is reused from the fragment manager when one already exists, so back, home
     * and recreation all act on the same instance.
     */
    private UnfinishedAnalysisListFragment listFragment;
    /**
     * Used on the main thread by the delete-all dialog and on background threads by the report
     * tasks.
     */
    private MainDbDataSource analysisRepository;
    private SharedPreferences preferences;
    /**
     * Set to this activity in onCreate; the dialog builder and the report builders called from the
     * background tasks read it.
     */
    Context context;

    /**
     * Kept so the receiver can refresh the readings. Each refresh is skipped while this is null.
     */
    private Toolbar toolbar;
    private TextView sensor1Text;
    private TextView sensor2Text;
    private TextView batteryText;

    /**
     * Wrapping the base context with ViewPump routes this activity's view inflation through
     * ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(baseContext));
    }

    /**
     * Unregisters the fragment's receivers before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed(){
        if(listFragment != null){
            listFragment.unregisterReceivers();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_activity);

        // Holds the color-only toggle that decides below whether the temperature views are shown.
        preferences = getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        context = this;

        analysisRepository = new MainDbDataSource(this);

        //Enable screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The readings below are all looked up inside this toolbar, so the layout must provide
        // these view ids within it.
        toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if(toolbar != null) {
            ImageView imageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            // Restores the icon last picked by the receiver, which stores its choice in
            // AppConstants.batteryIconRes.
            imageView.setImageResource(AppConstants.batteryIconRes);
        }

        //Temperature sensor 1
        sensor1Text = (TextView)toolbar.findViewById(R.id.temperatureSensor1TV);
        sensor1Text.setText(AppConstants.temperature1);
        // In color-only mode the first temperature reading and its icon are hidden. Otherwise both
        // are forced visible.
        boolean colorModeOnlyToogle = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault);
        if(colorModeOnlyToogle){
            sensor1Text.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            sensor1Text.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }
        //Temperature sensor 2
        sensor2Text = (TextView)toolbar.findViewById(R.id.temperatureSensor2TV);
        sensor2Text.setText(AppConstants.temperature2);

        // The separator and second reading are only made visible here, never hidden, so without
        // two visible sensors they keep the visibility the layout gives them.
        if(AppConstants.dualSensors && !AppConstants.secondSensorHidden){
            TextView separatorTempSensors = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separatorTempSensors.setVisibility(View.VISIBLE);
            sensor2Text.setVisibility(View.VISIBLE);
        }

        //Battery
        batteryText = (TextView)toolbar.findViewById(R.id.batteryTV);

        // An empty level means no battery reading has been stored yet, so the label keeps its
        // layout text instead of showing a bare "%".
        if(!"".equals(AppConstants.batteryLevel)){
            batteryText.setText(AppConstants.batteryLevel+"%");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.partial_analysis));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // After recreation the fragment manager already holds the fragment in R.id.container.
        // Adding a new one only when none is found avoids stacking two lists.
        listFragment = (UnfinishedAnalysisListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (listFragment == null) {
            listFragment = new UnfinishedAnalysisListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, listFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the delete-all item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.unfinished_analysis_activity_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow unregisters the fragment's receivers, as back does, and then finishes the
        // activity.
        if(id == android.R.id.home){
            if(listFragment != null){
                listFragment.unregisterReceivers();
            }
            finish();
            return true;
        }else if (id == R.id.delete_all) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.confirm_delete_all_analysis)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes every unfinished result and closes the screen, so the list
                            // is not left showing deleted rows.
                            analysisRepository.deleteUnfinishedResults();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so toolbar updates only arrive while the
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * The "MESSAGE_TYPE_DELIVERED" extra picks the branch, compared without case. For the two
     * error types nothing is done.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (type.equalsIgnoreCase("thermo_monitor")) {
                String content = intent.getStringExtra("content");
                String enable = intent.getStringExtra("enable");
                String target = intent.getStringExtra("target");
                String threshold = intent.getStringExtra("threshold");
                String temp1 = intent.getStringExtra("temperature1");
                String temp2 = intent.getStringExtra("temperature2");

                // The static fields are written before any view update so that onCreate and the
                // report task read the newest values.
                AppConstants.temperature1 = temp1;
                AppConstants.temperature2 = temp2;

                if(toolbar != null) {
                    TextView sensor1TV = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
                    sensor1TV.setText(temp1);
                    TextView sensor2TV = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    sensor2TV.setText(temp2);

                    if(AppConstants.dualSensors && !AppConstants.secondSensorHidden){
                        TextView separatorTempSensors = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separatorTempSensors.setVisibility(View.VISIBLE);
                        sensor2TV.setVisibility(View.VISIBLE);
                    }
                }

                // Only when reports are enabled is a background task started, which compares the
                // new readings with the last reported ones.
                if(AppConstants.sendReportsEnabled){
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected void onPreExecute(){ }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Reports are recorded only while NetworkCommUtils.connected is true;
                            // otherwise an error is logged and the reading is dropped.
                            if(NetworkCommUtils.connected) {
                                // Each sensor has its own try, so a parse failure in one check
                                // does not skip the other check for this message.
                                try {
                                    //Get delta from last reported temperature
                                    if (!"".equals(AppConstants.temperature1) &&
                                            !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                        // Example: temperature1 "25.5" and lastSentTemperature1
                                        // "24.0" give delta1 1.5. If the value is not numeric, or
                                        // the last sent value cannot be parsed, the exception is
                                        // caught below and no report is made.
                                        float temperature1 = Float.parseFloat(AppConstants.temperature1);
                                        float delta1 = Math.abs(temperature1 - Float.parseFloat(AppConstants.lastSentTemperature1));
                                        // The delta must be strictly above the threshold. With
                                        // temperatureThreshold 1.0, a delta of exactly 1.0 stores
                                        // nothing and leaves lastSentTemperature1 as it was.
                                        if (Float.compare(delta1, AppConstants.temperatureThreshold) > 0) {
                                            String message = AppConstants.buildTemperature1Report(UnfinishedAnalysisListActivity.this.context);

                                            analysisRepository.insertReport(message, AppConstants.THERMO_REPORT);
                                            // The baseline moves only after a report is inserted,
                                            // so slow drift adds up until one step past the
                                            // threshold triggers a report.
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (!"".equals(AppConstants.temperature2) &&
                                            !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                        // Same rule as the first sensor, with its own baseline in
                                        // lastSentTemperature2 and its own threshold check.
                                        float temperature2 = Float.parseFloat(AppConstants.temperature2);
                                        float delta2 = Math.abs(temperature2 - Float.parseFloat(AppConstants.lastSentTemperature2));
                                        if (Float.compare(delta2, AppConstants.temperatureThreshold) > 0) {
                                            String message = AppConstants.buildTemperature2Report(UnfinishedAnalysisListActivity.this.context);

                                            analysisRepository.insertReport(message, AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // When not connected nothing is stored and the baselines stay as
                                // they were, so the next message compares against the same last
                                // sent values.
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) { }
                    }.execute();
                }

            } else if (type.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // The previous level is kept in both branches so the low-battery check can compare
                // against it. A missing battery extra stores the not-available string as the
                // level.
                if (battery != null) {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = battery;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if(toolbar != null) {
                    TextView batteryTV = (TextView) toolbar.findViewById(R.id.batteryTV);
                    ImageView imageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
                    // An empty battery string leaves the label text unchanged, while a missing
                    // extra shows the not-available text.
                    if (battery != null) {
                        if (!"".equals(battery)) {
                            batteryTV.setText(battery + "%");
                        }
                    } else {
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }
                    // The icon can only be chosen when a battery level was delivered
                    if (battery != null && !"".equals(battery)) {
                        // Bands are checked from high to low, so each level takes the first band
                        // it meets. Example: "65" fails >= 90, passes >= 60 and shows
                        // ic_battery_80. The chosen id is stored so onCreate can restore it.
                        if (Float.parseFloat(battery) >= 90) {
                            imageView.setImageResource(R.drawable.ic_battery_100);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(battery) >= 60) {
                            imageView.setImageResource(R.drawable.ic_battery_80);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(battery) >= 30) {
                            imageView.setImageResource(R.drawable.ic_battery_50);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(battery) >= 20) {
                            imageView.setImageResource(R.drawable.ic_battery_20);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                        } else {
                            // Levels below 20 show the empty icon.
                            imageView.setImageResource(R.drawable.ic_battery_0);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                            // The toast appears only when the level dropped since the last
                            // message. Example: previous "18" and current "15" shows it, while
                            // "15" after "15" does not. An unparseable previous value such as the
                            // not-available string is caught and logged.
                            try {
                                if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                if(AppConstants.sendReportsEnabled){
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected void onPreExecute(){ }

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    //Get delta from last reported battery level
                                    String message = AppConstants.buildBatteryReport(UnfinishedAnalysisListActivity.this.context, AppConstants.batteryLevel);
                                    // The report text is built before the check but stored only if
                                    // the delta passes. A not-available level fails to parse here
                                    // and is caught, so no report is made.
                                    float currentBattery = Float.parseFloat(AppConstants.batteryLevel);
                                    float delta = Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - currentBattery);

                                    // Example: lastSentBatteryLevel "80" and level "74" give a
                                    // delta of 6. With batteryThreshold 5 the report is stored and
                                    // "74" becomes the new baseline. A threshold of 6 would store
                                    // nothing.
                                    if (Float.compare(delta, AppConstants.batteryThreshold) > 0) {
                                        analysisRepository.insertReport(message, AppConstants.DEVICE_REPORT);
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // When not connected no battery report is stored and
                                // lastSentBatteryLevel keeps its value.
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) { }
                    }.execute();
                }

            } else if (type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            } else if (type.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };
}
