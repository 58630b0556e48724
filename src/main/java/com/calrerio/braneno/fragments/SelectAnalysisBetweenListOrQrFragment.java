/*
 * Lets the user start an analysis in one of three ways: by scanning a QR code, by picking a kit
 * from a manual list, or by launching the color analysis directly. It also keeps the user's
 * license and smart-ring state in shared preferences up to date. When the device reports an
 * internet connection, onCreateView starts checkUserLicenses, and its completion chains into
 * checkSmartRingStatus; both post an encrypted JSON envelope to a remote service and store the
 * decrypted answer in preferences, and the color section later reads the stored licenses. A
 * scanned or chosen QR string goes through onQrCodeScanned or onKitSelected to the host activity's
 * showQrConfirmation. The color path sends one LED command per LED and opens ExecutorActivity only
 * after messageReceiver, registered between onStart and onStop, sees a matching delivery.
 */
package com.calrerio.braneno.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.AnalysisCategoryActivity;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.braneno.model.ComposerExperiment;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.db.MainDbDataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.analysis.AnalysisCatalog;
import app.analysis.QrListAdapter;
import app.analysis.SingleTapListener;
import app.analysis.KnownInstrumentCodes;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

/**
 * The host must be a SelectAnalysisBetweenListOrQRActivity, because openAnalysis and onKitSelected
 * cast getActivity() to that type. A view with id containerQRCodeReader must also exist in the
 * activity's hierarchy for the scanner fragment to be placed.
 */
public class SelectAnalysisBetweenListOrQrFragment extends Fragment {

    private ImageView backgroundImage;
    /**
     * Every touch listener below shares this detector and acts only when it reports the event as
     * handled, so each listener passes it every event of the gesture.
     */
    private GestureDetector gestureDetector;
    /**
     * Created in onCreateView; it supplies the current user and session and looks up composer
     * experiments by method id for the network tasks, QR handling and the color launch.
     */
    MainDbDataSource dataManager;
    /**
     * Bound to the main looper in the constructor, so background code and onCreateView can queue
     * dialog and Snackbar work on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Non-cancelable spinner shown while the license and smart-ring checks run; it is closed
     * either by the error path of the license check or when checkSmartRingStatus finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * Created and shown only by sendLedManagementCommands and null until then, so the dismiss
     * attempts in onStop and setUserVisibleHint depend on their catch blocks.
     */
    private ProgressDialog waitDialog;
    /**
     * Opened in onCreateView; the network tasks write licenses and the smart-ring flag here, and
     * the color section and the 280 nm check read from it.
     */
    private SharedPreferences preferences;

    /**
     * Maps each kit name shown in the manual chooser to its QR string; it is filled when the
     * choose-manually button is tapped and read back by onKitSelected.
     */
    private HashMap<String, String> kits;
    private Dialog kitDialog;
    private Button chooseManuallyButton;
    /**
     * Reference to this fragment for QrListAdapter, set because inside the anonymous listeners
     * "this" means the listener, not the fragment.
     */
    private SelectAnalysisBetweenListOrQrFragment selfFragment;

    private Gson gson;

    private Button closeOverlayButton;
    private Button displayOverlayButton;

    private RelativeLayout overlayInstructions;
    private RelativeLayout runningInBrowserNotes;

    private LinearLayout mainSection = null;
    private LinearLayout startColorAnalysisSection = null;
    private LinearLayout openListSection = null;

    private List<Object> items = null;
    private boolean ready = false;

    private SelectAnalysisQRCodeScannerFragment qrCodeScannerFragment = null;

    /**
     * Sent with every LED command and compared in messageReceiver, so only deliveries of commands
     * issued from here start the color analysis.
     */
    private String requestorTag = "SelectAnalysisBetweenListOrQrFragment";

    /**
     * The handler is created in the constructor so it is available before onCreateView posts work
     * to it.
     */
    public SelectAnalysisBetweenListOrQrFragment() {
        mainHandler = new Handler(Looper.getMainLooper());

    }

    /**
     * Fetches the user's licenses on a background thread and caches them in preferences as JSON
     * text carrying a last_check timestamp. Its onPostExecute then starts checkSmartRingStatus, so
     * the two requests run one after the other. Exceptions are logged and swallowed, and the
     * previously stored values are left as they were.
     */
    private void checkUserLicenses() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }
            @Override
            protected Void doInBackground(Void... args) {
                // The request body is built from the current username, then encrypted and wrapped
                // as the single property l before it is sent.
                String plainContent = AppConstants.buildLicensesRequest(dataManager.getCurrentUser().getmUsername());

                try {
                    String encryptedString = NetworkCommUtils.encryptString(plainContent);
                    JsonObject obj = new JsonObject();
                    obj.addProperty("l", encryptedString);

                    String payload = obj.toString();
                    byte[] outputInBytes = payload.getBytes(StandardCharsets.UTF_8);
                    URL object = new URL("http://service.example:1343/lb");

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    String encoded = "LICENSE_SERVICE_USER:LICENSE_SERVICE_PASSWORD";
                    // HTTP Basic authorization: the user:password pair is Base64-encoded and
                    // prefixed with Basic.
                    byte[] authorizationBytes = org.apache.commons.codec.binary.Base64.encodeBase64(encoded.getBytes());
                    String authorization = new String(authorizationBytes);
                    con.setRequestProperty("Authorization", "Basic " + authorization);

                    //get the output stream of the connection
                    OutputStream oStream = con.getOutputStream();
                    // The body must be written before the response is read; getResponseMessage
                    // sends the request and waits for the reply.
                    oStream.write(outputInBytes);

                    final String responseMessage = con.getResponseMessage();
                    final int responseCode = con.getResponseCode();

                    // Only HTTP 200 is parsed. Any other status is logged on the main thread and
                    // closes the spinner without changing the stored licenses.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //Connection is successful
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        // Lines are joined without their line breaks, and the whole string is then
                        // passed to decryptString.
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        String responseEncrypted = response.toString();
                        String responseDecrypted = NetworkCommUtils.decryptString(responseEncrypted);
                        FileLogger.debug("SelAnBetwListOrQrFrag", "TEST_LICENSES User licenses = " + responseDecrypted);

                        // The decrypted text must be an object holding the arrays
                        // availableLicenses and missingLicenses. A missing key or a non-string
                        // field throws and ends in the catch below before anything is stored.
                        JsonElement element = new JsonParser().parse(responseDecrypted);
                        JsonObject itemListJson = element.getAsJsonObject();
                        JsonArray itemsArrayAvailable = itemListJson.get("availableLicenses").getAsJsonArray();
                        JsonArray itemsArrayMissing = itemListJson.get("missingLicenses").getAsJsonArray();

                        String availableLicenses = "";
                        for (int i = 0; i < itemsArrayAvailable.size(); i++) {
                            JsonObject explicitListItem = itemsArrayAvailable.get(i).getAsJsonObject();
                            String license_id = explicitListItem.getAsJsonPrimitive("license_id").getAsString();
                            String license_name = explicitListItem.getAsJsonPrimitive("license_name").getAsString();
                            String license_kind = explicitListItem.getAsJsonPrimitive("license_kind").getAsString();

                            // Only licenses of kind all or beer (compared case-insensitively) are
                            // kept, and each id is appended with a trailing comma. For example,
                            // ids color and cielab build the string color,cielab, here.
                            if ("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                                availableLicenses += license_id + ",";
                            }
                        }

                        String missingLicenses = "";
                        for (int i = 0; i < itemsArrayMissing.size(); i++) {
                            JsonObject explicitListItem = itemsArrayMissing.get(i).getAsJsonObject();
                            String license_id = explicitListItem.getAsJsonPrimitive("license_id").getAsString();
                            String license_name = explicitListItem.getAsJsonPrimitive("license_name").getAsString();
                            String license_kind = explicitListItem.getAsJsonPrimitive("license_kind").getAsString();

                            // The missing list is filtered by the same kinds as the available
                            // list.
                            if ("all".equalsIgnoreCase(license_kind) || "beer".equalsIgnoreCase(license_kind)) {
                                missingLicenses += license_id + ",";
                            }
                        }

                        // Strips the trailing comma, so color,cielab, becomes color,cielab; when
                        // no license matched, the empty string is left as it is.
                        if (!"".equals(availableLicenses)) {
                            availableLicenses = availableLicenses.substring(0, availableLicenses.length()-1);
                        }
                        if (!"".equals(missingLicenses)) {
                            missingLicenses = missingLicenses.substring(0, missingLicenses.length()-1);
                        }

                        FileLogger.debug("SelAnBetwListOrQrFrag", "TEST_LICENSES User has licenses " + availableLicenses);
                        FileLogger.debug("SelAnBetwListOrQrFrag", "TEST_LICENSES User misses licenses " + missingLicenses);

                        // Both values are stored as JSON text of the form
                        // {"last_check":"<millis>", "licenses":"color,cielab"}. The color section
                        // parses this string and splits licenses on commas.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicenses + "\"}");
                        editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicenses + "\"}");
                        // commit writes synchronously, but this code runs on the background
                        // thread, so the UI thread is not held.
                        editor.commit();
                    } else {
                        // Switches to the main thread before touching progressDialog.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = responseMessage;
                                // For status 422 the generic error text is logged instead of the
                                // server's reason phrase.
                                if (responseCode == 422) {
                                    message = getString(R.string.error);
                                }
                                FileLogger.error("SelAnBetwListOrQrFrag", "TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " : " + message);

                                if (progressDialog.isShowing()) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    String exceptionMessage = ex.getMessage();
                    // Any failure, including parsing or decryption, ends here; onPostExecute still
                    // runs afterwards.
                    FileLogger.error("SelAnBetwListOrQrFrag", "TEST_LICENSES ERROR retrieving the user licenses: " + exceptionMessage);
                }

                return null;
            }
            @Override
            protected void onPostExecute(Void args) {
                checkSmartRingStatus();
            }
        }.execute();
    }

    /**
     * Asks the service whether the user has the smart-ring service, broadcasts the answer as
     * SMART_RING_IS_ACTIVE_STATUS and stores it under smart_ring_enabled_shared_pref. On every
     * outcome, its onPostExecute closes progressDialog.
     */
    private void checkSmartRingStatus() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... args) {
                // The request body is {"username": ...}, encrypted and wrapped as property u; it
                // uses the same envelope as the license request with a different property name.
                JsonObject objUsername = new JsonObject();
                objUsername.addProperty("username", dataManager.getCurrentUser().getmUsername());
                String usernameJson = objUsername.toString();

                try {
                    String encryptedUsernameJsonEnc = NetworkCommUtils.encryptString(usernameJson);
                    JsonObject objEnc = new JsonObject();
                    objEnc.addProperty("u", encryptedUsernameJsonEnc);

                    String payload = objEnc.toString();
                    byte[] outputInBytes = payload.getBytes(StandardCharsets.UTF_8);
                    String licensservicemanagemenetservice_instance1_codemanagerUrl = "http://service.example:1343/gsr";
                    URL object = new URL(licensservicemanagemenetservice_instance1_codemanagerUrl);

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    String encoded = "LICENSE_SERVICE_USER:LICENSE_SERVICE_PASSWORD";
                    byte[] authorizationBytes = org.apache.commons.codec.binary.Base64.encodeBase64(encoded.getBytes());
                    String authorization = new String(authorizationBytes);
                    con.setRequestProperty("Authorization", "Basic " + authorization);

                    //get the output stream of the connection
                    OutputStream oStream = con.getOutputStream();
                    oStream.write(outputInBytes);

                    final String responseMessage = con.getResponseMessage();
                    final int responseCode = con.getResponseCode();

                    // As in the license check, only HTTP 200 updates anything; other statuses are
                    // only logged.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //Connection is successful
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        String responseEncrypted = response.toString();
                        String responseDecrypted = NetworkCommUtils.decryptString(responseEncrypted);
                        FileLogger.debug("SelAnBetwListOrQrFrag", "TEST_SMART_RING Smart ring service status = " + responseDecrypted);

                        // The expected shape is an array whose first element holds
                        // smart_ring_status. That field is a string which itself contains JSON
                        // with a smart_ring array, so it is parsed a second time with gson. An
                        // empty outer array makes get(0) throw, which lands in the generic catch.
                        JsonElement element = new JsonParser().parse(responseDecrypted);
                        JsonArray itemsArrayAvailable = element.getAsJsonArray();

                        JsonElement element2 = itemsArrayAvailable.get(0);
                        JsonObject itemListJson = element2.getAsJsonObject();

                        String smartRings = itemListJson.get("smart_ring_status").getAsString();
                        JsonObject smartRingsJson = gson.fromJson(smartRings, JsonObject.class);
                        JsonArray smartRingsJsonArray = smartRingsJson.get("smart_ring").getAsJsonArray();

                        // isActive stays false unless an entry of kind WINE (any case) has active
                        // set to true. The loop stops at the first WINE entry, so later WINE
                        // entries are ignored. Boolean.parseBoolean maps any text other than true,
                        // in any case, to false.
                        boolean isActive = false;
                        for (int i = 0; i < smartRingsJsonArray.size(); i++) {
                            JsonObject explicitListItem = smartRingsJsonArray.get(i).getAsJsonObject();
                            String kind = explicitListItem.getAsJsonPrimitive("kind").getAsString();
                            String active = explicitListItem.getAsJsonPrimitive("active").getAsString();
                            long date = explicitListItem.getAsJsonPrimitive("date").getAsLong();

                            FileLogger.debug("SelAnBetwListOrQrFrag", "TEST_SMART_RING kind = " + kind + " ; active = " + active + " ; date = " + date);

                            if (kind.equalsIgnoreCase("WINE")) {
                                isActive = Boolean.parseBoolean(active);

                                if (isActive && isActive) {
                                    // Next anniversary of the activation date
                                    SimpleDateFormat sdfdt = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                    String dtactdate = sdfdt.format(date);

                                    Calendar calendar = Calendar.getInstance();
                                    Date nowdate = new Date();
                                    calendar.setTime(nowdate);
                                    int nowyear = calendar.get(Calendar.YEAR);

                                    calendar.setTime(sdfdt.parse(dtactdate));
                                    int time2year = calendar.get(Calendar.YEAR);

                                    calendar.add(Calendar.YEAR, nowyear - time2year);
                                    if (calendar.getTime().compareTo(nowdate) < 0) {
                                        calendar.add(Calendar.YEAR, 1);
                                    }

                                    Date newDate = calendar.getTime();
                                    String newDateStr = sdfdt.format(newDate);
                                }
                                break;
                            }
                        }

                        FileLogger.debug("SelAnBetwListOrQrFrag", "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): " + isActive);

                        // Other receivers in the app get the result through this local broadcast.
                        // getActivity() is read on the background thread; if the fragment is
                        // detached, the exception is caught and nothing is broadcast or stored.
                        Intent intent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                        intent.putExtra("SMART_RING_IS_ACTIVE", isActive);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), isActive);
                        editor.commit();
                    } else {
                        // Non-200 replies are logged on the main thread, leaving the stored
                        // smart-ring flag unchanged.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = responseMessage;
                                if (responseCode == 422) {
                                    message = getString(R.string.error);
                                }
                                FileLogger.error("SelAnBetwListOrQrFrag", "TEST_SMART_RING ERROR retrieving the user licenses: " + responseCode + " : " + message);
                            }
                        });
                    }
                }
                catch (SocketTimeoutException ex) {
                    // Timeouts from connectTimeout or setupTimeout are logged separately from
                    // other failures; neither kind changes the stored flag or sends a broadcast.
                    ex.printStackTrace();
                    FileLogger.error("SelAnBetwListOrQrFrag", "TEST_SMART_RING ERROR Socket timeout: " + ex.getMessage());
                } catch(Exception ex) {
                    ex.printStackTrace();
                    String exceptionMessage = ex.getMessage();
                    FileLogger.error("SelAnBetwListOrQrFrag", "TEST_SMART_RING ERROR retrieving the user licenses: " + exceptionMessage);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void args) {
                // Closes the spinner opened in onCreateView; this is the normal end of the
                // license-then-smart-ring chain.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * A non-null experiment means the QR method exists locally, so the raw QR string goes to the
     * host activity for confirmation. Otherwise the user gets a method-not-available alert and
     * nothing starts.
     */
    private void openAnalysis(ComposerExperiment experiment, String qrContent) {
        if (experiment != null) {
            SelectAnalysisBetweenListOrQRActivity activity = (SelectAnalysisBetweenListOrQRActivity) getActivity();
            activity.showQrConfirmation(qrContent);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.scanned_qr_method_not_available))
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    /**
     * Resets the LED state, shows waitDialog, then sends led_management_on once per LED, each
     * command tagged with requestorTag. The color analysis itself starts only when messageReceiver
     * sees a matching delivery.
     */
    private void sendLedManagementCommands() {
        AppConstants.resetLedState(getActivity());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                waitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                waitDialog.setMessage(getString(R.string.please_wait));
                waitDialog.setIndeterminate(true);
                waitDialog.setCancelable(false);
                waitDialog.show();
            }
            @Override
            protected Void doInBackground(Void... args) {
                // Indices run from 0 to ledCount - 1; for ledCount 3 the commands carry
                // parameter_id 0, 1 and 2.
                for (int i = 0; i < AppConstants.ledCount; i++) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("parameter_id", "" + i);
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", parameters, null, requestorTag);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void args) {

            }
        }.execute();
    }

    /**
     * Called with a name from the manual kit list. It closes the chooser and passes that kit's QR
     * string straight to the host's confirmation step, skipping the checks done in
     * onQrCodeScanned. A name not present in kits produces null.
     */
    public void onKitSelected(String kitName) {
        try {
            kitDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            FileLogger.error("SelAnBetwListOrQrFrag", "Error dismissing Dialog");
        }

        // kits must already be filled by the chooser tap for this lookup to find the name.
        String qrCode = kits.get(kitName);
        SelectAnalysisBetweenListOrQRActivity activity = (SelectAnalysisBetweenListOrQRActivity) getActivity();
        activity.showQrConfirmation(qrCode);
    }

    /**
     * Validates a scanned QR string and opens the analysis only when every check passes; otherwise
     * it shows exactly one alert. The checks run in this order: non-empty content, valid analysis
     * JSON in field 7, a known flow for its flow_id, an available method, the 280 nm hardware
     * requirement, and finally calibration.
     */
    public void onQrCodeScanned(String qrContent) {
        // The scanner is removed first, so it is gone whichever branch follows.
        removeQrCodeScanner();

        if (!"".equals(qrContent)) {
            // The content is split on the pipe character; field 1 is the method id and field 7 is
            // the analysis JSON. At least eight fields are needed, and this split runs outside any
            // try block. For a|m|b|c|d|e|f|{"flow_id":"x"}, the method id is m and the flow id is
            // x.
            boolean isValidAnalysisJson = AppConstants.isValidAnalysisJson(qrContent.split("\\|")[7]);
            if (isValidAnalysisJson) {
                String qrMethodType = qrContent.split("\\|")[1];
                // This may be null when no local experiment matches; openAnalysis handles that
                // case.
                ComposerExperiment experiment = dataManager.getComposerExperimentByMethodId(qrMethodType);

                String analysisJson = qrContent.split("\\|")[7];
                JsonObject flowRequestJson = new JsonParser().parse(analysisJson).getAsJsonObject();
                String flow_id = flowRequestJson.getAsJsonPrimitive("flow_id").getAsString();
                // A result of {} is treated as no known flow and leads to the method-not-available
                // alert further down.
                String flowJson = AppConstants.getFlowJson(flow_id);

                if (!"{}".equals(flowJson)) {
                    Boolean isDemoSmart = AppConstants.demoMode;
                    // Outside demo mode, a method id equal to UNAVAILABLE_EXPERIMENT_NAME is
                    // refused.
                    if ((!isDemoSmart) && qrMethodType.equals(AppConstants.UNAVAILABLE_EXPERIMENT_NAME)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getResources().getString(R.string.scanned_qr_method_not_available))
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

                        AlertDialog ad = builder.create();
                        ad.show();
                    }
                    else {
                        try {
                            JsonObject flowJsonObj = new JsonParser().parse(flowJson).getAsJsonObject();
                            // lambda is read as a string and parsed as an int; a non-numeric value
                            // throws, and the catch below ends the flow without any alert.
                            int wavelength = Integer.parseInt(flowJsonObj.getAsJsonPrimitive("lambda").getAsString());

                            boolean isDFSmart = AppConstants.demoMode;
                            // A 280 nm analysis needs an instrument whose stored serial contains
                            // -280-, so X-280-01 passes and X-450-01 is refused; demo mode skips
                            // this check.
                            if (!isDFSmart && (wavelength == 280) && ! preferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "").contains("-280-")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getResources().getString(R.string.smart_does_not_have_12_leds))
                                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

                                AlertDialog ad = builder.create();
                                ad.show();
                            }
                            else {
                                if (wavelength == 280) {
                                    if (! "".equals(AppConstants.CALIBRATION_DATA) && ! "".equals(AppConstants.CALIBRATION_DATA) && ! "".equals(AppConstants.CALIBRATION_DATA)) {
                                        FileLogger.debug("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The Smart is a new beer one or has been calibrated for both wine and beer. Starting the analysis.");
                                        openAnalysis(experiment, qrContent);
                                    }
                                    else {
                                        // Without calibration data the registered serial is
                                        // checked against KnownInstrumentCodes: a listed serial is
                                        // allowed, and any other serial is refused with the
                                        // calibrated-for-wine alert.
                                        String mRegisteredSerialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");
                                        KnownInstrumentCodes knownInstrumentCodes = new KnownInstrumentCodes();

                                        if (knownInstrumentCodes.containsCode(mRegisteredSerialNumber)) {
                                            FileLogger.debug("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The Smart has been calibrated for beer. Starting the analysis.");
                                            openAnalysis(experiment, qrContent);
                                        }
                                        else {
                                            FileLogger.error("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The Smart has been calibrated for wine. Blocking the analysis.");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                    .setMessage(getResources().getString(R.string.smart_calibrated_for_wine))
                                                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

                                            AlertDialog ad = builder.create();
                                            ad.show();
                                        }
                                    }
                                }
                                else {
                                    // Analyses at any wavelength other than 280 skip the
                                    // calibration check.
                                    FileLogger.debug("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The analysis is not at 280 nm");
                                    openAnalysis(experiment, qrContent);
                                }
                            }
                        } catch (Exception ex) {
                            // Parse failures in the flow JSON are only printed, so the user sees
                            // no alert and no analysis starts.
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    // Reached when the flow lookup returned {} for the scanned flow_id.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getResources().getString(R.string.scanned_qr_method_not_available))
                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

                    AlertDialog ad = builder.create();
                    ad.show();
                }
            }
            else {
                // Reached when field 7 fails isValidAnalysisJson.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(getResources().getString(R.string.numerical_analysis_qr_code_error))
                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

                AlertDialog ad = builder.create();
                ad.show();
            }
        }
        else {
            // Reached for empty scan content.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.wrong_qr_code))
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null);

            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    /**
     * Uses the activity's fragment manager because the scanner is placed in containerQRCodeReader;
     * commit is asynchronous, so the removal takes effect after this call returns.
     */
    public void removeQrCodeScanner() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(qrCodeScannerFragment).commit();
    }

    /**
     * A single scanner instance is created on first use and reused, and replace swaps out whatever
     * is currently in containerQRCodeReader.
     */
    public void showQrCodeScanner() {
        if (qrCodeScannerFragment == null) {
            qrCodeScannerFragment = new SelectAnalysisQRCodeScannerFragment();
        }

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerQRCodeReader, qrCodeScannerFragment).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_analysis_between_list_or_qr_fragment, container, false);

        selfFragment = this;

        // This is the same preference file the network tasks write to; they are started later in
        // this method, after it is opened.
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        backgroundImage = (ImageView) view.findViewById(R.id.background);

        dataManager = new MainDbDataSource(getActivity());

        gson = new Gson();

        // Every tap handler below routes its events through this one detector.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        overlayInstructions = view.findViewById(R.id.overlayInstructions);
        runningInBrowserNotes = view.findViewById(R.id.runningInBrowserNotes);
        closeOverlayButton = view.findViewById(R.id.closeOverlay);
        displayOverlayButton = view.findViewById(R.id.displayOverlay);
        chooseManuallyButton = view.findViewById(R.id.chooseManually);

        closeOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayInstructions.setVisibility(View.GONE);
                // overlayDismissed is a static flag, so once the overlay is closed it is not shown
                // automatically when this view is created again in the same process.
                AppConstants.overlayDismissed = true;
            }
        });
        displayOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayInstructions.setVisibility(View.VISIBLE);
            }
        });

        // In demo mode the manual chooser and the notes are shown, and the overlay appears only
        // when connected to a device and not dismissed earlier. Outside demo mode all four views
        // are hidden.
        if (AppConstants.demoMode) {
            chooseManuallyButton.setVisibility(View.VISIBLE);
            runningInBrowserNotes.setVisibility(View.VISIBLE);
            if (AppConstants.connectedToDevice) {
                if (!AppConstants.overlayDismissed) {
                    overlayInstructions.setVisibility(View.VISIBLE);
                }
                displayOverlayButton.setVisibility(View.VISIBLE);
            }
            else {
                overlayInstructions.setVisibility(View.GONE);
                displayOverlayButton.setVisibility(View.GONE);
            }
        } else {
            chooseManuallyButton.setVisibility(View.GONE);
            overlayInstructions.setVisibility(View.GONE);
            runningInBrowserNotes.setVisibility(View.GONE);
            displayOverlayButton.setVisibility(View.GONE);
        }

        chooseManuallyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The button is tinted while pressed and the tint is cleared on release or cancel,
                // independent of whether the gesture counts as a tap.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // The chooser is rebuilt on each tap: names from AnalysisCatalog become the list,
                // and kits keeps the name-to-QR mapping for onKitSelected.
                if (gestureDetector.onTouchEvent(event)) {
                    // Show the kits list
                    AnalysisCatalog catalog = new AnalysisCatalog(getActivity());

                    kits = catalog.getAnalyses();

                    // The list order follows the iteration order of the returned map's keySet.
                    ArrayList<String> kitsList = new ArrayList<String>();
                    Iterator<String> keys = kits.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        kitsList.add(key);
                    }

                    // selfFragment gives the adapter a reference to this fragment.
                    QrListAdapter qrListAdapter = new QrListAdapter(getActivity(), kitsList, selfFragment);

                    kitDialog = new Dialog(getActivity());
                    kitDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    kitDialog.setContentView(R.layout.choose_kit_dialog);
                    // Back presses and outside taps do not close the dialog; it closes through the
                    // cancel button or the dismiss in onKitSelected.
                    kitDialog.setCancelable(false);

                    RecyclerView kitsView = kitDialog.findViewById(R.id.kits);
                    LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(getActivity());
                    recyclerLayoutManager.setOrientation(RecyclerView.VERTICAL);
                    int scrollPosition = 0;
                    recyclerLayoutManager.scrollToPosition(scrollPosition);
                    kitsView.setLayoutManager(recyclerLayoutManager);
                    kitsView.setHasFixedSize(true);
                    kitsView.setAdapter(qrListAdapter);

                    // Bind to the cancel button
                    Button cancelButton = kitDialog.findViewById(R.id.cancelButton);

                    cancelButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;

                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    ((Button) v).getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                            }

                            // Only a detected tap closes the list; the catch keeps a failed
                            // dismiss from propagating out of the touch handler.
                            if (gestureDetector.onTouchEvent(event)) {
                                // Close the kits list
                                try {
                                    kitDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    FileLogger.error("SelAnBetwListOrQrFrag", "Error dismissing Dialog");
                                }
                            }

                            return true;
                        }
                    });

                    kitDialog.show();
                }

                // Returning true consumes every event, so the detector receives the whole gesture.
                return true;
            }
        });

        mainSection = (LinearLayout) view.findViewById(R.id.mainSection);

        mainSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Scanning is allowed when no device is connected or its diagnostics have
                    // finished. Otherwise only demo mode shows a toast, and other builds ignore
                    // the tap.
                    if ( (!AppConstants.connectedToDevice) || (AppConstants.smartDeviceDiagnosticsOver) ) {
                        // Open the QR Code Reader
                        showQrCodeScanner();
                    }
                    else {
                        if (AppConstants.demoMode) {
                            Toast.makeText(getActivity(), R.string.scan_not_available_in_simulator_2, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                return true;
            }
        });

        startColorAnalysisSection = (LinearLayout) view.findViewById(R.id.startColorAnalysis);

        startColorAnalysisSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Reads the license JSON cached by checkUserLicenses; an empty value means no
                    // license check has succeeded yet.
                    String availableLicensesSP = preferences.getString(getString(R.string.available_user_licenses_shared_pref), "");
                    // Demo mode starts the LED sequence without any license check.
                    if (AppConstants.demoMode) {
                        sendLedManagementCommands();
                    } else {
                        // With no cached licenses, the user is asked to connect and the activity
                        // closes on OK.
                        if ("".equals(availableLicensesSP)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(getString(R.string.connect_to_get_licenses))
                                    .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    });

                            AlertDialog ad = builder.create();
                            ad.show();
                        } else {
                            // The stored form is {"last_check":"...", "licenses":"color,cielab"};
                            // splitting licenses gives [color, cielab], and both ids must be
                            // present. An empty licenses value splits to a single empty string and
                            // fails the check.
                            JsonElement element = new JsonParser().parse(availableLicensesSP);
                            JsonObject availableLicensesSPJson = element.getAsJsonObject();
                            String last_check = availableLicensesSPJson.get("last_check").getAsString();
                            String licensesToCheck = availableLicensesSPJson.get("licenses").getAsString();
                            String[] parts = licensesToCheck.split(",");
                            if (Arrays.asList(parts).contains("color") && Arrays.asList(parts).contains("cielab")) {
                                FileLogger.debug("SelAnBetwListOrQrFrag", "The user owns the requested license");
                                sendLedManagementCommands();
                            } else {
                                FileLogger.debug("SelAnBetwListOrQrFrag", "The user misses the requested license");
                                // If either license is missing, the activity closes once the user
                                // confirms; the dialog cannot be cancelled, so OK is the only way
                                // out.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(getString(R.string.missing_license_to_upload))
                                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finish();
                                            }
                                        })
                                        .setCancelable(false);

                                AlertDialog ad = builder.create();
                                ad.show();
                            }
                        }
                    }
                }

                return true;
            }
        });

        openListSection = (LinearLayout) view.findViewById(R.id.openList);

        openListSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // A tap opens the analysis category list as a separate activity.
                if (gestureDetector.onTouchEvent(event)) {
                    // Open the Analysis Categories list
                    getActivity().startActivity(new Intent(getActivity(), AnalysisCategoryActivity.class));
                }

                return true;
            }
        });

        // The list entry is hidden in demo mode or when list mode is off.
        if ((! AppConstants.isListModeEnabled) || AppConstants.demoMode) {
            openListSection.setVisibility(View.GONE);
        }
        else {
            openListSection.setVisibility(View.VISIBLE);
        }

        // The dialog is only configured here; the check task below shows it.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Only when online: the spinner is shown through mainHandler and the license check chain
        // starts, and the tasks that finish with the dialog close it again.
        if (NetworkCommUtils.connected) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressDialog.isShowing()) {
                                try {
                                    progressDialog.show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });

                }
                @Override
                protected Void doInBackground(Void... args) {
                    checkUserLicenses();

                    return null;
                }
                @Override
                protected void onPostExecute(Void args) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // Offline, no check runs, so the cached licenses and smart-ring flag stay as they
            // were.
            FileLogger.error("SelAnBetwListOrQrFrag", "The device is not connected to the internet");
        }

        // Posted to run after the view has been created; when online, a 5000 ms Snackbar with
        // white text is shown in the container.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (NetworkCommUtils.connected) {
                    Snackbar snackbar = Snackbar.make(container, getString(R.string.turn_wifi_off), 5000);
                    View snackbarView = snackbar.getView();
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });

        return view;
    }

    /**
     * Listens for MESSAGE_DELIVERED between onStart and onStop. For a led_management_on delivery
     * from this fragment, it resets the last command answer and, if the stored color experiment
     * uses the color method and has at least one ordered block, starts ExecutorActivity with a
     * bundle describing a new color analysis.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deliveredCommand = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
            // getStringExtra returns null when an extra is absent, and both values are
            // dereferenced here, so senders must supply both extras.
            if (deliveredCommand.equalsIgnoreCase("led_management_on") && requestor.equalsIgnoreCase(requestorTag)) {
                // Reset the last_answer_to_command property
                final Intent commandIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(context);
                lbh.sendBroadcast(commandIntent);

                // Expects a stored experiment whose method id is color.
                ComposerExperiment experiment = dataManager.getComposerExperimentByMethodId("color");

                String qrMethodType = AppConstants.getExperimentMethodName(experiment.getmComposerExperiment());
                if (qrMethodType.equals(AppConstants.COLOR_EXPERIMENT_METHOD)) {
                    AbstractMap<String, String[]> orderedBlocksAndParams = AppConstants.parseOrderedBlocks(experiment.getmComposerExperiment());
                    // null means the experiment JSON could not be parsed into blocks and an empty
                    // map means there are none; each case stops with a toast.
                    if (orderedBlocksAndParams == null) {
                        Toast.makeText(getActivity(), getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (orderedBlocksAndParams.size() > 0) {
                            // The execution timestamp is formatted as day-month-year, underscore,
                            // then hour-minute-second.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
                            String dateOfExecution = sdf.format(new Date());
                            double latitude = 44.21212;
                            double longitude = 10.321321;
                            String currentUsername = dataManager.getCurrentUser().getmUsername();
                            String subCategoryName = "TEST";

                            Gson gson = new Gson();
                            // The ordered blocks are passed to ExecutorActivity as a JSON string.
                            String orderedBlocksAndParamsEncoded = gson.toJson(orderedBlocksAndParams);

                            String experimentJson = experiment.getmComposerExperiment();
                            long userId = dataManager.getCurrentSession().getmUserId();
                            int categoryId = (int) experiment.getmExperimentTypeId();
                            String experimentName = getString(R.string.color_and_cielab_experiment_name);
                            long composerExperimentId = experiment.getmId();
                            String analysisSettings = experiment.getCurrentAnalysisTypes();
                            String experimentMethodId = experiment.getExperimentMethodId();
                            // The QR fields are empty and the numerical JSON is {} because this
                            // analysis starts without a QR code.
                            String qrContent = "";
                            String bestBefore = "";
                            String batch = "";
                            String ref = "";
                            String box = "";
                            String numericalAnalysisJson = "{}";
                            String analysisTitle = getString(R.string.color_analysis_name);

                            Bundle bundle = new Bundle();
                            bundle.putLong("userId", userId);
                            bundle.putDouble("lat", latitude);
                            bundle.putDouble("lgt", longitude);
                            bundle.putString("subCategoryName", subCategoryName);
                            bundle.putString("orderedBlocksAndParams", orderedBlocksAndParamsEncoded);
                            bundle.putString("experimentJson", experimentJson);
                            bundle.putInt("categoryId", categoryId);
                            bundle.putString("experimentName", experimentName);
                            bundle.putLong("composerExperimentId", composerExperimentId);
                            bundle.putString("currentAnalysisTypes", analysisSettings);
                            bundle.putString("experimentMethodId", experimentMethodId);

                            bundle.putString("qrCodeContent", qrContent);
                            bundle.putString("bestBefore", bestBefore);
                            bundle.putString("batch", batch);
                            bundle.putString("ref", ref);
                            bundle.putString("box", box);
                            bundle.putString("numericalAnalysisJson", numericalAnalysisJson);
                            bundle.putString("analysisTitle", analysisTitle);

                            boolean isRecovering = false;
                            // isRecovering is always false on this path.
                            bundle.putBoolean("isRecovering", isRecovering);

                            Intent executorIntent = new Intent(getActivity(), ExecutorActivity.class);
                            executorIntent.putExtras(bundle);

                            startActivity(executorIntent);
                        }
                        else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onStart(){
        super.onStart();

        LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(getActivity());
        lbh.registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));

    }
    @Override
    public void onStop(){
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        // waitDialog is null until an LED run starts; that case, and a failed dismiss, both end in
        // the catch.
        try {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
        catch (Exception ex) {
            FileLogger.error("SelAnBetwListOrQrFrag", "An error occurred dismissing the dialog");
        }
    }
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        try {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
        catch (Exception ex) {
            FileLogger.error("SelAnBetwListOrQrFrag", "An error occurred dismissing the dialog");
        }
    }
}
