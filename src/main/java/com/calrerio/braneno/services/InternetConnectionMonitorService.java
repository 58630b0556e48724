/*
 * Watches network connectivity in a long-lived background service, publishes an online/offline
 * flag, and on each confirmed connection runs a chain of backend requests. onHandleIntent loads
 * preferences and the database helper, takes an initial reading from the active network, registers
 * a callback for networks with internet capability, starts a 10-second heartbeat that stamps the
 * last-connected time, then keeps its worker thread occupied until onDestroy sets destroyed. When
 * a network becomes available, a TCP probe confirms real access. On success, recordOnlineTime
 * fetches licenses, then smart ring status, then backup status, each step starting the next from
 * onPostExecute; the last step starts the database backup service and replays values saved while
 * offline. Results are shared through shared preferences, local broadcasts and static flags in
 * AppConstants and NetworkCommUtils.
 */
package com.calrerio.braneno.services;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.db.MainDbDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * An IntentService whose only handled intent does not return until destroyed, so the worker
 * thread, the network callback and the heartbeat stay alive together for the service's whole
 * lifetime.
 */
public class InternetConnectionMonitorService extends IntentService {
    /**
     * Assigned in onHandleIntent before the network callback is registered and before any request
     * task starts, so later uses in callbacks and tasks see a non-null helper.
     */
    private MainDbDataSource databaseHelper;
    /**
     * Opened in onHandleIntent. It holds timestamps, license lists, feature flags and values
     * queued while offline.
     */
    private SharedPreferences preferences;
    /**
     * Volatile because onDestroy writes it on the main thread while the loop in onHandleIntent and
     * the heartbeat task poll it on other threads; setting it true ends both loops.
     */
    private volatile boolean destroyed = false;
    /**
     * Used to parse status fields that arrive as JSON text nested inside a JSON value.
     */
    private Gson gson = new Gson();
    /**
     * Last known state handed to broadcastOnlineStatus, written both by the initial check and by
     * the callback methods.
     */
    boolean online = true;
    /**
     * Guards the unregister in onDestroy, since unregistering a callback that was never registered
     * throws IllegalArgumentException.
     */
    private boolean callbackRegistered = false;
    /**
     * Bound to the main looper so the heartbeat's preference writes run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean busy = false;

    /**
     * Receives availability changes for the internet-capable network request built in
     * initConnectivityMonitoring.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // A network becoming available is not taken as proof of access: hasInternetAccess opens a
        // TCP socket first, which can hold this callback for up to 10 seconds. A confirmed
        // connection unpauses diagnostics unless an analysis is running, pushes pending reports,
        // starts a database backup for a logged-in user and starts the request chain through
        // recordOnlineTime. A failed probe marks the device offline and pauses diagnostics.
        @Override
        public void onAvailable(Network network) {
            // The shared static flag records the probe result rather than mere network presence;
            // the heartbeat reads it before writing timestamps.
            NetworkCommUtils.connected = hasInternetAccess();
            if (NetworkCommUtils.connected){
                FileLogger.debug("InternetConnMonitorServ", "TESTSERVICE: INTERNET CONNECTED");
                online = true;
                // Stamps the last-connected time and, when a user is stored, starts the licenses,
                // smart ring and backup status requests in that order.
                recordOnlineTime();
                // While an analysis is ongoing the pause flag is left as it was, so diagnostics
                // stay paused.
                if (!AppConstants.analysisOngoing) {
                    AppConstants.pauseSendDiagnosticsAndErrorReports = false;
                } else {
                    FileLogger.debug("InternetConnMonitorServ", "DIAGNOSTICS: " +
                            "Connected to internet but an analysis is ongoing, so " +
                            "PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND remains true");
                }

                // Pending reports are pushed only when sending is enabled, and the upload service
                // is started only if it is not already running, so a second connection event does
                // not start another copy.
                if (AppConstants.sendReportsEnabled) {
                    try {
                        // This local helper shadows the field and exists only inside the try
                        // block; the user lookup further down uses the field instead.
                        MainDbDataSource databaseHelper = new MainDbDataSource(getApplicationContext());
                        // A null result means nothing is waiting to be uploaded, so no service is
                        // started.
                        if (databaseHelper.getReportsNotUploaded() != null) {
                            if (!AppConstants.isServiceRunning(getApplicationContext(), UploadDiagnosticsAndErrorReportsToBackendService.class)) {
                                try {
                                    Intent serviceIntent = new Intent(getApplicationContext(), UploadDiagnosticsAndErrorReportsToBackendService.class);
                                    getApplicationContext().startService(serviceIntent);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else
                            FileLogger.debug("InternetConnMonitorServ", "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
                    }catch (Exception e) {e.printStackTrace();}
                } else {
                    // Only logging happens in this branch; no upload is attempted.
                    if (!AppConstants.smartDeviceDiagnosticsOver)
                        FileLogger.debug("InternetConnMonitorServ", "DIAGNOSTICS: " +
                                "Smart device diagnostics not over yet");
                    if (!AppConstants.sendReportsEnabled)
                        FileLogger.debug("InternetConnMonitorServ", "DIAGNOSTICS: " +
                                "send reports disabled");
                }

                // Runs on each confirmed connection regardless of the report branch. Because
                // fetchBackupStatus also starts the backup service when the request chain ends, a
                // logged-in user gets startDbBackupService called twice per connection event.
                User u = databaseHelper.getCurrentUser();
                if (u != null) {
                    FileLogger.debug("InternetConnMonitorServ", "TEST_DB_BACKUP_ON_MICROSERVICE: " +
                            "InternetConnectionMonitorService is starting service SyncDbBackupWithMicroserviceService (1)");
                    AppConstants.startDbBackupService(u, getApplicationContext());
                }
            } else {
                FileLogger.debug("InternetConnMonitorServ", "TESTSERVICE: THE DEVICE IS CONNECT TO A WI-FI NETWORK WITH NO INTERNET AVAILABLE");
                // The network is up but the probe failed, so the app treats itself as offline and
                // stops sending diagnostics.
                online = false;
                AppConstants.pauseSendDiagnosticsAndErrorReports = true;
            }
            // Sent in both outcomes so listeners always receive the probe result.
            broadcastOnlineStatus(online);
        }

        // Marks the device offline without any probe and pauses diagnostics. Unlike onAvailable,
        // it starts no further work.
        @Override
        public void onLost(Network network) {
            online = false;
            FileLogger.debug("InternetConnMonitorServ","TESTSERVICE: INTERNET LOST");
            NetworkCommUtils.connected = false;
            AppConstants.pauseSendDiagnosticsAndErrorReports = true;
            broadcastOnlineStatus(online);
        }
    };

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public InternetConnectionMonitorService() {
        super("InternetConnectionMonitorService");
    }

    /**
     * Takes an initial reading so listeners get a status before any callback fires, then registers
     * for networks that report internet capability. A network that is still connecting counts as
     * online here. NetworkCommUtils.connected is only cleared by this method, never set; the probe
     * in onAvailable is what sets it true. This method must run after preferences and
     * databaseHelper are assigned, because recordOnlineTime and the callback use both.
     */
    private void initConnectivityMonitoring(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; the null check below
        // turns that case into offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        online = isConnected;
        broadcastOnlineStatus(online);

        if (!online) {
            FileLogger.error("InternetConnMonitorServ", "TESTSERVICE: INTERNET: NO NETWORK!");
            NetworkCommUtils.connected = false;
        } else {
            FileLogger.debug("InternetConnMonitorServ", "TESTSERVICE: INTERNET: Connected");
            // Already connected at start, so the request chain begins without waiting for a
            // callback.
            recordOnlineTime();
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest networkRequest = builder.build();
        // Callback delivery starts here; the flag set just after tells onDestroy that an
        // unregister is needed.
        cm.registerNetworkCallback(networkRequest, networkCallback);
        callbackRegistered = true;
    }

    /**
     * Last link of the request chain. The background step posts an encrypted request for the
     * current user, decrypts the reply and looks for the entry whose kind is BEER, ignoring case.
     * That entry's active flag is broadcast as BACKUP_IS_ACTIVE_STATUS and saved under the
     * backup-enabled preference. onPostExecute runs even after a failed request, because
     * doInBackground catches every exception.
     */
    private void fetchBackupStatus() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // If getCurrentUser() yields null, the NullPointerException lands in the catch
                    // below, and nothing is broadcast or saved.
                    String enc_username = NetworkCommUtils.encryptString(AppConstants.buildBackupStatusRequest(databaseHelper.getCurrentUser().getmUsername()));
                    JsonObject o = new JsonObject();
                    o.addProperty("u", enc_username);
                    // The encrypted value travels as the only field of a JSON body encoded as
                    // UTF-8.
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/gb");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Both timeouts come from shared settings in NetworkCommUtils; hitting either
                    // surfaces as an IOException handled by the catch.
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // The Basic authorization value is the Base64 form of the literal
                    // user:password string, as the Basic scheme requires; every request in this
                    // service sends the same header.
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    // Asking for the message and code sends the request and waits for the reply.
                    // getResponseCode does not throw for error statuses, so those take the else
                    // branch.
                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // string before decryption.
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        String enc_response = NetworkCommUtils.decryptString(response.toString());
                        FileLogger.debug("InternetConnMonitorServ","TEST_DB_BACKUP_ON_MICROSERVICE : Retrieved backup status = " + enc_response);
                        // Defaults to false, so a reply without a BEER entry disables backup in
                        // both the broadcast and the stored preference.
                        boolean status = false;
                        JsonParser parser = new JsonParser();
                        // The decrypted reply must be a JSON array whose first object has a
                        // backup_status field containing JSON text, for example backup_status
                        // holding {"backup":[{"kind":"BEER","active":"true","date":"..."}]}. An
                        // empty array makes get(0) throw, and the catch only logs it.
                        JsonArray mainBlocks = parser.parse(enc_response).getAsJsonArray();
                        JsonElement rootElement = mainBlocks.get(0);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        String backup_status_json = rootObject.get("backup_status").getAsString();
                        // The field is a string rather than an object, so it is parsed a second
                        // time.
                        JsonObject backupStatuses = gson.fromJson(backup_status_json, JsonObject.class);
                        JsonArray statuses =  backupStatuses.get("backup").getAsJsonArray();
                        for (int i = 0; i < statuses.size(); i++){
                            JsonObject t = statuses.get(i).getAsJsonObject();
                            String name =  t.getAsJsonPrimitive("kind").getAsString();
                            // getAsString accepts either a JSON boolean or a string, so active may
                            // arrive as true or as "true".
                            String is_active = t.getAsJsonPrimitive("active").getAsString();
                            String date = t.getAsJsonPrimitive("date").getAsString();
                            FileLogger.debug("InternetConnMonitorServ", "TEST_DB_BACKUP_STATUS kind = " + name + " ; active = " + is_active + " ; date = " + date);
                            if (name.equalsIgnoreCase("BEER")){
                                // parseBoolean returns true only for "true" in any letter case;
                                // values such as "1" or "yes" give false. The first matching entry
                                // wins, and later entries are not read.
                                status = Boolean.parseBoolean( is_active);
                                break;
                            }
                        }

                        // The flag reaches listeners through a local broadcast and is also
                        // persisted, so it remains available when no listener is registered.
                        Intent backupStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                        backupStatusIntent.putExtra("BACKUP_IS_ACTIVE", status);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(backupStatusIntent);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.backup_enabled_shared_pref), status);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the background thread.
                        editor.commit();
                    } else {
                        // Error logging is posted to the main thread. A 422 status replaces the
                        // server's reason phrase with the app's generic error string; for example,
                        // a 500 logs "500 : Internal Server Error" while a 422 logs the localized
                        // error text.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // responseMessage is effectively final, which is why the anonymous
                                // Runnable can capture it.
                                String message = responseMessage;
                                if (responseCode == 422)
                                    message = getString(R.string.error);
                                FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "retrieving the user backup service status: " + responseCode +
                                        " : " + message);
                            }
                        });
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "retrieving the user backup service status: " + e.getMessage());
                }

                return null;
            }

            // Ends the chain on the main thread: starts the database backup service for a
            // logged-in user, then replays values saved while offline.
            @Override
            protected void onPostExecute(Void aVoid) {
                User u = databaseHelper.getCurrentUser();
                if (u != null) {
                    FileLogger.debug("InternetConnMonitorServ","TEST_DB_BACKUP_ON_MICROSERVICE: " +
                            "InternetConnectionMonitorService is starting service SyncDbBackupWithMicroserviceService (2)");
                    AppConstants.startDbBackupService(u, getApplicationContext());
                }
                syncOfflineUpdates();
            }
        }.execute();
    }

    /**
     * First link of the request chain, started by recordOnlineTime. It asks for the user's
     * licenses and keeps only those whose kind is all or beer. The available and missing IDs are
     * stored as comma-separated lists inside small JSON strings together with the check time.
     * onPostExecute always continues with fetchSmartRingStatus, whether or not this request
     * succeeded.
     */
    private void fetchLicenses() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_username = NetworkCommUtils.encryptString(AppConstants.buildLicensesRequest(databaseHelper.getCurrentUser().getmUsername()));
                    JsonObject o = new JsonObject();
                    o.addProperty("l", enc_username);
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/lb");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        String enc_response = NetworkCommUtils.decryptString(response.toString());
                        FileLogger.debug("InternetConnMonitorServ", "TEST_LICENSES User licenses = " + enc_response);
                        JsonParser parser = new JsonParser();
                        // Unlike the status requests, this reply is a single JSON object with
                        // availableLicenses and missingLicenses arrays. If either array is absent,
                        // get() returns null and the next call throws; the catch logs it and no
                        // preference is written.
                        JsonObject o_o = parser.parse(enc_response).getAsJsonObject();
                        JsonArray array_licensesAvailables = o_o.get("availableLicenses").getAsJsonArray();
                        JsonArray array_licensesmissing = o_o.get("missingLicenses").getAsJsonArray();
                        String lavailables = "";
                        // Example: available entries with IDs 3 (kind all), 7 (kind Beer) and 9
                        // (kind other) build "3,7,"; kind matching ignores case, and other kinds
                        // are dropped.
                        for (int i = 0; i < array_licensesAvailables.size(); i++){
                            JsonObject t = array_licensesAvailables.get(i).getAsJsonObject();
                            String license_id =  t.getAsJsonPrimitive("license_id").getAsString();
                            String license_name =  t.getAsJsonPrimitive("license_name").getAsString();
                            String license_kind =  t.getAsJsonPrimitive("license_kind").getAsString();
                            if ("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                                //Put all "beer" and all "all" licenses
                                lavailables += license_id + ",";
                            }
                        }
                        String lmissing = "";
                        for (int i = 0; i < array_licensesmissing.size(); i++){
                            JsonObject t = array_licensesmissing.get(i).getAsJsonObject();
                            String license_id =  t.getAsJsonPrimitive("license_id").getAsString();
                            String license_name =  t.getAsJsonPrimitive("license_name").getAsString();
                            String license_kind =  t.getAsJsonPrimitive("license_kind").getAsString();
                            if ("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                                //Put all "beer" and all "all" licenses
                                lmissing += license_id + ",";
                            }
                        }
                        // Strips the trailing comma, so "3,7," becomes "3,7". The empty check is
                        // required because substring(0, -1) would throw when no license matched.
                        if (!"".equals(lavailables))
                            lavailables = lavailables.substring(0, lavailables.length() - 1);
                        if (!"".equals(lmissing))
                            lmissing = lmissing.substring(0, lmissing.length() - 1);
                        FileLogger.debug("InternetConnMonitorServ", "TEST_LICENSES User has licenses " + lavailables);
                        FileLogger.debug("InternetConnMonitorServ", "TEST_LICENSES User misses licenses " + lmissing);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The stored text looks like {"last_check":"<current millis>",
                        // "licenses":"3,7"}; the missing list below gets the same shape with its
                        // own clock reading.
                        editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\""+System.currentTimeMillis()+"\", \"licenses\":\"" + lavailables + "\"}");
                        editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\""+System.currentTimeMillis()+"\", \"licenses\":\"" + lmissing + "\"}");
                        editor.commit();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String message = responseMessage;
                                if (responseCode == 422)
                                    message = getString(R.string.error);
                                FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "retrieving the user licenses: " + responseCode +
                                        " : " + message);
                            }
                        });
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "retrieving the user licenses: " + e.getMessage());
                }

                return null;
            }

            // Continues the chain even after a failed license request.
            @Override
            protected void onPostExecute(Void aVoid) {
                fetchSmartRingStatus();
            }
        }.execute();
    }

    /**
     * Middle link of the chain. It follows the same request, decryption and two-step parsing as
     * fetchBackupStatus, but reads the smart_ring_status field and its smart_ring array and
     * matches the entry whose kind is WINE. The flag is broadcast as SMART_RING_IS_ACTIVE_STATUS
     * and saved under the smart-ring preference, then onPostExecute starts fetchBackupStatus.
     */
    private void fetchSmartRingStatus() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_username = NetworkCommUtils.encryptString(AppConstants.buildSmartRingRequest(databaseHelper.getCurrentUser().getmUsername()));
                    JsonObject o = new JsonObject();
                    o.addProperty("u", enc_username);
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/gsr");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        String enc_response = NetworkCommUtils.decryptString(response.toString());
                        FileLogger.debug("InternetConnMonitorServ","TEST_SMART_RING : Retrieved smart ring service status = " + enc_response);
                        // Stays false unless a WINE entry with active "true" is found, so an
                        // absent entry turns the feature off.
                        boolean status = false;
                        JsonParser parser = new JsonParser();
                        JsonArray mainBlocks = parser.parse(enc_response).getAsJsonArray();
                        JsonElement rootElement = mainBlocks.get(0);
                        JsonObject rootObject = rootElement.getAsJsonObject();
                        // Like backup_status, this field carries JSON as a string and is parsed
                        // again below.
                        String smart_ring_status_json = rootObject.get("smart_ring_status").getAsString();
                        JsonObject smartRingStatuses = gson.fromJson(smart_ring_status_json, JsonObject.class);
                        JsonArray statuses =  smartRingStatuses.get("smart_ring").getAsJsonArray();
                        for (int i = 0; i < statuses.size(); i++){
                            JsonObject t = statuses.get(i).getAsJsonObject();
                            String name =  t.getAsJsonPrimitive("kind").getAsString();
                            String is_active = t.getAsJsonPrimitive("active").getAsString();
                            String date = t.getAsJsonPrimitive("date").getAsString();
                            FileLogger.debug("InternetConnMonitorServ", "TEST_SMART_RING kind = " + name + " ; active = " + is_active + " ; date = " + date);
                            if (name.equalsIgnoreCase("WINE")){
                                status = Boolean.parseBoolean( is_active);
                                break;
                            }
                        }
                        Intent smartRingStatusIntent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                        smartRingStatusIntent.putExtra("SMART_RING_IS_ACTIVE", status);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(smartRingStatusIntent);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), status);
                        editor.commit();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String message = responseMessage;
                                if (responseCode == 422)
                                    message = getString(R.string.error);
                                FileLogger.error("InternetConnMonitorServ","TEST_SMART_RING ERROR " + "retrieving the user smart ring test service status: " + responseCode +
                                        " : " + message);
                            }
                        });
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ","TEST_SMART_RING ERROR " + "retrieving the user backup smart ring test service status: " + e.getMessage());
                }

                return null;
            }

            // Starts the backup status request even if this one failed.
            @Override
            protected void onPostExecute(Void aVoid) {
                fetchBackupStatus();
            }
        }.execute();
    }

    /**
     * Heartbeat that, every 10 seconds while NetworkCommUtils.connected is true, refreshes the
     * last-connected and last-dialog timestamps in preferences. It uses THREAD_POOL_EXECUTOR
     * because its loop only ends when destroyed is set. Started with execute(), it would occupy
     * the serial executor, and the request tasks in this service, which all use execute(), would
     * never run.
     */
    private void startOnlineTimeUpdates(){
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... voids) {
                while (!destroyed) {
                    try {
                        // An interrupt is only logged; the loop carries on, and the next check of
                        // destroyed decides whether to stop.
                        Thread.sleep(10000);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The connected flag is read when the posted Runnable runs on the main thread,
                    // not when it is posted.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (NetworkCommUtils.connected) {
                                // Both keys receive the same millisecond value as text.
                                String lastConnectedTimestamp = "" + System.currentTimeMillis();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getString(R.string.last_connected_date_time), lastConnectedTimestamp);
                                editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), lastConnectedTimestamp);
                                editor.commit();
                            }
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after onDestroy sets destroyed and the loop exits.
                FileLogger.debug("InternetConnMonitorServ","Internet monitoring ended");
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends an in-process broadcast with action INTERNET_CONNECTION_STATUS_UPDATE and a boolean
     * extra named online. It is called by the initial check and by both callback methods.
     */
    private void broadcastOnlineStatus(boolean online){
        FileLogger.debug("InternetConnMonitorServ", "TESTSERVICE: Broadcasting online = " + online);
        Intent intent = new Intent("INTERNET_CONNECTION_STATUS_UPDATE");
        intent.putExtra("online", online);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Replays values saved while offline; an empty string under a key means nothing is pending.
     * The country and accepted-conditions keys are plain, while the app and serials keys add "_"
     * and the current username. All steps share one try, so an exception in one, such as a missing
     * current user, skips the remaining steps, though uploads already started keep going. Each
     * upload is queued with execute(), so they run one after another behind any task already
     * queued.
     */
    private void syncOfflineUpdates(){
        try {
            // The "" default makes an absent key mean nothing is pending.
            String country_updated_while_offline = preferences.getString(getString(R.string.country_updated_while_offline_shared_pref), "");
            if (!"".equals(country_updated_while_offline)) {
                uploadUserCountry(country_updated_while_offline);
            }

            String app_updated_while_offline = preferences.getString(getString(R.string.app_updated_while_offline_shared_pref) + "_" + databaseHelper.getCurrentUser().getmUsername(), "");
            if (!"".equals(app_updated_while_offline)) {
                uploadUserApp(app_updated_while_offline);
            }

            String serials_updated_while_offline = preferences.getString(getString(R.string.serials_updated_while_offline_shared_pref) + "_" + databaseHelper.getCurrentUser().getmUsername(), "");
            if (!"".equals(serials_updated_while_offline)) {
                uploadUserSerials(serials_updated_while_offline);
            }

            String accepted_conditions_updated_while_offline = preferences.getString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref), "");
            if (!"".equals(accepted_conditions_updated_while_offline)) {
                uploadUtc(accepted_conditions_updated_while_offline);
            }

            User user = databaseHelper.getCurrentUser();
            // A null value also passes the check below, since only the empty string is excluded.
            String deleted_results_while_offline = user.getDeletedResultsWhileOffline();
            if (!"".equals(deleted_results_while_offline)) {
                // Handled directly on the calling thread rather than in a background task.
                AppConstants.processDeletedResults(databaseHelper, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the accepted-conditions value, encrypted, under the utc field. A 200 reply clears the
     * preference whose key is the accepted-conditions key plus "_" and the username. Any other
     * status or exception is only logged, and stored values stay in place.
     */
    private void uploadUtc(final String utcValue)
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_utc = NetworkCommUtils.encryptString(utcValue);
                    JsonObject o = new JsonObject();
                    o.addProperty("utc", enc_utc);
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/utc");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref) + "_" + databaseHelper.getCurrentUser().getmUsername(), "");
                        editor.commit();
                        FileLogger.debug("InternetConnMonitorServ","TEST_SERIALS User serial updated = " + response.toString());
                    } else {
                        FileLogger.error("InternetConnMonitorServ","TEST_SERIALS ERROR " + "updating user app = " + responseCode + " " + responseMessage);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ","TEST_SERIALS ERROR " + "updating the user app: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Does nothing without a current user. Otherwise it starts the request chain with
     * fetchLicenses and stamps both timestamp preferences with the current time in milliseconds as
     * text. fetchLicenses only queues its task, so the timestamps are normally written before that
     * request runs. Any exception, including one from the database lookup, is printed and
     * swallowed.
     */
    private void recordOnlineTime() {
        try {
            if (databaseHelper.getCurrentUser() != null) {
                fetchLicenses();
                String lastConnectedTimestamp = "" + System.currentTimeMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.last_connected_date_time), lastConnectedTimestamp);
                editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), lastConnectedTimestamp);
                editor.commit();
                FileLogger.debug("InternetConnMonitorServ", "TESTSERVICE: INTERNET: updating shared preferences last seen online time to " + lastConnectedTimestamp);

            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Sends the app value saved while offline, encrypted under the ua field. Only a 200 reply
     * clears the per-user key, the same key syncOfflineUpdates reads, so after a failure the value
     * is sent again at the next sync.
     */
    private void uploadUserApp(final String appValue)
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_app = NetworkCommUtils.encryptString(appValue);
                    JsonObject o = new JsonObject();
                    o.addProperty("ua", enc_app);
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/ua");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.app_updated_while_offline_shared_pref) + "_" + databaseHelper.getCurrentUser().getmUsername(), "");
                        editor.commit();
                        FileLogger.debug("InternetConnMonitorServ","TEST_LICENSES User app updated = " + response.toString());
                    } else {
                        FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "updating user app = " + responseCode + " " + responseMessage);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "updating the user app: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Sends the country saved while offline under the uc field and clears the plain, not per-user,
     * country key on a 200 reply; otherwise the value stays for the next sync.
     */
    private void uploadUserCountry(final String countryValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_country = NetworkCommUtils.encryptString(countryValue);
                    JsonObject o = new JsonObject();
                    o.addProperty("uc", enc_country);
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/uc");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.country_updated_while_offline_shared_pref), "");
                        editor.commit();
                        FileLogger.debug("InternetConnMonitorServ","TEST_LICENSES User country updated = " + response.toString());
                    } else {
                        FileLogger.error("InternetConnMonitorServ","TEST_LICENSES ERROR " + "updating user country = " + responseCode + " " + responseMessage);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ", "TEST_LICENSES ERROR " + "retrieving the user licenses: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Sends the serials saved while offline under the ud field. A 200 reply clears the per-user
     * serials key read by syncOfflineUpdates, and any failure keeps the value for the next sync.
     */
    private void uploadUserSerials(final String serialValue) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_serial = NetworkCommUtils.encryptString(serialValue);
                    JsonObject o = new JsonObject();
                    o.addProperty("ud", enc_serial);
                    byte[] outputBytes = o.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL("http://ms.backend.example:1343/ud");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    urlConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] message = Base64.encodeBase64("LICENSES_USER:LICENSES_PASSWORD".getBytes());
                    String text = new String(message);
                    urlConnection.setRequestProperty("Authorization", "Basic " + text);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputBytes);

                    String responseMessage = urlConnection.getResponseMessage();
                    final int responseCode = urlConnection.getResponseCode();

                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.serials_updated_while_offline_shared_pref) + "_" + databaseHelper.getCurrentUser().getmUsername(), "");
                        editor.commit();
                        FileLogger.debug("InternetConnMonitorServ","TEST_SERIALS User serial updated = " + response.toString());
                    } else {
                        FileLogger.error("InternetConnMonitorServ","TEST_SERIALS ERROR " + "updating user app = " + responseCode + " " + responseMessage);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    FileLogger.error("InternetConnMonitorServ","TEST_SERIALS ERROR " + "updating the user app: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Treats a completed TCP handshake with the configured probe host and port within 10 seconds
     * as internet access. Any IOException, such as an unresolved host, a refused connection or a
     * timeout, yields false. Called on the main thread, it would instead throw
     * NetworkOnMainThreadException, which is not an IOException and so is not caught here.
     */
    public boolean hasInternetAccess() {
        try {
            Socket socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(AppConstants.internetProbeHost, AppConstants.internetProbePort);
            socket.connect(socketAddress, 10000);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unregisters the callback only when one was registered, then sets destroyed, which ends the
     * heartbeat loop and lets onHandleIntent return.
     */
    @Override
    public void onDestroy() {
        FileLogger.debug("InternetConnMonitorServ","TESTSERVICE: In onDestroy()");
        if (callbackRegistered) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            callbackRegistered = false;
        }
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and does not return until destroyed is set.
     * IntentService therefore never reaches its automatic stop, and later start intents queue
     * behind this one. The intent itself is ignored, so the null intent of a sticky restart causes
     * no problem. The fields are assigned first because initConnectivityMonitoring registers the
     * callback that reads them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.debug("InternetConnMonitorServ","Starting InternetConnectionMonitorService...");
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        databaseHelper = new MainDbDataSource(getApplicationContext());

        initConnectivityMonitoring();
        // Started after the callback is registered; its loop shares the destroyed flag with the
        // wait below.
        startOnlineTimeUpdates();
        // Keep the worker thread busy until the service is destroyed
        while (!destroyed) {}
    }

    /**
     * Calls the IntentService implementation so the intent still reaches onHandleIntent, then
     * returns START_STICKY in place of that result. The system therefore recreates the service
     * after killing it and delivers a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return Service.START_STICKY;
    }
}
