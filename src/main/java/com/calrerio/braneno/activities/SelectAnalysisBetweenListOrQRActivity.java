/*
 * Hosts the analysis-start screen, which swaps a list-or-QR selection fragment and a QR
 * confirmation fragment in one container and keeps the toolbar readings for two temperature
 * sensors and the battery up to date. While the activity is started, a local broadcast receiver
 * takes thermo_monitor and device_monitor messages, writes the readings into static AppConstants
 * fields, and redraws the toolbar. When reports are enabled and diagnostics are over, it also
 * queues a report through MainDbDataSource on an AsyncTask, but only if the change since the last
 * sent value passes a threshold. onCreate must run first, because it sets the toolbar, context and
 * data source that the receiver and navigation methods use.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ConfirmAnalysisOfReadQRCodeFragment;
import com.calrerio.braneno.fragments.SelectAnalysisBetweenListOrQrFragment;

import app.db.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SelectAnalysisBetweenListOrQRActivity extends AppCompatActivity {
    private TextView batteryView;
    /**
     * Created lazily by showQrConfirmation and reused for every later QR result.
     */
    private ConfirmAnalysisOfReadQRCodeFragment confirmAnalysisFragment;
    /**
     * Set to the activity itself in onCreate; the background report tasks pass it to the
     * AppConstants report builders.
     */
    private Context context;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private Toolbar toolbar;
    /**
     * Resolved in onCreate, either restored by tag or newly created; the navigation methods and
     * updateSelectionFragment dereference it without a null check.
     */
    private SelectAnalysisBetweenListOrQrFragment selectAnalysisFragment = null;
    /**
     * Tag passed to FileLogger for errors logged from this screen.
     */
    private String logTag = "SelectAnalysisBetweenListOrQRActivity";
    /**
     * Receives finished report records through insertReport, together with their report kind.
     */
    private MainDbDataSource dataSender = null;
    private SharedPreferences preferences = null;
    /**
     * Chooses its branch from the MESSAGE_TYPE_DELIVERED extra; only the thermo_monitor and
     * device_monitor branches do any work.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {
                intent.getStringExtra("content");
                intent.getStringExtra("enable");
                intent.getStringExtra("target");
                intent.getStringExtra("threshold");
                final String sensor1Temperature = intent.getStringExtra("temperature1");
                final String sensor2Temperature = intent.getStringExtra("temperature2");
                // Stored in the shared fields before the toolbar is touched, so onResume can still
                // show the latest reading even when the toolbar was null here.
                AppConstants.temperature1 = sensor1Temperature;
                AppConstants.temperature2 = sensor2Temperature;
                Toolbar toolbar = SelectAnalysisBetweenListOrQRActivity.this.toolbar;
                if (toolbar != null) {
                    ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(sensor1Temperature);
                    TextView temperatureSensor2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2.setText(sensor2Temperature);
                    // The second reading is only ever made visible here, never hidden, so it
                    // appears once a dual-sensor broadcast arrives.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                        temperatureSensor2.setVisibility(View.VISIBLE);
                    }
                }
                // Reports are queued only once both flags are set; otherwise the readings are
                // shown but nothing is stored.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... voidArr) {
                            // Connectivity is read from a static flag. With no connection the task
                            // only logs an error and no lastSent value changes, so the next
                            // broadcast compares against the same baseline.
                            if (NetworkCommUtils.connected) {
                                try {
                                    // Sends only when the reading is non-empty, is not the
                                    // not-available text, and differs from the last sent value by
                                    // strictly more than the threshold. For example, last sent
                                    // 4.0, new 5.5 and threshold 1.0 give a difference of 1.5, so
                                    // a report is stored and 5.5 becomes the baseline; a
                                    // difference exactly equal to the threshold sends nothing. A
                                    // non-numeric value makes parseFloat throw, and the exception
                                    // is caught below.
                                    if (!"".equals(AppConstants.temperature1) && !SelectAnalysisBetweenListOrQRActivity.this.getString(R.string.temperature_not_available).equals(AppConstants.temperature1) && Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)), AppConstants.temperatureThreshold) > 0) {
                                        String completeRecord = AppConstants.buildTemperature1Report(SelectAnalysisBetweenListOrQRActivity.this.context);
                                        SelectAnalysisBetweenListOrQRActivity.this.dataSender.insertReport(completeRecord, AppConstants.THERMO_REPORT);
                                        // Updated only after insertReport returns, so an exception
                                        // while building or inserting keeps the old baseline and
                                        // the next broadcast tries again.
                                        AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // This has its own try block, so a parse failure for sensor 1
                                    // does not skip the sensor 2 check for this broadcast.
                                    if (!"".equals(AppConstants.temperature2) && !SelectAnalysisBetweenListOrQRActivity.this.getString(R.string.temperature_not_available).equals(AppConstants.temperature2) && Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)), AppConstants.temperatureThreshold) > 0) {
                                        String completeRecord2 = AppConstants.buildTemperature2Report(SelectAnalysisBetweenListOrQRActivity.this.context);
                                        SelectAnalysisBetweenListOrQRActivity.this.dataSender.insertReport(completeRecord2, AppConstants.THERMO_REPORT);
                                        AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(SelectAnalysisBetweenListOrQRActivity.this.logTag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.execute(new Void[0]);
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                intent.getStringExtra("content");
                final String bateryStatus = intent.getStringExtra("battery");
                if (bateryStatus != null) {
                    // The old level is kept before being overwritten so the low-battery toast
                    // below can tell whether the level is falling.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = bateryStatus;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    // A missing battery extra stores the not-available text in place of a number;
                    // the report task then fails to parse it and sends nothing.
                    AppConstants.batteryLevel = SelectAnalysisBetweenListOrQRActivity.this.getString(R.string.temperature_not_available);
                }
                Toolbar toolbar3 = SelectAnalysisBetweenListOrQRActivity.this.toolbar;
                if (toolbar3 != null) {
                    TextView batteryStatusTextView = (TextView) toolbar3.findViewById(R.id.batteryTV);
                    ImageView batteryStatusImageView = (ImageView) toolbar3.findViewById(R.id.batteryIV);
                    if (bateryStatus != null) {
                        // An empty string leaves the previous text in place instead of showing a
                        // bare percent sign.
                        if (!"".equals(bateryStatus)) {
                            batteryStatusTextView.setText(bateryStatus + "%");
                        }
                    } else {
                        batteryStatusTextView.setText(SelectAnalysisBetweenListOrQRActivity.this.getString(R.string.temperature_not_available));
                    }
                    // The icon can only be chosen from a reported numeric level
                    if (bateryStatus != null && !"".equals(bateryStatus)) {
                        // Bands are checked from the top down: 95 gives the full icon, 75 the 80
                        // icon, 45 the 50 icon, 25 the 20 icon, and anything below 20 the empty
                        // icon. The chosen resource is also stored so that onCreate starts with
                        // the last chosen icon.
                        if (Float.parseFloat(bateryStatus) >= 90.0f) {
                            batteryStatusImageView.setImageResource(R.drawable.ic_battery_100);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(bateryStatus) >= 60.0f) {
                            batteryStatusImageView.setImageResource(R.drawable.ic_battery_80);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(bateryStatus) >= 30.0f) {
                            batteryStatusImageView.setImageResource(R.drawable.ic_battery_50);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(bateryStatus) >= 20.0f) {
                            batteryStatusImageView.setImageResource(R.drawable.ic_battery_20);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                        } else {
                            batteryStatusImageView.setImageResource(R.drawable.ic_battery_0);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                            try {
                                // The toast fires only while the level is dropping, for example 15
                                // after 18, so a repeated reading of 15 stays silent. A previous
                                // value that is empty or not numeric throws and is only logged.
                                if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                    Toast.makeText(SelectAnalysisBetweenListOrQRActivity.this.getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                FileLogger.error(SelectAnalysisBetweenListOrQRActivity.this.logTag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... voidArr) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    // The record is built before the threshold check, from the
                                    // level saved above. A non-numeric level, such as the
                                    // not-available text, throws at parseFloat and is caught, so
                                    // nothing is inserted.
                                    String completeRecord = AppConstants.buildBatteryReport(SelectAnalysisBetweenListOrQRActivity.this.context, AppConstants.batteryLevel);
                                    float batReading = Float.parseFloat(AppConstants.batteryLevel);
                                    // Uses the same strict comparison as the temperature branch:
                                    // last sent 50, reading 44 and threshold 5 give 6 > 5, so the
                                    // report is stored and 44 becomes the baseline.
                                    if (Float.compare(Math.abs(Float.parseFloat(AppConstants.lastSentBatteryLevel) - batReading), AppConstants.batteryThreshold) > 0) {
                                        SelectAnalysisBetweenListOrQRActivity.this.dataSender.insertReport(completeRecord, AppConstants.DEVICE_REPORT);
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(SelectAnalysisBetweenListOrQRActivity.this.logTag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.execute(new Void[0]);
                }
            } else if (!messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR") && messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated by this activity pass
        // through its inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Resolves back presses by what is currently visible. With either the description fragment or
     * the QR confirmation fragment showing, the selection fragment is put back in the container;
     * when neither is visible, the activity finishes.
     */
    public void navigateBack() {
        Fragment beerAppDescriptionFragment = getSupportFragmentManager().findFragmentByTag("BeerAppDescriptionFragment");
        if (beerAppDescriptionFragment == null || !beerAppDescriptionFragment.isVisible()) {
            Fragment confirmAnalysisOfReadQRCodeFragment = getSupportFragmentManager().findFragmentByTag("ConfirmAnalysisOfReadQRCodeFragment");
            if (confirmAnalysisOfReadQRCodeFragment == null || !confirmAnalysisOfReadQRCodeFragment.isVisible()) {
                finish();
                return;
            }
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            SelectAnalysisBetweenListOrQrFragment selectAnalysisBetweenListOrQrFragment = this.selectAnalysisFragment;
            beginTransaction.replace(R.id.container, selectAnalysisBetweenListOrQrFragment, "SelectAnalysisBetweenListOrQrFragment").commit();
            return;
        }
        FragmentTransaction beginTransaction2 = getSupportFragmentManager().beginTransaction();
        SelectAnalysisBetweenListOrQrFragment selectAnalysisBetweenListOrQrFragment2 = this.selectAnalysisFragment;
        beginTransaction2.replace(R.id.container, selectAnalysisBetweenListOrQrFragment2, "SelectAnalysisBetweenListOrQrFragment").commit();
    }

    /**
     * Reuses one confirmation fragment, hands it the scanned text under the qrContent key, and
     * replaces whatever is in the container. The transaction is not added to the back stack, so
     * going back is handled by navigateBack.
     */
    public void showQrConfirmation(String qrContent) {
        if (this.confirmAnalysisFragment == null) {
            this.confirmAnalysisFragment = new ConfirmAnalysisOfReadQRCodeFragment();
        }
        Bundle args = new Bundle();
        args.putString("qrContent", qrContent);
        this.confirmAnalysisFragment.setArguments(args);
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        ConfirmAnalysisOfReadQRCodeFragment confirmAnalysisOfReadQRCodeFragment = this.confirmAnalysisFragment;
        beginTransaction.replace(R.id.container, confirmAnalysisOfReadQRCodeFragment, "ConfirmAnalysisOfReadQRCodeFragment").commit();
    }

    /**
     * Forwards a scanned QR string straight to the selection fragment, so onCreate must already
     * have set that fragment.
     */
    public void updateSelectionFragment(String qrContent) {
        this.selectAnalysisFragment.onQrCodeScanned(qrContent);
    }

    public void returnToSelection() {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        SelectAnalysisBetweenListOrQrFragment selectAnalysisBetweenListOrQrFragment = this.selectAnalysisFragment;
        beginTransaction.replace(R.id.container, selectAnalysisBetweenListOrQrFragment, "SelectAnalysisBetweenListOrQrFragment").commit();
        // Executing the pending transactions synchronously applies the replace before
        // showQrCodeScanner is called, so the scanner opens on a fragment that is already in the
        // container.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().executePendingTransactions();
        this.selectAnalysisFragment.showQrCodeScanner();
    }

    @Override
    public void onBackPressed() {
        // Routed through navigateBack so that the system back key behaves like the toolbar item
        // handled in onOptionsItemSelected.
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        // Opened before the toolbar setup because the colour-only mode toggle is read from it
        // below.
        this.preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        this.context = this;
        // Created here, before the receiver is registered in onStart, so it exists by the time any
        // report task runs.
        this.dataSender = new MainDbDataSource(this);
        // Keep the screen on and show the activity over the lock screen
        getWindow().addFlags(6815872);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 != null) {
            ImageView batteryIV = (ImageView) toolbar2.findViewById(R.id.batteryIV);
            // Starts with the icon last chosen by a device_monitor broadcast instead of waiting
            // for the next one.
            batteryIV.setImageResource(AppConstants.batteryIconRes);
        }
        this.temperatureSensor1View = (TextView) this.toolbar.findViewById(R.id.temperatureSensor1TV);
        this.temperatureSensor1View.setText(AppConstants.temperature1);
        boolean colorModeOnlyActive = this.preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault);
        // Colour-only mode hides the first sensor reading and its icon; the second sensor's
        // visibility is decided separately below.
        if (colorModeOnlyActive) {
            this.temperatureSensor1View.setVisibility(View.GONE);
            this.toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            this.temperatureSensor1View.setVisibility(View.VISIBLE);
            this.toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }
        this.temperatureSensor2View = (TextView) this.toolbar.findViewById(R.id.temperatureSensor2TV);
        this.temperatureSensor2View.setText(AppConstants.temperature2);
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            this.toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            this.temperatureSensor2View.setVisibility(View.VISIBLE);
        }
        this.batteryView = (TextView) this.toolbar.findViewById(R.id.batteryTV);
        // An empty level leaves the layout's text in place instead of showing a bare percent sign.
        if (!"".equals(AppConstants.batteryLevel)) {
            this.batteryView.setText(AppConstants.batteryLevel + "%");
        }
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.start_analysis));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // After a recreation the restored one is reused; a new one is kept if the confirmation
        // was shown.
        this.selectAnalysisFragment = (SelectAnalysisBetweenListOrQrFragment) getSupportFragmentManager().findFragmentByTag("SelectAnalysisBetweenListOrQrFragment");
        if (this.selectAnalysisFragment == null) {
            this.selectAnalysisFragment = new SelectAnalysisBetweenListOrQrFragment();
        }
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // container itself, and adding again would put a second copy there.
        if (savedInstanceState == null) {
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            SelectAnalysisBetweenListOrQrFragment selectAnalysisBetweenListOrQrFragment = this.selectAnalysisFragment;
            beginTransaction.add(R.id.container, selectAnalysisBetweenListOrQrFragment, "SelectAnalysisBetweenListOrQrFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu is shown with no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemMenu) {
        // This item id is treated like a back press and handled by navigateBack; other ids go to
        // the default handling.
        if (itemMenu.getItemId() == 16908332) {
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(itemMenu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes from the shared fields, because broadcasts that arrived while the activity was
        // stopped were not received here.
        this.temperatureSensor1View.setText(AppConstants.temperature1);
        this.temperatureSensor2View.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel)) {
            this.batteryView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the toolbar readings and reports from
        // this screen update only between those two calls.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
    }
}
