/*
 * Keeps one Bluetooth LE link to a board and turns app commands into GATT traffic: it scans,
 * connects, discovers services, subscribes to notifications, then polls a command queue fed by
 * local broadcasts. Each command becomes characteristic writes or reads, run in order on a
 * single-thread executor behind a one-permit semaphore; finishOperation gives the permit back once
 * the GATT callback or the board's answer arrives. Answers on the data-out characteristic are
 * matched to the awaited transaction id and delivered as MESSAGE_DELIVERED broadcasts, with a
 * LastAnswer kept for replay. Timers resend unanswered commands and abort stalled connections, and
 * a lost link restarts the scan for the last board.
 */
package com.calrerio.braneno.services;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;

import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.AppConstants;
import ble.command.BleCommandBuilder;
import app.db.MainDbDataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Runs as an IntentService whose worker thread is held by onHandleIntent, while GATT callbacks,
 * the executor, timers and receivers run on other threads. The fields below are plain instance or
 * static fields read and written from those threads; only commandsQueue and gattOperationsQueue
 * are guarded by synchronized blocks.
 */
public class BLEMessageDispatcherService extends IntentService {

    /**
     * Last transaction id handed out by nextTransactionId. It starts at -1 so the first id is 0,
     * and it wraps from 255 back to 0.
     */
    public static int currentTransactionId = -1;
    /**
     * Transaction id parsed from the bytes of the last successful data-in write. Every answer
     * handler compares the id in the board's reply with it, and nextTransactionId hands it out
     * again while resending is set.
     */
    public static int transactionOfMessageWhoseAnswerIsBeingWaited = -1;
    /**
     * Set to the awaited id once a matching answer has been handled; the answer timer compares its
     * captured id with this value to tell whether its transaction was answered before it expired.
     */
    public static int lastTransactionManaged = -1;
    /**
     * Static and public, so it is shared across instances; the ping runnable and each CommandTask
     * read it when they run, and every path that closes the link sets it to null.
     */
    public static BluetoothGatt mBluetoothGatt;
    /**
     * Connection state kept by this class. The queue checker sends only while it is
     * STATE_CONNECTED and the scan loop rescans only while it is STATE_DISCONNECTED, which is also
     * its default of 0.
     */
    private static int mConnectionState;
    /**
     * Each of the three timers is rebuilt on mHandler by its start method after the previous one
     * is cancelled, so at most one timer of each kind counts down.
     */
    private static CountDownTimer connectionErrorTimer;
    private static CountDownTimer deviceIsReadyTimer;
    private static CountDownTimer waitingForUARTAnswerTimer;
    /**
     * Answer timeout in milliseconds for spectrum and spectrum_kinetics, whose reply comes in
     * several chunks; other commands use timerExpiredFor. Each incomplete chunk restarts the
     * timer, so this bounds the silence between chunks rather than the whole transfer.
     */
    public static int SPECTRUM_TIMEOUT = 20000;
    // to understand if the command is being re-sent
    private static boolean resending;

    // GATT services and characteristics UUID
    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC = "00002a01-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor; enableNotifications writes
     * ENABLE_NOTIFICATION_VALUE to it on each characteristic it subscribes to.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * These constants must stay lower case: onCharacteristicChanged and onCharacteristicWrite
     * compare them with equals against UUID.toString(), which yields lower-case text, while
     * discovery uses equalsIgnoreCase.
     */
    public static String SSP_SERVICE = "4ab38b48-7074-4279-8912-941e256bcbd3";
    public static String SSP_SERVICE_DATA_IN_CHARACTERISTIC = "0000aa21-0000-1000-8000-00805f9b34fb";
    public static String SSP_SERVICE_DATA_OUT_CHARACTERISTIC = "0000aa22-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE = "d9356541-1163-4587-aa2e-d580df9f75e3";
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE = "0000aa01-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_HUMIDITY = "0000aa02-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL = "0000aa03-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_BATTERY = "0000aa04-0000-1000-8000-00805f9b34fb";
    /**
     * PING_WRITE is written directly by the ping runnable, outside the operation queue; PING_READ
     * notifications are decoded as hex and rebroadcast.
     */
    public static String STATUS_SERVICE_PING_WRITE = "0000aa05-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_PING_READ = "0000aa06-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE = "8001e6e3-1e61-4e36-be8d-2f2a08f251cf";
    /**
     * The host, Wi-Fi and BLE version characteristics are read together by the info command, and
     * their read callbacks combine the results through sendFirmwareVersions.
     */
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC = "0000aa11-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC = "0000aa12-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC = "0000aa13-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC = "0000aa10-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC = "0000aa14-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC = "0000aa15-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC = "0000aa16-0000-1000-8000-00805f9b34fb";

    /**
     * Count of board parameters. The reconnection path re-queues ids 0 to 56 for read or write,
     * and the LED-off answer queues writes of ids 54, 55 and 56.
     */
    public static int numberOfParameters = 57;

    // these two variables store the last read parameter value received from the board
    private int currentReadParameterId;
    /**
     * Filled by the read_parameters branch of onCharacteristicChanged just before processAnswer,
     * which copies both into the delivered intent and into the LastAnswer.
     */
    private String currentReadParameterValue;

    /**
     * Application context assigned in onStartCommand; receivers, processAnswer and LastAnswer send
     * local broadcasts through it, so they rely on the service having been started first.
     */
    private Context appContext;
    /**
     * Loaded at the top of onHandleIntent; holds the ping interval, the LED timestamp, the LED app
     * id and the address of the last connected board.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Target of every command write in executeCommand. It is set when discovery meets the data-in
     * characteristic and reset to null on each new connection, so a write queued before discovery
     * finds it is only logged.
     */
    private BluetoothGattCharacteristic sspDataIn;
    private BluetoothGattCharacteristic fwHost;
    private BluetoothGattCharacteristic fwWifi;
    private BluetoothGattCharacteristic fwBle;
    /**
     * Stored during discovery; while it is null the ping runnable keeps rescheduling itself
     * without writing anything.
     */
    private BluetoothGattCharacteristic pingWriteCharacteristic;
    /**
     * Update status characteristic; a successful write of the update control characteristic queues
     * a read of it.
     */
    private BluetoothGattCharacteristic fwHostAppStatus;
    private BluetoothGattCharacteristic fwHostAppUpdateControl;
    private BluetoothGattCharacteristic fwHostAppMacWiFiBle;
    // read by the device_monitor and thermo_monitor commands
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * thermo_monitor reads core then internal temperature through these references, and the
     * internal read's callback answers the command.
     */
    private BluetoothGattCharacteristic temperatureCoreCharacteristic;
    private BluetoothGattCharacteristic temperatureInternalCharacteristic;

    /**
     * volatile because onHandleIntent loops on it from the worker thread while the logout receiver
     * and onDestroy set it from another thread.
     */
    private volatile boolean stopService = false;
    /**
     * Guards the ping loop: startUsingBLE starts a loop only when it is false, and the running
     * loop stops rescheduling itself once it is false again.
     */
    private boolean pingStarted = false;
    /**
     * Next ping value, written as upper-case hex text and cycled 0 to 255: after 255 it goes back
     * to 0.
     */
    private int pingValue = 0;
    /**
     * Makes receiver registration in onHandleIntent and unregistration in onDestroy happen once
     * per running period.
     */
    private boolean serviceIsRunning = false;
    // commands waiting to be sent to the board
    private ArrayList<Command> commandsQueue = new ArrayList<>();
    // list that manages the async operations for each characteristic read/write etc.
    private ArrayList<CommandTask> asyncGattOperationsQueue = new ArrayList<>();
    /**
     * Set by the previous-device scan callback when the stored address is seen, so later results
     * and rescans are ignored. Cleared before every new search, and set true in onDestroy so a
     * scan still running cannot connect.
     */
    private boolean previousDeviceFound = false;
    /**
     * Bound to the looper of the main thread, where the service instance is created; the queue
     * checker, ping, scan stops, GATT connect and the three timers are posted here, so they run
     * one at a time.
     */
    final Handler mHandler = new Handler();

    /**
     * Last firmware version strings read from the board; empty until the first read, and an empty
     * value is never copied into AppConstants.
     */
    private String fwWifiVersion = "";
    private String fwHostVersion = "";
    private String fwBleVersion = "";
    /**
     * Formatted temperatures, either text such as "25.37" or the not-available string; a new
     * reading that is too short leaves the previous value in place.
     */
    private String coreTemperature = "";
    private String internalTemperature = "";
    /**
     * Battery percentage from AppConstants.toBatteryPercentage, updated only when the raw value
     * passes the range check in the read or notification path.
     */
    private String batteryPercentage = "";

    /**
     * While true, onConnectionStateChange returns at once, so callbacks still delivered by a
     * BluetoothGatt this class already closed are ignored; connectToGatt clears it right after a
     * new connectGatt.
     */
    private boolean closeGatt = false;

    // when the app starts scanning for a BLE device, it checks if it finds one five times. If not, it fires a broadcast message to tell the activity to let the user turn on the board.
    private int numberOfScans = 5;
    /**
     * Counts calls of scanBLEDevices(true) since the last connection; compared with numberOfScans
     * before the device-not-found broadcast is sent.
     */
    private int scans = 0;
    /**
     * Limits the device-not-found broadcast to one per run of failed scans; reset when a
     * connection is made.
     */
    private boolean bleDeviceNotFoundIntentFilterFired = false;

    /**
     * Poll period of the queue checker started in onHandleIntent, in milliseconds.
     */
    private long commandsQueueScanInterval = 500L;
    /**
     * Set by the queue checker when a command is taken; cleared by processAnswer,
     * sendMonitorAnswer, the spectrum size check, emptyCommandQueue and the paths that drop a
     * spectrum_kinetics. Answer handlers use its type to decide how to parse a notification.
     */
    private Command currentCommand = null; // to keep track of the currently performed operation

    /**
     * Answer timeout in milliseconds for non-spectrum commands. The CountDownTimers tick every
     * second, but only onFinish does any work.
     */
    private int timerExpiredFor = 6000;
    /**
     * Time in milliseconds for connectGatt to reach STATE_CONNECTED before the attempt is torn
     * down and the search restarts.
     */
    private int connectionErrorTimerExpiredFor = 40000;
    /**
     * Time in milliseconds after connecting for the first descriptor write to complete; otherwise
     * the link is dropped through manageDisconnection.
     */
    private int deviceIsReadyTimerExpiredFor = 20000;

    /**
     * These flags record whether each timer was started, so the stop methods call cancel only on a
     * timer that exists.
     */
    private boolean connectionErrorTimerStarted = false;
    private boolean deviceIsReadyTimerStarted = false;
    private boolean waitingForBLEAnswerTimerStarted = false;
    /**
     * Set when this class closes the link itself, on connection timeout or in disconnectGatt, so a
     * later DISCONNECTED callback does not run manageDisconnection again; cleared on the next
     * connection.
     */
    private boolean connectionAttemptAborted = false;

    // LEDs
    private boolean allLedsTurnedOn = false;

    /**
     * Timeouts counted for the current command: raised on each expiry, reset when a command is
     * taken without resending and again on connection.
     */
    private int numberOfTries = 0;

    /**
     * Copy of the last delivered answer; the NOTIFY_LAST_ANSWER_TO_COMMAND receiver replays it
     * once to the matching requestor and then clears it.
     */
    private LastAnswer lastAnswerToCommandReceived = null;

    // the list of descriptors to write before writing the characteristic to subscribe to notifications
    private List<BluetoothGattDescriptor> descriptors = new ArrayList<>();

    // true when the host, wi-fi and ble firmware versions have been read
    private boolean fwHostRead = false;
    private boolean fwWifiRead = false;
    private boolean fwBleRead = false;

    /**
     * Checked after the update control write succeeds: when true the firmware file is sent,
     * otherwise the process is logged as aborted. Update status E or F sets it to false.
     */
    private boolean isOTATurnedOn = false;
    // the current OTA status received from the board
    private String currentOTAStatusReceived = "";

    // to mark when the subscription for data out CCD is done
    private boolean subscribedToDataOutNotifications = false;

    /**
     * Mirror of the operations handed to the executor, in queue order; finishOperation pops its
     * head when the current operation ends, and the reset paths clear it.
     */
    final LinkedList<GattCommand> gattOperationsQueue = new LinkedList<>();
    /**
     * One worker thread runs the CommandTasks in submission order, so GATT operations start in the
     * order they were queued.
     */
    Executor executorQueue = Executors.newSingleThreadExecutor();
    /**
     * One fair permit. Each CommandTask takes it before touching the GATT, and finishOperation or
     * one of the permit-restoring loops gives it back, so each operation waits until the one
     * before has completed.
     */
    Semaphore operationsPermits = new Semaphore(1, true); // needed to emulate a synchronized block with a finally
    /**
     * Acquisitions minus releases, kept next to the semaphore; the restoring loops decide with
     * availablePermits instead.
     */
    int permits = 0;

    /**
     * Chooses the behaviour of the previous-device scan callback: true connects to the stored
     * address, false broadcasts every matching device. searchPreviouslyConnectedDevice sets it to
     * true.
     */
    private boolean usePreviouslyConnectedDevice = false;
    /**
     * Set by the disconnect and logout receivers so disconnectGatt does not restart the search;
     * cleared on the next connection.
     */
    private boolean userAskedToDisconnect = false;
    /**
     * Keeps the queue checker from sending while the link is not usable: set true on connect, drop
     * or abort, and set false only in startUsingBLE.
     */
    private boolean bleNotReady = false;
    /**
     * LED acknowledgements counted in the current series, for both on and off; reset when an LED
     * command with id 0 starts a fresh series, and on connection.
     */
    private int numberOfLedsTurnedOn = 0;

    // for the answers to spectrum
    private String spectrumReconstructed = "";
    /**
     * Chunks keyed by index in a TreeMap, so iteration yields them in ascending index order
     * whatever the arrival order; a repeated index overwrites the earlier chunk and does not raise
     * the count.
     */
    private Map<Integer, String> spectrumChunks = new TreeMap<>();

    /**
     * Path handed to NetworkCommUtils.sendFirmware after the update control write succeeds.
     */
    private String fwFilePathOnDisk = "";

    private int ble_connection_max_retries = 3;
    private int ble_connection_retries = 0;

    private String TAG = "BLEMessageDispatcherService";

    // broadcast receiver for scanning for BLE devices
    private BroadcastReceiver scanBLEDevicesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.error(TAG, "CALLING scanBLEDevices 3");
            // A single timed scan that only reports matching devices; unlike scanBLEDevices it
            // never connects and never schedules another round.
            scanForDevices();
        }
    };

    // broadcast receiver to connect to a specific BLE device
    private BroadcastReceiver connectToBLEDeviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The board comes as a Parcelable extra; without the extra getParcelableExtra returns
            // null and the log line throws before any connection starts.
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("BLE_INTENT_FILTER_DEVICE");
            FileLogger.debug(TAG, "BLETEST Connecting to " + bluetoothDevice.getName() + " ; " + bluetoothDevice.getAddress());
            connectToGatt(bluetoothDevice);
        }
    };

    // broadcast receiver for new commands coming from the activities
    private BroadcastReceiver newCommandsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The extras name the command, its parameters and who asked; the type must be
            // non-null, since it is compared with equals below.
            String type = intent.getStringExtra("NEW_COMMAND_TYPE");
            String requestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
            HashMap parameters = (HashMap) intent.getSerializableExtra("NEW_COMMAND_PARAMS");

            // Adds under the queue lock because the queue checker removes from the same list on
            // the handler thread.
            synchronized (commandsQueue) {
                // At most one spectrum_kinetics waits in the queue. Example: with [info,
                // spectrum_kinetics] queued, a new spectrum_kinetics is dropped and the queue
                // stays as it was. A kinetics command already taken as currentCommand does not
                // count.
                if (type.equals("spectrum_kinetics")){
                    boolean contains = false;
                    for (Command c: commandsQueue){
                        if (c.getType().equals("spectrum_kinetics")){
                            contains = true;
                            break;
                        }
                    }
                    if (!contains){
                        commandsQueue.add(new Command(type, parameters, requestor));
                        FileLogger.debug(TAG, "ADDING TO commandsQueue");
                        FileLogger.debug(TAG, "Received a new command (" + type + ") from " + requestor);
                    } else {
                        FileLogger.debug(TAG, "Received a new command (" + type + ") from " + requestor + ", but the queue already contains one, so it is ignored.");
                    }
                } else {
                    // Every other type is appended, duplicates included, and runs in arrival
                    // order.
                    commandsQueue.add(new Command(type, parameters, requestor));
                    FileLogger.debug(TAG, "ADDING TO commandsQueue");
                    FileLogger.debug(TAG, "BLETEST Received a new command (" + type + ") from " + requestor);
                }
            }
        }
    };

    // broadcast receiver to manage user asked to disconnect
    private BroadcastReceiver bleUserAskedToDisconnectBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug(TAG, "BLETEST Received a disconnect request");
            // The flag is set before disconnectGatt so that method skips its automatic rescan.
            userAskedToDisconnect = true;
            disconnectGatt();
        }
    };

    // broadcast receiver to manage user asked to disconnect because of a logout
    private BroadcastReceiver userLoggedOutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug(TAG, "BLETEST Received a disconnect request");
            // Same as a user disconnect; stopService then ends the loop in onHandleIntent and
            // stops the queue checker from rescheduling itself.
            userAskedToDisconnect = true;
            disconnectGatt();
            stopService = true;
        }
    };

    // broadcast receiver to empty the queue
    private BroadcastReceiver emptyCommandsQueueBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestor = intent.getStringExtra("EMPTY_QUEUE_REQUESTOR");
            FileLogger.debug(TAG, "BLETEST Received a request to empty the queue from " + requestor);
            // Drops pending work but keeps one queued LED-off command; see emptyCommandQueue.
            emptyCommandQueue();
        }
    };

    // broadcast receiver to keep track of the last answer to command received
    private BroadcastReceiver lastAnswerToCommandReceivedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestorOfGetLastAnswerToCommandReceived = intent.getStringExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR");
            // The stored answer goes only to the requestor of the command that produced it, and is
            // then cleared so it is delivered at most once; a request from anyone else leaves it
            // stored.
            if (lastAnswerToCommandReceived != null) {
                FileLogger.error(TAG, "SOCKET - Received a request to get notified for the last answer to command received from requestor " + requestorOfGetLastAnswerToCommandReceived);
                if (requestorOfGetLastAnswerToCommandReceived.equals(lastAnswerToCommandReceived.getRequestor())){
                    FileLogger.error(TAG, "SOCKET - Sending the last answer to command received to requestor " + requestorOfGetLastAnswerToCommandReceived + " and resetting lastAnswerToCommandReceived");
                    lastAnswerToCommandReceived.sendLastAnswer();
                    lastAnswerToCommandReceived = null;
                } else {
                    FileLogger.error(TAG, "SOCKET - Received a request to get notified for the last answer to command received from a requestor (" + requestorOfGetLastAnswerToCommandReceived + ") different than the command requestor (" + lastAnswerToCommandReceived.getRequestor() + "), so the request is ignored.");
                }

            } else {
                FileLogger.error(TAG, "SOCKET - Received a request to get notified for the last answer to command received but lastAnswerToCommandReceived is null");
            }
        }
    };

    // broadcast receiver to reset lastAnswerToCommandReceived
    private BroadcastReceiver resetLastAnswerToCommandReceivedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.error(TAG, "SOCKET - Received a request to reset the last answer to command received");
            lastAnswerToCommandReceived = null;
        }
    };

    /**
     * IntentService needs a name for its worker thread, the thread on which onHandleIntent runs.
     */
    public BLEMessageDispatcherService() {
        super("BLEMessageDispatcherService");
    }

    /**
     * True when the PROPERTY_WRITE bit is set in the characteristic's property mask.
     */
    public static boolean isWritable(BluetoothGattCharacteristic characteristic) {
        int charaProp = characteristic.getProperties();
        return (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    /**
     * Checked before each queued write and each ping: when this bit is set, the write type is
     * switched to WRITE_TYPE_NO_RESPONSE.
     */
    public static boolean isWriteWithoutResponse(BluetoothGattCharacteristic characteristic) {
        int charaProp = characteristic.getProperties();
        return ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0);
    }

    /**
     * Tears down after a lost or failed link and starts looking for the same board again. It is
     * called from GATT callbacks, the device-ready timer, the ping runnable, connectToGatt and
     * failed queued operations, so it can run on several threads.
     */
    private void manageDisconnection() {

        FileLogger.error(TAG, "BLETEST In manageDisconnection: disconnected from GATT server (userAskedToDisconnectBoolean = " + userAskedToDisconnect + ")");

        // With the database enabled, a report for the connected device group is stored on an
        // AsyncTask so the caller does not block on the insert.
        if (AppConstants.useDatabase) {
            final String groupOfDeviceUsedToConnect = AppConstants.getStringPreference(appContext, AppConstants.GROUP_OF_DEVICE_USED_TO_CONNECT);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    new MainDbDataSource(appContext).insertReport(groupOfDeviceUsedToConnect, AppConstants.DEVICE_REPORT);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                }

                @Override
                protected void onPreExecute() {
                }
            }.execute();
        }

        // State is reset before the close, so a DISCONNECTED callback still in flight finds
        // STATE_DISCONNECTED and does not run this method again.
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        AppConstants.connectedToDevice = false;
        pingStarted = false;
        subscribedToDataOutNotifications = false;

        // The object is closed and dropped; closeGatt then makes any callback it still delivers
        // return early.
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothGatt = null;
            closeGatt = true;
        }

        // Activities learn of the drop through this broadcast before the search restarts.
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // bleNotReady keeps the queue checker idle until a new connection finishes its
        // subscription, and clearing previousDeviceFound lets the scan callback connect again.
        bleNotReady = true;
        previousDeviceFound = false;
        searchPreviouslyConnectedDevice();
    }

    /**
     * Delivers the answer of currentCommand and closes it. The command is cleared first, then its
     * type picks the extras of the MESSAGE_DELIVERED broadcast and the LastAnswer kept for replay.
     * It ends by clearing busy and calling finishOperation, which returns the permit the data-in
     * write kept while waiting for this answer. A null currentCommand makes it do nothing.
     */
    private void processAnswer(String answer) {
        Command command = currentCommand;
        if (command != null) {
            String type = command.getType();
            String requestor = currentCommand.getRequestor();
            // Cleared before the broadcasts so a late notification for the same command finds no
            // current command and is ignored.
            currentCommand = null;

            // the answer is logged in chunks of 1000 characters
            int chunk = 0;
            // Loops answer.length()/1000 + 1 times. Example: 2500 characters log [0,1000),
            // [1000,2000) and [2000,2500); exactly 2000 characters also log a final empty string.
            while (chunk <= answer.length() / 1000) {
                int start = chunk * 1000;
                chunk++;
                int end = chunk * 1000;
                if (end > answer.length()) {
                    end = answer.length();
                }
                FileLogger.debug(TAG, answer.substring(start, end));
            }
            FileLogger.debug(TAG, "\n\n");

            if (type.equals("led_management_on")) {
                FileLogger.debug(TAG, "BLETEST All LEDs turned on (notifying requestor " + requestor + ")");
                allLedsTurnedOn = true;
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("led_management_off")) {
                // LED-off stores the time in preferences and then queues writes of the board
                // parameters that carry it.
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getString(R.string.timestamp_of_last_leds_turning_off), "" + currentTimeMillis);
                editor.apply();
                // the timestamp and the app id are stored in the last parameters of the board
                int firstTimestampParameter = numberOfParameters - 3;
                for (int parameterId = firstTimestampParameter; parameterId < firstTimestampParameter + 2; parameterId++) {
                    HashMap<String, String> param = new HashMap<>();
                    param.put("parameter_id", "" + parameterId);
                    // Each write is queued through NetworkCommUtils.broadcastNewCommand with this
                    // service's TAG as requestor.
                    NetworkCommUtils.broadcastNewCommand(appContext, "write_parameters", param, null, TAG);
                }
                HashMap<String, String> param = new HashMap<>();
                param.put("parameter_id", "" + (numberOfParameters - 1));
                NetworkCommUtils.broadcastNewCommand(appContext, "write_parameters", param, null, TAG);
                FileLogger.debug(TAG, "Updated timestamp of last LEDs turning OFF on the board to " + currentTimeMillis + " and App ID to " + sharedPreferences.getString(appContext.getResources().getString(R.string.app_that_managed_leds), ""));
                FileLogger.debug(TAG, "BLETEST All LEDs turned off (notifying requestor " + requestor + ")");
                allLedsTurnedOn = false;
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("spectrum")) {
                // A non-empty reference spectrum is parsed as comma-separated floats; a value that
                // is not a number throws NumberFormatException out of processAnswer.
                if (!"".equals(AppConstants.referenceSpectrum)) {
                    ArrayList<Float> referenceValues = new ArrayList<>();
                    String[] referenceValuesSplit = AppConstants.referenceSpectrum.split(",");
                    for (String referenceValue : referenceValuesSplit) {
                        referenceValues.add(Float.valueOf(Float.parseFloat(referenceValue)));
                    }
                    for (int i = 0; i < referenceValues.size(); i++) {
                        referenceValues.get(i).floatValue();
                    }
                    referenceValues.size();
                }
                // The rebuilt chunk values are hex text; they are delivered as decimal text in
                // READ_VALUES.
                String readValues = hexValuesToDecimal(answer);
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("READ_VALUES", readValues);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", readValues, "", "", "", -1, "", "");
            } else if (type.equals("spectrum_kinetics")) {
                String readValues = hexValuesToDecimal(answer);
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("READ_VALUES", readValues);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", readValues, "", "", "", -1, "", "");
            } else if (type.equals("thermo_control")) {
                FileLogger.debug(TAG, "Received answer to thermostation parameters setting");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("content", answer);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, answer, requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("thermo_monitor")) {
                FileLogger.debug(TAG, "Received thermostation monitoring answer");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("temperature1", coreTemperature);
                messageDeliveredIntent.putExtra("temperature2", internalTemperature);
                messageDeliveredIntent.putExtra("content", "");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, coreTemperature, internalTemperature, "", "", "", "", -1, "", "");
                // Each answer appends one line to a text file named after the timestamp first
                // used, creating the folder on first use.
                if (AppConstants.writeLogsToFile) {
                    File logsFolder = new File(AppConstants.logRootDir + AppConstants.logSubDir + AppConstants.logFolderName + "/");
                    if (!logsFolder.exists()) {
                        logsFolder.mkdirs();
                    }
                    if ("".equals(AppConstants.logFileName)) {
                        AppConstants.logFileName = AppConstants.timestamp();
                    }
                    try (Writer writer = new FileWriter(logsFolder + "/" + AppConstants.logFileName + ".txt", true)) {
                        // Only the second space-separated field of AppConstants.timestamp() starts
                        // the line.
                        writer.write("[" + AppConstants.timestamp().split(" ")[1] + "] sensor 1: " + coreTemperature + " ; sensor 2: " + internalTemperature + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (type.equals("info")) {
                FileLogger.debug(TAG, "Received firmware version");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("fw_host", fwHostVersion);
                messageDeliveredIntent.putExtra("fw_wifi", fwWifiVersion);
                messageDeliveredIntent.putExtra("fw_ble", fwBleVersion);
                messageDeliveredIntent.putExtra("content", "");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                // Empty versions leave the app-wide copies unchanged.
                if (!"".equals(fwHostVersion)) {
                    AppConstants.fwHostVersion = fwHostVersion;
                }
                if (!"".equals(fwWifiVersion)) {
                    AppConstants.fwWifiVersion = fwWifiVersion;
                }
                if (!"".equals(fwBleVersion)) {
                    AppConstants.fwBleVersion = fwBleVersion;
                }
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", fwHostVersion, fwWifiVersion, fwBleVersion, -1, "", "");
            } else if (type.equals("write_parameters")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("read_parameters")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                messageDeliveredIntent.putExtra("parameter_id", currentReadParameterId);
                messageDeliveredIntent.putExtra("parameter_value", currentReadParameterValue);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", currentReadParameterId, currentReadParameterValue, "");
            } else if (type.equals("switch_between_hamamatsu_and_280")) {
                FileLogger.debug(TAG, "Switched between Hamamatsu and 280");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("switched_status", answer);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, answer, requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("JSON_ERROR")) {
                FileLogger.error(TAG, "The board sent an error message: " + answer);
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", type);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_PARAMS", command.getParameters());
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "MESSAGE_TYPE_ERROR", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("device_monitor")) {
                FileLogger.debug(TAG, "Received battery status version");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                messageDeliveredIntent.putExtra("battery", batteryPercentage);
                messageDeliveredIntent.putExtra("content", "");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", batteryPercentage);
            }
            // busy is cleared before finishOperation returns the permit, so the queue checker can
            // take the next command on its next pass.
            NetworkCommUtils.busy = false;
            finishOperation();
        }
    }

    // converts a comma separated list of hex values into a comma separated list of decimal values
    private String hexValuesToDecimal(String hexValues) {
        // Each comma-separated field is parsed as a base-16 long. Example: "1A,FF,0" becomes
        // "26,255,0". An empty input or field throws NumberFormatException, as does a field above
        // 7FFFFFFFFFFFFFFF.
        String[] hexValuesSplit = hexValues.split(",");
        String decimalValues = "";
        for (int i = 0; i < hexValuesSplit.length; i++) {
            String decimalValue = "" + Long.parseLong(hexValuesSplit[i], 16);
            decimalValues = decimalValues + decimalValue;
            if (i < hexValuesSplit.length - 1) {
                decimalValues = decimalValues + ",";
            }
        }
        return decimalValues;
    }

    /**
     * A null characteristic is only logged, so nothing is queued for it and no read callback
     * follows.
     */
    private void queueCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null)
            enqueueOperation(new ReadCharacteristicCommand(characteristic));
        else
            FileLogger.error(TAG, "BLETEST The characteristic to be read is null!");
    }

    /**
     * Reads the first two bytes as a big-endian signed short. Example: bytes 09 E9 give 2537;
     * fewer than two bytes throw BufferUnderflowException.
     */
    private short readShortValue(BluetoothGattCharacteristic characteristic) {
        return ByteBuffer.wrap(characteristic.getValue()).getShort();
    }

    /**
     * Casts each byte to a char with no charset decoding, so ASCII text comes through unchanged
     * while bytes 0x80 and above become chars U+FF80 to U+FFFF through sign extension.
     */
    private String characteristicToString(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        char[] characteristicValueArray = new char[value.length];
        for (int i = 0; i < value.length; i++) {
            characteristicValueArray[i] = (char) value[i];
        }
        return new String(characteristicValueArray);
    }

    // a single scan that only notifies the devices found
    private void scanForDevices() {
        // The callback object is created once so the delayed stopLeScan stops the same scan this
        // call started.
        try {
            final BluetoothAdapter.LeScanCallback scanCallback = createScanCallback();
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            FileLogger.debug(TAG, "BLETEST Scanning for BLE devices...");
            Intent intent = new Intent("BLE_INTENT_FILTER");
            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_STARTED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // The stop is scheduled before the start, so the scan-complete broadcast comes 5 s
            // later even when the scan never started.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    FileLogger.error(TAG, "BLETEST BLE scan complete");
                    Intent i = new Intent("BLE_INTENT_FILTER");
                    i.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
            }, 5000L);
            int state = bluetoothAdapter.getState();
            if (state == BluetoothAdapter.STATE_ON) {
                if (!bluetoothAdapter.startLeScan(scanCallback)) {
                    FileLogger.error(TAG, "BLETEST startLeScan reported that the search for nearby BLE devices could not start");
                }
            } else if (state == BluetoothAdapter.STATE_OFF) {
                FileLogger.error(TAG, "BLETEST The BLE adapter is OFF. Trying to turn it on...");
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            FileLogger.error(TAG, "AN ERROR OCCURRED IN scanBLEDevices");
            e.printStackTrace();
        }
    }

    /**
     * Turns one queued command into GATT operations: most types write a BleCommandBuilder payload
     * to sspDataIn, while info and the two monitor types queue reads. Each known type sets
     * NetworkCommUtils.busy first, which keeps the queue checker from starting another command
     * until an answer path clears it; an unknown type queues nothing and leaves busy as it was.
     */
    private void executeCommand(Command command) {

        String type = command.getType();
        HashMap<String, String> parameters = command.getParameters();

        switch (type) {

            case "spectrum":

                NetworkCommUtils.busy = true;

                // Chunk state is reset so parts of an earlier spectrum cannot mix into this one.
                spectrumReconstructed = "";
                spectrumChunks.clear();
                byte data3[] = BleCommandBuilder.buildSpectrumCommand(this.getApplicationContext());
                queueCharacteristicWrite(sspDataIn, data3);

                break;

            case "thermo_control":

                NetworkCommUtils.busy = true;

                byte data5[] = BleCommandBuilder.buildThermoCommand(parameters);
                queueCharacteristicWrite(sspDataIn, data5);

                break;

            case "switch_between_hamamatsu_and_280":

                NetworkCommUtils.busy = true;

                // parameter_id picks the acknowledgement payload; a missing or non-numeric value
                // throws NumberFormatException here.
                byte data9[] = BleCommandBuilder.buildAcknowledgeCommand(Integer.parseInt(command.getParameters().get("parameter_id")));
                queueCharacteristicWrite(sspDataIn, data9);

                break;

            case "led_management_on":

                NetworkCommUtils.busy = true;

                String ledId = command.getParameters().get("parameter_id");

                // reset the number of LEDs turned on
                if (!resending) {
                    // Only a fresh series starting at LED 0 resets the count; a resent command
                    // keeps it, so acknowledgements already counted are kept. Example with
                    // ledCount 4: ids 0 to 3 are queued, id 0 resets the count to 0 and the fourth
                    // acknowledgement reaches 4.
                    if (Integer.parseInt(ledId) == 0) {
                        numberOfLedsTurnedOn = 0;
                    }
                }

                byte data1[] = BleCommandBuilder.buildLedCommand(Integer.parseInt(ledId));
                queueCharacteristicWrite(sspDataIn, data1);

                break;

            case "read_parameters":

                NetworkCommUtils.busy = true;
                String parameterId = command.getParameters().get("parameter_id");
                FileLogger.debug(TAG, "Reading parameter having id: " + parameterId);

                byte data6[] = BleCommandBuilder.buildReadParamCommand(Integer.parseInt(parameterId));
                queueCharacteristicWrite(sspDataIn, data6);

                break;

            case "write_parameters":

                NetworkCommUtils.busy = true;

                byte data7[] = BleCommandBuilder.buildWriteParamCommand(Integer.parseInt(command.getParameters().get("parameter_id")), this.getApplicationContext());
                queueCharacteristicWrite(sspDataIn, data7);

                break;

            case "info":

                FileLogger.debug(TAG, "SOCKET - READING FW VERSION CHARACTERISTICS...");
                NetworkCommUtils.busy = true;
                // The flags are reset so the three read callbacks, in any order, call
                // sendFirmwareVersions only after all three have completed during this command.
                fwHostRead = false;
                fwWifiRead = false;
                fwBleRead = false;
                queueCharacteristicRead(fwHost);
                queueCharacteristicRead(fwWifi);
                queueCharacteristicRead(fwBle);
                break;

            case "led_management_off":

                NetworkCommUtils.busy = true;

                String ledId2 = command.getParameters().get("parameter_id");

                // reset the number of LEDs turned off
                if (!resending) {
                    // LED-off shares numberOfLedsTurnedOn with LED-on, so a series of either kind
                    // counts from 0 when id 0 is sent fresh.
                    if (Integer.parseInt(ledId2) == 0) {
                        numberOfLedsTurnedOn = 0;
                    }
                }

                byte data2[] = BleCommandBuilder.buildLedOffCommand(Integer.parseInt(ledId2));
                queueCharacteristicWrite(sspDataIn, data2);

                break;

            case "spectrum_kinetics":

                NetworkCommUtils.busy = true;

                spectrumReconstructed = "";
                spectrumChunks.clear();
                byte data4[] = BleCommandBuilder.buildSpectrumCommand(this.getApplicationContext());
                queueCharacteristicWrite(sspDataIn, data4);

                break;

            // The battery and temperatures are read from their characteristics; the last read
            // delivers the answer (sendMonitorAnswer).
            case "device_monitor":

                NetworkCommUtils.busy = true;
                queueCharacteristicRead(batteryCharacteristic);

                break;

            case "thermo_monitor":

                NetworkCommUtils.busy = true;
                // Core is queued before internal; with one permit they complete in that order, and
                // the internal read's callback answers the command.
                queueCharacteristicRead(temperatureCoreCharacteristic);
                queueCharacteristicRead(temperatureInternalCharacteristic);

                break;

            default:
                break;
        }
    }

    /**
     * Opens the queue once the link is usable: cancels the device-ready timer, clears bleNotReady,
     * tells activities, and starts the ping loop the first time after a connection. It runs from
     * discovery or onDescriptorWrite, whichever finds both sspDataIn and the subscription, and can
     * run more than once per connection; the pingStarted guard keeps a single ping loop, while
     * START_USING_BLE is broadcast each time.
     */
    private void startUsingBLE() {
        stopDeviceReadyTimer();
        FileLogger.debug(TAG, "BLETEST The app can start using BLE");
        bleNotReady = false;
        Intent intent = new Intent("START_USING_BLE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        if (!pingStarted) {
            pingStarted = true;
            // the ping interval is stored as a hex number of seconds
            final int pingInterval = (int) Long.parseLong(sharedPreferences.getString(getString(R.string.internal_ping_interval_shared_pref), AppConstants.defaultInternalPingInterval), 16);
            Runnable pingRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop ends once pingStarted is cleared or the GATT object is gone,
                        // and is not rescheduled after that.
                        if (!pingStarted || mBluetoothGatt == null) {
                            return;
                        }
                        if (pingWriteCharacteristic != null) {
                            // The value goes out as upper-case hex text: 10 becomes "A" and 255
                            // becomes "FF".
                            byte[] bytes = String.format("%01X", Integer.valueOf(pingValue)).getBytes(StandardCharsets.UTF_8);
                            pingWriteCharacteristic.setValue(bytes);
                            if (isWriteWithoutResponse(pingWriteCharacteristic)) {
                                pingWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            try {
                                // Pings call writeCharacteristic directly, outside the operation
                                // queue and without taking the semaphore.
                                boolean written = mBluetoothGatt.writeCharacteristic(pingWriteCharacteristic);
                                if (!written) {
                                    FileLogger.error(TAG, "BLETEST PING failed: tried to write value " + pingValue + " - res = " + written);
                                } else {
                                    FileLogger.debug(TAG, "PING: writing value " + pingValue + " - res = " + written);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 5");
                                // An exception from the write is handled as a lost link.
                                manageDisconnection();
                            }
                            if (pingValue < 255) {
                                pingValue++;
                            } else {
                                pingValue = 0;
                            }
                        }
                        // Rescheduled only when this pass reaches this point; an exception caught
                        // by the outer catch ends the loop.
                        mHandler.postDelayed(this, pingInterval * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            mHandler.postDelayed(pingRunnable, pingInterval * 1000);
        }
    }

    /**
     * Starts the answer timeout for the write just sent. It is posted to mHandler because
     * CountDownTimer needs a looper on the thread that creates it, and CommandTask calls this from
     * the executor thread. No timer starts if currentCommand is already null when the post runs.
     */
    private void startWaitingForBleAnswerTimer() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (currentCommand != null) {

                    int timerTimeout = timerExpiredFor;

                    // Spectrum commands get SPECTRUM_TIMEOUT (20 s) instead of timerExpiredFor (6
                    // s).
                    if (currentCommand.getType().equals("spectrum") || currentCommand.getType().equals("spectrum_kinetics")) {
                        timerTimeout = SPECTRUM_TIMEOUT;
                    }

                    if (waitingForUARTAnswerTimer != null) {
                        waitingForUARTAnswerTimer.cancel();
                    }

                    waitingForUARTAnswerTimer = new CountDownTimer(timerTimeout, 1000L) {
                        // Captured when the timer is built, after the write has set the awaited
                        // id, so a later command cannot change which transaction this timer
                        // checks.
                        int transactionOfMessageToBeManaged = transactionOfMessageWhoseAnswerIsBeingWaited;

                        @Override
                        public void onFinish() {
                            // An answered transaction leaves lastTransactionManaged equal to the
                            // captured id, and the expiry does nothing. Example: id 5 is sent and
                            // no reply comes, lastTransactionManaged is still 4, so the command is
                            // queued again; while resending is set, nextTransactionId hands out 5
                            // again.
                            if (transactionOfMessageToBeManaged != lastTransactionManaged) {
                                FileLogger.error(TAG, "BLETEST Timer expired for transaction " + transactionOfMessageToBeManaged + ((currentCommand == null) ? " (currentCommand is null)" : " (currentCommand is not null)"));

                                // clearPendingTransaction sets resending to false, so resending
                                // has to be set true after it, as below; the opposite order would
                                // lose the flag.
                                clearPendingTransaction();
                                spectrumChunks.clear();
                                if (currentCommand != null) {
                                    numberOfTries++;
                                    resending = true;
                                    FileLogger.error(TAG, "BLETEST Resending command " + currentCommand.getType() + " (tried " + numberOfTries + " times) ...");

                                    try {
                                        if (gattOperationsQueue.size() > 0) {
                                            // The head of the operation mirror is the unanswered
                                            // write, dropped here because finishOperation was
                                            // never called for it.
                                            gattOperationsQueue.pop();
                                        }
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }
                                    // Pending tasks are flagged cancelled; a task already blocked
                                    // in acquireUninterruptibly is not stopped by the flag.
                                    for (CommandTask commandTask : asyncGattOperationsQueue) {
                                        commandTask.cancel();
                                    }
                                    asyncGattOperationsQueue.clear();

                                    // Resent commands go to the front of the queue; a
                                    // spectrum_kinetics is dropped instead and currentCommand is
                                    // cleared.
                                    if (!currentCommand.getType().equals("spectrum_kinetics")) {
                                        synchronized (commandsQueue) {
                                            commandsQueue.add(0, currentCommand);
                                        }
                                        FileLogger.debug(TAG, "BLETEST ADDING currentCommand TO commandsQueue after timer expired for transaction " + transactionOfMessageToBeManaged + " 1");
                                        FileLogger.error(TAG, "waitingForBLEAnswerTimer added " + currentCommand.getType() + " to the queue to be resent. Now commandsQueue.size() = " + commandsQueue.size());
                                    } else {
                                        currentCommand = null;
                                    }
                                } else {
                                    FileLogger.error(TAG, "BLETEST ERROR: currentCommand is null");
                                }
                                // The loop below releases permits until at least one is free,
                                // which returns the permit the unanswered write still holds.
                                NetworkCommUtils.busy = false;
                                // release the resource
                                while (operationsPermits.availablePermits() == 0) {
                                    operationsPermits.release();
                                    permits--;
                                }
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    };

                    waitingForUARTAnswerTimer.start();
                    waitingForBLEAnswerTimerStarted = true;
                }
            }
        });
    }

    /**
     * Limits a connection attempt to connectionErrorTimerExpiredFor: on expiry, a link that never
     * reached STATE_CONNECTED is closed and the search restarts. Posted to mHandler because
     * CountDownTimer needs a looper thread.
     */
    private void startConnectionErrorTimer() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (connectionErrorTimer != null) {
                    connectionErrorTimer.cancel();
                }

                connectionErrorTimer = new CountDownTimer(connectionErrorTimerExpiredFor, 1000L) {

                    @Override
                    public void onFinish() {

                        FileLogger.error(TAG, "BLETEST Timer expired for connection!");

                        stopConnectionTimer();

                        if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {

                            if (mBluetoothGatt != null) {
                                try {
                                    mBluetoothGatt.disconnect();
                                    mBluetoothGatt.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mBluetoothGatt = null;
                                closeGatt = true;
                            }
                            // connectionAttemptAborted keeps a late DISCONNECTED callback from
                            // running manageDisconnection as well.
                            connectionAttemptAborted = true;
                            pingStarted = false;
                            bleNotReady = true;
                            previousDeviceFound = false;
                            searchPreviouslyConnectedDevice(); // retry!

                        } else {
                            FileLogger.debug(TAG, "BLETEST Already connected to device.");
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };

                connectionErrorTimer.start();
                connectionErrorTimerStarted = true;
            }
        });
    }

    /**
     * Watches the subscription step: if no descriptor write completes within
     * deviceIsReadyTimerExpiredFor of connecting, the link is handled as lost.
     */
    private void startDeviceIsReadyTimer() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (deviceIsReadyTimer != null) {
                    deviceIsReadyTimer.cancel();
                }

                // if the subscription to the data out notifications is not done in time, the app disconnects
                deviceIsReadyTimer = new CountDownTimer(deviceIsReadyTimerExpiredFor, 1000L) {

                    @Override
                    public void onFinish() {

                        if (!subscribedToDataOutNotifications) {
                            FileLogger.error(TAG, "BLETEST Timer expired for device is ready!");

                            stopDeviceReadyTimer();
                            FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 1");
                            manageDisconnection();
                        } else {
                            FileLogger.error(TAG, "BLETEST Timer expired for device is ready, but the app is already subscribed to data out notification, so the event is ignored!");
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };

                deviceIsReadyTimer.start();
                deviceIsReadyTimerStarted = true;

                FileLogger.debug(TAG, "Timer started for device is ready");
            }
        });
    }

    /**
     * Ends the wait for an answer: drops the oldest task record, clears resending and stops the
     * answer timer. The task record is only removed, not cancelled.
     */
    private void clearPendingTransaction() {

        if (asyncGattOperationsQueue.size() > 0) {
            asyncGattOperationsQueue.remove(0);
        }
        resending = false;

        // The flag tells whether cancel is needed; the timer reference itself stays assigned.
        if (waitingForBLEAnswerTimerStarted) {
            waitingForUARTAnswerTimer.cancel();
            waitingForBLEAnswerTimerStarted = false;
        }
    }

    /**
     * Cancels only a timer that was started, so cancel is never called on a timer that was not
     * created.
     */
    private void stopConnectionTimer() {
        if (connectionErrorTimerStarted) {
            connectionErrorTimer.cancel();
            connectionErrorTimerStarted = false;
        }
    }

    private void stopDeviceReadyTimer() {
        if (deviceIsReadyTimerStarted) {
            deviceIsReadyTimer.cancel();
            deviceIsReadyTimerStarted = false;
        }
    }

    /**
     * Subscribes in two steps: setCharacteristicNotification enables local delivery, then the
     * descriptor write is queued so the board starts sending. If the local step fails, nothing is
     * queued and the failure is only logged.
     */
    private void enableNotifications(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, UUID uuid) {
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true))
            FileLogger.error(TAG, "BLETEST Notification request failed for characteristic " + uuid.toString());
        else {

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            queueDescriptorWrite(descriptor);
        }
    }

    /**
     * A null characteristic, such as sspDataIn before discovery, is logged and nothing is queued,
     * so no CommandTask runs and no answer timer starts for it.
     */
    private void queueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic != null)
            enqueueOperation(new WriteCharacteristicCommand(characteristic, data));
        else
            FileLogger.error(TAG, "BLETEST The characteristic to be written is null!");
    }

    private void queueDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor != null)
            enqueueOperation(new WriteDescriptorCommand(descriptor));
        else
            FileLogger.error(TAG, "BLETEST The descriptor to be written is null!");
    }

    /**
     * BLE_NEW_DATA_VALUE holds the decoded text and BLE_NEW_DATA_TYPE the characteristic UUID it
     * came from.
     */
    private void broadcastNewData(String type, String operation, String char_uuid, String value) {
        final Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", type);
        intent.putExtra("BLE_NEW_DATA_OPERATION", operation);
        intent.putExtra("BLE_NEW_DATA_TYPE", char_uuid);
        intent.putExtra("BLE_NEW_DATA_VALUE", value);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Starts a GATT connection on mHandler after telling activities: waits 500 ms, starts the
     * connection timer, calls connectGatt with autoConnect false and asks for high connection
     * priority. Any exception is handled as a lost link.
     */
    private void connectToGatt(final BluetoothDevice bluetoothDevice) {

        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_STARTING_TO_CONNECT_TO_DEVICE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    try {
                        // The 500 ms sleep runs on the handler thread and holds up its other
                        // posted work for that time.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    startConnectionErrorTimer();

                    // On SDK versions above 24 the LE transport is requested explicitly; older
                    // versions use the default transport.
                    if (Build.VERSION.SDK_INT > 24) {
                        mBluetoothGatt = bluetoothDevice.connectGatt(getApplicationContext(), false, createGattCallback(), BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = bluetoothDevice.connectGatt(getApplicationContext(), false, createGattCallback());
                    }
                    closeGatt = false;
                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                } catch (Exception e) {
                    FileLogger.error(TAG, "BLETEST AN ERROR OCCURRED IN connectToGATT");
                    e.printStackTrace();
                    FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 7");
                    manageDisconnection();
                }
            }
        });
    }

    // here all characteristics found are enabled to receive notifications
    private BluetoothGattCallback createGattCallback() {

        // Builds a new callback for each connection attempt; all GATT events of that connection
        // arrive here, outside the handler thread.
        try {

            return new BluetoothGattCallback() {

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Dispatches notifications by UUID string. Answers on data-out are parsed
                    // according to currentCommand's type and accepted only when their transaction
                    // matches the awaited one; status and firmware characteristics are decoded and
                    // rebroadcast whether or not a command is running.
                    String characteristicUUID = characteristic.getUuid().toString();
                    boolean isDataOut = characteristicUUID.equals(SSP_SERVICE_DATA_OUT_CHARACTERISTIC);
                    String otaStatusMessage = "";
                    if (isDataOut) {
                        String answer = characteristicToString(characteristic);
                        FileLogger.error(TAG, "RECEIVED: " + answer);
                        // An answer with no command in progress is logged nowhere further and
                        // dropped.
                        if (currentCommand != null) {
                            if (currentCommand.getType().equals("led_management_on")) {
                                // LED answers have the form "<Lxx>" with xx a hex transaction.
                                // Example: "<L0A>" becomes "L0A", has no dot, contains L, and
                                // yields transaction 10.
                                final String characteristicValue = answer.replace("<", "").replace(">", "");
                                String[] characteristicValueSplit = characteristicValue.split("\\.");
                                FileLogger.debug(TAG, "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);
                                if (characteristicValueSplit.length == 1) {
                                    if (characteristicValue.contains("L")) {
                                        int transaction = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("L", ""), 16);
                                        FileLogger.debug(TAG, "BLETEST Received answer to LED_ON. Message transaction: " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                        // A matching id both stops the answer timer and records
                                        // the transaction as managed, so the timer cannot resend
                                        // it.
                                        if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            clearPendingTransaction();
                                            lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                            numberOfLedsTurnedOn++;
                                            FileLogger.debug(TAG, "BLETEST Turned on " + numberOfLedsTurnedOn + " leds");
                                            // numberOfLedsTurnedOn counts the acknowledged LED
                                            // commands of the current series. Only the
                                            // acknowledgement that reaches
                                            // AppConstants.ledCount delivers the answer,
                                            // and it does so after a 1 s delay. Earlier
                                            // acknowledgements only release the permit and clear
                                            // busy so the next LED command can be sent.
                                            if (numberOfLedsTurnedOn == AppConstants.ledCount) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        processAnswer(characteristicValue);
                                                    }
                                                }, 1000L);
                                            } else {
                                                finishOperation();
                                                NetworkCommUtils.busy = false;
                                            }
                                        } else {
                                            FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }
                                    } else {
                                        FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is to manage LEDs, and the answer is " + characteristicValue);
                                    }
                                } else {
                                    FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is to manage LEDs, and the answer is " + characteristicValue);
                                }
                            } else if (currentCommand.getType().equals("led_management_off")) {
                                final String characteristicValue = answer.replace("<", "").replace(">", "");
                                String[] characteristicValueSplit = characteristicValue.split("\\.");
                                FileLogger.debug(TAG, "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);
                                if (characteristicValueSplit.length == 1) {
                                    if (characteristicValue.contains("L")) {
                                        // Same layout as the LED-on answer; the brackets are
                                        // already gone, so only the L is removed before the hex
                                        // parse.
                                        int transaction = Integer.parseInt(characteristicValue.replace("L", ""), 16);
                                        FileLogger.debug(TAG, "BLETEST Received answer to LED_OFF. Message transaction: " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                        if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            clearPendingTransaction();
                                            lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                            numberOfLedsTurnedOn++;
                                            FileLogger.debug(TAG, "BLETEST Turned off " + numberOfLedsTurnedOn + " leds");
                                            if (numberOfLedsTurnedOn == AppConstants.ledCount) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        processAnswer(characteristicValue);
                                                    }
                                                }, 1000L);
                                            } else {
                                                finishOperation();
                                                NetworkCommUtils.busy = false;
                                            }
                                        } else {
                                            FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }
                                    } else {
                                        FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is LED_MANAGEMENT_OFF, and the answer is " + characteristicValue);
                                    }
                                } else {
                                    FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is LED_MANAGEMENT_OFF, and the answer is " + characteristicValue);
                                }
                            } else if (currentCommand.getType().equals("thermo_control")) {
                                // Thermostat answers have the form "<Txx>". Example: "<T1F>" gives
                                // transaction 31, and "T1F" is passed to processAnswer as content.
                                String characteristicValue = answer.replace("<", "").replace(">", "");
                                if (characteristicValue.split("\\.").length == 1) {
                                    if (characteristicValue.contains("T")) {
                                        FileLogger.debug(TAG, "Received a thermostatation answer: " + characteristicValue);
                                        int transaction = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("T", ""), 16);
                                        FileLogger.debug(TAG, "BLETEST Received answer to THERMO_CONTROL. Message transaction: " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                        if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            clearPendingTransaction();
                                            lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                            processAnswer(characteristicValue);
                                        } else {
                                            FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }
                                    } else {
                                        FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is THERMOSTATATION_CONTROL, and the answer is " + characteristicValue);
                                    }
                                } else {
                                    FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is THERMOSTATATION_CONTROL, and the answer is " + characteristicValue);
                                }
                            } else if (!currentCommand.getType().equals("spectrum") && !currentCommand.getType().equals("spectrum_kinetics")) {
                                if (currentCommand.getType().equals("write_parameters")) {
                                    // Only the part before the first dot carries the transaction.
                                    // Example: "<W0C.1>" becomes "0C.1", then "0C", which is 12.
                                    int transaction = Integer.parseInt(answer.replace("<", "").replace(">", "").replace("W", "").split("\\.")[0], 16);
                                    FileLogger.debug(TAG, "BLETEST -------- Received answer to Write. Message transaction is " + transaction + " ; sent transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                    if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                        clearPendingTransaction();
                                        lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                        processAnswer(answer);
                                    } else {
                                        FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                    }
                                } else if (currentCommand.getType().equals("read_parameters")) {
                                    try {
                                        // The answer layout is first checked by
                                        // BleCommandBuilder.isValidReadAnswer. Any parse
                                        // error after that is caught and logged, and the answer
                                        // timer decides what happens next.
                                        if (BleCommandBuilder.isValidReadAnswer(answer)) {
                                            // Example: "<R05.1A, 42>" gives transaction 5,
                                            // parameter id 0x1A = 26 and value "42" once
                                            // whitespace is stripped.
                                            int transaction = Integer.parseInt(answer.split("\\.")[0].replace("<", "").replace("R", ""), 16);
                                            String parameter = answer.replace(answer.split("\\.")[0] + ".", "").replace(">", "");
                                            // Id and value are stored before the transaction
                                            // check, so an answer with a mismatched transaction
                                            // still overwrites them.
                                            currentReadParameterId = Integer.parseInt(parameter.split(",")[0], 16);
                                            currentReadParameterValue = parameter.split(",")[1].replaceAll("\\s+", "");
                                            FileLogger.debug(TAG, "BLETEST -------- Received answer to Read. Message transaction is " + transaction + " ; sent transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                            if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                clearPendingTransaction();
                                                lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                                FileLogger.debug(TAG, "-------- currentReadParameterId is " + currentReadParameterId + " ; currentReadParameterValue is " + currentReadParameterValue);
                                                processAnswer(answer);
                                            } else {
                                                FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            FileLogger.error(TAG, "BLETEST ................... The received parameter answer is not correct ...................");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FileLogger.error(TAG, "BLETEST ................... An error occurred while reading the parameters ...................");
                                    }
                                } else if (currentCommand.getType().equals("switch_between_hamamatsu_and_280")) {
                                    String characteristicValue = answer.replace("<", "").replace(">", "");
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");
                                    // Switch answers have the form "<Axx.status>". Example:
                                    // "<A07.1>" gives transaction 7 and hands "1" to
                                    // processAnswer.
                                    if (characteristicValueSplit.length == 2) {
                                        if (characteristicValueSplit[0].substring(0, 1).contains("A")) {
                                            FileLogger.debug(TAG, "Received a switch between Hamamatsu and 280 answer.");
                                            int transaction = Integer.parseInt(characteristicValueSplit[0].substring(1), 16);
                                            FileLogger.debug(TAG, "BLETEST Received answer to SWITCH_BETWEEN_HAMAMATSU_AND_280. Message transaction: " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                            if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                clearPendingTransaction();
                                                lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                                processAnswer(characteristicValueSplit[1]);
                                            } else {
                                                FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is SWITCH_BETWEEN_HAMAMATSU_AND_280, and the answer is " + characteristicValue);
                                        }
                                    } else {
                                        FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is SWITCH_BETWEEN_HAMAMATSU_AND_280, and the answer is " + characteristicValue);
                                    }
                                }
                            } else {
                                // the spectrum arrives in chunks: <TTCC...S..XX.values>
                                String characteristicValue = answer.replace("<", "").replace(">", "");
                                String[] characteristicValueSplit = characteristicValue.split("\\.");
                                if (characteristicValueSplit.length == 2) {
                                    // Header example "0301S05": total 3 from the first two
                                    // characters, chunk index 1 from the next two, transaction 5
                                    // from the last two; a header without S is rejected.
                                    String header = characteristicValueSplit[0];
                                    String chunkValues = characteristicValueSplit[1];
                                    if (header.contains("S")) {
                                        String totalChunksHex = header.substring(0, 2);
                                        String chunkIndexHex = header.substring(2, 4);
                                        int totalChunks = Integer.parseInt(totalChunksHex, 16);
                                        int chunkIndex = Integer.parseInt(chunkIndexHex, 16);
                                        int transaction = Integer.parseInt(header.substring(header.length() - 2, header.length()), 16);
                                        FileLogger.debug(TAG, "Received answer to " + currentCommand.getType() + " (received a chunk). Message transaction: " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);
                                        if (transaction == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            spectrumChunks.put(chunkIndex, chunkValues);
                                            FileLogger.debug(TAG, "-------- Tot. chunks: " + totalChunks + " ; current chunk: " + chunkIndex + " (spectrumChunks.size() = " + spectrumChunks.size() + ")");
                                            // A total of N means N+1 chunks, indexes 0 to N.
                                            // Example: total 3 completes when four distinct
                                            // indexes are stored.
                                            if (spectrumChunks.size() == totalChunks + 1) {
                                                clearPendingTransaction();
                                                lastTransactionManaged = transactionOfMessageWhoseAnswerIsBeingWaited;
                                                try {
                                                    Iterator<Map.Entry<Integer, String>> iterator = spectrumChunks.entrySet().iterator();
                                                    while (iterator.hasNext()) {
                                                        Map.Entry<Integer, String> entry = iterator.next();
                                                        // Chunks are joined in index order with a trailing
                                                        // comma, which the line after the loop trims.
                                                        spectrumReconstructed = spectrumReconstructed + entry.getValue() + ",";
                                                        iterator.remove();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                spectrumReconstructed = spectrumReconstructed.substring(0, spectrumReconstructed.length() - 1);
                                                spectrumChunks.clear();
                                                FileLogger.debug(TAG, "BLETEST ---------------- Spectrum rebuilt (size = " + spectrumReconstructed.split(",").length + ") : " + spectrumReconstructed);
                                                int spectrumSize = spectrumReconstructed.split(",").length;
                                                // A complete spectrum must hold count * 2 + 2
                                                // values. Example: a count of 3 expects 8 values.
                                                // Any other size is logged and the command ends
                                                // without an answer; processAnswer is not called.
                                                int expectedSpectrumSize = totalChunks * 2 + 2;
                                                if (spectrumSize == expectedSpectrumSize) {
                                                    processAnswer(spectrumReconstructed);
                                                } else {
                                                    FileLogger.error(TAG, "BLETEST Wrong size of spectrum: " + spectrumReconstructed.split(",").length + " instead of " + expectedSpectrumSize);
                                                    currentCommand = null;
                                                    NetworkCommUtils.busy = false;
                                                    finishOperation();
                                                }
                                            } else {
                                                // restart the timer waiting for the next chunk
                                                resending = false;
                                                // An incomplete spectrum restarts the answer timer
                                                // on every accepted chunk, so the timeout measures
                                                // the silence since the last chunk.
                                                if (waitingForBLEAnswerTimerStarted) {
                                                    waitingForUARTAnswerTimer.cancel();
                                                    waitingForBLEAnswerTimerStarted = false;
                                                }
                                                startWaitingForBleAnswerTimer();
                                            }
                                        } else {
                                            FileLogger.error(TAG, "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }
                                    } else {
                                        FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is SPECTRUM, and the answer is " + characteristicValue);
                                    }
                                } else {
                                    FileLogger.error(TAG, "BLETEST Received an answer not for the current command. The current command is SPECTRUM, and the answer is " + characteristicValue);
                                }
                            }
                        }
                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_BATTERY)) {
                        String battery_value = "" + characteristicToString(characteristic);
                        try {
                            // Battery text below 500 is converted by
                            // AppConstants.toBatteryPercentage and broadcast only when the result
                            // is at most 100; text that does not parse throws and is caught, so no
                            // broadcast follows.
                            if (Float.parseFloat(battery_value) < 500) {
                                batteryPercentage = AppConstants.toBatteryPercentage(battery_value);
                                if (Float.parseFloat(batteryPercentage) <= 100) {
                                    Intent deviceMonitorIntent = new Intent("MESSAGE_DELIVERED");
                                    deviceMonitorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor");
                                    deviceMonitorIntent.putExtra("battery", batteryPercentage);
                                    deviceMonitorIntent.putExtra("content", "");
                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(deviceMonitorIntent);
                                    FileLogger.error(TAG, "BLETEST NOTIFICATION RECEIVED: BATTERY " + battery_value);
                                } else {
                                    FileLogger.error(TAG, "NOTIFICATION RECEIVED: BATTERY (ignored since it is > 100) = " + battery_value);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL)) {
                        String internalTemperatureReceived = characteristicToString(characteristic);
                        // The raw values 9999 and 14649 map to the not-available string; text of
                        // four or more characters is split after its second character, so "2537"
                        // becomes "25.37"; shorter text keeps the previous value. The broadcast
                        // goes out in all three cases with both stored temperatures.
                        if (internalTemperatureReceived.equalsIgnoreCase("9999") || internalTemperatureReceived.equalsIgnoreCase("14649")) {
                            internalTemperature = getString(R.string.temperature_not_available);
                        } else if (internalTemperatureReceived.length() >= 4) {
                            internalTemperature = internalTemperatureReceived.substring(0, 2) + "." + internalTemperatureReceived.substring(2, 4);
                        }
                        Intent thermoMonitorIntent = new Intent("MESSAGE_DELIVERED");
                        thermoMonitorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                        thermoMonitorIntent.putExtra("temperature1", coreTemperature);
                        thermoMonitorIntent.putExtra("temperature2", internalTemperature);
                        thermoMonitorIntent.putExtra("content", "");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(thermoMonitorIntent);
                        FileLogger.error(TAG, "BLETEST NOTIFICATION RECEIVED: TEMPERATURE INTERNAL " + internalTemperatureReceived + " ; internalTemperature = " + internalTemperature);
                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_HUMIDITY)) {
                        String humidity = characteristicToString(characteristic);
                        // The text "999" is skipped; other text must parse as an integer to be
                        // rebroadcast.
                        if (!"999".equals(humidity)) {
                            try {
                                FileLogger.debug(TAG, "BLETEST NOTIFICATION RECEIVED: HUMIDITY " + Integer.parseInt(humidity) + "%");
                                broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_HUMIDITY, humidity);
                            } catch (Exception e) {
                                FileLogger.error(TAG, "An error occurred trying to retrieved the received humidity value: " + e.getMessage());
                            }
                        }
                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE)) {
                        String coreTemperatureReceived = characteristicToString(characteristic);
                        if (coreTemperatureReceived.equalsIgnoreCase("9999") || coreTemperatureReceived.equalsIgnoreCase("14649")) {
                            coreTemperature = getString(R.string.temperature_not_available);
                        } else if (coreTemperatureReceived.length() >= 4) {
                            coreTemperature = coreTemperatureReceived.substring(0, 2) + "." + coreTemperatureReceived.substring(2, 4);
                        }
                        Intent thermoMonitorIntent = new Intent("MESSAGE_DELIVERED");
                        thermoMonitorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                        thermoMonitorIntent.putExtra("temperature1", coreTemperature);
                        thermoMonitorIntent.putExtra("temperature2", internalTemperature);
                        thermoMonitorIntent.putExtra("content", "");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(thermoMonitorIntent);
                        FileLogger.error(TAG, "BLETEST NOTIFICATION RECEIVED: TEMPERATURE CORE " + coreTemperatureReceived + " ; coreTemperature = " + coreTemperature);
                    } else if (characteristicUUID.equals(STATUS_SERVICE_PING_READ)) {
                        String ping_read = characteristicToString(characteristic);
                        try {
                            // Ping echoes come back as hex text. Example: "1F" is rebroadcast as
                            // 31.
                            int pingReceived = Integer.parseInt(ping_read, 16);
                            FileLogger.debug(TAG, "BLETEST NOTIFICATION RECEIVED: PING " + pingReceived);
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_PING_READ, "" + pingReceived);
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred trying to retrieve the received ping value: " + e.getMessage());
                        }
                    } else if (characteristicUUID.equals(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC)) {
                        String otaStatus = characteristicToString(characteristic);
                        // Only a change of status is reported, so a repeated notification with the
                        // same text produces no broadcast.
                        if (!currentOTAStatusReceived.equalsIgnoreCase(otaStatus)) {
                            currentOTAStatusReceived = otaStatus;
                            if ("0".equalsIgnoreCase(otaStatus)) {
                                pingStarted = true;
                                otaStatusMessage = "SOCKET - Firmware updated successfully";
                            } else if ("A".equalsIgnoreCase(otaStatus)) {
                                otaStatusMessage = "SOCKET - Firmware uploaded successfully to the board";
                            } else if ("B".equalsIgnoreCase(otaStatus)) {
                                otaStatusMessage = "SOCKET - Firmware install in progress...";
                            } else if ("E".equalsIgnoreCase(otaStatus)) {
                                isOTATurnedOn = false;
                                otaStatusMessage = "SOCKET - Firmware install done";
                            } else if ("F".equalsIgnoreCase(otaStatus)) {
                                isOTATurnedOn = false;
                                otaStatusMessage = "SOCKET - An error occurred during the firmware update process";
                            } else {
                                // any other status is the upload progress in tenths
                                try {
                                    // Example: "5" is reported as 50%. Text that is not a number
                                    // leaves the message empty, and the status is still broadcast
                                    // below.
                                    otaStatusMessage = "SOCKET - Firmware uploading: " + Integer.parseInt(otaStatus) * 10 + "%";
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            FileLogger.debug(TAG, "SOCKET - *********************** Read FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + otaStatus + " (firmwareUpdateProcedureStarted = " + isOTATurnedOn + ")");
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, otaStatusMessage);
                            Intent intent = new Intent("BLE_INTENT_FILTER");
                            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
                            intent.putExtra("BLE_INTENT_FILTER_OTA_STATUS", otaStatus);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }

                // Every read completion, successful or not, ends with finishOperation so the queue
                // moves on. A failed status skips the value handling; a failed last read of a
                // monitor command still answers that command.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    try {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Local copies of the UUID constants; each branch parses one and compares
                        // it with characteristic.getUuid().
                        String genericAccessServiceDeviceNameCharacteristic = GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC;
                        String genericAccessServiceDeviceNameAppearanceCharacteristic = GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC;
                        String deviceInformationServiceManufacturerNameCharacteristic = DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC;
                        String deviceInformationServiceModelNumberCharacteristic = DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC;
                        String sspServiceDataOutCharacteristic = SSP_SERVICE_DATA_OUT_CHARACTERISTIC;
                        String sspServiceDataInCharacteristic = SSP_SERVICE_DATA_IN_CHARACTERISTIC;
                        // status service
                        String statusServiceDataOutBattery = STATUS_SERVICE_DATA_OUT_BATTERY;
                        String statusServiceDataOutHumidity = STATUS_SERVICE_DATA_OUT_HUMIDITY;
                        String statusServiceDataOutTemperatureCore = STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE;
                        String statusServiceDataOutTemperatureInternal = STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL;
                        // firmware service
                        String firmwareServiceDataOutHostAppChar = FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC;
                        String firmwareServiceDataOutWifiChar = FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC;
                        String firmwareServiceDataOutBleChar = FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC;
                        String firmwareServiceMacWiFiBleChar = FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC;
                        String firmwareServiceUpdatePackBleChar = FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC;
                        String firmwareServiceUpdateStatusBleChar = FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC;
                        String firmwareServiceUpdateControlBleChar = FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC;
                        // ping
                        String pingRead = STATUS_SERVICE_PING_READ;

                        if (UUID.fromString(genericAccessServiceDeviceNameCharacteristic).equals(characteristic.getUuid())) {

                            String deviceName = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC " + characteristic.getUuid() + " : " + deviceName);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", genericAccessServiceDeviceNameCharacteristic, deviceName);

                        } else if (UUID.fromString(genericAccessServiceDeviceNameAppearanceCharacteristic).equals(characteristic.getUuid())) {

                            // Appearance is read as a big-endian short from the first two bytes.
                            short deviceNameAppearance = readShortValue(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC " + characteristic.getUuid() + " : " + deviceNameAppearance);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", genericAccessServiceDeviceNameAppearanceCharacteristic, deviceNameAppearance + "");

                        } else if (UUID.fromString(deviceInformationServiceManufacturerNameCharacteristic).equals(characteristic.getUuid())) {

                            String manufacturerName = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC " + characteristic.getUuid() + " : " + manufacturerName);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", deviceInformationServiceManufacturerNameCharacteristic, manufacturerName);

                        } else if (UUID.fromString(deviceInformationServiceModelNumberCharacteristic).equals(characteristic.getUuid())) {

                            String hardwareModelNumberName = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC " + characteristic.getUuid() + " : " + hardwareModelNumberName);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", deviceInformationServiceModelNumberCharacteristic, hardwareModelNumberName);

                        } else if (UUID.fromString(sspServiceDataOutCharacteristic).equals(characteristic.getUuid())) {

                            String ssp_data_out = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read SSP_SERVICE_DATA_OUT_CHARACTERISTIC " + characteristic.getUuid() + " : " + ssp_data_out);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", sspServiceDataOutCharacteristic, ssp_data_out);

                        } else if (UUID.fromString(sspServiceDataInCharacteristic).equals(characteristic.getUuid())) {

                            String ssp_data_in = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read SSP_SERVICE_DATA_IN_CHARACTERISTIC " + characteristic.getUuid() + " : " + ssp_data_in);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", sspServiceDataInCharacteristic, ssp_data_in);

                        } else if (UUID.fromString(statusServiceDataOutBattery).equals(characteristic.getUuid())) {

                            String battery_value = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_BATTERY " + characteristic.getUuid() + " : " + battery_value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", statusServiceDataOutBattery, battery_value);

                            String batteryValueStr = "" + battery_value;

                            try {
                                if (Float.parseFloat(batteryValueStr) < 500){
                                    batteryPercentage = AppConstants.toBatteryPercentage(batteryValueStr);
                                    if (Float.parseFloat(batteryPercentage) <= 100) {
                                        Intent deviceMonitorIntent = new Intent("MESSAGE_DELIVERED");
                                        deviceMonitorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor");
                                        deviceMonitorIntent.putExtra("battery", batteryPercentage);
                                        deviceMonitorIntent.putExtra("content", "");
                                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(deviceMonitorIntent);
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            // The battery read is the only read device_monitor queues, so its
                            // completion answers that command.
                            if (currentCommand != null && currentCommand.getType().equals("device_monitor")) {
                                sendMonitorAnswer();
                            }

                        } else if (UUID.fromString(statusServiceDataOutHumidity).equals(characteristic.getUuid())) {

                            String humidity = characteristicToString(characteristic);

                            if (!"999".equals(humidity)) {
                                try {
                                    int intHumidity = Integer.parseInt(humidity);
                                    FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_HUMIDITY " + characteristic.getUuid() + " : " + intHumidity + "%");

                                    broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", statusServiceDataOutHumidity, humidity);
                                } catch (Exception e) {
                                    FileLogger.error(TAG, "BLETEST An error occurred trying to retrieved the received humidity value: " + e.getMessage());
                                }
                            }

                        } else if (UUID.fromString(statusServiceDataOutTemperatureCore).equals(characteristic.getUuid())) {

                            // The core temperature read is a big-endian short, whose decimal text
                            // is split as in the notification path. Example: 2537 becomes "25.37".
                            // Text shorter than four characters, such as "987", keeps the previous
                            // value.
                            short temperatureCore = readShortValue(characteristic);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", statusServiceDataOutTemperatureCore, temperatureCore + "");

                            String coreTemperatureReceived = temperatureCore + "";
                            if (coreTemperatureReceived.equalsIgnoreCase("9999") || coreTemperatureReceived.equalsIgnoreCase("14649")) {
                                coreTemperature = getString(R.string.temperature_not_available);
                            } else if (coreTemperatureReceived.length() >= 4) {
                                coreTemperature = coreTemperatureReceived.substring(0, 2) + "." + coreTemperatureReceived.substring(2, 4);
                            }

                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE " + characteristic.getUuid() + " : " + temperatureCore + " ; coreTemperature = " + coreTemperature);

                            Intent thermoMonitorIntent = new Intent("MESSAGE_DELIVERED");
                            thermoMonitorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                            thermoMonitorIntent.putExtra("temperature1", coreTemperature);
                            thermoMonitorIntent.putExtra("temperature2", internalTemperature);
                            thermoMonitorIntent.putExtra("content", "");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(thermoMonitorIntent);

                        } else if (UUID.fromString(statusServiceDataOutTemperatureInternal).equals(characteristic.getUuid())) {

                            // Decoded like the core temperature; this read comes last for
                            // thermo_monitor and so answers it.
                            short temperatureInternal = readShortValue(characteristic);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", statusServiceDataOutTemperatureInternal, temperatureInternal + "");

                            String internalTemperatureReceived = temperatureInternal + "";
                            if (internalTemperatureReceived.equalsIgnoreCase("9999") || internalTemperatureReceived.equalsIgnoreCase("14649")) {
                                internalTemperature = getString(R.string.temperature_not_available);
                            } else if (internalTemperatureReceived.length() >= 4) {
                                internalTemperature = internalTemperatureReceived.substring(0, 2) + "." + internalTemperatureReceived.substring(2, 4);
                            }

                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL " + characteristic.getUuid() + " : " + temperatureInternal + " : " + internalTemperature);

                            Intent thermoMonitorIntent = new Intent("MESSAGE_DELIVERED");
                            thermoMonitorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                            thermoMonitorIntent.putExtra("temperature1", coreTemperature);
                            thermoMonitorIntent.putExtra("temperature2", internalTemperature);
                            thermoMonitorIntent.putExtra("content", "");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(thermoMonitorIntent);
                            if (currentCommand != null && currentCommand.getType().equals("thermo_monitor")) {
                                sendMonitorAnswer();
                            }

                        } else if (UUID.fromString(firmwareServiceDataOutBleChar).equals(characteristic.getUuid())) {

                            // the firmware versions are sent once the host, wi-fi and ble versions have all been read
                            String fw_ble = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + fw_ble);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceDataOutBleChar, fw_ble);

                            fwBleVersion = fw_ble;

                            // The flag is set only while an info command is current, so the reads
                            // queued at discovery do not count toward an info answer.
                            if (currentCommand != null && currentCommand.getType().equals("info")) {
                                fwBleRead = true;
                                // Whichever of the three reads completes last calls
                                // sendFirmwareVersions.
                                if (fwHostRead && fwWifiRead && fwBleRead) {
                                    sendFirmwareVersions();
                                }
                            }

                        } else if (UUID.fromString(firmwareServiceDataOutHostAppChar).equals(characteristic.getUuid())) {

                            String fwHostValue = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC " + characteristic.getUuid() + " : " + fwHostValue);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceDataOutHostAppChar, fwHostValue);

                            fwHostVersion = fwHostValue;

                            if (currentCommand != null && currentCommand.getType().equals("info")) {
                                fwHostRead = true;
                                if (fwHostRead && fwWifiRead && fwBleRead) {
                                    sendFirmwareVersions();
                                }
                            }

                        } else if (UUID.fromString(firmwareServiceDataOutWifiChar).equals(characteristic.getUuid())) {

                            String fwWifiValue = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC " + characteristic.getUuid() + " : " + fwWifiValue);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceDataOutWifiChar, fwWifiValue);

                            fwWifiVersion = fwWifiValue;

                            if (currentCommand != null && currentCommand.getType().equals("info")) {
                                fwWifiRead = true;
                                if (fwHostRead && fwWifiRead && fwBleRead) {
                                    sendFirmwareVersions();
                                }
                            }

                        } else if (UUID.fromString(firmwareServiceMacWiFiBleChar).equals(characteristic.getUuid())) {

                            String macWifiBle = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. SOCKET Read FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + macWifiBle);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceMacWiFiBleChar, macWifiBle);

                        } else if (UUID.fromString(firmwareServiceUpdatePackBleChar).equals(characteristic.getUuid())) {

                            String appPacket = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + appPacket);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceUpdatePackBleChar, appPacket);

                        } else if (UUID.fromString(firmwareServiceUpdateStatusBleChar).equals(characteristic.getUuid())) {

                            String otaStatus = characteristicToString(characteristic);
                            FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + otaStatus);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceUpdateStatusBleChar, otaStatus);

                        } else if (UUID.fromString(firmwareServiceUpdateControlBleChar).equals(characteristic.getUuid())) {

                            String otaStatus = characteristicToString(characteristic);
                            FileLogger.debug(TAG, ".-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + otaStatus);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", firmwareServiceUpdateControlBleChar, otaStatus);

                        } else if (UUID.fromString(pingRead).equals(characteristic.getUuid())) {

                            String ping_read = characteristicToString(characteristic);
                            FileLogger.debug(TAG, ".-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_PING_READ " + characteristic.getUuid() + " : " + ping_read);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", pingRead, ping_read);

                        }
                    } else if (currentCommand != null && ((currentCommand.getType().equals("device_monitor") && UUID.fromString(STATUS_SERVICE_DATA_OUT_BATTERY).equals(characteristic.getUuid()))
                            || (currentCommand.getType().equals("thermo_monitor") && UUID.fromString(STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL).equals(characteristic.getUuid())))) {
                        // A failed battery or internal temperature read still answers its monitor
                        // command, with the values stored earlier.
                        sendMonitorAnswer();
                    }
                    } finally {
                    // Releases the read's permit even when the status was a failure or the
                    // value could not be read.
                    finishOperation();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Writes to the data-in characteristic end no operation here; their permit
                    // comes back when the answer is handled or the answer timer expires.
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                    switch (status) {

                        case BluetoothGatt.GATT_FAILURE:
                            FileLogger.error(TAG, "BLETEST [" + date + "] Characteristic " + characteristic.getUuid().toString() + " write failed due to generic gatt failure");
                            break;

                        case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                            FileLogger.error(TAG, "BLETEST [" + date + "] Characteristic " + characteristic.getUuid().toString() + " write failed since writing to such a characteristic is not permitted");
                            break;

                        case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                            FileLogger.error(TAG, "BLETEST [" + date + "] Characteristic " + characteristic.getUuid().toString() + " write failed due to invalid attribute length");
                            break;

                        case BluetoothGatt.GATT_INVALID_OFFSET:
                            FileLogger.error(TAG, "BLETEST [" + date + "] Characteristic " + characteristic.getUuid().toString() + " write failed due to invalid offset");
                            break;

                        case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                            FileLogger.error(TAG, "BLETEST [" + date + "] Characteristic " + characteristic.getUuid().toString() + " write failed since gatt requested is not supported");
                            break;

                        case BluetoothGatt.GATT_SUCCESS:
                            FileLogger.debug(TAG, "BLETEST [" + date + "] " + characteristic.getUuid().toString() + " characteristic written.");
                            // A successful update control write releases its own permit, queues a
                            // read of the update status and, when the update is on, sends the
                            // firmware file.
                            if (characteristic.getUuid().toString().equals(FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC)) {

                                finishOperation();
                                queueCharacteristicRead(fwHostAppStatus);
                                if (isOTATurnedOn) {
                                    FileLogger.debug(TAG, "SOCKET written FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC. Calling NetworkCommunicationUtils.sendFirmwareUpdateOnThread...");
                                    NetworkCommUtils.sendFirmware(getApplicationContext(), fwFilePathOnDisk, TAG);
                                } else {
                                    FileLogger.debug(TAG, "SOCKET written FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC. Process aborted");
                                }

                            }

                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    // Events from a GATT object this class already closed are ignored.
                    if (closeGatt) {
                        return;
                    }

                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        if (newState == BluetoothProfile.STATE_CONNECTED) {

                            // A second CONNECTED event while already connected does nothing.
                            if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                FileLogger.debug(TAG, "BLETEST Connected to GATT server.");

                                try {
                                    // This 1 s sleep blocks the callback thread before any setup
                                    // runs.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                scans = 0;
                                bleDeviceNotFoundIntentFilterFired = false;

                                startDeviceIsReadyTimer();

                                bleNotReady = true;
                                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                                AppConstants.connectedToDevice = true;

                                // Under the queue lock, every pending command and GATT operation
                                // from the old link is dropped; only the command in progress is
                                // carried over.
                                synchronized (commandsQueue) {
                                gattOperationsQueue.clear();
                                commandsQueue.clear();
                                for (CommandTask commandTask : asyncGattOperationsQueue) {
                                    commandTask.cancel();
                                }
                                asyncGattOperationsQueue.clear();

                                if (currentCommand != null) {
                                    resending = true;
                                    if (!currentCommand.getType().equals("spectrum_kinetics")) {
                                        FileLogger.error(TAG, "BLETEST There is an old command that will be now re-sent to the board: " + currentCommand.getType());
                                        // LED and parameter commands are reissued as whole series:
                                        // ledCount LED commands with ids from 0, or
                                        // numberOfParameters parameter commands with ids 0 to 56,
                                        // each through NetworkCommUtils.broadcastNewCommand with
                                        // the old requestor.
                                        if (currentCommand.getType().equals("led_management_on")){
                                            for (int i=0; i<AppConstants.ledCount; i++) {
                                                HashMap<String, String> param = new HashMap<String, String>();
                                                param.put("parameter_id", ""+i);
                                                NetworkCommUtils.broadcastNewCommand(appContext, "led_management_on", param, null, currentCommand.requestor);
                                            }
                                        }
                                        else if (currentCommand.getType().equals("led_management_off")){
                                            for (int i=0; i<AppConstants.ledCount; i++) {
                                                HashMap<String, String> param = new HashMap<String, String>();
                                                param.put("parameter_id", ""+i);
                                                NetworkCommUtils.broadcastNewCommand(appContext, "led_management_off", param, null, currentCommand.requestor);
                                            }
                                        }
                                        else if (currentCommand.getType().equals("read_parameters")){
                                            for (int i=0; i < numberOfParameters; i++) {
                                                HashMap<String, String> param = new HashMap<String, String>();
                                                param.put("parameter_id", ""+i);
                                                NetworkCommUtils.broadcastNewCommand(appContext, "read_parameters", param, null, currentCommand.requestor);
                                            }
                                        }
                                        else if (currentCommand.getType().equals("write_parameters")){
                                            for (int i=0; i < numberOfParameters; i++) {
                                                HashMap<String, String> param = new HashMap<String, String>();
                                                param.put("parameter_id", ""+i);
                                                NetworkCommUtils.broadcastNewCommand(appContext, "write_parameters", param, null, currentCommand.requestor);
                                            }
                                        } else {
                                            // Any other type goes back to the front of the queue
                                            // unchanged.
                                            commandsQueue.add(0, currentCommand);
                                            FileLogger.debug(TAG, "adding to commandsQueue");
                                        }
                                    } else {
                                        // An interrupted spectrum_kinetics is dropped together
                                        // with its chunks.
                                        currentCommand = null;
                                        spectrumChunks.clear();
                                    }
                                } else {
                                    resending = false;
                                }
                                }
                                // reset all single variables
                                subscribedToDataOutNotifications = false;
                                // sspDataIn is cleared so no command is written until discovery
                                // finds the characteristic on the new link.
                                sspDataIn = null;
                                userAskedToDisconnect = false;
                                spectrumReconstructed = "";
                                numberOfLedsTurnedOn = 0;
                                fwHostRead = false;
                                fwWifiRead = false;
                                fwBleRead = false;
                                numberOfTries = 0;
                                connectionAttemptAborted = false;

                                // clearPendingTransaction also sets resending to false and stops
                                // any answer timer left from the old link.
                                clearPendingTransaction();
                                FileLogger.error(TAG, "BLETEST Resetting all variables");
                                // add the resource to the max
                                while (operationsPermits.availablePermits() == 0) {
                                    operationsPermits.release();
                                    permits--;
                                }
                                // busy is cleared so the carried-over command can start once
                                // startUsingBLE opens the queue.
                                NetworkCommUtils.busy = false;

                                // Attempts to discover services after successful connection.
                                FileLogger.debug(TAG, "BLETEST Attempting to start service discovery: " + gatt.discoverServices());

                                // Discovery was started inside the log call above;
                                // onServicesDiscovered carries on the setup.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                                Intent intent = new Intent("BLE_INTENT_FILTER");
                                intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            }

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                            // Runs manageDisconnection only for a link this class still thought
                            // open and did not close itself.
                            if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED && !connectionAttemptAborted) {
                                FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 6");
                                manageDisconnection();
                            }
                        }
                    } else {
                        // A non-success status on a connected link is handled as a drop, whatever
                        // newState says.
                        if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 15");
                            manageDisconnection();
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {

                    try {
                        // The 500 ms sleep runs on the callback thread before the next step.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    FileLogger.debug(TAG, "BLETEST .-.-.-.-.-.-.-.-.-.-. Descriptor " + descriptor.getUuid().toString() + " updated");
                    // When the list still has entries after removing this one, the next is written
                    // directly, outside the operation queue.
                    descriptors.remove(descriptor);
                    if (descriptors.size() > 0) {
                        gatt.writeDescriptor(descriptors.get(0));
                    }
                    // Any descriptor write completion, whatever its status, marks the subscription
                    // done, which also satisfies the device-ready timer.
                    subscribedToDataOutNotifications = true;
                    FileLogger.debug(TAG, "BLETEST subscribedToDataOutNotifications set to true");
                    if (sspDataIn != null) {
                        FileLogger.debug(TAG, "Calling startUsingBLE 2");
                        startUsingBLE();
                    } else {
                        FileLogger.error(TAG, "Not calling startUsingBLE because sspDataIn is null");
                    }

                    // Releases the permit of the WriteDescriptorCommand that produced this
                    // callback.
                    finishOperation();
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Walks every discovered service: known ones get their characteristics
                        // logged, stored and, where needed, queued for a first read and a
                        // notification subscription; unknown ones are only logged. The queued
                        // reads and descriptor writes then run one at a time in this order.
                        List<BluetoothGattService> services = gatt.getServices();
                        FileLogger.debug(TAG, "--- GATT services discovered:");
                        for (BluetoothGattService service : services) {

                            String serviceUUID = service.getUuid().toString();

                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                            FileLogger.debug(TAG, "-------- service UUID: " + serviceUUID);

                            if (characteristics.size() == 0) {
                                FileLogger.error(TAG, "-------- The service has no characteristics.");
                            } else {
                                if (serviceUUID.equalsIgnoreCase(GENERIC_ACCESS_SERVICE)) {
                                    FileLogger.debug(TAG, "-------- The service is the GENERIC_ACCESS_SERVICE");
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        String characteristicUUID = characteristic.getUuid().toString();
                                        String allowed_operations = "";
                                        if (isReadable(characteristic)) {
                                            allowed_operations += "READABLE ";
                                        }
                                        if (isWritable(characteristic)) {
                                            allowed_operations += "WRITABLE ";
                                        }
                                        if (isWriteWithoutResponse(characteristic)) {
                                            allowed_operations += "WRITABLE NO RESPONSE ";
                                        }
                                        if (isNotifiable(characteristic)) {
                                            allowed_operations += "NOTIFIABLE ";
                                        }

                                        FileLogger.debug(TAG, "------------ Characteristic UUID : " + characteristicUUID + "\n" +
                                                "------------------------ Properties: " + allowed_operations);

                                        // Device name and appearance are read once per connection
                                        // and rebroadcast by onCharacteristicRead.
                                        if (GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            queueCharacteristicRead(characteristic);
                                        } else if (GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            queueCharacteristicRead(characteristic);
                                        }
                                    }
                                } else if (serviceUUID.equalsIgnoreCase(DEVICE_INFORMATION_SERVICE)) {
                                    FileLogger.debug(TAG, "-------- The service is the DEVICE_INFORMATION_SERVICE");

                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        String characteristicUUID = characteristic.getUuid().toString();
                                        String allowed_operations = "";
                                        if (isReadable(characteristic)) {
                                            allowed_operations += "READABLE ";
                                        }
                                        if (isWritable(characteristic)) {
                                            allowed_operations += "WRITABLE ";
                                        }
                                        if (isWriteWithoutResponse(characteristic)) {
                                            allowed_operations += "WRITABLE NO RESPONSE ";
                                        }
                                        if (isNotifiable(characteristic)) {
                                            allowed_operations += "NOTIFIABLE ";
                                        }

                                        FileLogger.debug(TAG, "------------ Characteristic UUID : " + characteristicUUID + "\n" +
                                                "------------------------ Properties: " + allowed_operations);

                                        if (DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            queueCharacteristicRead(characteristic);
                                        } else if (DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            queueCharacteristicRead(characteristic);
                                        }
                                    }
                                } else if (serviceUUID.equalsIgnoreCase(SSP_SERVICE)) {
                                    FileLogger.debug(TAG, "-------- The service is the SSP_SERVICE");
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        String characteristicUUID = characteristic.getUuid().toString();
                                        String allowed_operations = "";
                                        if (isReadable(characteristic)) {
                                            allowed_operations += "READABLE ";
                                        }
                                        if (isWritable(characteristic)) {
                                            allowed_operations += "WRITABLE ";
                                        }
                                        if (isWriteWithoutResponse(characteristic)) {
                                            allowed_operations += "WRITABLE NO RESPONSE ";
                                        }
                                        if (isNotifiable(characteristic)) {
                                            allowed_operations += "NOTIFIABLE ";
                                        }

                                        FileLogger.debug(TAG, "------------ Characteristic UUID : " + characteristicUUID + "\n" +
                                                "------------------------ Properties: " + allowed_operations);

                                        if (SSP_SERVICE_DATA_OUT_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));

                                        } else if (SSP_SERVICE_DATA_IN_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            // If the subscription has already completed, both
                                            // conditions now hold and use of the link starts here;
                                            // otherwise onDescriptorWrite starts it.
                                            sspDataIn = characteristic;
                                            if (subscribedToDataOutNotifications) {
                                                FileLogger.debug(TAG, "Calling startUsingBLE 1");
                                                startUsingBLE();
                                            } else {
                                                FileLogger.error(TAG, "Not calling startUsingBLE because subscribedToDataOutNotifications is false");
                                            }
                                        }
                                    }
                                } else if (serviceUUID.equalsIgnoreCase(STATUS_SERVICE)) {
                                    FileLogger.debug(TAG, "-------- The service is the STATUS_SERVICE");
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        String characteristicUUID = characteristic.getUuid().toString();
                                        String allowed_operations = "";
                                        if (isReadable(characteristic)) {
                                            allowed_operations += "READABLE ";
                                        }
                                        if (isWritable(characteristic)) {
                                            allowed_operations += "WRITABLE ";
                                        }
                                        if (isWriteWithoutResponse(characteristic)) {
                                            allowed_operations += "WRITABLE NO RESPONSE ";
                                        }
                                        if (isNotifiable(characteristic)) {
                                            allowed_operations += "NOTIFIABLE ";
                                        }

                                        FileLogger.debug(TAG, "------------ Characteristic UUID : " + characteristicUUID + "\n" +
                                                "------------------------ Properties: " + allowed_operations);

                                        if (STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            temperatureCoreCharacteristic = characteristic;
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                        } else if (STATUS_SERVICE_DATA_OUT_HUMIDITY.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                        } else if (STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            temperatureInternalCharacteristic = characteristic;
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                        } else if (STATUS_SERVICE_DATA_OUT_BATTERY.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            batteryCharacteristic = characteristic;
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                        } else if (STATUS_SERVICE_PING_WRITE.equalsIgnoreCase(characteristicUUID)) {
                                            // The ping write target is only stored; the ping loop
                                            // writes it directly.
                                            pingWriteCharacteristic = characteristic;
                                        } else if (STATUS_SERVICE_PING_READ.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                        }
                                    }
                                } else if (serviceUUID.equalsIgnoreCase(FIRMWARE_SERVICE)) {
                                    FileLogger.debug(TAG, "-------- The service is the FIRMWARE_SERVICE");
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        String characteristicUUID = characteristic.getUuid().toString();
                                        String allowed_operations = "";
                                        if (isReadable(characteristic)) {
                                            allowed_operations += "READABLE ";
                                        }
                                        if (isWritable(characteristic)) {
                                            allowed_operations += "WRITABLE ";
                                        }
                                        if (isWriteWithoutResponse(characteristic)) {
                                            allowed_operations += "WRITABLE NO RESPONSE ";
                                        }
                                        if (isNotifiable(characteristic)) {
                                            allowed_operations += "NOTIFIABLE ";
                                        }

                                        FileLogger.debug(TAG, "------------ Characteristic UUID : " + characteristicUUID + "\n" +
                                                "------------------------ Properties: " + allowed_operations);

                                        if (FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            fwHost = characteristic;
                                            queueCharacteristicRead(characteristic);
                                        } else if (FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            fwWifi = characteristic;
                                            queueCharacteristicRead(characteristic);
                                        } else if (FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            // fwBle is stored but not read at discovery; the info
                                            // command reads it together with fwHost and fwWifi.
                                            fwBle = characteristic;
                                        } else if (FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            fwHostAppMacWiFiBle = characteristic;
                                        } else if (FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            queueCharacteristicRead(characteristic);
                                        } else if (FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            // read and enable notifications
                                            fwHostAppStatus = characteristic;
                                            queueCharacteristicRead(characteristic);
                                            enableNotifications(gatt, characteristic, UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
                                        } else if (FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                            fwHostAppUpdateControl = characteristic;
                                            queueCharacteristicRead(characteristic);
                                        }
                                    }
                                } else {
                                    FileLogger.error(TAG, "-------- The service is not managed by the app");
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        String characteristicUUID = characteristic.getUuid().toString();
                                        String allowed_operations = "";
                                        if (isReadable(characteristic)) {
                                            allowed_operations += "READABLE ";
                                        }
                                        if (isWritable(characteristic)) {
                                            allowed_operations += "WRITABLE ";
                                        }
                                        if (isWriteWithoutResponse(characteristic)) {
                                            allowed_operations += "WRITABLE NO RESPONSE ";
                                        }
                                        if (isNotifiable(characteristic)) {
                                            allowed_operations += "NOTIFIABLE ";
                                        }

                                        FileLogger.error(TAG, "------------ Characteristic UUID : " + characteristicUUID + "\n" +
                                                "------------------------ Properties: " + allowed_operations);
                                    }
                                }
                            }
                        }
                    } else {
                        FileLogger.debug(TAG, "onServicesDiscovered received status: " + status);
                    }
                }
            };

        } catch (Exception e) {
            FileLogger.error(TAG, "BLETEST AN ERROR OCCURRED IN createGattCallback");
            e.printStackTrace();
            return null;
        }
    }

    // sends the firmware versions once all of them have been read
    private void sendFirmwareVersions() {
        // Callers check that currentCommand is an info command, since its requestor is read below.
        // Unlike processAnswer it leaves currentCommand set and calls no finishOperation, because
        // each read callback already returned its permit.
        FileLogger.debug(TAG, "BLETEST ---------- Sending a firmware versions update.");
        Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
        messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
        messageDeliveredIntent.putExtra("fw_host", fwHostVersion);
        messageDeliveredIntent.putExtra("fw_wifi", fwWifiVersion);
        messageDeliveredIntent.putExtra("fw_ble", fwBleVersion);
        messageDeliveredIntent.putExtra("content", "");
        messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
        if (!("".equals(fwHostVersion))) {
            AppConstants.fwHostVersion = fwHostVersion;
        }
        if (!("".equals(fwWifiVersion))) {
            AppConstants.fwWifiVersion = fwWifiVersion;
        }
        if (!("".equals(fwBleVersion))) {
            AppConstants.fwBleVersion = fwBleVersion;
        }
        NetworkCommUtils.busy = false;
        clearPendingTransaction();
    }

    /**
     * Answers a device_monitor or thermo_monitor command once its reads are done, with the extras
     * of processAnswer. As for "info", each read callback already returned its permit, so only the
     * current command, busy and the pending transaction are cleared here.
     */
    private void sendMonitorAnswer() {
        // Callers check that currentCommand is non-null; any type other than device_monitor is
        // answered as thermo_monitor.
        String type = currentCommand.getType();
        String requestor = currentCommand.getRequestor();
        currentCommand = null;
        Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
        messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
        if (type.equals("device_monitor")) {
            messageDeliveredIntent.putExtra("battery", batteryPercentage);
            lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", batteryPercentage);
        } else {
            messageDeliveredIntent.putExtra("temperature1", coreTemperature);
            messageDeliveredIntent.putExtra("temperature2", internalTemperature);
            lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, coreTemperature, internalTemperature, "", "", "", "", -1, "", "");
        }
        messageDeliveredIntent.putExtra("content", "");
        messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
        NetworkCommUtils.busy = false;
        clearPendingTransaction();
    }

    private BluetoothAdapter.LeScanCallback createScanCallback() {
        // Reports each scan result whose name contains AppConstants.bleDeviceNamePrefix; a device
        // seen again is reported again, and unnamed devices are skipped.
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                FileLogger.debug(TAG, "LeScanCallback: found a BLE device " + device.getName() + " ; " + device.getAddress());
                if (device.getName() != null && device.getName().contains(AppConstants.bleDeviceNamePrefix)) {
                    Intent intent = new Intent("BLE_INTENT_FILTER");
                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND");
                    intent.putExtra("BLE_INTENT_FILTER_DEVICE", device);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        };
    }

    private BluetoothAdapter.LeScanCallback createPreviousDeviceScanCallback() {
        // Used by scanBLEDevices. Once previousDeviceFound is true every result is ignored. In
        // previous-device mode it connects to the first match whose address equals the stored one;
        // otherwise it reports matches like the plain scan callback.
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (!previousDeviceFound) {
                    FileLogger.debug(TAG, "LeScanCallback: found a BLE device " + device.getName() + " ; " + device.getAddress());
                    if (device.getName() != null && device.getName().contains(AppConstants.bleDeviceNamePrefix)) {
                        if (usePreviouslyConnectedDevice) {
                            if (device.getAddress().equals(sharedPreferences.getString(getString(R.string.last_connected_board_answer_shared_pref), ""))) {
                                FileLogger.debug(TAG, "Found the previously connected device. Trying to connect to it...");
                                // Set before connectToGatt so further results of this scan cannot
                                // start a second connection.
                                previousDeviceFound = true;
                                connectToGatt(device);
                            }
                        } else {
                            Intent intent = new Intent("BLE_INTENT_FILTER");
                            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND");
                            intent.putExtra("BLE_INTENT_FILTER_DEVICE", device);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            }
        };
    }

    /**
     * Closes the link at the app's request and does nothing without a GATT object. It marks the
     * attempt aborted and sets closeGatt so the resulting callbacks are ignored, tells activities,
     * and restarts the search unless the user asked for the disconnect.
     */
    private void disconnectGatt() {
        if (mBluetoothGatt != null) {

            AppConstants.connectedToDevice = false;
            pingStarted = false;
            bleNotReady = true;

            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mBluetoothGatt = null;

            closeGatt = true;
            connectionAttemptAborted = true;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

            FileLogger.debug(TAG, "BLETEST Disconnected from GATT server.");
            Intent intent = new Intent("BLE_INTENT_FILTER");
            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            if (!userAskedToDisconnect) {
                previousDeviceFound = false;
                searchPreviouslyConnectedDevice();
            }
        }
    }

    /**
     * Drops every queued command and GATT operation and the command in progress, keeping the first
     * queued LED-off command. Example: [spectrum, led_management_off id 0, led_management_off id
     * 1] leaves only id 0. It then restores a free permit and clears busy.
     */
    private void emptyCommandQueue(){

        // if LEDs are still turned on, the LEDs turning off command is kept
        Command ledsTurnedOffCommand = null;
        synchronized (commandsQueue) {
            for (Command c: commandsQueue) {
                if (c != null) {
                    if (c.getType().equals("led_management_off")) {
                        ledsTurnedOffCommand = c;
                        break;
                    }
                }
            }

            commandsQueue.clear();
        }
        gattOperationsQueue.clear();
        for (CommandTask commandTask : asyncGattOperationsQueue) {
            commandTask.cancel();
        }
        asyncGattOperationsQueue.clear();
        clearPendingTransaction();
        currentCommand = null;

        if (ledsTurnedOffCommand != null){
            synchronized (commandsQueue) {
                commandsQueue.add(ledsTurnedOffCommand);
            }
            FileLogger.debug(TAG, "BLETEST -------- The list contained a LED_MANAGEMENT_OFF that will be executed");
        }

        // add the resource to the max
        while (operationsPermits.availablePermits() == 0) {
            operationsPermits.release();
            permits--;
        }
        NetworkCommUtils.busy = false;

    }

    /**
     * Example: 254, 255, then 0; from the initial -1 the first id is 0. While resending it returns
     * the id still awaited instead, so the board sees the same transaction again.
     */
    public static int nextTransactionId() {

        if (resending) {
            // the same transaction id of the expired command
            currentTransactionId = transactionOfMessageWhoseAnswerIsBeingWaited;
        } else {
            ++currentTransactionId;
            if (currentTransactionId == 256) {
                currentTransactionId = 0;
            }
        }

        FileLogger.debug("BLEMessageDispatcherService", "Transaction computed: " + currentTransactionId);
        return currentTransactionId;
    }

    public static boolean isReadable(BluetoothGattCharacteristic characteristic) {
        int charaProp = characteristic.getProperties();
        return (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        int charaProp = characteristic.getProperties();
        return ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
    }

    /**
     * Queues one GATT operation: records it in gattOperationsQueue, wraps it in a CommandTask and
     * hands that to the single-thread executor. For writes it first checks that the transaction
     * characters of the payload are hex; if not, the exception reaches the caller and nothing is
     * queued.
     */
    public void enqueueOperation(GattCommand operation) {
        synchronized (gattOperationsQueue) {

            if (operation instanceof WriteCharacteristicCommand) {
                byte[] data = ((WriteCharacteristicCommand) operation).getData();
                char[] characteristicValueArray = new char[data.length];
                for (int i = 0; i < data.length; ++i)
                    characteristicValueArray[i] = (char) data[i];
                String characteristicValue = new String(characteristicValueArray);
                // Example: "<L0A>" becomes "L0A" and "0A" parses as 10. One-byte payloads skip the
                // check; a payload that is too short after removing the brackets throws
                // StringIndexOutOfBoundsException.
                if (characteristicValue.length() > 1) {
                    // the transaction id must be a valid hex number
                    Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").split("\\" + ".")[0].substring(1, 3), 16);
                }
            }

            gattOperationsQueue.add(operation);

            CommandTask asyncGattOperation = new CommandTask(operation);
            // execute runs before the task is recorded, so the task may already be running when it
            // is added; the record is used for cancel and by clearPendingTransaction.
            executorQueue.execute(asyncGattOperation);
            asyncGattOperationsQueue.add(asyncGattOperation);
        }
    }

    /**
     * Switches the scan callback to previous-device mode, so a found board is connected to rather
     * than reported.
     */
    public void searchPreviouslyConnectedDevice() {
        usePreviouslyConnectedDevice = true;
        FileLogger.error(TAG, "BLETEST CALLING scanBLEDevices 2");
        scanBLEDevices(true);
    }

    /**
     * One round of the reconnect search: a 5 s scan, a check 1 s after it stops, and another round
     * 5 s after that, repeated while the stored board is unseen and no link is up. Every call with
     * start true raises scans, even when the round is skipped.
     */
    public void scanBLEDevices(boolean start) {

        try {

            final BluetoothAdapter.LeScanCallback lesCallback = createPreviousDeviceScanCallback();
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (!start) {
                mBluetoothAdapter.stopLeScan(lesCallback);
            } else {
                scans++;
                // A round runs only when the board has not been found and no link is up; otherwise
                // the call changes nothing but scans.
                if (!previousDeviceFound && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    FileLogger.debug(TAG, "BLETEST Scanning for BLE devices...");
                    Intent intent = new Intent("BLE_INTENT_FILTER");
                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_STARTED");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    // Stops scanning after a predefined scan period.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBluetoothAdapter.stopLeScan(lesCallback);
                                FileLogger.error(TAG, "BLETEST BLE scan complete");
                                Intent i = new Intent("BLE_INTENT_FILTER");
                                i.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                                // Only the previous-device search schedules the check and the next
                                // round, so a plain scan ends after one round.
                                if (usePreviouslyConnectedDevice && mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileLogger.debug(TAG, "In scanBLEDevices previousDeviceFound = " + previousDeviceFound);
                                            if (!previousDeviceFound) {
                                                // the previous device was not found, so the search is restarted
                                                FileLogger.error(TAG, "Device previously connected not found. Restarting the search...");
                                                // Example: with numberOfScans 5, the check after the
                                                // fifth round sends the not-found broadcast once;
                                                // later rounds only log, until a connection resets
                                                // scans.
                                                if (scans >= numberOfScans) {
                                                    if (!bleDeviceNotFoundIntentFilterFired) {
                                                        FileLogger.debug(TAG, "BLE_INTENT_FILTER_DEVICE_NOT_FOUND fired!");
                                                        Intent i = new Intent("BLE_INTENT_FILTER");
                                                        i.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND");
                                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                                                        bleDeviceNotFoundIntentFilterFired = true;
                                                    } else {
                                                        FileLogger.debug(TAG, "BLE_INTENT_FILTER_DEVICE_NOT_FOUND already fired");
                                                    }
                                                } else {
                                                    FileLogger.debug(TAG, "The number of times the device has been re-searched is " + scans + " < " + numberOfScans + " so the BLE_INTENT_FILTER_DEVICE_NOT_FOUND is not fired");
                                                }
                                                FileLogger.error(TAG, "Calling scanBLEDevices 1");
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scanBLEDevices(true);
                                                    }
                                                }, 5000L); // look again after 5 sec
                                            }
                                        }
                                    }, 1000L); // hold on for a sec to see if a previous device has been found
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 5000L);

                    int state = mBluetoothAdapter.getState();

                    // With the adapter off only enable() is requested; the scheduled stop and
                    // retry still run, so a later round can start the scan.
                    if (state == BluetoothAdapter.STATE_ON) {

                        if (!mBluetoothAdapter.startLeScan(lesCallback)) {
                            FileLogger.error(TAG, "BLETEST startLeScan reported that the search for nearby BLE devices could not start");
                        }

                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        FileLogger.error(TAG, "BLETEST The BLE adapter is OFF. Trying to turn it on...");
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                }
            }

        } catch (Exception e) {
            FileLogger.error(TAG, "BLETEST AN ERROR OCCURRED IN scanBLEDevices");
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shuts down receivers, timers, the link and the executor. previousDeviceFound is set true so
     * a scan still running cannot connect, and closeGatt so late GATT callbacks are ignored.
     */
    @Override
    public void onDestroy() {
        FileLogger.debug(TAG, "TESTSERVICE: In BLEMessageDispatcherService onDestroy()");

        if (serviceIsRunning) {

            FileLogger.debug(TAG, "SOCKET - UNREGISTERING IN onDestroy()");
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newCommandsBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyCommandsQueueBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectToBLEDeviceBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(bleUserAskedToDisconnectBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(scanBLEDevicesBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userLoggedOutBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lastAnswerToCommandReceivedBroadcastReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resetLastAnswerToCommandReceivedBroadcastReceiver);

            serviceIsRunning = false;
        }

        stopService = true;
        pingStarted = false;
        previousDeviceFound = true;
        stopConnectionTimer();
        stopDeviceReadyTimer();
        closeGatt = true;
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothGatt = null;
        }
        ((ExecutorService) executorQueue).shutdownNow();
        // shutdownNow interrupts the executor thread, which acquireUninterruptibly ignores; this
        // extra permit lets a task blocked there finish.
        operationsPermits.release();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread: loads preferences, registers the receivers once,
     * starts the queue checker on mHandler and then stays in a loop until stopService, because
     * IntentService stops the service after onHandleIntent returns and no other intent is pending.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.debug(TAG, "TESTSERVICE: starting...");

        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        if (!serviceIsRunning) {

            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newCommandsBroadcastReceiver, new IntentFilter("NEW_COMMAND"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyCommandsQueueBroadcastReceiver, new IntentFilter("EMPTY_QUEUE"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectToBLEDeviceBroadcastReceiver, new IntentFilter("BLE_CONNECT_TO_DEVICE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(bleUserAskedToDisconnectBroadcastReceiver, new IntentFilter("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(scanBLEDevicesBroadcastReceiver, new IntentFilter("BLE_SCAN_FOR_DEVICES_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userLoggedOutBroadcastReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lastAnswerToCommandReceivedBroadcastReceiver, new IntentFilter("NOTIFY_LAST_ANSWER_TO_COMMAND"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resetLastAnswerToCommandReceivedBroadcastReceiver, new IntentFilter("RESET_LAST_ANSWER_TO_COMMAND"));

            serviceIsRunning = true;
        }

        Runnable commandsQueueChecker = new Runnable() {
            @Override
            public void run() {
                try {
                    // A command is taken only when a link is up, the link is ready, the queue is
                    // not empty and no command is busy.
                    if (mConnectionState == BluetoothProfile.STATE_CONNECTED && !bleNotReady && commandsQueue.size() > 0 && !NetworkCommUtils.busy) {

                        synchronized (commandsQueue) {
                            currentCommand = commandsQueue.remove(0);
                        }

                        // A fresh command resets the timeout count; a resent one keeps it.
                        if (!resending) {
                            FileLogger.debug(TAG, "Resetting trials to 0");
                            numberOfTries = 0;
                        } else {
                            FileLogger.debug(TAG, "BLETEST Resending " + currentCommand.getType() + " ...");
                        }

                        executeCommand(currentCommand);
                    }

                    // The checker reschedules itself every commandsQueueScanInterval until
                    // stopService; after an exception it reschedules regardless.
                    if (!stopService) {
                        mHandler.postDelayed(this, commandsQueueScanInterval);
                    }
                } catch (Exception exc) {
                    mHandler.postDelayed(this, commandsQueueScanInterval);
                }
            }
        };
        // The first check runs 2 s after the worker starts.
        mHandler.postDelayed(commandsQueueChecker, 2000L);

        // keeps onHandleIntent alive until the service is stopped
        while (!stopService) {
        }
    }

    /**
     * super.onStartCommand passes the intent to the worker thread, which calls onHandleIntent;
     * appContext is set right after.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        appContext = getApplicationContext();

        FileLogger.error(TAG, "CALLING scanBLEDevices 3");
        // This first search runs with usePreviouslyConnectedDevice false unless an earlier search
        // set it, so found boards are reported instead of connected to, and only one round runs.
        scanBLEDevices(true);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Marks the current GATT operation done: waits 50 ms, pops the head of gattOperationsQueue and
     * releases one permit so the executor can run the next operation. Semaphore.release adds a
     * permit whether or not one was taken, so it belongs once per executed operation.
     */
    protected void finishOperation() {

        try {
            // The 50 ms pause runs on the caller's thread, a GATT callback or the handler thread.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {

            if (gattOperationsQueue.size() > 0) {
                // Remove the operation from the head of the queue to indicate that the current operation is done
                gattOperationsQueue.pop();
            }

            // Release the lock
            operationsPermits.release();
            permits--;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An app request: a type string that executeCommand switches on, its string parameters
     * (parameter_id for LED, read, write and switch types) and the requestor echoed back in the
     * answer broadcast. The map is kept as passed.
     */
    class Command {
        private String type;
        private HashMap<String, String> parameters;
        private String requestor;

        public Command(String t, HashMap<String, String> params, String req) {
            this.type = t;
            this.parameters = params;
            this.requestor = req;
        }

        public String getType() {
            return this.type;
        }

        public HashMap<String, String> getParameters() {
            return this.parameters;
        }

        public String getRequestor(){ return this.requestor;}
    }

    /**
     * Snapshot of a delivered answer that holds only the fields its type uses, so sendLastAnswer
     * can rebuild the same MESSAGE_DELIVERED broadcast later.
     */
    private class LastAnswer {

        private String commandType;
        private String content;
        private String requestor;
        private String temperature1;
        private String temperature2;
        private String readValues;
        private String fwHost;
        private String fwWifi;
        private String fwBle;
        private int parameterId;
        private String parameterValue;
        private String battery;

        public LastAnswer(String commandType, String content, String requestor, String temperature1, String temperature2, String readValues, String fwHost, String fwWifi, String fwBle, int parameterId, String parameterValue, String battery){
            this.commandType = commandType;
            this.content = content;
            this.requestor = requestor;
            this.temperature1 = temperature1;
            this.temperature2 = temperature2;
            this.readValues = readValues;
            this.fwHost = fwHost;
            this.fwWifi = fwWifi;
            this.fwBle = fwBle;
            this.parameterId = parameterId;
            this.parameterValue = parameterValue;
            this.battery = battery;
        }

        public String getRequestor(){
            return this.requestor;
        }

        /**
         * Repeats the processAnswer broadcast for the stored type; the JSON_ERROR form leaves out
         * the command parameters, and an unknown type sends nothing.
         */
        public void sendLastAnswer(){
            if (commandType.equals("led_management_on")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("led_management_off")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("spectrum")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("READ_VALUES", readValues);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("spectrum_kinetics")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("READ_VALUES", readValues);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("thermo_control")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("content", content);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("thermo_monitor")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("temperature1", temperature1);
                messageDeliveredIntent.putExtra("temperature2", temperature2);
                messageDeliveredIntent.putExtra("content", "");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("info")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("fw_host", fwHost);
                messageDeliveredIntent.putExtra("fw_wifi", fwWifi);
                messageDeliveredIntent.putExtra("fw_ble", fwBle);
                messageDeliveredIntent.putExtra("content", "");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("write_parameters")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("read_parameters")) {
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                messageDeliveredIntent.putExtra("parameter_id", parameterId);
                messageDeliveredIntent.putExtra("parameter_value", parameterValue);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("switch_between_hamamatsu_and_280")) {
                FileLogger.debug(TAG, "Switched between Hamamatsu and 280");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("switched_status", content);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("JSON_ERROR")) {
                FileLogger.error(TAG, "The board sent an error message: " + content);
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", commandType);
                // requestor of the command causing the error
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            } else if (commandType.equals("device_monitor")) {
                FileLogger.debug(TAG, "Received battery status version");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", commandType);
                messageDeliveredIntent.putExtra("battery", battery);
                messageDeliveredIntent.putExtra("content", "");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(messageDeliveredIntent);
            }
        }

    }

    /**
     * Runs one GATT operation on the executor thread. The cancelled flag is checked only before
     * the permit is taken; once waiting in acquireUninterruptibly, the task goes on to execute.
     * Writes start the answer timer right after being issued.
     */
    class CommandTask implements Runnable {

        boolean cancelled = false;
        GattCommand command;

        public CommandTask(GattCommand command) {
            this.command = command;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            GattCommand operation = this.command;

            // Writes repeat the transaction hex check, so a bad payload throws here, before the
            // permit is taken.
            if (operation instanceof WriteCharacteristicCommand) {
                byte[] data = ((WriteCharacteristicCommand) operation).getData();
                char[] characteristicValueArray = new char[data.length];
                for (int i = 0; i < data.length; ++i)
                    characteristicValueArray[i] = (char) data[i];
                String characteristicValue = new String(characteristicValueArray);
                if (characteristicValue.length() > 1) {
                    // the transaction id must be a valid hex number
                    Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").split("\\" + ".")[0].substring(1, 3), 16);
                }
            } else if (operation instanceof ReadCharacteristicCommand) {
                ((ReadCharacteristicCommand) operation).characteristic.getUuid().toString();
            } else if (operation instanceof WriteDescriptorCommand) {
                ((WriteDescriptorCommand) operation).descriptor.getUuid().toString();
            }

            if (!cancelled) {

                operationsPermits.acquireUninterruptibly();
                permits++;

                // mBluetoothGatt is read when the task runs, so an operation queued on one link
                // uses whatever object is current at that moment.
                command.execute2(mBluetoothGatt);

                if (command instanceof WriteCharacteristicCommand) {
                    startWaitingForBleAnswerTimer();
                }

            }
        }
    }

    /**
     * Writes a payload to a characteristic and records its transaction as the awaited one. After a
     * successful write the permit stays held until the answer is handled or the answer timer
     * expires.
     */
    public class WriteCharacteristicCommand extends GattCommand {

        private BluetoothGattCharacteristic characteristic;
        private byte[] data;

        public WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic, byte[] data) {
            super();
            this.characteristic = characteristic;
            this.data = data;
        }

        @Override
        public void execute2(BluetoothGatt gatt) {

            if (gatt != null) {
                characteristic.setValue(data);

                if (isWriteWithoutResponse(characteristic)) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }

                // gatt is the object passed in and mBluetoothGatt the current static; both must be
                // non-null for the write.
                if (mBluetoothGatt != null) {

                    // Up to five attempts in all, 500 ms apart, so about 2 s of waiting before
                    // giving up.
                    boolean res = gatt.writeCharacteristic(characteristic);
                    int i = 1;
                    while (!res) {
                        if (i >= 5) {
                            FileLogger.error(TAG, "BLETEST Error writing the characteristic. Already tried the max number of times");
                            break;
                        }
                        // Wait 500 ms
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        FileLogger.error(TAG, "BLETEST Error writing the characteristic. Trying again for the " + i + " time");
                        res = gatt.writeCharacteristic(characteristic);
                        i++;
                    }

                    // After five failed attempts the permit is released and the link is handled as
                    // lost.
                    if (!res) {

                        FileLogger.error(TAG, "Error writing characteristic");
                        finishOperation();
                        FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 2");
                        manageDisconnection();
                    } else {

                        char[] characteristicValueArray = new char[data.length];
                        for (int i2 = 0; i2 < data.length; ++i2)
                            characteristicValueArray[i2] = (char) data[i2];
                        String characteristicValue = new String(characteristicValueArray);

                        if (characteristicValue.length() > 1) {
                            // Example: payload "<L0A>" sets the awaited transaction to 10.
                            transactionOfMessageWhoseAnswerIsBeingWaited = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").split("\\" + ".")[0].substring(1, 3), 16);
                            FileLogger.error(TAG, "EXECUTING command = " + characteristicValue + " (type: WriteCharacteristicCommand) whose transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited + " ; transactionOfMessageWhoseAnswerIsBeingWaited = " + transactionOfMessageWhoseAnswerIsBeingWaited + " ; resending = " + resending);
                        }

                    }

                } else {
                    FileLogger.error(TAG, "BLETEST BLETEST Error writing characteristic");
                    finishOperation();
                    FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 13");
                    manageDisconnection();
                }
            }
        }

        public byte[] getData() {
            return data;
        }

    }

    /**
     * Issues a read with the same five-attempt retry; on success the permit is released by
     * onCharacteristicRead.
     */
    public class ReadCharacteristicCommand extends GattCommand {

        private BluetoothGattCharacteristic characteristic;

        public ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
            super();
            this.characteristic = characteristic;
        }

        @Override
        public void execute2(BluetoothGatt gatt) {

            if (gatt != null) {
                if (mBluetoothGatt != null) {
                    boolean res = gatt.readCharacteristic(characteristic);
                    int i = 1;
                    while (!res) {
                        if (i >= 5) {
                            FileLogger.error(TAG, "BLETEST Error reading the characteristic. Already tried the max number of times");
                            break;
                        }

                        // Wait 500 ms
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        FileLogger.error(TAG, "BLETEST Error reading the characteristic. Trying again for the " + i + " time");
                        res = gatt.readCharacteristic(characteristic);
                        i++;
                    }
                    if (!res) {
                        FileLogger.error(TAG, "Error reading characteristic");
                        finishOperation();
                        FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 9");
                        manageDisconnection();
                    }

                } else {
                    FileLogger.error(TAG, "BLETEST Error reading characteristic");
                    finishOperation();
                    FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 12");
                    manageDisconnection();
                }
            }
        }
    }

    /**
     * Writes the descriptor value queued by enableNotifications: waits 500 ms first, then tries up
     * to five times in all with 1 s between attempts. onDescriptorWrite releases the permit on
     * success.
     */
    public class WriteDescriptorCommand extends GattCommand {

        private BluetoothGattDescriptor descriptor;

        public WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
            super();
            this.descriptor = descriptor;
        }

        @Override
        public void execute2(BluetoothGatt gatt) {

            if (gatt != null) {

                if (mBluetoothGatt != null) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    boolean res = gatt.writeDescriptor(descriptor);
                    int i = 1;
                    while (!res) {
                        if (i >= 5) {
                            FileLogger.error(TAG, "BLETEST Error writing the descriptor. Already tried the max number of times");
                            break;
                        }

                        // Wait 500 ms
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        FileLogger.error(TAG, "BLETEST Error writing the descriptor. Trying again for the " + i + " time");

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        res = gatt.writeDescriptor(descriptor);
                        i++;
                    }
                    if (!res) {
                        FileLogger.error(TAG, "Error writing descriptor");
                        finishOperation();
                        FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 10");
                        manageDisconnection();
                    }

                } else {
                    FileLogger.error(TAG, "BLETEST Error writing descriptor");
                    finishOperation();
                    FileLogger.debug(TAG, "BLETEST Calling manageDisconnection 14");
                    manageDisconnection();
                }
            }
        }
    }

    // This class provides the abstraction for all the commands that will be passed from the queue to the execution
    public abstract class GattCommand {
        /**
         * execute2 starts one GATT request; the subclass or its callback has to end with
         * finishOperation so the next queued operation can take the permit.
         */
        public abstract void execute2(BluetoothGatt gatt);
    }
}
