/*
 * Shows the history screen: it hosts an ExportSelection fragment (a stub in demo mode), a toolbar
 * with temperature and battery readings, and a status bar for database backup sync. Local
 * broadcasts, registered in onStart and unregistered in onStop, deliver device readings, sync
 * progress, sync status and connection changes. Readings are copied into static AppConstants
 * fields shared with the rest of the app, and background tasks insert a report into
 * MainDbDataSource only when a reading has moved past a threshold since the last stored one. Each
 * sync status update colours the container, refresh icon and text, then uses the backup_enabled
 * preference and AppConstants flags to show the backup controls or fall back to
 * showBackupInactive. Receivers and onResume use views that onCreate looks up, so they rely on
 * onCreate having run first.
 */
package com.calrerio.braneno.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;
import app.db.MainDbDataSource;

import com.calrerio.braneno.R;
import com.calrerio.braneno.demo_stubs.fragments.HistoryFilterStubFragment;
import com.calrerio.braneno.fragments.HistoryFilterFragment;

import app.export.ExportSelection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The activity keeps no reading state of its own; the toolbar is always redrawn from AppConstants,
 * so a recreated activity shows the same values as the one it replaced.
 */
public class HistoryActivity extends AppCompatActivity {

    /**
     * Passed as the tag to every FileLogger call in this class.
     */
    private final String logTag = "HistoryActivity";
    /**
     * Opened in onCreate from the preference_file_key file. The backup_enabled flag is re-read on
     * every sync status redraw, so a changed setting takes effect at the next broadcast.
     */
    private SharedPreferences preferences;
    /**
     * Typed by the interface so the real fragment and the demo stub can be used the same way. It
     * can be null after a recreation if the container is empty, which is why most callers check it
     * first.
     */
    private ExportSelection historyFilterFragment;
    /**
     * Set to this in onCreate. The background tasks and the dialog code run inside anonymous
     * classes, where this is not the activity, so they use this field.
     */
    private Context context;
    /**
     * Replaced on each showProgressDialog call; onStop dismisses whichever dialog it holds at that
     * point.
     */
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private GestureDetector gestureDetector;
    /**
     * Created in onCreate. It is used on the main thread to count results not yet backed up, and
     * on AsyncTask threads to insert reports.
     */
    private MainDbDataSource database;
    private TextView batteryView;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView syncStatusView;
    private ImageButton refreshButton;
    private TextView toolbarTitleView;
    /**
     * Handles device readings. The MESSAGE_TYPE_DELIVERED extra is matched case-insensitively:
     * thermo_monitor updates the temperatures and device_monitor updates the battery. Any other
     * value leaves the screen unchanged.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String whatIsThis = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (whatIsThis.equalsIgnoreCase("thermo_monitor")) {
                intent.getStringExtra("content");
                final String temperature1 = intent.getStringExtra("temperature1");
                final String temperature2 = intent.getStringExtra("temperature2");

                // The readings are stored before the toolbar is touched, so onStart, onResume and
                // other screens can redraw them even when the toolbar is missing.
                AppConstants.temperature1 = temperature1;
                AppConstants.temperature2 = temperature2;

                if (toolbar != null) {
                    (((TextView) toolbar.findViewById(R.id.temperatureSensor1TV))).setText(temperature1);
                    TextView t2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
                    t2.setText(temperature2);
                    // The separator and the second reading are only ever made visible here; this
                    // receiver never hides them again.
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        (((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV))).setVisibility(View.VISIBLE);
                        t2.setVisibility(View.VISIBLE);
                    }
                }

                // Reports are stored only while both flags are set. Otherwise the reading is shown
                // but never written to the database.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    AsyncTask<Void, Void, Void> saveReading = new AsyncTask<Void, Void, Void>() {

                        protected void onPreExecute() {
                        }

                        // Runs off the main thread. It reads the AppConstants fields as they are
                        // when the task runs, not the local temperature1/temperature2 values, so a
                        // later broadcast may already have replaced them.
                        protected Void doInBackground(Void... unused) {
                            try {
                                // Empty readings and the not-available text are skipped because
                                // Float.parseFloat would throw on them. Other parse failures, such
                                // as a non-numeric lastSentTemperature1, land in the catch below.
                                if (!"".equals(AppConstants.temperature1) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature1)) {
                                    // Check if significant temperature change has occurred for report 1
                                    if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature1) - Float.parseFloat(AppConstants.lastSentTemperature1)), AppConstants.temperatureThreshold) > 0) {

                                        // Example with a threshold of 1.0: if the last stored
                                        // value is "20.0" and the new reading is "21.5", then 1.5
                                        // > 1.0 and a report is inserted. A reading of "20.8"
                                        // gives 0.8, nothing is stored and the last value stays at
                                        // 20.0, so a slow drift is stored once it adds up past the
                                        // threshold.
                                        String msg = AppConstants.buildTemperature1Report(HistoryActivity.this.context);
                                        database.insertReport(msg, AppConstants.THERMO_REPORT);
                                        // Updated only after insertReport returns. If the insert
                                        // throws, the old value stays and the next broadcast
                                        // compares against it again.
                                        AppConstants.lastSentTemperature1 = AppConstants.temperature1; // update last sensor 1 reading stored into the DB
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (!"".equals(AppConstants.temperature2) && !getString(R.string.temperature_not_available).equals(AppConstants.temperature2)) {
                                    // Check if significant temperature change has occurred for report 2
                                    if (Float.compare(Math.abs(Float.parseFloat(AppConstants.temperature2) - Float.parseFloat(AppConstants.lastSentTemperature2)), AppConstants.temperatureThreshold) > 0) {

                                        String msg = AppConstants.buildTemperature2Report(HistoryActivity.this.context);
                                        database.insertReport(msg, AppConstants.THERMO_REPORT);
                                        AppConstants.lastSentTemperature2 = AppConstants.temperature2; // update last sensor 2 reading stored into the DB
                                    }
                                }
                            }
                            catch (Exception e) {
                                // Sensor 1 and sensor 2 each have their own try block. A parse or
                                // database failure on sensor 1 does not skip the sensor 2 check
                                // for this broadcast, and the failure is only printed.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        protected void onPostExecute(Void unused) {
                        }

                    };
                    // Each thermo_monitor broadcast that passes the flag check starts its own task
                    // on AsyncTask's default executor.
                    saveReading.execute();
                }

            } else if (whatIsThis.equalsIgnoreCase("device_monitor")) {

                intent.getStringExtra("content");
                // May be null when the broadcast has no battery extra; both cases are handled
                // below.
                final String battery = intent.getStringExtra("battery");

                if (battery != null) {
                    // The old level is kept in previousBatteryLevel before it is overwritten,
                    // which gives the low-battery toast below its comparison pair. A missing extra
                    // stores the not-available string as the level.
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = battery;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    final TextView t = (TextView) toolbar.findViewById(R.id.batteryTV);
                    final ImageView iv = (ImageView) toolbar.findViewById(R.id.batteryIV);

                    // A null extra shows the not-available text. An empty string leaves the
                    // previous text in place. Any other value is shown with "%" appended.
                    if (battery != null) {
                        if (!"".equals(battery))
                            t.setText(battery + "%");
                    } else
                        t.setText(getString(R.string.temperature_not_available));

                    if (battery == null || "".equals(battery)) {
                        // No numeric level to show, so the icon is left as it is.
                    } else if (Float.parseFloat(battery) >= 90.0) {
                        // Icon ladder example: "95" maps to 100, "75" to 80, "45" to 50 and "25"
                        // to 20. Anything below 20 falls to the last branch. The chosen icon is
                        // also saved in AppConstants.batteryIconRes so onCreate can restore it.
                        iv.setImageResource(R.drawable.ic_battery_100);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_100;

                    } else if (Float.parseFloat(battery) >= 60.0) {
                        iv.setImageResource(R.drawable.ic_battery_80);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                    } else if (Float.parseFloat(battery) >= 30.0) {
                        iv.setImageResource(R.drawable.ic_battery_50);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                    } else if (Float.parseFloat(battery) >= 20.0) {
                        iv.setImageResource(R.drawable.ic_battery_20);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                    } else {
                        // Lowest bucket, under 20 percent. Only this bucket can raise the
                        // low-battery toast.
                        iv.setImageResource(R.drawable.ic_battery_0);
                        AppConstants.batteryIconRes = R.drawable.ic_battery_0;

                        // The toast appears only when the level has dropped since the previous
                        // broadcast. For example, "18" followed by "15" shows it, but "15"
                        // followed by "15" does not. A previous level that is empty or not numeric
                        // makes parseFloat throw, and the failure is logged.
                        try {
                            // Check if low battery notification

                            if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (Exception e) {
                            FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                        }

                    }
                }

                // Store the battery reading while monitoring is active
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    // Same pattern as the temperature task, but it compares against
                    // lastSentBatteryLevel and batteryThreshold and stores a DEVICE_REPORT.
                    AsyncTask<Void, Void, Void> saveReading = new AsyncTask<Void, Void, Void>() {

                        protected void onPreExecute() {
                        }

                        protected Void doInBackground(Void... unused) {
                            try {
                                // The report text is built before the comparison, so it is built
                                // even when nothing is inserted.
                                String msg = AppConstants.buildBatteryReport(HistoryActivity.this.context, AppConstants.batteryLevel);
                                float currentBatteryReading = Float.parseFloat(AppConstants.batteryLevel);
                                // Example with a threshold of 5: a last stored level of "80" and a
                                // reading of "74" give 6 > 5, so the report is inserted. A
                                // not-available level makes parseFloat throw, and nothing is
                                // stored for that broadcast.
                                if (Float.compare(Math.abs(currentBatteryReading - Float.parseFloat(AppConstants.lastSentBatteryLevel)), AppConstants.batteryThreshold) > 0) {
                                    database.insertReport(msg, AppConstants.DEVICE_REPORT);
                                    // Moves forward only after a successful insert, so the next
                                    // difference is measured from the last stored level, not from
                                    // the last broadcast.
                                    AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel; // update last battery reading stored into the DB
                                }
                            }

                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        protected void onPostExecute(Void unused) {
                        }

                    };

                    saveReading.execute();
                }

            } else {
                if (whatIsThis.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                } else if (whatIsThis.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                }
            }
        }
    };

    /**
     * Shows upload progress. Every broadcast recolours the bar green, whatever colour an earlier
     * error or warning had set.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both counts default to -1 when missing. In that case total - uploaded is 0 and the
            // bar shows the synced text.
            int uploaded = intent.getIntExtra("uploaded", -1);
            int total = intent.getIntExtra("total", -1);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: uploaded is " + uploaded + " and total = " + total);

            syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_green);
            refreshButton.setBackgroundResource(R.drawable.ic_refresh_green);
            syncStatusView.setTextColor(getResources().getColor(R.color.green_500));

            // Example: uploaded 3 and total 5 give the uploading string formatted with "3 / 5",
            // while 5 of 5 shows synced.
            if (total - uploaded == 0)
                syncStatusView.setText(getString(R.string.synced));
            else
                syncStatusView.setText(getString(R.string.uploading, uploaded + " / " + total));

            // In demo mode, or while the backup feature is off, the visibility of the refresh
            // button and container is left as it was. Otherwise the preference decides between
            // showing them and showBackupInactive.
            boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
            if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                if (backupEnabled) {
                    refreshButton.setVisibility(View.VISIBLE);
                    syncingDbContainer.setVisibility(View.VISIBLE);
                } else {
                    showBackupInactive();
                }
            }
            // Lets the fragment update its own copy of the sync state after the bar changes.
            if (historyFilterFragment != null)
                historyFilterFragment.refreshSyncStatus();
        }
    };

    /**
     * Mirrors uploadReceiver for download progress, reading the "downloaded" extra and using the
     * downloading string.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Holds the downloaded count; with total it selects synced or "x / y" the same way as
            // uploads.
            int uploaded = intent.getIntExtra("downloaded", -1);
            int total = intent.getIntExtra("total", -1);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: uploaded is " + uploaded + " and total = " + total);

            syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_green);
            refreshButton.setBackgroundResource(R.drawable.ic_refresh_green);
            syncStatusView.setTextColor(getResources().getColor(R.color.green_500));

            if (total - uploaded == 0)
                syncStatusView.setText(getString(R.string.synced));
            else
                syncStatusView.setText(getString(R.string.downloading, uploaded + " / " + total));

            boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
            if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                if (backupEnabled) {
                    refreshButton.setVisibility(View.VISIBLE);
                    syncingDbContainer.setVisibility(View.VISIBLE);
                } else {
                    showBackupInactive();
                }
            }

            if (historyFilterFragment != null)
                historyFilterFragment.refreshSyncStatus();
        }
    };

    /**
     * Shows the overall sync outcome. The error extra selects the branch, and MESSAGE_TYPE selects
     * the colours.
     */
    private BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncing = intent.getBooleanExtra("is_syncing", false);
            String errorMessage = intent.getStringExtra("MESSAGE_TYPE_ERROR");
            String messageType = intent.getStringExtra("MESSAGE_TYPE");
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing +" ; errorOccurred = " + errorMessage );

            // Only an exact empty error string takes the no-error branch; any other value is
            // treated as an error or warning text.
            if (!"".equals(errorMessage)) {

                // Example: with 4 results not yet backed up, the error text gets the formatted
                // count for 4 appended in parentheses.
                int offlineNumber = database.countBackedUpResults();
                if (offlineNumber > 0) {
                    errorMessage += " (" +getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, offlineNumber) + ")";
                }
                syncStatusView.setText(errorMessage);
                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : setting color 1");
                // If MESSAGE_TYPE is neither the error nor the warning type, the text is replaced
                // but the previous colours stay.
                if (AppConstants.messageTypeError.equals(messageType)) {
                    syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
                    refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
                    syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
                } else if (AppConstants.messageTypeWarning.equals(messageType)) {
                    syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_yellow);
                    refreshButton.setBackgroundResource(R.drawable.ic_refresh_yellow);
                    syncStatusView.setTextColor(getResources().getColor(R.color.yellow_700));
                }
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncingDbContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupInactive();
                    }
                }
            } else {
                // In this branch a MESSAGE_TYPE other than messageTypeNoError changes nothing on
                // screen.
                if (AppConstants.messageTypeNoError.equals(messageType)) {
                    // When no sync is running the bar shows green synced; while one is running it
                    // shows yellow please wait.
                    if (!syncing) {
                        syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_green);
                        refreshButton.setBackgroundResource(R.drawable.ic_refresh_green);
                        syncStatusView.setTextColor(getResources().getColor(R.color.green_500));
                        syncStatusView.setText(getString(R.string.synced));
                    } else {
                        syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_yellow);
                        refreshButton.setBackgroundResource(R.drawable.ic_refresh_yellow);
                        syncStatusView.setTextColor(getResources().getColor(R.color.yellow_700));
                        syncStatusView.setText(getString(R.string.please_wait));
                    }
                    boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                    if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                        if (backupEnabled) {
                            refreshButton.setVisibility(View.VISIBLE);
                            syncingDbContainer.setVisibility(View.VISIBLE);
                        } else {
                            showBackupInactive();
                        }
                    }
                }
            }
        }
    };

    /**
     * Only an offline update changes the bar. An online update is just logged, and the bar waits
     * for the next sync broadcast.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = intent.getBooleanExtra("online", false);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: online is " + online);
            if (!online) {
                // The offline text carries the count of results not yet backed up, when there are
                // any, so the user can see what is waiting to upload.
                int offlineNumber = database.countBackedUpResults();
                String statusMessage = getString(R.string.cannot_sync_db_because_offline);
                if (offlineNumber > 0) {
                    statusMessage += " (" +getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, offlineNumber) + ")";
                }
                syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
                refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
                syncStatusView.setText(statusMessage);
                syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncingDbContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupInactive();
                    }
                }

                if (historyFilterFragment != null)
                    historyFilterFragment.refreshSyncStatus();
            }
        }
    };

    /**
     * Assigned only inside the getSupportActionBar() != null block of onCreate. The receivers and
     * onResume use it without checks.
     */
    private LinearLayout syncingDbContainer;

    /**
     * Puts the bar into the grey "not active" style and replaces the container's click listener.
     * From then on a tap opens a dialog leading to OrdersActivity instead of calling
     * onSyncContainerClicked, and nothing in this class restores the original listener.
     */
    private void showBackupInactive() {
        syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_grey_border);
        refreshButton.setBackgroundResource(R.drawable.ic_refresh_grey);
        syncStatusView.setTextColor(getResources().getColor(R.color.grey_600));
        syncStatusView.setText(getString(R.string.db_backup) + ": " + getString(R.string.not_active));
        syncingDbContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable, so the dialog closes only through OK or Cancel.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.analysis_back_title))
                        .setMessage(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK starts OrdersActivity on top of this one, so back returns to
                                // the history screen.
                                Intent intent = new Intent(context, OrdersActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                androidx.appcompat.app.AlertDialog alert3 = builder.create();
                alert3.show();
            }
        });
        // The refresh button is always hidden in the inactive state. The container stays visible
        // only while the backup feature is enabled.
        refreshButton.setVisibility(View.GONE);
        if (AppConstants.backupFeatureEnabled) {
            syncingDbContainer.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * A new dialog is built on every call, so the isShowing check is false and the dialog is
     * always shown. Only the latest dialog is held in the field for onStop to dismiss.
     */
    public void showProgressDialog() {

        progressDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        if (!progressDialog.isShowing())
            progressDialog.show();

    }

    /**
     * Hides the keyboard attached to the window of the given view; flag 0 requests no special
     * behaviour.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * Does nothing in demo mode. A refreshRes of -1 hides the refresh button and skips the backup
     * visibility check. Any other value sets it as the icon and applies the same visibility rules
     * as the receivers. textColor goes straight to setTextColor, so it must be a colour value, not
     * a resource id.
     */
    public void setSyncStatus(String statusMessage, int backgroundRes, int textColor, int refreshRes) {
        if (!AppConstants.demoMode) {
            syncingDbContainer.setBackgroundResource(backgroundRes);
            if (refreshRes != -1) {
                refreshButton.setBackgroundResource(refreshRes);
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncingDbContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupInactive();
                    }
                }
            } else {
                refreshButton.setVisibility(View.GONE);
            }

            syncStatusView.setText(statusMessage);
            syncStatusView.setTextColor(textColor);
            // Lets the fragment reflect the state just set, as the receivers do.
            if (historyFilterFragment != null)
                historyFilterFragment.refreshSyncStatus();
        }
    }

    /**
     * In colour-only mode the fragment handles back and super is not called, so this method does
     * not close the activity. Otherwise the fragment is told it is closing before the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (AppConstants.colorOnly) {
            historyFilterFragment.handleBack();
        } else {
            if (historyFilterFragment != null) {
                historyFilterFragment.onClose();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity_layout);

        // The same preference file is read later for the colour-mode toggle and the backup flag.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        context = this;
        gestureDetector = new GestureDetector(this, new SingleTapListener());
        database = new MainDbDataSource(this.context);

        // Keeps the screen on and lets the activity turn the screen on and appear over the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it. In that case historyFilterFragment is looked up from the container.
        if (savedInstanceState == null) {

            // add fragment to container
            if (AppConstants.demoMode) {
                // Demo mode uses the stub, so the rest of the activity calls the same interface
                // methods without checking which one is present.
                historyFilterFragment = new HistoryFilterStubFragment();
            } else {
                historyFilterFragment = new HistoryFilterFragment();
            }
            // The cast requires both implementations to be Fragments. commit() schedules the add,
            // but the field is set now, so the listeners below can already reach it.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, (Fragment) historyFilterFragment)
                    .commit();
        } else {
            // After a recreation the restored fragment is found by its container id and cast back
            // to the interface.
            historyFilterFragment = (ExportSelection) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            final ImageView iv = (ImageView) toolbar.findViewById(R.id.batteryIV);
            // Restores the battery icon last chosen by the ladder in messageReceiver or onStart.
            iv.setImageResource(AppConstants.batteryIconRes);
        }

        temperatureSensor1View = ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV));
        temperatureSensor1View.setText(AppConstants.temperature1);

        // The colour-mode toggle hides only the first sensor's text and the thermometer icon; the
        // second sensor is handled separately below.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1View.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        temperatureSensor2View = ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV));
        temperatureSensor2View.setText(AppConstants.temperature2);
        // The second reading and its separator are shown only for dual sensors that are not
        // hidden; by default the layout keeps them as declared.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            (((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV))).setVisibility(View.VISIBLE);
            ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setVisibility(View.VISIBLE);
        }

        batteryView = ((TextView) toolbar.findViewById(R.id.batteryTV));
        // The "%" text is set only when a level is known; an empty level leaves the layout's
        // default text.
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");
        }

        // The sync views are looked up only inside this block, which the receivers, onResume and
        // showBackupInactive depend on.
        if (getSupportActionBar() != null) {

            toolbarTitleView = ((TextView) findViewById(R.id.toolbarTitle));
            toolbarTitleView.setText(getResources().getString(R.string.history_homepage));
            syncStatusView = ((TextView) findViewById(R.id.syncingDbWithService));
            syncingDbContainer = ((LinearLayout) findViewById(R.id.syncingDbWithServiceContainer));
            refreshButton = (ImageButton) findViewById(R.id.refreshDbSync);
            // Default tap action: the fragment handles it. showBackupInactive may later replace
            // this listener.
            syncingDbContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    historyFilterFragment.onSyncContainerClicked();
                }
            });
            // Draws the offline state right away from the static connection flag. When online, the
            // bar keeps its layout defaults until a broadcast arrives.
            if (!NetworkCommUtils.connected) {
                int offlineNumber = database.countBackedUpResults();
                String statusMessage = getString(R.string.cannot_sync_db_because_offline);
                if (offlineNumber > 0) {
                    statusMessage += " (" +getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, offlineNumber) + ")";
                }
                syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
                refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
                syncStatusView.setText(statusMessage);
                syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
                boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
                if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                    if (backupEnabled) {
                        refreshButton.setVisibility(View.VISIBLE);
                        syncingDbContainer.setVisibility(View.VISIBLE);
                    } else {
                        showBackupInactive();
                    }
                }

                if (historyFilterFragment != null)
                    historyFilterFragment.refreshSyncStatus();
            }
            // Shows the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu only serves the up arrow
        // handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow follows the same rules as onBackPressed, but it closes the activity
            // with finish().
            case android.R.id.home:
                if (AppConstants.colorOnly) {
                    historyFilterFragment.handleBack();
                } else {
                    // handle close button click here
                    if (historyFilterFragment != null) {
                        historyFilterFragment.onClose();
                    }
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Runs after onStart, so the receivers are registered before the status request below is sent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Redraws both temperatures from AppConstants, which may have changed while the screen was
        // hidden and the receivers were unregistered.
        this.temperatureSensor1View.setText(AppConstants.temperature1);
        this.temperatureSensor2View.setText(AppConstants.temperature2);
        if (NetworkCommUtils.connected) {
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : --------------------- requesting status update");
            // When connected, it asks for the current backup status through a local broadcast
            // instead of redrawing the bar here.
            Intent intent = new Intent("GET_BACKUP_STATUS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        if (!"".equals(AppConstants.batteryLevel)) {
            batteryView.setText(AppConstants.batteryLevel + "%");

        }

        // Offline: the same red status and count of results not yet backed up as in onCreate and
        // connectionReceiver, redrawn on every resume.
        if (!NetworkCommUtils.connected) {
            int offlineNumber = database.countBackedUpResults();
            String statusMessage = getString(R.string.cannot_sync_db_because_offline);
            if (offlineNumber > 0) {
                statusMessage += " (" +getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, offlineNumber) + ")";
            }
            syncingDbContainer.setBackgroundResource(R.drawable.rounded_corners_button_red);
            refreshButton.setBackgroundResource(R.drawable.ic_refresh_red);
            syncStatusView.setText(statusMessage);
            syncStatusView.setTextColor(getResources().getColor(R.color.red_500));
            boolean backupEnabled = preferences.getBoolean(getString(R.string.backup_enabled_shared_pref), false);
            if (!AppConstants.demoMode && AppConstants.backupFeatureEnabled) {
                if (backupEnabled) {
                    refreshButton.setVisibility(View.VISIBLE);
                    syncingDbContainer.setVisibility(View.VISIBLE);
                } else {
                    showBackupInactive();
                }
            }

            if (historyFilterFragment != null)
                historyFilterFragment.refreshSyncStatus();
        }
    }

    /**
     * Registers the five receivers. Each has a matching unregister in onStop, and the two lists
     * must change together.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Listen for device messages and database sync updates
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
                new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD"));

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver,
                new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD"));

        LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver,
                new IntentFilter("SYNCING_DB_WITH_MICROSERVICE"));

        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));

        // Refresh the toolbar with the latest known readings
        if (!"".equals(AppConstants.temperature1) && toolbar != null) {
            (((TextView) toolbar.findViewById(R.id.temperatureSensor1TV))).setText(AppConstants.temperature1);
        }

        // Empty readings are skipped so the text the layout or an earlier call set is not cleared.
        if (!"".equals(AppConstants.temperature2) && toolbar != null) {
            (((TextView) toolbar.findViewById(R.id.temperatureSensor2TV))).setText(AppConstants.temperature2);
        }

        // Repeats the battery display and icon ladder from messageReceiver, using the stored level
        // instead of a broadcast extra.
        if (!"".equals(AppConstants.batteryLevel) && toolbar != null) {
            final TextView t = (TextView) toolbar.findViewById(R.id.batteryTV);
            final ImageView iv = (ImageView) toolbar.findViewById(R.id.batteryIV);
            t.setText(AppConstants.batteryLevel + "%");

            // The not-available string is excluded because parseFloat would throw on it.
            if (getString(R.string.temperature_not_available).equals(AppConstants.batteryLevel)) {
                // No numeric level to show, so the icon is left as it is.
            } else if (Float.parseFloat(AppConstants.batteryLevel) >= 90.0) {
                // Same thresholds as the receiver: 90, 60, 30 and 20.
                iv.setImageResource(R.drawable.ic_battery_100);
                AppConstants.batteryIconRes = R.drawable.ic_battery_100;
            } else if (Float.parseFloat(AppConstants.batteryLevel) >= 60.0) {
                iv.setImageResource(R.drawable.ic_battery_80);
                AppConstants.batteryIconRes = R.drawable.ic_battery_80;
            } else if (Float.parseFloat(AppConstants.batteryLevel) >= 30.0) {
                iv.setImageResource(R.drawable.ic_battery_50);
                AppConstants.batteryIconRes = R.drawable.ic_battery_50;
            } else if (Float.parseFloat(AppConstants.batteryLevel) >= 20.0) {
                iv.setImageResource(R.drawable.ic_battery_20);
                AppConstants.batteryIconRes = R.drawable.ic_battery_20;
            } else {
                iv.setImageResource(R.drawable.ic_battery_0);
                AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                // previousBatteryLevel changes only on device_monitor broadcasts. So if it is 18
                // and the level is 15, every return to this screen shows the low-battery toast
                // again until a newer reading arrives.
                try {
                    // Check if low battery notification
                    if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                        Context context = getApplicationContext();
                        Toast toast = Toast.makeText(context, R.string.battery_low, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (Exception e) {
                    FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                }
            }
        }
    }

    /**
     * Receivers stop here, so readings broadcast while the screen is hidden only reach it through
     * AppConstants.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregister since the activity is not visible

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        try {
            // A dialog is dismissed only if it is still showing, and a failure while dismissing is
            // logged, not thrown, so onStop always completes.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            FileLogger.error(logTag, "An error occurred in dismissing the dialog.");
        }
    }

}
