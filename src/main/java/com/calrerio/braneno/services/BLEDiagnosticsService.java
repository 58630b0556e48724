/*
 * Runs a device diagnostics sequence as a chain of commands sent through NetworkCommUtils and
 * answers that come back as local broadcasts, with most answers triggering the next command.
 * onHandleIntent registers the receivers, asks for firmware info and then spins on the worker
 * thread until serviceDone is set, while the receivers drive the flow: info, parameter reads and
 * validation, optional parameter writes, an LED status check, LEDs off, thermostat setup, a dark
 * spectrum, LEDs on, a timed warm-up and a final reference spectrum. Progress is published through
 * the static statusCode and STATUS_UPDATE_INTENT_FILTER broadcasts, and the reference spectrum
 * step writes one row to the diagnostics database. Counters and flags held in fields tie each
 * reply to the step that sent it, so they are reset whenever a step starts again.
 */
package com.calrerio.braneno.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;

import com.calrerio.braneno.R;

import app.db.MainDbDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.FileLogger;
import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;

/**
 * An IntentService whose worker thread only keeps the service alive; the step logic runs in the
 * LocalBroadcastManager receivers below, which are called on the main thread.
 */
public class BLEDiagnosticsService extends IntentService {

    /**
     * Sent as the requestor of every command and compared, ignoring case, with the requestor extra
     * of each reply, so that answers to commands of other components are ignored.
     */
    public static String serviceTag = "BLEDiagnosticsService";
    private final String logTag = "BLEDiagnosticsService";
    /**
     * Written by the receivers on the main thread and read by the spin loop in onHandleIntent on
     * the worker thread; volatile makes the write visible there so the loop can end.
     */
    private volatile boolean serviceDone = false;

    //interface variables
    public static int statusCode = -1;      //idle at the beginning

    //handlers for delayed actions /////////
    final Handler handler = new Handler();

    //on-the-fly parameters
    private long warmUpRemainingMillis = -1;

    /**
     * Opened in onHandleIntent before the receivers are registered, so every receiver path can
     * read it; it is null before then.
     */
    private SharedPreferences preferences;

    /**
     * Number of read_parameters replies received in the current round; validation runs when it
     * equals BLEMessageDispatcherService.numberOfParameters. It is reset in checkLedsStatus, after
     * both writes and on restart, so the next round counts from zero.
     */
    private int parameterReadCount = 0;
    /**
     * Counts write_parameters replies; writeParameters resets it just before the two writes are
     * sent.
     */
    private int parameterWrittenCount = 0;
    /**
     * Matches the two writes, ids 33 and 34, sent by writeParameters; the LEDs-off step starts
     * only when both replies have arrived.
     */
    private int expectedWriteCount = 2;
    /**
     * Replies keyed by parameter id, kept in id order and passed to
     * AppConstants.validateParameters; cleared when an info reply starts a new read round, so
     * values from an earlier round are not validated again.
     */
    private NavigableMap<Integer, String> parameters = new TreeMap<>();

    /**
     * At most one timer runs at a time: startWarmUp cancels the previous one before creating a new
     * one, and onDestroy and the disconnect receiver cancel it too.
     */
    private CountDownTimer warmUpTimer;
    /**
     * Created in onHandleIntent; the reference spectrum branch writes the diagnostics row through
     * it.
     */
    private MainDbDataSource diagnosticsDatabase;

    //retries counter /////////////////////////
    private int retryCount = 0;

    /**
     * Filled from the extras of the info reply and stored in the diagnostics row; they stay empty
     * strings until that reply arrives, and a missing extra sets them to null.
     */
    private String hostFirmwareVersion = "";
    private String wifiFirmwareVersion = "";
    private String bleFirmwareVersion = "";

    /**
     * Set when a batch of LEDs-off commands is sent; the first led_management_off reply clears it,
     * so the remaining per-LED replies of the same batch do not schedule the thermostat step
     * again.
     */
    private boolean darkRequested = false;
    /**
     * False until the dark spectrum has been stored; the spectrum branch uses it to tell the dark
     * spectrum (false) from the reference spectrum after warm-up (true). The restart receiver
     * clears it.
     */
    private boolean darkReceived = false;
    /**
     * Guards registration in onHandleIntent and unregistration in onDestroy, so each receiver is
     * registered and removed once.
     */
    private boolean receiversRegistered = false;

    //variables for LEDs status check
    private boolean checkingLedsStatus = false;
    /**
     * When true, startWarmUp shortens the warm-up by ledsOnSeconds.
     */
    private boolean ledsFoundAlreadyOn = false;
    /**
     * Whole seconds since the stored LEDs-on and LEDs-off timestamps, computed in checkLedsStatus;
     * -1 until then.
     */
    private int ledsOnSeconds = -1;
    private int ledsOffSeconds = -1;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public BLEDiagnosticsService() {
        super("BLEDiagnosticsService");
    }

    /**
     * Publishes the current statusCode in the status extra; every step sets statusCode first and
     * then calls this.
     */
    private void broadcastStatus() {
        Intent intent = new Intent("STATUS_UPDATE_INTENT_FILTER");
        intent.putExtra("status", statusCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shared next step of the LED check and fallback for every failed check: reapplies the
     * diagnostics settings, marks the off request as pending through darkRequested, resets
     * retries, reports status 1 and sends one led_management_off command per LED id from 0 to
     * ledCount - 1. The first delivered off reply then continues toward the dark spectrum.
     */
    private void turnLedsOffAndRequestDark(Context context){
        //make sure the diagnostics settings are applied
        AppConstants.applyDiagnosticsSettings(context);

        //if here, we are OK; turn leds off and get dark
        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs status checked, now getting the DARK. Turning leds off...");

        darkRequested = true;
        // Each step starts with a fresh retry budget, so MAX_RETRIES limits retries per step and
        // not over the whole run.
        retryCount = 0;
        statusCode = 1;
        broadcastStatus();

        //send a turn-off command for every led
        for (int i = 0; i < AppConstants.ledCount; i++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("parameter_id", "" + i);
            // The LED index travels as a string in parameter_id.
            NetworkCommUtils.broadcastNewCommand(context, "led_management_off", params, null, serviceTag);
        }
    }

    /**
     * Decides whether the LEDs are first checked with a spectrum or turned off at once. Any null
     * or empty stored value, an app id that differs from the one saved in the preferences, or any
     * exception, such as a non-numeric timestamp in Long.parseLong, leads to
     * turnLedsOffAndRequestDark; only a full match sets checkingLedsStatus and requests a
     * spectrum, whose reply then turns the LEDs off.
     */
    private void checkLedsStatus(Context context){
        //parameters have been read, initialize counter
        parameterReadCount = 0;

        try {
            //get the parameters, determine how much time is elapsed since LEDs have been turned on and since they have been last turned off
            FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: Parameters read. Checking LEDs status...");

            // Values read from AppConstants; the nested checks below test each one for null in
            // turn, and each null case has its own log line.
            String timestampOfLastLedsTurningOn = AppConstants.lastLedsOnTimestamp;
            String timestampOfLastLedsTurningOff = AppConstants.lastLedsOffTimestamp;
            String idOfAppThatManagedLeds = AppConstants.managingAppId;

            if (timestampOfLastLedsTurningOn != null) {
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: timestampOfLastLedsTurningOn = " + timestampOfLastLedsTurningOn);
                if (timestampOfLastLedsTurningOff != null) {
                    FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: timestampOfLastLedsTurningOff = " + timestampOfLastLedsTurningOff);
                    if (idOfAppThatManagedLeds != null) {
                        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: idOfAppThatManagedLeds = " + idOfAppThatManagedLeds);

                        // Empty strings are rejected apart from null, since Long.parseLong would
                        // throw on an empty timestamp.
                        if(!"".equals(timestampOfLastLedsTurningOn) && !"".equals(timestampOfLastLedsTurningOff) && !"".equals(idOfAppThatManagedLeds)){
                            //we have everything; now determine how much time is elapsed since LEDs have been turned on and since they have been last turned off
                            long currentTime = System.currentTimeMillis();
                            long timeOfLastTurningOn = Long.parseLong(timestampOfLastLedsTurningOn);
                            long timeOfLastTurningOff = Long.parseLong(timestampOfLastLedsTurningOff);
                            long millisSinceLedOn = currentTime - timeOfLastTurningOn;
                            // The division is between longs, so the seconds are truncated before
                            // Math.round sees them: 125999 ms gives 125, not 126.
                            ledsOnSeconds = Math.round(millisSinceLedOn / 1000);
                            long millisSinceLedOff = currentTime - timeOfLastTurningOff;
                            ledsOffSeconds = Math.round(millisSinceLedOff/1000);

                            //now check app id
                            String currentAppId = preferences.getString(context.getResources().getString(R.string.app_that_managed_leds), "");
                            // The preference is read with an empty default, so a missing key gives
                            // an empty string, which cannot equal the non-empty stored id and
                            // leads to the else branch below.
                            if (currentAppId != null) {

                                if(currentAppId.equals(idOfAppThatManagedLeds)){
                                    FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs have been turned on " + millisSinceLedOn + " millisec ago (" + ledsOnSeconds + " seconds), and have been turned off " + millisSinceLedOff + " millisec ago (" + ledsOffSeconds + " seconds).");
                                    // Set before the request so that the next delivered spectrum
                                    // is treated as this LED check rather than as the dark
                                    // spectrum.
                                    checkingLedsStatus = true;
                                    //ask for a spectrum to check if LEDs are on
                                    FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: requesting a spectrum to check if LEDs are on...");
                                    NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, serviceTag);

                                }else{
                                    // A mismatched app id skips the spectrum check and goes
                                    // straight to turning the LEDs off.
                                    FileLogger.error(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs have been managed by another App. currentAppId = " + currentAppId + " , idOfAppThatManagedLeds = " + idOfAppThatManagedLeds);
                                    turnLedsOffAndRequestDark(context);
                                }

                            }else{
                                FileLogger.error(logTag, "DIAGNOSTICS - SKIP WARM-UP: currentAppId is null");
                                turnLedsOffAndRequestDark(context);
                            }

                        }else{
                            FileLogger.error(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs management values are empty");
                            turnLedsOffAndRequestDark(context);
                        }
                    } else {
                        FileLogger.error(logTag, "DIAGNOSTICS - SKIP WARM-UP: idOfAppThatManagedLeds is null");
                        turnLedsOffAndRequestDark(context);
                    }
                } else {
                    FileLogger.error(logTag, "DIAGNOSTICS - SKIP WARM-UP: timestampOfLastLedsTurningOff is null");
                    turnLedsOffAndRequestDark(context);
                }
            } else {
                FileLogger.error(logTag, "DIAGNOSTICS - SKIP WARM-UP: timestampOfLastLedsTurningOn is null");
                turnLedsOffAndRequestDark(context);
            }
        }catch(Exception e){
            // Any exception, parse failures included, ends in the same fallback as the
            // missing-value cases.
            e.printStackTrace();
            turnLedsOffAndRequestDark(context);
        }
    }

    /**
     * First step of every run and of every restart: reports status 0 and sends info; its reply
     * stores the firmware versions and starts the parameter read round.
     */
    private void requestFirmwareInfo(){
        statusCode = 0;
        broadcastStatus();

        NetworkCommUtils.broadcastNewCommand(this, "info", null, null, serviceTag);
    }

    /**
     * Sends writes for parameter ids 33 and 34; the counter is reset first so the two replies are
     * counted from zero against expectedWriteCount. Runs on the background thread of
     * WriteParametersTask.
     */
    private void writeParameters(Context context){
        //write both parameters
        parameterWrittenCount = 0;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("parameter_id", "33");
        NetworkCommUtils.broadcastNewCommand(context, "write_parameters", params, null, serviceTag);
        HashMap<String, String> params2 = new HashMap<String, String>();
        params2.put("parameter_id", "34");
        NetworkCommUtils.broadcastNewCommand(context, "write_parameters", params2, null, serviceTag);
    }

    /**
     * Works out the warm-up length in seconds, then runs a CountDownTimer that broadcasts the
     * remaining milliseconds every second and requests the reference spectrum when it ends. It is
     * called once per delivered led_management_on reply, and each call cancels the running timer
     * and starts again from the full duration.
     */
    public void startWarmUp(){

        // The default of 900 seconds applies only when no value is stored under this preference
        // key.
        int warmupDuration = preferences.getInt(getResources().getString(R.string.warmup_shared_pref), 900);

        try{

            if(AppConstants.temperatureCheckEnabled){
                // An empty T2, or T2 equal to the not-available text, keeps the duration read
                // above.
                if("".equals(AppConstants.temperature2) || getString(R.string.temperature_not_available).equals(AppConstants.temperature2)){
                    FileLogger.error(logTag, "TEST_SKIP_WARMUP: temperature T2 is not set, so warm-up duration set to default " + warmupDuration + " sec");
                }else{

                    // Float.compare greater than zero means strictly above the threshold. Reading
                    // the same preference again with 240 as default changes the result only when
                    // nothing is stored: with no stored value and T2 above the threshold the
                    // warm-up drops from 900 to 240 seconds; with a stored value it stays as it
                    // was.
                    if(Float.compare(Float.parseFloat(AppConstants.temperature2), AppConstants.warmupTemperatureThreshold) > 0){         //shorter default warm-up if temperature T2 is above threshold
                        warmupDuration = preferences.getInt(getResources().getString(R.string.warmup_shared_pref), 240);      //4 min by default
                    }

                    FileLogger.debug(logTag, "TEST_SKIP_WARMUP: temperature T2 is " + AppConstants.temperature2 + " ; theshold is " + AppConstants.warmupTemperatureThreshold + " so warm-up duration set to " + warmupDuration + " sec");
                }
            }

        }catch(Exception e){
            // A T2 that Float.parseFloat cannot read ends here, and the duration read before the
            // temperature check is kept.
            e.printStackTrace();
            FileLogger.error(logTag, "TEST_SKIP_WARMUP: an error occurred reading temperature T2, so warm-up duration set to default " + warmupDuration + " sec");
        }

        // Example: with a 900-second duration and LEDs on for 300 seconds, the warm-up becomes 600
        // seconds; a result below the floor is raised just below.
        if (ledsFoundAlreadyOn){
            //if LEDs were already on, subtract the time they were on to the duration of the warm-up
            warmupDuration -= ledsOnSeconds;

            FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn = " + ledsFoundAlreadyOn + " ; since LEDs were already on for " + ledsOnSeconds +  " seconds, the warm-up duration passes from " + preferences.getInt(getResources().getString(R.string.warmup_shared_pref), 900) + " to " + warmupDuration);
        }else{
            FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn = " + ledsFoundAlreadyOn + " ; the warm-up duration is full (LEDs were off or managed by another App)");
        }

        // The floor also covers a negative result when ledsOnSeconds exceeds the duration: 240 -
        // 300 = -60 becomes 2.
        if (warmupDuration < 2) warmupDuration = 2;          //at least 2 seconds warm-up

        // Seconds to milliseconds for CountDownTimer: 240 seconds gives 240000 ms.
        int duration = warmupDuration * 1000;

        //avoid multiple CountDownTimers
        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }

        // Ticks every 1000 ms; onTick stores and broadcasts the remaining time, and onFinish moves
        // on to the reference spectrum.
        warmUpTimer = new CountDownTimer(duration, 1000L) {
            @Override
            public void onFinish() {
                FileLogger.debug(logTag, "Warm-up ended");

                requestRefSpectrum();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Kept in a field so the final step can send 0 through the same broadcast.
                warmUpRemainingMillis = millisUntilFinished;

                //broadcast an intent to signal the remaining time
                Intent intent = new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER");
                intent.putExtra("WARMUP_TIMER_UPDATE_VALUE", warmUpRemainingMillis);
                LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).sendBroadcast(intent);
            }
        };
        warmUpTimer.start();
    }

    /**
     * Reports status 9 and sends a spectrum command; darkReceived is true by now, so the reply is
     * handled as the reference spectrum. Also reached early through warmUpStopReceiver, which
     * calls onFinish.
     */
    public void requestRefSpectrum(){
        statusCode = 9;
        broadcastStatus();

        //get the ref spectrum
        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: requesting ref spectrum after warm-up");
        NetworkCommUtils.broadcastNewCommand(this, "spectrum", null, null, serviceTag);
    }

    /**
     * Releases what the run set up: the receivers, once, guarded by receiversRegistered; the
     * static status back to idle; the warm-up timer; and any delayed thermostat step still queued
     * on the handler. diagnosticsStopped is set so other code can see that the run has ended.
     */
    @Override
    public void onDestroy() {
        if(receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(warmUpStopReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restartReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
            receiversRegistered = false;
        }

        statusCode = -1;

        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }
        // Removing every callback drops a pending thermostat runnable, so no thermo_control
        // command is sent after the service has gone.
        handler.removeCallbacksAndMessages(null);

        AppConstants.diagnosticsStopped = true;
        super.onDestroy();
    }

    /**
     * IntentService queues the intent in super; returning START_STICKY instead of the
     * IntentService default asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Runs on the worker thread. Preferences and the database are opened before the receivers are
     * registered, since the receivers read both, and requestFirmwareInfo then starts the flow.
     * IntentService stops the service when this method returns, so the run lasts until
     * stopReceiver or the reference spectrum step sets serviceDone.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        //open the db
        diagnosticsDatabase = new MainDbDataSource(getApplicationContext());

        // Cleared at the start of a run and set again in onDestroy.
        AppConstants.diagnosticsStopped = false;

        // SKIP_WARMUP ends the warm-up early, RESTART_WARMUP starts over from the info request,
        // BLE_INTENT_FILTER carries the disconnection notice and STOP_DIAGNOSTICS ends the run.
        if(!receiversRegistered) {
            //register on the interesting updates
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(warmUpStopReceiver, new IntentFilter("SKIP_WARMUP"));
            LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver, new IntentFilter("RESTART_WARMUP"));
            LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("STOP_DIAGNOSTICS"));
            receiversRegistered = true;
        }

        //start asking to the host module for its firmware version, to understand if it is responding
        requestFirmwareInfo();

        // Spins without sleeping; all the work meanwhile happens in the receivers on the main
        // thread.
        while (!serviceDone) {
            //waiting for the operations flow. Explicitly destroyed
        }
    }

    /**
     * Moves the two parameter writes off the main thread, where the receiver that starts them
     * runs; the pre- and post-execute hooks do nothing.
     */
    private class WriteParametersTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public WriteParametersTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Void doInBackground(Void... params) {
            writeParameters(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
        }
    }

    //if the warmUpTimer is running, send it a signal to take action
    private BroadcastReceiver warmUpStopReceiver = new BroadcastReceiver() {
        // Cancels the countdown and calls onFinish directly, so the reference spectrum is
        // requested at once instead of at the end of the warm-up.
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug(logTag, "Received a request to stop the warm-up");
            warmUpTimer.cancel();
            warmUpTimer.onFinish();
        }
    };

    //receiver for diagnostics stop request
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        // Only sets serviceDone; the spin loop then returns, IntentService stops the service and
        // onDestroy unregisters the receivers and cancels the timer.
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug(logTag, "Received a request to stop the diagnostics");
            serviceDone = true;
        }
    };

    //if the warmUpTimer is running, stop it (disconnection occurred)
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        // Only the disconnection action is handled; the timer is cancelled without calling
        // onFinish, so no reference spectrum is requested and the service keeps waiting for a
        // restart or a stop.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(action)) {
                if (warmUpTimer != null) {
                    FileLogger.debug(logTag, "Stopping the warm-up because a disconnection occurred");
                    warmUpTimer.cancel();
                }
            }
        }
    };

    //restart the procedure from the firmware info request
    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        // Resets darkReceived so the next spectrum counts as the dark again, resets the read count
        // and starts over from the info request.
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.debug(logTag, "Received a request to restart the warm-up");
            darkReceived = false;
            parameterReadCount = 0;
            requestFirmwareInfo();
        }
    };

    //handle answers to commands
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Dispatches on the delivered message type; most branches also require the requestor extra
        // to equal serviceTag, ignoring case, so replies to other components' commands pass by.
        // Each branch handles one step of the flow and sends the command for the next.
        @Override
        public void onReceive(Context context, final Intent intent) {

            //receive a message when a message has been delivered to host
            String delivered_message = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            // Counts one reply per parameter; a repeated reply for the same id increments the
            // count while overwriting the same map entry.
            if (delivered_message.equalsIgnoreCase("read_parameters") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: param read");
                parameterReadCount++;

                String parameterValue = intent.getStringExtra("parameter_value");
                // A reply without the id extra is stored under -1.
                int parameterId = intent.getIntExtra("parameter_id", -1);

                FileLogger.debug(logTag, "-------- parameterId is " + parameterId + " ; parameterValue is " + parameterValue);
                parameters.put(parameterId, parameterValue);

                // Validation runs once the count reaches the number of parameters requested by the
                // info branch; with 5 parameters, the fifth reply triggers it.
                if (parameterReadCount == BLEMessageDispatcherService.numberOfParameters) {
                    int paramsStatus = AppConstants.validateParameters(context, parameters);

                    // 200 means valid; any other code is published as the status below.
                    if (paramsStatus == 200) {
                        //parameters are OK, check LEDs management before moving forward
                        if (AppConstants.defaultReadingModeEnabled) {
                            // Forced defaults: stores the default reading mode and correction
                            // constant, updates AppConstants and writes parameters 33 and 34 in
                            // the background; the write replies then lead to the LEDs-off step
                            // instead of checkLedsStatus.
                            FileLogger.debug(logTag, "Writing the default reading mode (" + AppConstants.defaultReadingMode + ") and the default correction constant (" + AppConstants.defaultCorrectionConstant + ")");
                            //store the default reading mode and default correction constant in the preferences
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(getString(R.string.reading_mode_shared_pref), AppConstants.defaultReadingMode);
                            editor.putString(getString(R.string.correction_constant_shared_pref), AppConstants.defaultCorrectionConstant);
                            editor.apply();

                            // LED management is enabled exactly when the default reading mode is
                            // not empty.
                            AppConstants.ledManagementEnabled = !("".equals(AppConstants.defaultReadingMode));
                            AppConstants.correctionConstant = AppConstants.defaultCorrectionConstant;
                            FileLogger.debug(logTag, "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + AppConstants.ledManagementEnabled);
                            FileLogger.debug(logTag, "Now TURN_ONLY_SPECIFICS_LEDS_ON is " + AppConstants.ledManagementEnabled);
                            FileLogger.debug(logTag, "Now CORRECTION_FACTOR is " + AppConstants.correctionConstant);

                            //write parameters
                            new WriteParametersTask(context).execute();

                        } else if ("".equals(AppConstants.correctionConstant) && AppConstants.writeDefaultsEnabled){
                            // Same steps as the branch above, taken only when no correction
                            // constant is set and writing defaults is allowed.
                            FileLogger.debug(logTag, "Writing the default reading mode (" + AppConstants.defaultReadingMode + ") and the default correction constant (" + AppConstants.defaultCorrectionConstant + ")");
                            //store the default reading mode and default correction constant in the preferences
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(getString(R.string.reading_mode_shared_pref), AppConstants.defaultReadingMode);
                            editor.putString(getString(R.string.correction_constant_shared_pref), AppConstants.defaultCorrectionConstant);
                            editor.apply();

                            AppConstants.ledManagementEnabled = !("".equals(AppConstants.defaultReadingMode));
                            AppConstants.correctionConstant = AppConstants.defaultCorrectionConstant;
                            FileLogger.debug(logTag, "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + AppConstants.ledManagementEnabled);
                            FileLogger.debug(logTag, "Now TURN_ONLY_SPECIFICS_LEDS_ON is " + AppConstants.ledManagementEnabled);
                            FileLogger.debug(logTag, "Now CORRECTION_FACTOR is " + AppConstants.correctionConstant);

                            //write parameters
                            new WriteParametersTask(context).execute();

                        } else{
                            //check leds status
                            checkLedsStatus(context);
                        }
                    } else {
                        // Any non-200 result stops the flow here; no further command is sent.
                        statusCode = paramsStatus;
                        broadcastStatus();
                    }
                }

            } else if (delivered_message.equalsIgnoreCase("led_management_off") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                //Leds turned off. Proceed to get the dark, once per off request
                if (!darkRequested) return;
                // Cleared on the first off reply of the batch, so the ledCount replies schedule
                // the thermostat step only once.
                darkRequested = false;
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs turned off");
                FileLogger.debug(logTag, "Leds turned off. Getting the dark...");

                retryCount = 0;
                // Status 2: LEDs off, waiting before the thermostat command.
                statusCode = 2;
                broadcastStatus();

                //wait some time, then proceed with the thermostatation
                Runnable start_activating_thermostation = new Runnable() {
                    @Override
                    public void run() {
                        //now can proceed with thermostation
                        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: Activating thermostatation");
                        FileLogger.debug(logTag, "No old diagnostics available in the database, so the thermostation is set...");

                        //set thermostation with default parameters
                        boolean thermostatationEnabled = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), AppConstants.THERMOSTATATION_ENABLED_DEFAULT);
                        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), AppConstants.THERMOSTATATION_TEMPERATURE_DEFAULT);
                        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), AppConstants.THERMOSTATATION_THRESHOLD_DEFAULT);

                        // add the parameters
                        HashMap<String, String> params = new HashMap<String, String>();
                        // enable is sent as 1 or 0, and target and threshold as decimal strings,
                        // read from the preferences or from the AppConstants defaults.
                        params.put("enable", thermostatationEnabled ? "1" : "0");
                        params.put("target", "" + thermostatationTemperature);
                        params.put("threshold", "" + thermostatationThreshold);

                        NetworkCommUtils.broadcastNewCommand(context, "thermo_control", params, null, serviceTag);
                    }
                };

                //wait before setting the thermostatation and requesting the dark
                FileLogger.debug(logTag, "TESTING LED MANAGEMENT: waiting " + AppConstants.ledWaitMillis + " ms before requesting the DARK spectrum...");
                // The delay of ledWaitMillis runs on handler, and onDestroy removes it if the
                // service ends first. The thermo_control reply then requests the dark spectrum.
                handler.postDelayed(start_activating_thermostation, AppConstants.ledWaitMillis);

            } else if (delivered_message.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                //Leds turned on. Proceed to start the warm-up
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs turned on. Starting warm-up");
                FileLogger.debug(logTag, "Sources turned on. Starting the warm-up...");

                retryCount = 0;
                // Status 8: warm-up running. Each per-LED on reply reaches this branch and
                // restarts the warm-up through startWarmUp.
                statusCode = 8;
                broadcastStatus();
                //start the warm up procedure
                startWarmUp();
            }
            else if (delivered_message.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                // A spectrum reply has three meanings, checked in order: the LED check while
                // checkingLedsStatus is set, the dark while darkReceived is false, and the
                // reference otherwise.
                retryCount = 0;
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: checkingLedsStatus = " + checkingLedsStatus);
                if(checkingLedsStatus){
                    // Cleared first so the next spectrum, requested after the LEDs are off, is
                    // taken as the dark.
                    checkingLedsStatus = false;
                    FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: Received a spectrum to check LEDs status: " + intent.getStringExtra("READ_VALUES"));
                    FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn has been set to " + ledsFoundAlreadyOn);

                    //now proceed and turn off LEDs and get the dark
                    turnLedsOffAndRequestDark(context);
                }else {
                    // Dark spectrum: stored in AppConstants, status 7, then one led_management_on
                    // command per LED id; the first on reply starts the warm-up.
                    if (!darkReceived) {
                        //if not called from checkLedsStatus(), this spectrum is the DARK
                        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: received DARK spectrum: " + intent.getStringExtra("READ_VALUES"));

                        FileLogger.debug(logTag, "Received dark values");
                        //turn on the leds
                        statusCode = 7;
                        broadcastStatus();

                        AppConstants.darkSpectrum = intent.getStringExtra("READ_VALUES");
                        // Set before the on commands so the spectrum requested after warm-up is
                        // taken as the reference.
                        darkReceived = true;
                        //send a turn-on command for every led
                        for (int i = 0; i < AppConstants.ledCount; i++) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("parameter_id", "" + i);
                            NetworkCommUtils.broadcastNewCommand(context, "led_management_on", params, null, serviceTag);
                        }
                        //start the warm up procedure when receiving the on answer
                    } else {
                        //we now have the ref spectrum after warm-up
                        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: received REF spectrum: " + intent.getStringExtra("READ_VALUES"));
                        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: Warm-up ended. Checking if the leds reached the right intensity...");

                        // Reference spectrum: the comma-separated values are averaged and compared
                        // with SPECTRUM_MINIMUM_AVERAGE.
                        AppConstants.referenceSpectrum = intent.getStringExtra("READ_VALUES");
                        //check that the ref spectrum average reaches the minimum
                        String readMeasurements = intent.getStringExtra("READ_VALUES");
                        String[] spectrumText = readMeasurements.split(",");

                        float sum = 0;
                        int size = spectrumText.length;
                        for (int b = 0; b < spectrumText.length; b++) {
                            sum += Float.parseFloat(spectrumText[b]);
                        }
                        // Example: 10,20,30 gives sum 60, size 3 and average 20.
                        float average = sum / size;

                        // A negated less-than, so an average equal to the minimum counts as
                        // acceptable.
                        boolean spectrumOk = !(average < AppConstants.SPECTRUM_MINIMUM_AVERAGE);

                        FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: The average spectrum value is " + average + " " + (spectrumOk ? " SPECTRUM IS OK" : "SPECTRUM IS NOT OK"));

                        //closing the thread
                        AppConstants.smartDeviceDiagnosticsOver = true;
                        // The run ends here whatever the average: the flags are updated and 0 ms
                        // remaining is broadcast through the warm-up timer intent.
                        AppConstants.diagnosticsPending = false;
                        warmUpRemainingMillis = 0;

                        //broadcast an intent to signal the remaining time
                        Intent intent2 = new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER");
                        intent2.putExtra("WARMUP_TIMER_UPDATE_VALUE", warmUpRemainingMillis);
                        LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).sendBroadcast(intent2);

                        // Set before the database write; the row is still written because
                        // onDestroy, like this receiver, runs on the main thread and cannot start
                        // until this method returns.
                        serviceDone = true;

                        //save the diagnostics data
                        String lambdaCoefficients = Double.parseDouble(preferences.getString(context.getString(R.string.a1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[0])) + "," +
                                Double.parseDouble(preferences.getString(context.getString(R.string.b1_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[1])) + "," +
                                Double.parseDouble(preferences.getString(context.getString(R.string.b2_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[2])) + "," +
                                Double.parseDouble(preferences.getString(context.getString(R.string.b3_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[3])) + "," +
                                Double.parseDouble(preferences.getString(context.getString(R.string.b4_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[4])) + "," +
                                Double.parseDouble(preferences.getString(context.getString(R.string.b5_shared_pref), "" + AppConstants.DEFAULT_LAMBDA_COEFFICIENTS[5]));

                        // Thermostat settings read with the same keys and defaults as the
                        // thermostat step.
                        boolean thermostatationEnabled = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), AppConstants.THERMOSTATATION_ENABLED_DEFAULT);
                        // Stored in the row as 1 or 0.
                        int thermostatationEnabledInt = (thermostatationEnabled) ? 1 : 0;
                        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), AppConstants.THERMOSTATATION_TEMPERATURE_DEFAULT);
                        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), AppConstants.THERMOSTATATION_THRESHOLD_DEFAULT);

                        // Twelve per-LED values read from keys led1 to led12 with default 0 and
                        // joined with commas; with nothing stored the result is twelve zeros
                        // separated by commas.
                        String led1 = "" + preferences.getInt("led1", 0);
                        String led2 = "" + preferences.getInt("led2", 0);
                        String led3 = "" + preferences.getInt("led3", 0);
                        String led4 = "" + preferences.getInt("led4", 0);
                        String led5 = "" + preferences.getInt("led5", 0);
                        String led6 = "" + preferences.getInt("led6", 0);
                        String led7 = "" + preferences.getInt("led7", 0);
                        String led8 = "" + preferences.getInt("led8", 0);
                        String led9 = "" + preferences.getInt("led9", 0);
                        String led10 = "" + preferences.getInt("led10", 0);
                        String led11 = "" + preferences.getInt("led11", 0);
                        String led12 = "" + preferences.getInt("led12", 0);
                        String ledsPWMs = led1 + "," +
                                led2 + "," +
                                led3 + "," +
                                led4 + "," +
                                led5 + "," +
                                led6 + "," +
                                led7 + "," +
                                led8 + "," +
                                led9 + "," +
                                led10 + "," +
                                led11 + "," +
                                led12;

                        //get the lambdas
                        ArrayList<?> lambdas = AppConstants.getLambdas(context);
                        // Joined with a comma between items and none at the end: three lambdas a,
                        // b, c give a,b,c; an empty list leaves the empty string.
                        String confirmedLambdas = "";

                        for (int i = 0; i < lambdas.size(); i++) {
                            confirmedLambdas += lambdas.get(i);

                            if (i < lambdas.size() - 1) {
                                confirmedLambdas += ",";
                            }
                        }

                        FileLogger.debug(logTag, "lambdas = " + confirmedLambdas);

                        String hamamatsu = preferences.getString(context.getResources().getString(R.string.hamamtsu_shared_pref), AppConstants.HAMAMATSU_DEFAULT);
                        // Acquisition settings with inline defaults: exposition 250.0, filter 1,
                        // average 25 and gain true.
                        float exposition = preferences.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250.0F);
                        int filter = preferences.getInt(context.getResources().getString(R.string.filter_shared_pref), 1);
                        int average_int = preferences.getInt(context.getResources().getString(R.string.average_shared_pref), 25);
                        boolean gainBool = preferences.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true);
                        // The stored boolean is inverted into the column value: true gives 0 and
                        // false gives 1.
                        int gain = (gainBool) ? 0 : 1;

                        // A missing fw_ble extra leaves null, which is replaced with an empty
                        // string before the row is written.
                        if (bleFirmwareVersion == null) bleFirmwareVersion = "";
                        //rest of the information stored in the diagnostics table
                        String serialNumber = preferences.getString(context.getResources().getString(R.string.product_sn_shared_pref), "");
                        String sensorSn = preferences.getString(context.getResources().getString(R.string.sensor_sn_shared_pref), "");
                        String macAddressBLE = preferences.getString(context.getResources().getString(R.string.ble_mac_shared_pref), "");
                        String macAddressWiFi = preferences.getString(context.getResources().getString(R.string.wifi_mac_shared_pref), "");
                        String internal_ping_interval = preferences.getString(getString(R.string.internal_ping_interval_shared_pref), AppConstants.defaultInternalPingInterval);

                        // One row per completed run, combining the firmware versions from the info
                        // reply, the dark spectrum from AppConstants and the settings read above.
                        diagnosticsDatabase.insertDiagnostics(lambdaCoefficients, thermostatationEnabledInt, thermostatationTemperature + "", thermostatationThreshold + "",
                                wifiFirmwareVersion, hostFirmwareVersion, bleFirmwareVersion, AppConstants.darkSpectrum, ledsPWMs, hamamatsu, confirmedLambdas, exposition, filter, average_int, gain,
                                serialNumber, sensorSn, macAddressBLE, macAddressWiFi, internal_ping_interval);

                        FileLogger.debug(logTag, "------------ Inserting diagnostics:"
                                + "\n------------ lambdasCoefficients = " + lambdaCoefficients
                                + "\n------------ thermostationStatus = " + thermostatationEnabledInt
                                + "\n------------ thermostatationTemperature = " + thermostatationTemperature
                                + "\n------------ thermostatationThreshold = " + thermostatationThreshold
                                + "\n------------ wifiFirmwareVersion = " + wifiFirmwareVersion
                                + "\n------------ hostFirmwareVersion = " + hostFirmwareVersion
                                + "\n------------ bleFirmwareVersion = " + bleFirmwareVersion
                                + "\n------------ dark = " + AppConstants.darkSpectrum
                                + "\n------------ ledsPWMs = " + ledsPWMs
                                + "\n------------ product serial number = " + serialNumber
                                + "\n------------ sensor serial number = " + sensorSn
                                + "\n------------ BLE MAC = " + macAddressBLE
                                + "\n------------ Wi-Fi MAC = " + macAddressWiFi
                                + "\n------------ Internal ping interval = " + internal_ping_interval);

                        // Status 10 reports success and -4 reports an average below the minimum;
                        // the row has been saved in both cases.
                        if(spectrumOk) {
                            statusCode = 10;                      //ok, we can proceed
                            broadcastStatus();
                        }else{
                            //communicate the failure
                            FileLogger.error(logTag, "The spectrum is not ok.");

                            statusCode = -4;
                            broadcastStatus();
                        }
                    }
                }
            }
            else if (delivered_message.equalsIgnoreCase("thermo_control") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                //thermostatation set. Ask for the dark spectrum.
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: thermostation set");

                retryCount = 0;
                // Status 5: thermostat set, dark spectrum requested; with darkReceived still
                // false, the reply is handled as the dark.
                statusCode = 5;
                broadcastStatus();
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: requesting DARK spectrum (1)");
                NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, serviceTag);

            } else if (delivered_message.equalsIgnoreCase("info") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                //firmware information
                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: read firmware versions");
                FileLogger.debug(logTag, "Received FIRMWARE_VERSION answer");

                retryCount = 0;

                String messageContent = intent.getStringExtra("content");

                // The fw_host, fw_wifi and fw_ble extras overwrite the stored versions on every
                // info reply, including after a restart.
                hostFirmwareVersion = intent.getStringExtra("fw_host");
                wifiFirmwareVersion = intent.getStringExtra("fw_wifi");
                bleFirmwareVersion = intent.getStringExtra("fw_ble");

                FileLogger.debug(logTag, "SOCKET - The host is " + hostFirmwareVersion + ", the wifi is " + wifiFirmwareVersion + " and the BLE is " + bleFirmwareVersion);

                FileLogger.debug(logTag, "No old diagnostics available in the database. Starting the whole diagnostics process...");

                //now proceed to read all parameters
                FileLogger.debug(logTag, "SOCKET - Reading board's parameters...");
                // Cleared so a new round validates only fresh values; then one read_parameters
                // command is sent per id from 0 to numberOfParameters - 1.
                parameters.clear();
                for (int i = 0; i < BLEMessageDispatcherService.numberOfParameters; i++) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("parameter_id", "" + i);
                    NetworkCommUtils.broadcastNewCommand(context, "read_parameters", params, null, serviceTag);
                }
            }
            //answers to writing parameters
            else if (delivered_message.equalsIgnoreCase("write_parameters") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(serviceTag)) {
                //parameter written

                FileLogger.debug(logTag, "DIAGNOSTICS - SKIP WARM-UP: param written");
                // The first reply only logs; the second matches expectedWriteCount and continues.
                parameterWrittenCount++;

                // Same sequence as turnLedsOffAndRequestDark, with parameterReadCount also reset
                // for a later round.
                if (parameterWrittenCount == expectedWriteCount) {
                    //apply configuration
                    AppConstants.applyDiagnosticsSettings(context);

                    //reset the read counter
                    parameterReadCount = 0;
                    //parameters are OK, read the dark
                    FileLogger.debug(logTag, "Correction factor and reading mode written. Turning leds off...");
                    darkRequested = true;
                    retryCount = 0;
                    statusCode = 1;
                    broadcastStatus();
                    //send a turn-off command for every led
                    for (int i = 0; i < AppConstants.ledCount; i++) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("parameter_id", "" + i);
                        NetworkCommUtils.broadcastNewCommand(context, "led_management_off", params, null, serviceTag);
                    }
                } else {
                    FileLogger.debug(logTag, "Reading mode written. Now writing the correction factor...");
                }
            } else if (delivered_message.equalsIgnoreCase("SOCKET_ERROR")) {
                // Socket errors are not filtered by requestor, so a socket failure of any
                // component sets status -3 here.
                FileLogger.error(logTag, "Socket creation error.");

                statusCode = -3;
                broadcastStatus();

            } else if (delivered_message.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String requestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                // Only errors for commands of this service are retried; others are ignored.
                if(requestor.equalsIgnoreCase(serviceTag)) {
                    // Example: with MAX_RETRIES of 3, errors arriving while retryCount is 0, 1 and
                    // 2 each resend the failed command with its original parameters, and a fourth
                    // error in the same step reports -2.
                    if (retryCount < AppConstants.MAX_RETRIES) {
                        //empty the dispatcher queue before resending stuff, or the problem will persist
                        Intent intent2 = new Intent("EMPTY_QUEUE");
                        intent2.putExtra("EMPTY_QUEUE_REQUESTOR", serviceTag);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

                        //resend the command until the retries are zero
                        NetworkCommUtils.broadcastNewCommand(context, errorCommand, (HashMap<?, ?>) intent.getSerializableExtra("MESSAGE_TYPE_ERROR_COMMAND_PARAMS"), null, serviceTag);
                        retryCount++;
                    } else {
                        FileLogger.error(logTag, "Message type error received.");

                        // Retries are reset and status -2 is published; nothing is resent, so the
                        // flow waits for a restart or a stop.
                        retryCount = 0;
                        statusCode = -2;
                        broadcastStatus();
                    }
                }
            } else if (delivered_message.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(serviceTag)){

                // Same retry rule as for message-type errors, but the dispatcher queue is not
                // emptied before resending.
                String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                if (retryCount < AppConstants.MAX_RETRIES) {
                    //resend the command until the retries are zero
                    NetworkCommUtils.broadcastNewCommand(context, errorCommand, (HashMap<?, ?>) intent.getSerializableExtra("COMMUNICATION_ERROR_COMMAND_PARAMS"), null, serviceTag);
                    retryCount++;
                } else {
                    FileLogger.error(logTag, "Communication error answer received.");

                    retryCount = 0;
                    statusCode = -2;
                    broadcastStatus();
                }

            } else {
                // Unknown types end here, and so do known types addressed to another requestor,
                // other than the two error types checked without a requestor; both are only
                // logged.
                FileLogger.debug(logTag, "Received an intent of a not managed type: " + delivered_message);
            }
        }
    };
}
