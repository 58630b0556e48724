/*
 * Fetches the current user's licenses and backup status from a license service after the user
 * confirms a cloud upload. onPreExecute posts ShowProgressRunnable to show a blocking progress
 * dialog. doInBackground then sends an encrypted request and decrypts and parses the JSON reply.
 * It stores the available and missing license ids in the fragment's preferences and passes
 * id-to-name maps plus a cloudExpired flag to manageRetrievedLicenses. Failures post a dialog or
 * toast runnable to the main thread: ResponseErrorRunnable for a non-200 status,
 * ExceptionDialogRunnable for errors in the exchange, NetworkErrorDialogRunnable for errors
 * building the request, and DeviceOfflineToastRunnable when there is no connection.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calrerio.braneno.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;


class LicenseCheckTask extends AsyncTask<Void, Void, Void> {
    /**
     * Created in the constructor; ShowProgressRunnable shows it and DeviceOfflineToastRunnable
     * dismisses it.
     */
    ProgressDialog progressDialog;
    final CloudUploadConfirmListener outer;

    LicenseCheckTask(CloudUploadConfirmListener cloudUploadConfirmListener) {
        super();
        this.outer = cloudUploadConfirmListener;
        // The fragment must be attached when the task is built, because its activity is the
        // dialog's context.
        this.progressDialog = new ProgressDialog(outer.outer.fragment.getActivity(), R.style.Theme_CustomProgressDialog);
    }


    protected void onPreExecute() {
        outer.outer.fragment.mainHandler.post(new ShowProgressRunnable(this));
    }

    protected Void doInBackground(Void... strings) {
        // Only this cached flag is checked; when it is false, no request is made and the offline
        // branch at the end runs.
        if (NetworkCommUtils.connected) {
            try {
                // This is built outside the inner try, so a failure here takes the
                // NetworkErrorDialogRunnable path rather than ExceptionDialogRunnable.
                String k = AppConstants.buildLicensesRequest(outer.outer.fragment.userSession.getCurrentUser().getmUsername());

                try {
                    // The body is a one-field JSON object whose l value is the encrypted request
                    // string, sent as UTF-8 bytes.
                    JsonObject requestObj = new JsonObject();
                    requestObj.addProperty("l", NetworkCommUtils.encryptString(k));
                    byte[] postData = requestObj.toString().getBytes(StandardCharsets.UTF_8);
                    java.net.URL url = new java.net.URL("http://licenses.example:1343/lb");
                    java.net.HttpURLConnection httpURLConnection = (java.net.HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    httpURLConnection.setReadTimeout(NetworkCommUtils.setupTimeout);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    byte[] username = "YOUR_USERNAME:YOUR_PASSWORD".getBytes();
                    byte[] token = org.apache.commons.codec.binary.Base64.encodeBase64(username);
                    String str2 = "Basic " + new String(token);
                    httpURLConnection.setRequestProperty("Authorization", str2);
                    // The body must be written first, because reading the response message or code
                    // below is what completes the request and waits for the reply.
                    httpURLConnection.getOutputStream().write(postData);
                    String response = httpURLConnection.getResponseMessage();
                    int responseCode = httpURLConnection.getResponseCode();
                    // Any other status goes to ResponseErrorRunnable with the code and the reason
                    // phrase, and the body is not read.
                    if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        StringBuffer responseBuf = new StringBuffer();
                        // readLine drops line breaks, so the payload is decrypted with its line
                        // breaks removed.
                        while (true) {
                            String inputLine = bufferedReader.readLine();
                            if (inputLine == null) {
                                break;
                            }
                            responseBuf.append(inputLine);
                        }
                        bufferedReader.close();
                        String licText = NetworkCommUtils.decryptString(responseBuf.toString());
                        FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_LICENSES User licenses = " + licText);
                        // The decrypted text must be an object with availableLicenses and
                        // missingLicenses arrays and a backupStatus string. A missing key or a
                        // wrong type throws and leads to the exception dialog.
                        JsonElement jsonObject = new JsonParser().parse(licText);
                        JsonObject licTextAsJsonObject = jsonObject.getAsJsonObject();


                        JsonArray availableLics = licTextAsJsonObject.get("availableLicenses").getAsJsonArray();
                        JsonArray missingLics = licTextAsJsonObject.get("missingLicenses").getAsJsonArray();


                        //manage backup status
                        String backupStatusString = licTextAsJsonObject.get("backupStatus").getAsString();
                        // backupStatus is JSON text stored inside a string, so it is parsed a
                        // second time, with the fragment's Gson, into an object holding a backup
                        // array.
                        JsonObject backupStatusAsJsonObject = outer.outer.fragment.gson.fromJson(backupStatusString, JsonObject.class);
                        JsonArray backups = backupStatusAsJsonObject.get("backup").getAsJsonArray();

                        FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_DB_BACKUP_STATUS: backupStatusString = " + backupStatusString);

                        boolean cloudExpired;
                        boolean isBackupEnabled = false;
                        // Only the first entry whose kind matches BEER, ignoring case, sets the
                        // flag. Its active text is parsed as a boolean, so anything other than
                        // true gives false. Without such an entry the flag stays false.
                        for (int ii = 0; ii < backups.size(); ii++) {
                            JsonObject backupObject = backups.get(ii).getAsJsonObject();
                            String kind1 = backupObject.getAsJsonPrimitive("kind").getAsString();
                            String active1 = backupObject.getAsJsonPrimitive("active").getAsString();
                            // Every entry read up to and including the match must have kind,
                            // active and a numeric date, or the loop throws.
                            long date1 = backupObject.getAsJsonPrimitive("date").getAsLong();
                            FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_DB_BACKUP_STATUS: kind = " + kind1 + " ; active = " + active1 + " ; date = " + date1);
                            FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_CLOUD_AND_BACKUP_DATES: Backup service: kind = " + kind1 + " ; active = " + active1 + " ; date = " + date1);
                            if("BEER".equalsIgnoreCase(kind1)){
                                isBackupEnabled = Boolean.parseBoolean(active1);
                                if(isBackupEnabled){
                                    long backupDateMillis = date1;
                                    Calendar backupCal = Calendar.getInstance();
                                    Calendar currentCal = Calendar.getInstance();
                                    Date now = new Date();
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                    String sBackupDate = sdf.format(backupDateMillis);
                                    currentCal.setTime(now);
                                    int currentYear = currentCal.get(Calendar.YEAR);
                                    backupCal.setTime(sdf.parse(sBackupDate));
                                    int backupYear = backupCal.get(Calendar.YEAR);
                                    int yearDiff = currentYear - backupYear;
                                    backupCal.add(Calendar.YEAR, yearDiff);
                                    if(backupCal.getTime().compareTo(now) < 0){
                                        backupCal.add(Calendar.YEAR, 1);
                                    }
                                    FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_CLOUD_AND_BACKUP_DATES: isBackupEnabled = " + isBackupEnabled);
                                }
                                break;
                            }

                        }

                        // Example: backups [{kind: other, active: true}, {kind: beer, active:
                        // false}] give isBackupEnabled false, so cloudExpired is true. An empty
                        // array also gives true.
                        cloudExpired = !isBackupEnabled;
                        FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_DB_BACKUP_STATUS: cloudExpired = " + cloudExpired);
                        HashMap<String, String> availableLicenseIdsAndNames = new HashMap();
                        HashMap<String, String> missingLicenseIdsAndNames = new HashMap();
                        String availableIds = "";

                        // Only licenses of kind all or beer, ignoring case, are kept. Each kept id
                        // is appended with a trailing comma and mapped to its name; a repeated id
                        // keeps the last name.
                        for (int i = 0; i < availableLics.size(); i++) {
                            JsonObject licJsonObj = availableLics.get(i).getAsJsonObject();
                            String id = licJsonObj.getAsJsonPrimitive("license_id").getAsString();
                            String name = licJsonObj.getAsJsonPrimitive("license_name").getAsString();
                            String kind = licJsonObj.getAsJsonPrimitive("license_kind").getAsString();
                            if ("all".equalsIgnoreCase(kind) || "beer".equalsIgnoreCase(kind)) {
                                availableIds += id + ",";
                                availableLicenseIdsAndNames.put(id, name);
                            }
                        }
                        String missingIds = "";

                        // The missing licenses are filtered and collected the same way.
                        for (int i = 0; i < missingLics.size(); i++) {
                            JsonObject licJsonObj = missingLics.get(i).getAsJsonObject();
                            String id = licJsonObj.getAsJsonPrimitive("license_id").getAsString();
                            String name = licJsonObj.getAsJsonPrimitive("license_name").getAsString();
                            String kind = licJsonObj.getAsJsonPrimitive("license_kind").getAsString();
                            if ("all".equalsIgnoreCase(kind) || "beer".equalsIgnoreCase(kind)) {
                                missingIds += id + ",";
                                missingLicenseIdsAndNames.put(id, name);
                            }
                        }

                        // Example: ids 3 and 7 build "3,7,", and trimming gives "3,7". An empty
                        // string is left as is, since trimming it would throw.
                        if (!"".equals(availableIds)) {
                            availableIds = availableIds.substring(0, availableIds.length() - 1); //remove last ","
                        }

                        if (!"".equals(missingIds)) {
                            missingIds = missingIds.substring(0, missingIds.length() - 1); //remove last ","
                        }

                        FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_LICENSES User has licenses " + availableIds);
                        FileLogger.debug(HistoryExperimentResultFragment.logTag, "TEST_LICENSES User misses licenses " + missingIds);

                        //store the available and missing licenses
                        SharedPreferences.Editor editor = outer.outer.fragment.preferences.edit();
                        // Each preference holds hand-built JSON text with the check time in
                        // milliseconds and the comma-separated ids, for example licenses "3,7".
                        editor.putString(outer.outer.fragment.getString(R.string.available_user_licenses_shared_pref),"{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableIds + "\"}");
                        editor.putString(outer.outer.fragment.getString(R.string.missing_user_licenses_shared_pref),"{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingIds + "\"}");
                        // commit writes synchronously, but this runs on the worker thread, so the
                        // UI is not blocked.
                        editor.commit();

                        outer.outer.fragment.manageRetrievedLicenses(availableLicenseIdsAndNames, missingLicenseIdsAndNames, cloudExpired);

                    } else {
                        // This uses a fresh main-looper Handler rather than the fragment's
                        // mainHandler; either way the runnable runs on the main thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new ResponseErrorRunnable(this, responseCode, response));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = e.getMessage();
                    FileLogger.error(HistoryExperimentResultFragment.logTag, "TEST_LICENSES ERROR retrieving the user licenses: " + errMsg);
                    outer.outer.fragment.mainHandler.post(new ExceptionDialogRunnable(this));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                outer.outer.fragment.mainHandler.post(new NetworkErrorDialogRunnable(this));
            }

            // Reached after success or after any caught error. The offline branch leaves closing
            // the dialog to DeviceOfflineToastRunnable.
            progressDialog.dismiss();
            return null;
        } else {
            FileLogger.error(HistoryExperimentResultFragment.logTag, "The device is not connected to the internet");
            outer.outer.fragment.mainHandler.post(new DeviceOfflineToastRunnable(this));
            return null;
        }
    }

    /**
     * Nothing is done here; every outcome is delivered from doInBackground.
     */
    protected void onPostExecute(Void v) {
    }
}
