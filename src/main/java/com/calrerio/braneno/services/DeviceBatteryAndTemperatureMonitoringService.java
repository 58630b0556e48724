package com.calrerio.braneno.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;

/**
 * Periodically asks the board for device and thermometer monitoring
 */
public class DeviceBatteryAndTemperatureMonitoringService extends IntentService {

    /**
     * Also passed as the requestor of every board command sent from here, so receivers can tell
     * these requests apart.
     */
    public static String serviceName = "DeviceBatteryAndTemperatureMonitoringService";
    //this tag can be used in logs
    private final String tag = "DevBattAndTempMonitServ";
    //variable set to true when the service is being destroyed, so that all update loops will stop
    private volatile boolean stopped = false;
    private SharedPreferences preferences;
    //used to use recurrent post on main thread
    final Handler handler = new Handler();
    /**
     * Delays before the first device and thermometer monitoring requests
     */
    private long deviceDelay = 0;
    /**
     * 10 * 1000 ms = 10 s. Device requests start at once and thermometer requests 10 s later, so
     * the first two requests are not issued together.
     */
    private long thermoDelay = 10 * 1000;

    public DeviceBatteryAndTemperatureMonitoringService() {
        super("DeviceBatteryAndTemperatureMonitoringService");
    }

    /**
     * Activate onHandleIntent and keep the service running
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Sends a "device_monitor" command with no parameters. The service name is used as the
     * requestor.
     */
    private void requestDeviceMonitor(Context context) {
        NetworkCommUtils.broadcastNewCommand(context, "device_monitor", null, null, serviceName);
    }

    private void requestThermoMonitor(Context context) {
        NetworkCommUtils.broadcastNewCommand(context, "thermo_monitor", null, null, serviceName);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy() so the wait loop and both runnables see it. A runnable
        // already posted still runs once more.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read on the worker thread that runs onHandleIntent, before any runnable that uses it is
        // posted.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        //Configure a code block to request device monitoring at regular intervals
        final Runnable deviceRunnable = new Runnable() {
            public void run() {
                //get update interval
                long interval = preferences.getLong(getString(R.string.request_update_interval), AppConstants.DEFAULT_REQUEST_UPDATE_INTERVAL);

                try {
                    // The handler was created with the service on the main thread, so this
                    // runnable runs there. The board request itself is moved to a background task.
                    new DeviceMonitorTask(getApplicationContext()).execute();
                    // The runnable re-posts itself, giving one request per interval until the
                    // service is stopped.
                    if (!stopped)
                        handler.postDelayed(this, interval);
                } catch (Exception e) {
                    handler.postDelayed(this, interval);
                }
            }
        };
        //run the task
        handler.postDelayed(deviceRunnable, deviceDelay);


        //Configure a code block to request thermometer monitoring at regular intervals
        final Runnable thermoRunnable = new Runnable() {
            public void run() {
                //get update interval
                long interval = preferences.getLong(getString(R.string.request_update_interval), AppConstants.DEFAULT_REQUEST_UPDATE_INTERVAL);

                try {
                    new ThermoMonitorTask(getApplicationContext()).execute();
                    if (!stopped)
                        handler.postDelayed(this, interval);
                } catch (Exception e) {
                    handler.postDelayed(this, interval);
                }
            }
        };
        //run the task
        handler.postDelayed(thermoRunnable, thermoDelay);

        //keep the service alive until it is destroyed
        while (!stopped) {
        }
    }

    /**
     * Asks to monitor the plugged-in device
     */
    private class DeviceMonitorTask extends AsyncTask<Void, Void, Void> {

        /**
         * Always the application context, so the task does not hold on to the service.
         */
        Context context;

        public DeviceMonitorTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... arg0) {
            // Checked again here because the task may start after the service was destroyed.
            if (!stopped)
                requestDeviceMonitor(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {
        }

    }

    /**
     * Asks to monitor the plugged-in thermometer
     */
    private class ThermoMonitorTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public ThermoMonitorTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... arg0) {
            if (!stopped)
                requestThermoMonitor(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {
        }

    }

}
