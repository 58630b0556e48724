package com.calrerio.braneno.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Button;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingsFragmentForSpectrumAnalyzer extends Fragment {

    private BroadcastReceiver messageReceiver;
    private Button requestThermostatMonitoringButton, thermoControlButton, firmwareVersionButton;

    
    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the receiver only hears
        // "MESSAGE_DELIVERED" broadcasts while the fragment is started. LocalBroadcastManager
        // delivers only intents sent within this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must unregister the same receiver instance registered in onStart. Keep the two calls
        // paired if either moves to another lifecycle method.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    /**
     * Runs sendThermoControl off the UI thread so the call does not block the screen; the stored
     * context is not used here.
     */
    private class ThermoControlTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public ThermoControlTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the UI thread before the background work, so touching the
            // button here is allowed.
            thermoControlButton.setEnabled(false);

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            // doInBackground runs on a worker thread. Anything this call does with views must be
            // posted back to the UI thread.
            sendThermoControl();

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Hands the context given at construction to requestInfo, which then runs on a worker thread.
     */
    private class FirmwareVersionTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public FirmwareVersionTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

            firmwareVersionButton.setEnabled(false);

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            requestInfo(context);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }


    private class ThermoMonitorTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public ThermoMonitorTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

            requestThermostatMonitoringButton.setEnabled(false);

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            requestThermoMonitor();

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }


    /**
     * This task has no UI step before or after; only the background call does work.
     */
    private class ReadAllParametersTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public ReadAllParametersTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            readAllParameters(context);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }



    private class WriteParameter32Task extends AsyncTask<Void, Void, Void> {
        Context context;

        public WriteParameter32Task(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            writeParameter32(context);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }


    private class WriteAllParametersTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public WriteAllParametersTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            writeAllParameters(context);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }



    private class TurnLedManagementOffTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public TurnLedManagementOffTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            turnLedManagementOff(context);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }


    private class TurnLedManagementOnTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public TurnLedManagementOnTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void ... arg0) {

            turnLedManagementOn(context);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

        }
    }



}
