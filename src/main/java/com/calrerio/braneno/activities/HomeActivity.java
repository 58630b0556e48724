/*
 * Hosts the app's main screen and links it to the BLE services, which run apart from it and talk
 * to it only through LocalBroadcastManager intents. On create, a saved unlock flag chooses between
 * the barcode-scan fragment and HomeFragment; the BLE dispatcher starts only once the app is
 * unlocked and the Bluetooth permissions are granted. Connect, disconnect and turn-off requests go
 * out as broadcasts. bleReceiver, startUsingBleReceiver and messageReceiver turn the answers into
 * fragment updates, progress dialogs and toolbar readings. The connected device and the selected
 * list position are static. The last battery and temperature readings live in static AppConstants
 * fields, so a recreated activity redraws them without waiting for new broadcasts.
 */
package com.calrerio.braneno.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adapters.BleDevicesAdapter;

import com.calrerio.braneno.R;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.fragments.HomeFragment;
import com.calrerio.braneno.fragments.ScanBarCodeHomeFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.User;
import com.calrerio.braneno.services.BLEDiagnosticsService;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.calrerio.braneno.services.DeviceBatteryAndTemperatureMonitoringService;
import com.google.gson.JsonObject;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The app's hub, opened by MainActivity after the splash screen. It hosts HomeFragment (or
 * ScanBarCodeHomeFragment while the app is locked), starts the BLE dispatcher (the demo stub in
 * demo mode), the device check-up and the battery/temperature monitor, and sends the connect,
 * disconnect, restart and stop requests to them.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the requestor name sent with LED-off commands;
     * messageReceiver compares the requestor extra of each answer with it to pick out its own
     * answers.
     */
    private final String logTag = "HomeActivity";
    /**
     * Ties the permission request made in startServices to onRequestPermissionsResult; results for
     * any other request code are passed to super and then ignored.
     */
    private static final int BLE_PERMISSIONS_REQUEST = 11;

    private Toolbar toolbar;
    private TextView temperatureSensor1View;
    private TextView temperatureSensor2View;
    private TextView batteryView;
    private SharedPreferences preferences;
    private MainDbDataSource database;
    /**
     * Main-thread handler: background tasks post ConditionsErrorReporter through it so the error
     * is handled on the UI thread, and the delayed demo connection is scheduled on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays null while the app is locked. Every use that can run in that state checks for null
     * first, and the options menu uses null as the sign that the app is locked.
     */
    private HomeFragment homeFragment;
    /**
     * Built once in onCreate and never cancelable by the user, so it closes only through
     * hideCheckUpProgress: on device-not-found, disconnection, the partial-analysis dialog,
     * leaving home, or destroy.
     */
    private ProgressDialog checkUpProgressDialog;

    /**
     * The device the dispatcher is connected to; null while disconnected. Static, like the
     * dispatcher it mirrors, so a recreated home screen (CLEAR_TOP) still knows it.
     */
    private static BluetoothDevice connectedDevice;
    /** The device (and its row) of the last connect request. */
    private BluetoothDevice pendingDevice;
    /**
     * The list row of the last connect request; it is marked connected or disconnected by the
     * connection events and may be null, as for the demo connection.
     */
    private BleDevicesAdapter.DeviceViewHolder pendingDeviceRow;
    /**
     * Static like connectedDevice, and -1 until HomeFragment sets a position. onDeviceNotConnected
     * redraws this row and does not reset it, so the last selected row keeps its index after a
     * disconnection.
     */
    private static int selectedDevicePosition = -1;
    /** Set by turnOffDevice: the LED-off answer then ends the connection. */
    private boolean turningOff = false;
    /** The dispatcher says START_USING_BLE after each notification subscription: the check-up (re)starts once per connection. */
    private boolean deviceReady = false;

    /**
     * Wraps the base context with ViewPumpContextWrapper, so the library's view-inflation
     * interceptors apply to every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);
        // The app-wide preference file, named by a string resource and private to the app. It
        // holds the unlock flag, the colour-mode toggle and the last connected address.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        database = new MainDbDataSource(this);

        // Lets the screen show above the lock screen, dismiss the keyguard, turn the display on
        // when the activity appears, and keep it on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden, and the app name goes into the custom toolbarTitle
        // view in the layout instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(R.string.app_name);
        }

        // TOOLBAR: battery and temperatures as last read
        ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
        // The icon comes from the static batteryIconRes, which messageReceiver updates. A
        // recreated activity therefore starts with the icon of the last battery reading, not a
        // default.
        batteryIcon.setImageResource(AppConstants.batteryIconRes);
        temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
        temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
        batteryView = toolbar.findViewById(R.id.batteryTV);
        // Colour-only mode hides the first temperature reading and the thermometer icon. The
        // battery view and any second-sensor view are not affected.
        if (preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault)) {
            temperatureSensor1View.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        }
        // The separator and the second temperature appear only when the device has two sensors and
        // the second one is not set to be hidden.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }
        // Shows the readings already held in AppConstants right away, before any monitor broadcast
        // arrives.
        showToolbarReadings();

        // Indeterminate and not cancelable, so back presses cannot close it while a connection or
        // check-up is in progress.
        checkUpProgressDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        checkUpProgressDialog.setTitle(R.string.device_check_up_title);
        checkUpProgressDialog.setIndeterminate(true);
        checkUpProgressDialog.setCancelable(false);

        // These three receivers are registered here and removed in onDestroy, so they keep working
        // while the activity is stopped. messageReceiver is tied to onStart and onStop instead.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(bleReceiver, new IntentFilter("BLE_INTENT_FILTER"));
        broadcastManager.registerReceiver(startUsingBleReceiver, new IntentFilter("START_USING_BLE"));
        broadcastManager.registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESSFUL_INTENT_FILTER"));

        // While locked, the scan fragment is shown and no service is started; initAfterSignIn
        // later swaps in HomeFragment and starts the services once a valid code unlocks the app.
        if (isLocked()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ScanBarCodeHomeFragment())
                    .commit();
        } else {
            homeFragment = new HomeFragment();
            // The launching intent's extras are handed to HomeFragment unchanged as its arguments.
            if (getIntent().getExtras() != null)
                homeFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, homeFragment)
                    .commit();
            startServices();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Readings and LED-off answers are handled only between onStart and onStop; onResume
        // redraws the toolbar from the values stored in AppConstants.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showToolbarReadings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receivers that onCreate registered. It then dismisses the progress
        // dialog while the window still exists, because a dialog still showing at destroy would
        // leak its window.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(bleReceiver);
        broadcastManager.unregisterReceiver(startUsingBleReceiver);
        broadcastManager.unregisterReceiver(loginReceiver);
        hideCheckUpProgress();
        super.onDestroy();
    }

    /**
     * The app stays locked (ScanBarCodeHomeFragment) until a code of ValidCodeList has been
     * scanned. The first commit only tells that the scan screen is hosted here and that a valid
     * code starts the home procedure (initAfterSignIn); when it shows is not told, so it shows
     * until the first valid code, which is remembered (pref app_unlocked), in every mode.
     */
    private boolean isLocked() {
        // The default of false means a fresh install starts locked. In this activity only
        // initAfterSignIn writes true, so once unlocked the app stays unlocked across launches.
        return !preferences.getBoolean(getString(R.string.app_unlocked_shared_pref), false);
    }

    /*************************************************************************************************
     * Services
     *************************************************************************************************/

    /**
     * Starts the BLE dispatcher: the project's demo stub in demo mode, else the real one once the
     * Bluetooth permissions are granted.
     */
    private void startServices() {
        // Demo mode starts the stub dispatcher with no Bluetooth permission check.
        if (AppConstants.demoMode) {
            startServiceIfNotRunning(BLEMessageDispatcherStubService.class);
            return;
        }
        // Collects only the permissions not yet granted. If none are missing the real dispatcher
        // starts now; otherwise onRequestPermissionsResult starts it after the user answers.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : blePermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            startServiceIfNotRunning(BLEMessageDispatcherService.class);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), BLE_PERMISSIONS_REQUEST);
        }
    }

    private String[] blePermissions() {
        // From Android 12 (API 31), scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT. Earlier versions need fine location for BLE scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission logs an error and leaves the dispatcher stopped. Nothing here
        // asks again until startServices runs again, as it does after a sign-in.
        if (requestCode != BLE_PERMISSIONS_REQUEST)
            return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                FileLogger.error(logTag, "Bluetooth permissions not granted: the device cannot be searched");
                return;
            }
        }
        startServiceIfNotRunning(BLEMessageDispatcherService.class);
    }

    private void startServiceIfNotRunning(Class<?> serviceClass) {
        // Starting a service that is already running would deliver another onStartCommand to it;
        // the check sends a start only when the service is not running.
        if (!AppConstants.isServiceRunning(this, serviceClass)) {
            FileLogger.debug(logTag, "TESTSERVICE: starting " + serviceClass.getSimpleName());
            startService(new Intent(this, serviceClass));
        }
    }

    /**
     * Runs the device check-up (BLEDiagnosticsService). When it is already running, restart asks
     * it to start again from the firmware request.
     */
    public void startDiagnostics(boolean restart) {
        // Three cases: not running, start it; running with restart, send RESTART_WARMUP; running
        // without restart, do nothing.
        if (!AppConstants.isServiceRunning(this, BLEDiagnosticsService.class)) {
            FileLogger.debug(logTag, "Starting the device check-up");
            startService(new Intent(this, BLEDiagnosticsService.class));
        } else if (restart) {
            FileLogger.debug(logTag, "Restarting the device check-up");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RESTART_WARMUP"));
        }
    }

    /*************************************************************************************************
     * Device connection
     *************************************************************************************************/

    public BluetoothDevice getConnectedDevice() {
        // Null while disconnected; set only by onDeviceConnected and cleared by
        // onDeviceNotConnected.
        return connectedDevice;
    }

    /**
     * Asks the dispatcher to connect to the device. A reconnection shows no progress.
     */
    public void connectToDevice(BleDevicesAdapter.DeviceViewHolder deviceRow, BluetoothDevice device, boolean reconnecting) {
        // device is null for the demo connection made after a demo scan completes; only the log
        // text handles that case here.
        FileLogger.debug(logTag, "Connecting to " + (device != null ? device.getAddress() : "the demo device"));
        // Remembered so onDeviceConnected can copy them when the dispatcher reports the
        // connection. A second request before that overwrites the first.
        pendingDevice = device;
        pendingDeviceRow = deviceRow;
        // A reconnection keeps the progress dialog closed; a fresh connection opens it with the
        // connecting message.
        if (!reconnecting) {
            showCheckUpProgress();
            setCheckUpProgressMessage(getString(R.string.device_check_up_connecting));
        }
        Intent intent = new Intent("BLE_CONNECT_TO_DEVICE_INTENT_FILTER");
        // The device travels as a Parcelable extra, which may be null in demo mode.
        intent.putExtra("BLE_INTENT_FILTER_DEVICE", device);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void disconnectFromDevice() {
        FileLogger.debug(logTag, "The user asked to disconnect");
        // Only a request: the state is cleared when the dispatcher answers with
        // BLE_DISCONNECTED_FROM_DEVICE.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
    }

    /**
     * Turns the device off: stops the check-up and turns the LEDs off; the LED-off answer then
     * ends the connection.
     */
    public void turnOffDevice() {
        FileLogger.debug(logTag, "Turning the device off");
        // The check-up is told to stop first, whatever the connection state.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("STOP_DIAGNOSTICS"));
        // With no connected device outside demo mode there is no LED to turn off, so a plain
        // disconnect request goes out and turningOff stays false.
        if (connectedDevice == null && !AppConstants.demoMode) {
            disconnectFromDevice();
            return;
        }
        // Set before the commands go out, so the first LED-off answer that messageReceiver matches
        // triggers the disconnect.
        turningOff = true;
        // Sends one led_management_off command per LED index, with logTag as requestor. With
        // ledCount 3, parameter_id is "0", "1", then "2". The first matching answer clears
        // turningOff, so later answers no longer disconnect.
        for (int i = 0; i < AppConstants.ledCount; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", i + "");
            NetworkCommUtils.broadcastNewCommand(this, "led_management_off", params, null, logTag);
        }
    }

    public void setSelectedDevicePosition(int position) {
        selectedDevicePosition = position;
    }

    /** Position of the selected (connected) device in the device list, or -1. */
    public int getDeviceSlot() {
        // The index set through setSelectedDevicePosition, or -1 if none has been set.
        return selectedDevicePosition;
    }

    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dispatcher sends all its events on one filter and names the event in this extra;
            // an event with no name is ignored.
            String action = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");
            FileLogger.debug(logTag, "BLE: " + action);
            if (action == null)
                return;

            switch (action) {
                case "BLE_INTENT_FILTER_NEW_DEVICE_FOUND": {
                    // While the app is locked, homeFragment is null and discovered devices are
                    // dropped.
                    BluetoothDevice device = intent.getParcelableExtra("BLE_INTENT_FILTER_DEVICE");
                    if (homeFragment != null && device != null)
                        homeFragment.addDevice(device);
                    break;
                }
                case "BLE_INTENT_FILTER_SCAN_COMPLETE":
                    // The demo device is not listed: it is connected as soon as the stub is up
                    if (AppConstants.demoMode && connectedDevice == null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectToDevice(null, null, false);
                            }
                        }, 2000);
                    }
                    break;
                case "BLE_INTENT_FILTER_DEVICE_NOT_FOUND":
                    // Closes the dialog opened by connectToDevice and reports the device as not
                    // connected.
                    hideCheckUpProgress();
                    if (homeFragment != null)
                        homeFragment.showStatusText(getString(R.string.not_connected_to_smart));
                    break;
                case "BLE_STARTING_TO_CONNECT_TO_DEVICE_INTENT_FILTER":
                    setCheckUpProgressMessage(getString(R.string.device_check_up_connecting));
                    break;
                case "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER":
                    onDeviceConnected();
                    break;
                case "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER":
                    onDeviceNotConnected();
                    break;
                case "BLE_NEW_DATA_AVAILABLE":
                    // Operation, type and value of each incoming BLE message go to HomeFragment as
                    // three separate strings.
                    if (homeFragment != null)
                        homeFragment.appendBleMessage(intent.getStringExtra("BLE_NEW_DATA_OPERATION"),
                                intent.getStringExtra("BLE_NEW_DATA_TYPE"), intent.getStringExtra("BLE_NEW_DATA_VALUE"));
                    break;
                default:
                    break;
            }
        }
    };

    private void onDeviceConnected() {
        // pendingDevice is null when the connection was not requested from this activity, for
        // example when the dispatcher reconnects by itself.
        connectedDevice = pendingDevice;
        // Outside demo mode, the device is rebuilt from the address saved at the last connection.
        // An empty string means no address was saved, and connectedDevice then stays null.
        if (connectedDevice == null && !AppConstants.demoMode) {
            // The dispatcher reconnected by itself to the last connected device
            String address = preferences.getString(getString(R.string.last_connected_board_answer_shared_pref), "");
            if (!"".equals(address))
                connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        // Saves the address for that fallback on the next automatic reconnection; apply writes in
        // the background.
        if (connectedDevice != null) {
            preferences.edit().putString(getString(R.string.last_connected_board_answer_shared_pref), connectedDevice.getAddress()).apply();
        }
        if (pendingDeviceRow != null)
            pendingDeviceRow.setConnected(true);
        // The row is found by address, so refreshing and scrolling work even when the device did
        // not come from pendingDeviceRow.
        if (homeFragment != null) {
            homeFragment.showStatusText(getString(R.string.connected_to_smart));
            if (connectedDevice != null) {
                int position = homeFragment.findDevicePosition(connectedDevice.getAddress());
                homeFragment.refreshDeviceRow(position);
                homeFragment.scrollDeviceListTo(position);
            }
        }
    }

    /** The device is ready for commands: the check-up and the battery/temperature monitor start. */
    private BroadcastReceiver startUsingBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // deviceReady is reset only by onDeviceNotConnected. restart=true makes a check-up
            // still running from an earlier connection start again from the beginning.
            if (deviceReady)
                return;
            deviceReady = true;
            FileLogger.debug(logTag, "The device is ready: starting the check-up");
            startDiagnostics(true);
            // The monitor is started only once; a later connection finds it running and leaves it
            // as is.
            startServiceIfNotRunning(DeviceBatteryAndTemperatureMonitoringService.class);
        }
    };

    /*************************************************************************************************
     * Check-up progress and results (BLEDiagnosticsService statuses, through HomeFragment)
     *************************************************************************************************/

    public void showCheckUpProgress() {
        // Does nothing while the activity is finishing, since a dialog cannot be shown then, and
        // does not show the dialog a second time.
        if (!isFinishing() && !checkUpProgressDialog.isShowing())
            checkUpProgressDialog.show();
    }

    /**
     * Does nothing when the dialog is not showing, so every path that may or may not have opened
     * it can call this.
     */
    public void hideCheckUpProgress() {
        if (checkUpProgressDialog != null && checkUpProgressDialog.isShowing())
            checkUpProgressDialog.dismiss();
    }

    public void setCheckUpProgressMessage(String message) {
        // Works whether the dialog is showing or not: a hidden dialog shows the new message the
        // next time it opens.
        checkUpProgressDialog.setMessage(message);
    }

    /** A check-up status of 500 or more: the device parameters are not valid. */
    public void showDiagnosticsError(int status) {
        // The status code is logged and also passed as the format argument of the
        // diagnostics_error message.
        FileLogger.error(logTag, "Device check-up error " + status);
        if (isFinishing())
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_check_up_title)
                .setMessage(getString(R.string.diagnostics_error, status))
                .setPositiveButton(R.string.dialog_ok, null)
                .create()
                .show();
    }

    /** The reference spectrum was too weak (status -4). */
    public void onReadyWithProblems() {
        Toast.makeText(this, R.string.device_ready_with_problems, Toast.LENGTH_LONG).show();
    }

    /** The device is gone (disconnection, or status -3). */
    public void onDeviceNotConnected() {
        // Clears the connection state first. The row is marked disconnected before its reference
        // is dropped, because afterwards it can no longer be reached.
        deviceReady = false;
        hideCheckUpProgress();
        turningOff = false;
        if (pendingDeviceRow != null)
            pendingDeviceRow.setConnected(false);
        connectedDevice = null;
        pendingDevice = null;
        pendingDeviceRow = null;
        if (homeFragment != null) {
            // selectedDevicePosition is kept, so the row that was selected is the one redrawn as
            // disconnected.
            homeFragment.refreshDeviceRow(selectedDevicePosition);
            homeFragment.setTurnOffVisible(false);
            homeFragment.showStatusText(getString(R.string.not_connected_to_smart));
            homeFragment.showWaitingForConnection();
        }
    }

    /** Unfinished analyses were found when the device became ready: offer to open them. */
    public void showPartialAnalysisDialog(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        // The progress dialog is closed first so it does not sit over the question; the record
        // count fills the message's format argument.
        hideCheckUpProgress();
        if (isFinishing())
            return;
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.partial_analysis_found, records.size()))
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        homeFragment.openUnfinishedAnalysis();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create()
                .show();
    }

    /** Called before HomeFragment opens another screen. */
    public void prepareToLeaveHome() {
        // Only closes the progress dialog, because a non-cancelable dialog would otherwise stay
        // open over the next screen.
        hideCheckUpProgress();
    }

    /*************************************************************************************************
     * Sign-in and unlock
     *************************************************************************************************/

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // While locked, homeFragment is null, so a sign-in changes nothing here and the scan
        // screen stays.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sign-in does not unlock: only a scanned valid code does (ScanBarCodeHomeFragment)
            if (homeFragment != null)
                initAfterSignIn();
        }
    };

    /**
     * After a sign-in (LOGIN_SUCCESSFUL) or a valid device code (ScanBarCodeHomeFragment): the home
     * screen shows the user, and the user's accepted conditions are fetched.
     */
    public void initAfterSignIn() {
        // Two paths: with no HomeFragment (the unlock), the flag is saved and the fragment swapped
        // in; otherwise the existing fragment refreshes its greeting, picture and connection hint.
        FileLogger.debug(logTag, "Initialising the home screen after the sign-in");
        if (homeFragment == null) {
            // Unlocked by a valid device code
            preferences.edit().putBoolean(getString(R.string.app_unlocked_shared_pref), true).commit();
            homeFragment = new HomeFragment();
            // commitAllowingStateLoss lets the swap run even after onSaveInstanceState; if the
            // activity state is later restored, the swap may be lost, but the saved flag makes
            // onCreate pick HomeFragment anyway.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, homeFragment)
                    .commitAllowingStateLoss();
        } else {
            homeFragment.showWelcomeMessage();
            homeFragment.loadProfilePicture();
            if (connectedDevice == null)
                homeFragment.showWaitingForConnection();
        }
        // Rebuilds the menu: onCreateOptionsMenu inflates it now that homeFragment exists, and the
        // sign-in and sign-out items follow the session table.
        invalidateOptionsMenu();
        // Not started while the app was locked, or stopped by a sign-out
        startServices();
        fetchAcceptedConditions();
    }

    /**
     * Sign out: the session row goes, BLE_USER_LOGGED_OUT tells the dispatcher (it disconnects
     * and stops) and HomeFragment (it clears the device list), and Home shows nobody signed in.
     */
    private void signOut() {
        // signOut is reached only from the menu, which exists only while homeFragment is set, so
        // homeFragment is used without a null check.
        FileLogger.debug(logTag, "Signing out");
        // Runs before invalidateOptionsMenu so that onPrepareOptionsMenu finds the session table
        // empty and shows Sign in.
        database.deleteSession();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
        homeFragment.showWelcomeMessage();
        homeFragment.loadProfilePicture();
        invalidateOptionsMenu();
    }

    /**
     * Reads the conditions the user accepted from the licence service (/gtc) into the users
     * table. A failure is only logged (ConditionsErrorReporter).
     */
    private void fetchAcceptedConditions() {
        // Skipped when nobody is signed in, in demo mode, or when NetworkCommUtils reports no
        // connection.
        final User user = database.getCurrentUser();
        if (user == null || AppConstants.demoMode || !NetworkCommUtils.connected)
            return;

        // The request runs on a background thread. The database is updated from that thread, and
        // errors are posted to the main thread through handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                HttpURLConnection con = null;
                try {
                    // The username goes into a JSON object, which is encrypted with
                    // NetworkCommUtils and sent as the gtc field of the request body.
                    JsonObject request = new JsonObject();
                    request.addProperty("username", user.getmUsername());
                    JsonObject body = new JsonObject();
                    body.addProperty("gtc", NetworkCommUtils.encryptString(request.toString()));

                    con = (HttpURLConnection) new URL("http://ms.example:1343/gtc").openConnection();
                    // The connect timeout and the read timeout come from NetworkCommUtils;
                    // setupTimeout serves as the read timeout.
                    con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    // Basic authorization: the fixed user:password pair is Base64-encoded, as that
                    // scheme requires.
                    con.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64("LICENSES_API_USER:LICENSES_API_PASSWORD".getBytes())));
                    // The output stream is closed in finally, so it is closed even when the write
                    // throws.
                    OutputStream os = con.getOutputStream();
                    try {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    } finally {
                        os.close();
                    }

                    // Only 200 counts as success. Any other code is reported together with its
                    // HTTP response message.
                    final int code = con.getResponseCode();
                    if (code == 200) {
                        // The lines are joined with no separators, so line breaks in the response
                        // are dropped before it is decrypted.
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        try {
                            while ((line = in.readLine()) != null)
                                sb.append(line);
                        } finally {
                            in.close();
                        }
                        String acceptedConditions = NetworkCommUtils.decryptString(sb.toString());
                        FileLogger.debug(logTag, "TEST_ACCEPTED_CONDITIONS user accepted conditions = " + acceptedConditions);
                        // The decrypted text is stored unchanged against the current user's id.
                        database.updateAcceptedConditions(user.getmId(), acceptedConditions);
                    } else {
                        handler.post(new ConditionsErrorReporter(HomeActivity.this, code, con.getResponseMessage()));
                    }
                    con.disconnect();
                } catch (Exception e) {
                    // -1 marks an exception rather than an HTTP status, with the exception message
                    // in place of the response message.
                    handler.post(new ConditionsErrorReporter(HomeActivity.this, -1, e.getMessage()));
                } finally {
                    // Disconnects on the exception path too; on success the connection has already
                    // been disconnected above.
                    if (con != null)
                        con.disconnect();
                }
                return null;
            }
        }.execute();
    }

    /*************************************************************************************************
     * Toolbar: battery and temperatures (MESSAGE_DELIVERED thermo_monitor / device_monitor), and
     * the LED-off answer of turnOffDevice
     *************************************************************************************************/

    private void showToolbarReadings() {
        // Both temperatures are shown as stored. The battery text changes only when a level is
        // known, so an empty level leaves the previous text in place.
        temperatureSensor1View.setText(AppConstants.temperature1);
        temperatureSensor2View.setText(AppConstants.temperature2);
        if (!"".equals(AppConstants.batteryLevel))
            batteryView.setText(AppConstants.batteryLevel + "%");
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (type == null)
                return;

            // An LED-off answer counts only when its requestor is this activity's logTag, so
            // LED-off commands sent from other screens never end the connection.
            if (type.equalsIgnoreCase("led_management_off") && logTag.equals(intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR"))) {
                if (turningOff) {
                    turningOff = false;
                    disconnectFromDevice();
                }
            } else if (type.equalsIgnoreCase("thermo_monitor")) {
                // The new readings are stored in AppConstants before the toolbar is redrawn and
                // reportReadings compares them.
                AppConstants.temperature1 = intent.getStringExtra("temperature1");
                AppConstants.temperature2 = intent.getStringExtra("temperature2");
                showToolbarReadings();
                reportReadings(true);
            } else if (type.equalsIgnoreCase("device_monitor")) {
                String batteryLevel = intent.getStringExtra("battery");
                // The old level is kept before it is overwritten, for the low-battery comparison
                // below. A missing extra becomes the empty string.
                AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                AppConstants.batteryLevel = batteryLevel != null ? batteryLevel : "";
                showToolbarReadings();
                float level;
                // A level that is not a number, such as "", stops here: the text is updated, but
                // the icon and report are left unchanged.
                try {
                    level = Float.parseFloat(AppConstants.batteryLevel);
                } catch (NumberFormatException e) {
                    return;
                }
                ImageView batteryIcon = toolbar.findViewById(R.id.batteryIV);
                // Bands are checked from the top down. A level of 75 gets ic_battery_80, 25 gets
                // ic_battery_20, and 15 gets ic_battery_0.
                if (level >= 90)
                    AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                else if (level >= 60)
                    AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                else if (level >= 30)
                    AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                else if (level >= 20)
                    AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                else {
                    AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                    // The toast appears only when the level fell since the previous reading, for
                    // example 18 then 15. If the previous level is empty it cannot be parsed, and
                    // an error is logged instead.
                    try {
                        if (level < Float.parseFloat(AppConstants.previousBatteryLevel))
                            Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                    } catch (NumberFormatException e) {
                        FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                    }
                }
                // The chosen icon is kept in AppConstants, so a recreated toolbar starts with it.
                batteryIcon.setImageResource(AppConstants.batteryIconRes);
                reportReadings(false);
            }
        }
    };

    /**
     * A reading that moved past its threshold since the last reported one becomes a report row
     * (reports_not_uploaded), uploaded later by UploadDiagnosticsAndErrorReportsToBackendService.
     */
    private void reportReadings(final boolean temperatures) {
        // Nothing is recorded while reports are disabled or NetworkCommUtils reports no
        // connection.
        if (!AppConstants.sendReportsEnabled || !NetworkCommUtils.connected)
            return;
        // The database inserts run off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (temperatures) {
                        // Each sensor is compared on its own. The last sent value changes only
                        // when a row is written, so small steps add up: with threshold 2 and last
                        // sent 30, readings 31 and 31.5 write nothing, while 32.5 writes a row and
                        // becomes the new last sent value.
                        if (movedPast(AppConstants.temperature1, AppConstants.lastSentTemperature1, AppConstants.temperatureThreshold)) {
                            database.insertReport(AppConstants.buildTemperature1Report(HomeActivity.this), AppConstants.THERMO_REPORT);
                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                        }
                        if (movedPast(AppConstants.temperature2, AppConstants.lastSentTemperature2, AppConstants.temperatureThreshold)) {
                            database.insertReport(AppConstants.buildTemperature2Report(HomeActivity.this), AppConstants.THERMO_REPORT);
                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                        }
                    } else if (movedPast(AppConstants.batteryLevel, AppConstants.lastSentBatteryLevel, AppConstants.batteryThreshold)) {
                        database.insertReport(AppConstants.buildBatteryReport(HomeActivity.this, AppConstants.batteryLevel), AppConstants.DEVICE_REPORT);
                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                    }
                } catch (Exception e) {
                    // Any failure is only printed, and the reading is compared again at the next
                    // broadcast.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * The comparison is strict: with threshold 5, values 20 and 25 differ by exactly 5 and do not
     * count. A null or non-numeric value in either argument also returns false.
     */
    private boolean movedPast(String value, String lastSent, float threshold) {
        try {
            return Math.abs(Float.parseFloat(value) - Float.parseFloat(lastSent)) > threshold;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /*************************************************************************************************
     * Menu
     *************************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu while locked: the device code must be scanned first
        if (homeFragment == null)
            return false;
        // Inflated only once unlocked; initAfterSignIn calls invalidateOptionsMenu so that this
        // runs again after the unlock.
        getMenuInflater().inflate(R.menu.home_activity_menu, menu);
        return true;
    }

    /** Sign in while nobody is signed in, Sign out while someone is. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden while locked. After that, an empty session table
        // means nobody is signed in, so exactly one of Sign in and Sign out is visible.
        if (homeFragment == null)
            return false;
        boolean signedOut = database.isSessionTableEmpty();
        menu.findItem(R.id.action_sign_in).setVisible(signedOut);
        menu.findItem(R.id.action_sign_out).setVisible(!signedOut);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that open another activity call prepareToLeaveHome first to close the progress
        // dialog; the items handled by HomeFragment leave that to it. Unknown ids go to super.
        int id = item.getItemId();
        if (id == R.id.action_sign_in) {
            prepareToLeaveHome();
            startActivity(new Intent(this, SignUpSignInActivity.class));
        } else if (id == R.id.action_sign_out) {
            signOut();
        } else if (id == R.id.action_update_user_details) {
            prepareToLeaveHome();
            startActivity(new Intent(this, UpdateUserDetailsActivity.class));
        } else if (id == R.id.action_unfinished_analyses) {
            homeFragment.openUnfinishedAnalysis();
        } else if (id == R.id.action_spectrum_analyzer) {
            homeFragment.openSpectrumAnalyzer();
        } else if (id == R.id.action_source_monitor) {
            homeFragment.openSourceMonitor();
        } else if (id == R.id.action_settings) {
            prepareToLeaveHome();
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_info) {
            prepareToLeaveHome();
            startActivity(new Intent(this, InfoActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
