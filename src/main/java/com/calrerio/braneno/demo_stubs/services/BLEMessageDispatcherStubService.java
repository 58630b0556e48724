/*
 * Simulates the BLE command dispatcher without a device: it answers queued commands with replies
 * built in code and broadcasts each result as a MESSAGE_DELIVERED intent. Local broadcasts add
 * commands, empty the queue, simulate connect, disconnect and logout, and request or reset the
 * last stored answer. onHandleIntent registers those receivers once and posts a poller that, every
 * retryDelayMs, takes the head of commandQueue when no start is in progress and
 * NetworkCommUtils.busy is clear, and runs it through executeCommand. executeCommand builds a
 * reply string and hands it to handleBoardAnswer, which clears currentCommand, broadcasts the
 * result, keeps a LastAnswer copy for redelivery and frees busy. The worker thread then spins
 * inside onHandleIntent until stopped is set.
 */
package com.calrerio.braneno.demo_stubs.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import ble.command.BleCommandBuilder;

/**
 * onHandleIntent runs on the IntentService worker thread, while the receivers run where
 * LocalBroadcastManager delivers them and the poller runs on the handler's looper; the fields
 * below are shared between them without locking, and only stopped is volatile.
 */
public class BLEMessageDispatcherStubService extends IntentService {
    /**
     * Set by onDestroy and by the logged-out receiver; volatile so the spin loop at the end of
     * onHandleIntent, on another thread, sees the change and returns, and so the poller's normal
     * path stops posting itself.
     */
    private volatile boolean stopped = false;
    /**
     * Guards registration: onHandleIntent registers only while it is false, and onDestroy
     * unregisters only while it is true, so neither happens twice.
     */
    private boolean receiversRegistered = false;
    /**
     * FIFO of waiting commands: receivers append at the end and the poller removes index 0.
     * emptyQueue may put one led_management_off back after clearing it.
     */
    private ArrayList<Command> commandQueue = new ArrayList<>();
    /**
     * Built with no explicit looper, so it posts to the looper of the thread that constructs the
     * service; the poller runnable runs there, not on the IntentService worker.
     */
    final Handler handler = new Handler();

    /**
     * Sent as-is in thermo_monitor answers and written to the log file; this class assigns only
     * the empty initial values to both temperatures.
     */
    private String temperature1 = "";
    private String temperature2 = "";
    /**
     * Interval between poller runs, also used as the delay after a run that threw.
     */
    private long retryDelayMs = 500;
    /**
     * Last id handed out by nextTransactionId; starting at -1 makes the first id 0. Static, so the
     * sequence carries on across service instances in the same process.
     */
    public static int transactionCounter = -1;
    /**
     * Returned by nextTransactionId in place of a new id while resending is true.
     */
    public static int resendTransactionId = -1;
    /**
     * Command taken by the poller and being answered; handleBoardAnswer acts only while it is
     * non-null and sets it back to null before broadcasting.
     */
    private Command currentCommand = null;
    /**
     * Cancelled by cancelTimer only when timerRunning is true.
     */
    private static CountDownTimer timeoutTimer;
    private int timeoutMs = 6000;
    private boolean waitingStart = false;
    /**
     * Loaded in onHandleIntent before the poller is posted; the led_management_off answer writes a
     * timestamp into it, so it must be set before such an answer is built.
     */
    SharedPreferences preferences;

    /**
     * Emptied together with the queue on connect and in emptyQueue.
     */
    final LinkedList<Object> pendingRequests = new LinkedList<>();
    /**
     * One permit with fair ordering. The connect receiver and emptyQueue release until a permit is
     * available again, so whoever holds it is freed when the state is reset.
     */
    Semaphore commandSemaphore = new Semaphore(1, true);
    /**
     * Goes down by one for each permit released by those reset loops.
     */
    int permitDebt = 0;

    /**
     * While true the poller dispatches nothing; the connect receiver sets it before resetting
     * state, and notifyBleReady clears it just before START_USING_BLE goes out.
     */
    private boolean bleStarting = false;

    /**
     * LED commands of the current run counted so far; an answer is built only when it equals
     * AppConstants.ledCount.
     */
    private int ledCount = 0;

    /**
     * The name is handed to IntentService, which uses it to name its worker thread.
     */
    public BLEMessageDispatcherStubService() {
        super("BLEMessageDispatcherService");
    }

    private Context context;
    private String requestorName = "BLEMessageDispatcherService";

    /**
     * Not bindable: clients talk to the service only through local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps the application context that handleBoardAnswer and LastAnswer.deliver broadcast with,
     * then reports a finished scan at once. super.onStartCommand queues the intent for
     * onHandleIntent, and START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        context = this.getApplicationContext();
        FileLogger.error("BLEMessageDispatcherStubService", "CALLING scanBLEDevices 3");
        scanForDevices(true);
        return START_STICKY;
    }

    /**
     * Performs no scan: it immediately broadcasts BLE_INTENT_FILTER with the scan-complete action,
     * so listeners go on as if a scan had ended. The argument is not read.
     */
    public void scanForDevices(boolean fromCommand) {
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Unregisters the seven receivers registered in onHandleIntent, then sets stopped so the
     * worker's loop ends and the poller's next normal run does not post itself again.
     */
    @Override
    public void onDestroy() {
        FileLogger.debug("BLEMessageDispatcherStubService", "TESTSERVICE: In BLEMessageDispatcherService onDestroy()");
        if (receiversRegistered) {
            FileLogger.debug("BLEMessageDispatcherStubService", "SOCKET - UNREGISTERING IN onDestroy()");
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newCommandReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyQueueReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(loggedOutReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lastAnswerRequestReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resetLastAnswerReceiver);
            receiversRegistered = false;
        }
        stopped = true;
        super.onDestroy();
    }

    /**
     * Clears resending, so the next transaction id is a fresh one and the next dispatched command
     * resets its trials; the timer is only cancelled when timerRunning says it was started.
     */
    private void cancelTimer() {
        resending = false;

        if (timerRunning) {
            timeoutTimer.cancel();
            timerRunning = false;
        }
    }

    /**
     * Simulated connect: resets all dispatcher state, then reports the device as connected and
     * ready at once.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the poller from dispatching until notifyBleReady clears it at the end of this
            // method.
            bleStarting = true;
            // Raised for other code; nothing in this class clears it.
            AppConstants.bleResetPending = true;

            // Drops every waiting command; unlike emptyQueue, no led_management_off is kept.
            pendingRequests.clear();
            commandQueue.clear();
            resending = false;

            ledCount = 0;
            // A new connection starts a fresh LED run and a fresh trial count.
            trialCount = 0;
            awaitingLedAnswer = false;
            cancelTimer();

            FileLogger.error("BLEMessageDispatcherStubService", "BLETEST Resetting all variables");

            // Release the semaphore in case it is locked
            while (commandSemaphore.availablePermits() == 0) {
                commandSemaphore.release();
                // One unit of permitDebt is paid back for each permit returned here.
                permitDebt--;
            }
            // Lets the poller dispatch again even if an answer was in progress when the connect
            // arrived.
            NetworkCommUtils.busy = false;
            // Connected is broadcast first; notifyBleReady then sends START_USING_BLE as the last
            // step.
            Intent connectedIntent = new Intent("BLE_INTENT_FILTER");
            connectedIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectedIntent);

            notifyBleReady();
        }
    };

    /**
     * Turns each NEW_COMMAND broadcast into a Command from its type, requestor and serialized
     * parameter map. The type extra must be present, since equals is called on it.
     */
    private BroadcastReceiver newCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("NEW_COMMAND_TYPE");
            String requestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
            // Unchecked raw map; Command treats it as String keys and values, and the LED, write
            // and read cases parse parameter_id from it.
            HashMap params = (HashMap) intent.getSerializableExtra("NEW_COMMAND_PARAMS");

            if (type.equals("spectrum_kinetics")) {
                // At most one kinetics command waits in the queue
                boolean alreadyQueued = false;
                // Only commands still waiting count; one the poller has already removed does not.
                // With a kinetics command queued, a second one is dropped, but once the poller has
                // taken the first, the next is accepted.
                for (Command queued : commandQueue) {
                    if (queued.getType().equals("spectrum_kinetics")) {
                        alreadyQueued = true;
                        break;
                    }
                }
                if (!alreadyQueued) {
                    commandQueue.add(new Command(type, params, requestor));
                    FileLogger.debug("BLEMessageDispatcherStubService", "ADDING TO commandsQueue");
                    FileLogger.debug("BLEMessageDispatcherStubService", "Received a new command (" + type + ") from " + requestor);
                    return;
                }
                FileLogger.debug("BLEMessageDispatcherStubService", "Received a new command (" + type + ") from " + requestor
                        + ", but the queue already contains one, so it is ignored.");
                return;
            }
            // Every other type is appended, duplicates included.
            commandQueue.add(new Command(type, params, requestor));
            FileLogger.debug("BLEMessageDispatcherStubService", "ADDING TO commandsQueue");
            FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST Received a new command (" + type + ") from " + requestor);
        }
    };

    /**
     * Simulated disconnect: reports the device as disconnected and leaves the queue and all state
     * unchanged.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST Received a disconnect request");
            Intent disconnectedIntent = new Intent("BLE_INTENT_FILTER");
            disconnectedIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disconnectedIntent);
        }
    };

    /**
     * Logout reports a disconnect the same way and also stops the worker loop and the poller.
     */
    private BroadcastReceiver loggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST Received a disconnect request");
            Intent disconnectedIntent = new Intent("BLE_INTENT_FILTER");
            disconnectedIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disconnectedIntent);
            // Ends onHandleIntent's spin loop; the receivers stay registered until onDestroy.
            stopped = true;
        }
    };

    /**
     * Empties the queue on request; the requestor extra is only logged.
     */
    private BroadcastReceiver emptyQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST Received a request to empty the queue from " + intent.getStringExtra("EMPTY_QUEUE_REQUESTOR"));
            emptyQueue();
        }
    };

    /**
     * Base for the parameter ids written after the LEDs go off: with 57 these are 54, 55 and 56.
     */
    public static int parameterBaseId = 57;

    /**
     * Set to 0 by the poller for each command that is not a resend, and by connect.
     */
    private int trialCount = 0;
    private boolean timerRunning = false;
    private boolean awaitingLedAnswer = false;
    /**
     * Static because the static nextTransactionId reads it; cancelTimer and connect clear it.
     * While true, ids repeat and an LED command with id 0 keeps the running count.
     */
    private static boolean resending = false;

    /**
     * One queued request: its type selects the case in executeCommand and handleBoardAnswer, and
     * its requestor is echoed in every broadcast so listeners can pick out their own answers.
     */
    class Command {
        private String type;
        private HashMap<String, String> params;
        private String requestor;

        /**
         * Keeps the map reference as given; it is null when the broadcast carried no parameters,
         * and the cases that read parameter_id then throw, which the poller catches.
         */
        public Command(String type, HashMap<String, String> params, String requestor) {
            this.type = type;
            this.params = params;
            this.requestor = requestor;
        }

        public String getType() {
            return type;
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public String getRequestor() {
            return requestor;
        }
    }

    /**
     * Only ever clears the flag; called from notifyBleReady.
     */
    private void clearWaitingStart() {
        if (waitingStart) {
            waitingStart = false;
        }
    }

    /**
     * Sent by the info and device_monitor branches of handleBoardAnswer and kept in LastAnswer.
     */
    private String wifiFirmwareVersion = "";
    private String hostFirmwareVersion = "";
    private String bleFirmwareVersion = "";
    private String batteryStatus = "";

    private LastAnswer lastAnswerToCommandReceived = null;  // reset once delivered
    /**
     * Redelivers the stored answer only to the requestor that issued the command, then forgets it,
     * so it goes out at most once. The requestor extra must be present when an answer is stored,
     * since equals is called on it.
     */
    private BroadcastReceiver lastAnswerRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestor = intent.getStringExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR");
            if (lastAnswerToCommandReceived != null) {
                FileLogger.error("BLEMessageDispatcherStubService", "SOCKET - Received a request to get notified for the last answer to command received from requestor " + requestor);
                if (requestor.equals(lastAnswerToCommandReceived.getRequestor())) {
                    FileLogger.error("BLEMessageDispatcherStubService", "SOCKET - Sending the last answer to command received to requestor " + requestor + " and resetting lastAnswerToCommandReceived");
                    lastAnswerToCommandReceived.deliver();
                    lastAnswerToCommandReceived = null;
                } else {
                    FileLogger.error("BLEMessageDispatcherStubService", "SOCKET - Received a request to get notified for "
                            + "the last answer to command received from a requestor (" + requestor + ") different than the command requestor ("
                            + lastAnswerToCommandReceived.getRequestor() + "), so the request is ignored.");
                }
            } else {
                FileLogger.error("BLEMessageDispatcherStubService", "SOCKET - Received a request to get notified for the last answer to command received but lastAnswerToCommandReceived is null");
            }
        }
    };

    /**
     * Drops the stored answer, so a later request finds nothing to redeliver.
     */
    private BroadcastReceiver resetLastAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.error("BLEMessageDispatcherStubService", "SOCKET - Received a request to reset the last answer to command received");
            lastAnswerToCommandReceived = null;
        }
    };

    /**
     * Runs one command. Each branch sets NetworkCommUtils.busy before answering, and
     * handleBoardAnswer clears it again at its end (the poller also clears it if the command
     * throws). The poller waits while busy is set.
     */
    private void executeCommand(Command command) {
        String type = command.getType();
        HashMap<String, String> params = command.getParams();
        String requestor = command.getRequestor();

        // A type without a case, such as thermo_monitor, device_monitor or JSON_ERROR, does
        // nothing here: no answer is built, busy is not touched, and currentCommand stays set
        // until the next dispatch replaces it.
        switch (type) {
            // LED commands come one per LED and only the last of a run answers. With
            // AppConstants.ledCount of 3 and ids 0, 1, 2, ledCount goes 1, 2, 3 and only the third
            // call builds a reply.
            case "led_management_on": {
                NetworkCommUtils.busy = true;
                String destinationIndex = params.get("parameter_id");
                // Id 0 starts a new run unless resending, when the count continues. parameter_id
                // must be a decimal integer or parseInt throws, which the poller catches.
                if (!resending && Integer.parseInt(destinationIndex) == 0) {
                    ledCount = 0;
                }
                ledCount++;
                if (ledCount == AppConstants.ledCount) {
                    // We have checked all LEDs. Now let's turn them on.
                    int transactionId = nextTransactionId();
                    // '<L' plus the id as two upper-case hex digits, so id 10 gives '<L0A>';
                    // handleBoardAnswer only logs this text.
                    handleBoardAnswer("<L" + String.format("%02X", transactionId) + ">");
                } else {
                    // Not the last LED yet: freeing busy lets the poller take the next LED
                    // command, and currentCommand is replaced by that dispatch.
                    NetworkCommUtils.busy = false;
                }
            }
            break;

            // Counted like turning on; its final reply makes handleBoardAnswer save the time and
            // queue three parameter writes.
            case "led_management_off": {
                NetworkCommUtils.busy = true;

                String destIndex = params.get("parameter_id");
                if (!resending && Integer.parseInt(destIndex) == 0) {
                    ledCount = 0;
                }
                ledCount++;
                if (ledCount == AppConstants.ledCount) {

                    int transactionId = nextTransactionId();
                    handleBoardAnswer("<L" + String.format("%02X", transactionId) + ">");
                } else {
                    NetworkCommUtils.busy = false;
                }
            }
            break;
            case "write_parameters": {
                NetworkCommUtils.busy = true;

                String destinationIndex = params.get("parameter_id");
                int transactionId = nextTransactionId();
                // '<W' plus the id in hex, '.00', a comma and a padded zero; id 26 gives '<W1A.00,
                // 0>'.
                handleBoardAnswer("<W" + String.format("%02X", transactionId) + "." + String.format("%02X", 0) + ",      0>");
            }
            break;
            case "spectrum": {
                NetworkCommUtils.busy = true;
                // handleBoardAnswer splits this list on commas and reads each field as
                // decimal.
                handleBoardAnswer("6996,7007,7005,6999,6981,6982,6978,6966,6971,6952,6944,6973,7001,7062,7189,7406,7705,7991,8231,8428,8607,8818,9076,9364,9552,9603,9543,9565,9898,10711,11782,12607,12979,12880,12617,12610,13010,13752,14546,15070,15167,14869,14338,13895,13747,13948,14545,15279,16052,16570,16752,16641,16397,16178,16124,16186,16296,16369,16357,16349,16238,16078,15832,15538,15239,14883,14561,14239,13956,13713,13516,13341,13223,13132,13051,12980,12896,12817,12685,12536,12345,12148,11935,11729,11520,11323,11199,11117,11060,11058,11143,11268,11464,11715,11967,12267,12557,12801,13011,13177,13289,13371,13442,13445,13465,13492,13505,13514,13556,13646,13762,13925,14186,14541,14977,15519,16123,16822,17573,18368,19151,20003,20882,21757,22674,23668,24710,25769,26872,27928,28976,29965,30843,31645,32333,32949,33447,33909,34392,34861,35350,35872,36339,36750,37085,37280,37352,37295,37118,36827,36537,36204,35920,35700,35511,35488,35384,35289,35107,34897,34601,34253,33935,33546,33193,32909,32682,32463,32259,32094,31956,31903,31896,32041,32355,32862,33515,34339,35282,36325,37425,38528,39597,40581,41416,41977,42258,42178,41727,40940,39875,38730,37547,36485,35675,35110,34896,35073,35528,36253,37266,38406,39619,40848,41966,42932,43666,44129,44278,44184,43866,43408,42865,42380,41989,41794,41812,42038,42405,42829,43206,43404,43291,42817,41913,40581,38902,36952,34793,32543,30225,27921,25656,23505,21445,19488,17729,16157,14729,13503,12460,11572,10844,10213,9710,9306,8958,8674,8423,8220,8071,7917,7782,7675,7580,7506");
            }
            break;
            // Same fixed readout as spectrum; only the type and the de-duplication in
            // newCommandReceiver differ.
            case "spectrum_kinetics": {
                NetworkCommUtils.busy = true;
                handleBoardAnswer("6996,7007,7005,6999,6981,6982,6978,6966,6971,6952,6944,6973,7001,7062,7189,7406,7705,7991,8231,8428,8607,8818,9076,9364,9552,9603,9543,9565,9898,10711,11782,12607,12979,12880,12617,12610,13010,13752,14546,15070,15167,14869,14338,13895,13747,13948,14545,15279,16052,16570,16752,16641,16397,16178,16124,16186,16296,16369,16357,16349,16238,16078,15832,15538,15239,14883,14561,14239,13956,13713,13516,13341,13223,13132,13051,12980,12896,12817,12685,12536,12345,12148,11935,11729,11520,11323,11199,11117,11060,11058,11143,11268,11464,11715,11967,12267,12557,12801,13011,13177,13289,13371,13442,13445,13465,13492,13505,13514,13556,13646,13762,13925,14186,14541,14977,15519,16123,16822,17573,18368,19151,20003,20882,21757,22674,23668,24710,25769,26872,27928,28976,29965,30843,31645,32333,32949,33447,33909,34392,34861,35350,35872,36339,36750,37085,37280,37352,37295,37118,36827,36537,36204,35920,35700,35511,35488,35384,35289,35107,34897,34601,34253,33935,33546,33193,32909,32682,32463,32259,32094,31956,31903,31896,32041,32355,32862,33515,34339,35282,36325,37425,38528,39597,40581,41416,41977,42258,42178,41727,40940,39875,38730,37547,36485,35675,35110,34896,35073,35528,36253,37266,38406,39619,40848,41966,42932,43666,44129,44278,44184,43866,43408,42865,42380,41989,41794,41812,42038,42405,42829,43206,43404,43291,42817,41913,40581,38902,36952,34793,32543,30225,27921,25656,23505,21445,19488,17729,16157,14729,13503,12460,11572,10844,10213,9710,9306,8958,8674,8423,8220,8071,7917,7782,7675,7580,7506");
            }
            break;
            case "thermo_control": {
                NetworkCommUtils.busy = true;
                int randomTransaction = nextTransactionId();
                // '<T' plus the id in hex; handleBoardAnswer forwards this text unchanged as
                // content.
                handleBoardAnswer("<T" + String.format("%02X", randomTransaction) + ">");
            }
            break;
            // Answers without handleBoardAnswer: the firmware extras are fixed placeholders,
            // currentCommand is not cleared and the stored LastAnswer, if any, is left as it was.
            case "info": {
                FileLogger.debug("BLEMessageDispatcherStubService", "SOCKET - READING FW VERSION CHARACTERISTICS...");
                NetworkCommUtils.busy = true;
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
                viewProductDetailsIntent.putExtra("fw_host", "test_no_device");
                viewProductDetailsIntent.putExtra("fw_wifi", "test_no_device");
                viewProductDetailsIntent.putExtra("fw_ble", "test_no_device");
                viewProductDetailsIntent.putExtra("content", "");
                // currentCommand is the command passed in, so this is the same requestor.
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
                // Cleared here because handleBoardAnswer, which would clear it, is not called.
                NetworkCommUtils.busy = false;
            }
            break;
            case "switch_between_hamamatsu_and_280": {
                NetworkCommUtils.busy = true;
                String parameterId = params.get("parameter_id");
                int randomTransaction = nextTransactionId();
                // '<A' plus the id in hex and '.0'; the whole string becomes switched_status.
                handleBoardAnswer("<A" + String.format("%02X", randomTransaction) + ".0>");
            }
            break;
            case "read_parameters": {
                NetworkCommUtils.busy = true;
                String destinationIndex = params.get("parameter_id");
                FileLogger.debug("BLEMessageDispatcherStubService", "Reading parameter having id: " + destinationIndex);
                int transactionId = nextTransactionId();
                // Same shape as the write answer, with the device id the board gives this
                // parameter (BleCommandBuilder's "<Rtt.PP>"). For example, id 5 gives "<R05.35,      0>".
                String deviceId = new String(BleCommandBuilder.buildReadParamCommand(Integer.parseInt(destinationIndex))).substring(5, 7);
                // handleBoardAnswer parses this back: the two characters after '.' become
                // parameter_id read as hex, and the trimmed text after the comma, '0', becomes the
                // value.
                handleBoardAnswer("<R" + String.format("%02X", transactionId) + "." + deviceId + ",      0>");
            }
            break;
        }
    }

    /**
     * Gives the id for the next reply: the stored resendTransactionId while resending, otherwise
     * the previous id plus one, with counted ids kept within 0 to 255 to fit the two hex digits
     * the replies use. Static and unsynchronized; executeCommand calls it on the poller's thread.
     */
    public static int nextTransactionId() {
        if (resending) {
            // The transaction id is kept when re-sending
            transactionCounter = resendTransactionId;
        } else {
            transactionCounter = transactionCounter + 1;
            // 255 + 1 = 256 becomes 0, so the id after 255 is 0.
            if (transactionCounter == 256) {
                transactionCounter = 0;
            }
        }
        FileLogger.debug("BLEMessageDispatcherStubService", "Transaction computed: " + transactionCounter);
        return transactionCounter;
    }

    /**
     * Turns a reply string into the MESSAGE_DELIVERED broadcast for the current command's type,
     * stores a LastAnswer holding the same data for redelivery, and frees busy. With no current
     * command it does nothing, busy included.
     */
    private void handleBoardAnswer(String answer) {
        if (currentCommand != null) {
            String type = currentCommand.getType();
            String requestor = currentCommand.getRequestor();
            // Cleared before broadcasting, so a second call for the same command finds nothing and
            // returns.
            currentCommand = null;

            FileLogger.debug("BLEMessageDispatcherStubService", "Received from the board an answer to a request from " + requestor + ":\n\n");

            // Log the answer in chunks of 1000 characters
            for (int k = 0; k <= answer.length() / 1000; k++) {
                int startInd = (k * 1000);
                // The end is capped at the length: 2500 characters log as 0-1000, 1000-2000 and
                // 2000-2500. A length that is an exact multiple of 1000 logs one empty chunk last.
                int endInd = (((k + 1) * 1000) > answer.length()) ? answer.length() : ((k + 1) * 1000);

                FileLogger.debug("BLEMessageDispatcherStubService", answer.substring(startInd, endInd));
            }

            FileLogger.debug("BLEMessageDispatcherStubService", "\n\n");

            // LED replies carry nothing listeners need, so only the type and requestor are sent.
            if (type.equals("led_management_on")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST All LEDs turned on (notifying requestor " + requestor + ")");
                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("led_management_off")) {
                // The time the LEDs went off is saved under the resource-named key before the
                // follow-up writes are queued.
                long currentTimestamp = System.currentTimeMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.timestamp_of_last_leds_turning_off), "" + currentTimestamp);
                editor.apply();

                // Queues write_parameters for parameterBaseId - 3 and - 2, then - 1 below: with 57
                // these are 54, 55 and 56. They go out through
                // NetworkCommUtils.broadcastNewCommand under this service's own requestorName.
                for (int i = (parameterBaseId - 3); i < (parameterBaseId - 3) + 2; i++) {
                    HashMap params = new HashMap();
                    params.put("parameter_id", "" + i);
                    NetworkCommUtils.broadcastNewCommand(context, "write_parameters", params, null, requestorName);
                }

                HashMap params = new HashMap();
                params.put("parameter_id", "" + (parameterBaseId - 1));
                NetworkCommUtils.broadcastNewCommand(context, "write_parameters", params, null, requestorName);

                // The app id logged here is read from preferences; this class does not write that
                // key.
                FileLogger.debug("BLEMessageDispatcherStubService", "Updated timestamp of last LEDs turning OFF on the board to "
                        + currentTimestamp + " and App ID to "
                        + preferences.getString(context.getResources().getString(R.string.app_that_managed_leds), ""));
                FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST All LEDs turned off (notifying requestor " + requestor + ")");
                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("spectrum")) {
                // The fixed spectrum of executeCommand is decimal; each field is re-joined as read.
                // A field that is not a number throws NumberFormatException, and then neither the
                // broadcast nor the stored answer happens.
                String[] readValuesByte = answer.split(",");
                String readValues = "";
                for (int i = 0; i < readValuesByte.length; i++) {
                    // Re-printing each field in base 10 drops leading zeros, so '007' becomes '7'.
                    String readValue = "" + Long.parseLong(readValuesByte[i], 10);
                    readValues += readValue;
                    if (i < readValuesByte.length - 1) {
                        readValues += ",";
                    }
                }

                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("READ_VALUES", readValues);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
                // readValues is kept so a later redelivery sends the same list.
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", readValues, "", "", "", -1, "", "");
            } else if (type.equals("spectrum_kinetics")) {
                // Parsed exactly as in the spectrum branch.
                String[] readValuesByte = answer.split(",");
                String readValues = "";
                for (int i = 0; i < readValuesByte.length; i++) {
                    String readValue = "" + Long.parseLong(readValuesByte[i], 10);
                    readValues += readValue;
                    if (i < readValuesByte.length - 1) {
                        readValues += ",";
                    }
                }

                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("READ_VALUES", readValues);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", readValues, "", "", "", -1, "", "");
            } else if (type.equals("thermo_control")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Received answer to thermostation parameters setting");
                Intent thermostationFragmentIntent = new Intent("MESSAGE_DELIVERED");
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                thermostationFragmentIntent.putExtra("content", answer);
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(thermostationFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, answer, requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("thermo_monitor")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Received thermostation monitoring answer");
                Intent thermostationFragmentIntent = new Intent("MESSAGE_DELIVERED");
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                thermostationFragmentIntent.putExtra("temperature1", temperature1);
                thermostationFragmentIntent.putExtra("temperature2", temperature2);
                thermostationFragmentIntent.putExtra("content", "");
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(thermostationFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, temperature1, temperature2, "", "", "", "", -1, "", "");

                if (AppConstants.writeLogsToFile) {
                    // The path is plain concatenation of the AppConstants log parts; mkdirs
                    // creates missing parents and its result is not checked.
                    File folder = new File(AppConstants.logRootDir + AppConstants.logSubDir + AppConstants.logFolderName + "/");

                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    // The file name is fixed on first use and reused afterwards, so every reading
                    // of a session lands in one file.
                    if ("".equals(AppConstants.logFileName)) {
                        AppConstants.logFileName = AppConstants.timestamp();
                    }

                    // Opened in append mode and closed by try-with-resources; an IOException only
                    // prints a stack trace, after the broadcast has already gone out.
                    try (FileWriter fw = new FileWriter(folder + "/" + AppConstants.logFileName + ".txt", true)) {
                        // Each line starts with the second space-separated token of
                        // AppConstants.timestamp().
                        fw.write("[" + (AppConstants.timestamp().split(" "))[1] + "] sensor 1: " + temperature1 + " ; sensor 2: " + temperature2 + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (type.equals("info")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Received firmware version");
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                viewProductDetailsIntent.putExtra("fw_host", hostFirmwareVersion);
                viewProductDetailsIntent.putExtra("fw_wifi", wifiFirmwareVersion);
                viewProductDetailsIntent.putExtra("fw_ble", bleFirmwareVersion);
                viewProductDetailsIntent.putExtra("content", "");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", hostFirmwareVersion, wifiFirmwareVersion, bleFirmwareVersion, -1, "", "");
            } else if (type.equals("write_parameters")) {
                // Write replies carry only type and requestor; the reply text is only logged.
                Intent writeParametersFragmentIntent = new Intent("MESSAGE_DELIVERED");
                writeParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                writeParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(writeParametersFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("read_parameters")) {
                Intent readParametersFragmentIntent = new Intent("MESSAGE_DELIVERED");
                readParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                readParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                // "id,value" after the first '.', as the board's read answer is parsed
                String[] parameter = answer.substring(answer.indexOf('.') + 1).replace(">", "").split(",");
                // For '<R05.35,      0>' the text after '.' is '35,      0>'; removing '>' and
                // splitting gives '35' and '      0', so parameter_id is 0x35 = 53 and the value
                // is '0'. A reply with no comma throws ArrayIndexOutOfBoundsException.
                readParametersFragmentIntent.putExtra("parameter_id", Integer.parseInt(parameter[0], 16));
                readParametersFragmentIntent.putExtra("parameter_value", parameter[1].trim());
                LocalBroadcastManager.getInstance(context).sendBroadcast(readParametersFragmentIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", Integer.parseInt(parameter[0], 16), parameter[1].trim(), "");
            } else if (type.equals("switch_between_hamamatsu_and_280")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Switched between Hamamatsu and 280");
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                viewProductDetailsIntent.putExtra("switched_status", answer);
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, answer, requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("JSON_ERROR")) {
                FileLogger.error("BLEMessageDispatcherStubService", "The board sent an error message: " + answer);
                Intent commandErrorIntent = new Intent("MESSAGE_DELIVERED");
                commandErrorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                commandErrorIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", type);
                commandErrorIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                commandErrorIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(commandErrorIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "MESSAGE_TYPE_ERROR", requestor, "", "", "", "", "", "", -1, "", "");
            } else if (type.equals("device_monitor")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Received battery status version");
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                viewProductDetailsIntent.putExtra("battery", batteryStatus);
                viewProductDetailsIntent.putExtra("content", "");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
                lastAnswerToCommandReceived = new LastAnswer(type, "", requestor, "", "", "", "", "", "", -1, "", batteryStatus);
            }

            // Reached for every type once a current command was present, including types with no
            // branch above, so the poller can dispatch again.
            NetworkCommUtils.busy = false;
        }
    }

    /**
     * Drops every waiting and current command except the first led_management_off found, so a
     * pending LEDs-off still runs; any later led_management_off is dropped. It also cancels the
     * timer and frees the semaphore and busy.
     */
    private void emptyQueue() {
        // A LED turning off command in the queue survives the emptying
        Command ledTurningOffCommand = null;
        for (Command c : commandQueue) {
            if (c != null && c.getType().equals("led_management_off")) {
                ledTurningOffCommand = c;
                break;
            }
        }

        // pendingRequests is emptied together with the queue.
        commandQueue.clear();
        pendingRequests.clear();
        cancelTimer();
        // A reply built after this point finds no current command and is ignored.
        currentCommand = null;

        if (ledTurningOffCommand != null) {
            // Put back as the only queued command, so the poller runs it next.
            commandQueue.add(ledTurningOffCommand);
            FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST -------- The list contained a LED_MANAGEMENT_OFF that will be executed");
        }

        // Release the semaphore in case it is locked
        while (commandSemaphore.availablePermits() == 0) {
            commandSemaphore.release();
            // The loop stops as soon as one permit is available; permitDebt drops by one per
            // release.
            permitDebt--;
        }

        // Frees the poller even if a reply was in progress.
        NetworkCommUtils.busy = false;
    }

    /**
     * Marks startup finished: clears waitingStart and bleStarting so the poller resumes
     * dispatching, then broadcasts START_USING_BLE.
     */
    private void notifyBleReady() {
        clearWaitingStart();
        FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST The app can start using BLE");
        bleStarting = false;

        // Tell listeners that BLE can be used
        Intent obdiiStartIntent = new Intent("START_USING_BLE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(obdiiStartIntent);
    }

    /**
     * Runs on the IntentService worker for each start intent: loads preferences, registers the
     * receivers if needed, posts the poller, then spins until stopped. IntentService handles
     * intents one at a time, so later start intents wait behind this call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.debug("BLEMessageDispatcherStubService", "TESTSERVICE: starting...");
        // Loaded before the poller is posted, so handleBoardAnswer can write to it.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Registers once per instance; the flag also makes onDestroy unregister only what was
        // registered.
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newCommandReceiver, new IntentFilter("NEW_COMMAND"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyQueueReceiver, new IntentFilter("EMPTY_QUEUE"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectReceiver, new IntentFilter("BLE_CONNECT_TO_DEVICE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disconnectReceiver, new IntentFilter("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(loggedOutReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lastAnswerRequestReceiver, new IntentFilter("NOTIFY_LAST_ANSWER_TO_COMMAND"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resetLastAnswerReceiver, new IntentFilter("RESET_LAST_ANSWER_TO_COMMAND"));
            receiversRegistered = true;
        }

        // Polls the command queue until the service is stopped
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Dispatches at most one command per run, and only when no startup is in
                    // progress, the queue is non-empty and the previous command has freed busy.
                    if (!bleStarting && commandQueue.size() > 0 && !NetworkCommUtils.busy) {
                        // Removed before running, so a command that throws is not retried.
                        currentCommand = commandQueue.remove(0);

                        if (!resending) {
                            // Trials are kept when re-sending
                            FileLogger.debug("BLEMessageDispatcherStubService", "Resetting trials to 0");
                            trialCount = 0;
                        } else {
                            FileLogger.debug("BLEMessageDispatcherStubService", "BLETEST Resending " + currentCommand.getType() + " ...");
                        }

                        // Runs synchronously on this thread, so its reply is broadcast before the
                        // next poll.
                        executeCommand(currentCommand);
                    }
                    // Posts itself again every retryDelayMs until stopped is set.
                    if (!stopped) {
                        handler.postDelayed(this, retryDelayMs);
                    }
                } catch (Exception e) {
                    FileLogger.error("BLEMessageDispatcherStubService", "Command could not be executed: " + e);
                    // Free the board so the next queued command can be dispatched.
                    currentCommand = null;
                    NetworkCommUtils.busy = false;
                    // This path posts again without checking stopped.
                    handler.postDelayed(this, retryDelayMs);
                }
            }
        };

        // The first poll comes 2 s after start; later ones follow every retryDelayMs.
        handler.postDelayed(r, 2000);

        // Busy-waits on the volatile stopped flag to keep onHandleIntent from returning; returning
        // would let IntentService stop the service once no intents remain.
        while (!stopped) {
        }
    }

    /**
     * Snapshot of one answer, with a field for everything any type's broadcast needs; fields a
     * type does not use hold empty strings and parameterId holds -1.
     */
    private class LastAnswer {
        private String type;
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

        /**
         * Argument order: type, content, requestor, two temperatures, readValues, three firmware
         * versions, parameter id and value, battery.
         */
        public LastAnswer(String type, String content, String requestor, String temperature1, String temperature2, String readValues,
                          String fwHost, String fwWifi, String fwBle, int parameterId, String parameterValue, String battery) {
            this.type = type;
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

        /**
         * Compared by lastAnswerRequestReceiver to decide who may receive the redelivery.
         */
        public String getRequestor() {
            return requestor;
        }

        /**
         * Rebuilds the MESSAGE_DELIVERED intent that handleBoardAnswer sent for this type from the
         * stored values, using the outer service's context. A type with no branch sends nothing.
         */
        public void deliver() {
            if (type.equals("led_management_on")) {
                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
            } else if (type.equals("led_management_off")) {
                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
            } else if (type.equals("spectrum")) {
                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("READ_VALUES", readValues);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
            } else if (type.equals("spectrum_kinetics")) {
                Intent sensorDetailsFragmentIntent = new Intent("MESSAGE_DELIVERED");
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                sensorDetailsFragmentIntent.putExtra("READ_VALUES", readValues);
                sensorDetailsFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sensorDetailsFragmentIntent);
            } else if (type.equals("thermo_control")) {
                Intent thermostationFragmentIntent = new Intent("MESSAGE_DELIVERED");
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                thermostationFragmentIntent.putExtra("content", content);
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(thermostationFragmentIntent);
            } else if (type.equals("thermo_monitor")) {
                Intent thermostationFragmentIntent = new Intent("MESSAGE_DELIVERED");
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                thermostationFragmentIntent.putExtra("temperature1", temperature1);
                thermostationFragmentIntent.putExtra("temperature2", temperature2);
                thermostationFragmentIntent.putExtra("content", "");
                thermostationFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(thermostationFragmentIntent);
            } else if (type.equals("info")) {
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                viewProductDetailsIntent.putExtra("fw_host", fwHost);
                viewProductDetailsIntent.putExtra("fw_wifi", fwWifi);
                viewProductDetailsIntent.putExtra("fw_ble", fwBle);
                viewProductDetailsIntent.putExtra("content", "");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
            } else if (type.equals("write_parameters")) {
                Intent writeParametersFragmentIntent = new Intent("MESSAGE_DELIVERED");
                writeParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                writeParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(writeParametersFragmentIntent);
            } else if (type.equals("read_parameters")) {
                Intent readParametersFragmentIntent = new Intent("MESSAGE_DELIVERED");
                readParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                readParametersFragmentIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                // parameterId was already decoded from hex when the answer was stored.
                readParametersFragmentIntent.putExtra("parameter_id", parameterId);
                readParametersFragmentIntent.putExtra("parameter_value", parameterValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(readParametersFragmentIntent);
            } else if (type.equals("switch_between_hamamatsu_and_280")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Switched between Hamamatsu and 280");
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                viewProductDetailsIntent.putExtra("switched_status", content);
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
            } else if (type.equals("JSON_ERROR")) {
                FileLogger.error("BLEMessageDispatcherStubService", "The board sent an error message: " + content);
                Intent commandErrorIntent = new Intent("MESSAGE_DELIVERED");
                commandErrorIntent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                commandErrorIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", type);
                commandErrorIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                commandErrorIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(commandErrorIntent);
            } else if (type.equals("device_monitor")) {
                FileLogger.debug("BLEMessageDispatcherStubService", "Received battery status version");
                Intent viewProductDetailsIntent = new Intent("MESSAGE_DELIVERED");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED", type);
                viewProductDetailsIntent.putExtra("battery", battery);
                viewProductDetailsIntent.putExtra("content", "");
                viewProductDetailsIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewProductDetailsIntent);
            }
        }
    }
}
