/*
 * Keeps the local analysis-result database in step with a remote backup service, one full pass per
 * intent. onHandleIntent loads the user, waits for pending offline deletions, gets a uuid (stored
 * or via fetchUuid) and lets fetchBackupStatus set backupEnabled and uploadDisabled. Without
 * backup it goes straight to uploadRecords; with it, downloadBackup counts remote records, pulls
 * pages through downloadRecordPage, then calls uploadRecords, which sends each pending record via
 * uploadRecord. Each request is an authenticated POST of encrypted JSON, and each 200 reply is
 * decrypted before parsing. The helpers need gson, database and user created first, and they share
 * the status flags.
 */
package com.calrerio.braneno.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.SampleRecord;
import app.analysis.StepResult;
import app.db.MainDbDataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * As an IntentService it runs onHandleIntent on a single worker thread, one intent after another.
 * That is why the blocking network calls and the Thread.sleep polling loops below are acceptable
 * here: they hold up only that worker thread, never the main thread.
 */
public class SyncDbBackupWithMicroserviceService2 extends IntentService {

    private final String logTag = "SyncDbBackupWithMicroserviceService";

    /**
     * Created anew at the start of each onHandleIntent. It is used both to parse received JSON and
     * to serialize records, so no helper may run before that point.
     */
    private Gson gson;
    /**
     * Loaded from the database in onHandleIntent. The offline-deletion waits reload it, so its
     * fields can change during a pass.
     */
    private User user;
    private JsonParser jsonParser = new JsonParser();
    /**
     * Opened in onHandleIntent. Every read and write of results, delta-E references and the uuid
     * goes through this one instance.
     */
    private MainDbDataSource database;
    private SharedPreferences preferences;

    /**
     * Static, so its value outlives a single service instance and can be read from outside.
     * broadcastSyncStatus copies it into the "is_syncing" extra, so it must be set before each
     * status broadcast.
     */
    public static boolean syncing;
    /**
     * The pending count read once when uploading starts. It serves as the fixed denominator of the
     * upload progress while the remaining count shrinks.
     */
    private int recordsToUpload = 0;
    /**
     * Set when a downloaded record is saved or an upload gets a 200 reply, and reset at the start
     * of each pass. At the end of uploadRecords it decides whether a history-changed broadcast is
     * sent.
     */
    private boolean dbUpdated = false;
    private boolean receiversRegistered = false;
    /**
     * Read from the "upload_disabled" entry of the service configuration. When true, uploadRecords
     * skips sending entirely.
     */
    private boolean uploadDisabled = false;
    /**
     * Written by fetchBackupStatus and by backupStatusReceiver. downloadRecordPage checks it
     * before requesting each further page, so clearing it stops the download after the current
     * page.
     */
    private boolean backupEnabled = false;
    /**
     * The last status intent broadcast. It is kept static so statusRequestReceiver can send it
     * again, and it is cleared at the start of each pass.
     */
    private static Intent lastStatusIntent;
    /**
     * Counts checksum mismatches across every page of this service instance, not per page. Once it
     * reaches 3, a mismatching page is no longer requested again.
     */
    private int md5Retries = 0;

    /**
     * IntentService uses the name given here for its worker thread.
     */
    public SyncDbBackupWithMicroserviceService2() {
        super("SyncDbBackupWithMicroserviceService");
    }

    /**
     * Listens for "BACKUP_IS_ACTIVE_STATUS". fetchBackupStatus sends that action itself, so this
     * receiver also gets the service's own broadcast and writes the same value back.
     */
    private BroadcastReceiver backupStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LocalBroadcastManager delivers on the main thread. This write can therefore land
            // while the worker thread is between pages, and a missing extra counts as false.
            backupEnabled = intent.getBooleanExtra("BACKUP_IS_ACTIVE", false);
        }
    };

    /**
     * Answers "GET_BACKUP_STATUS" by sending lastStatusIntent again. A listener that starts in the
     * middle of a pass can learn the current state this way without waiting for the next change.
     */
    private BroadcastReceiver statusRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : " +
                    "Received a request to broadcast the backup process status: " +
                    (lastStatusIntent == null ? "not doing it because the status is null" : "doing it!"));

            // lastStatusIntent stays null until the first broadcastSyncStatus of the current pass,
            // and in that case the request gets no reply.
            if (lastStatusIntent != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lastStatusIntent);
            }
        }
    };

    /**
     * Downloads one page of records newer than lastOwnedId, checks its MD5, decodes and saves each
     * record, then calls itself for the next page. Each page adds one stack frame. downloaded
     * carries the running count for progress broadcasts. It returns true only from the two catch
     * blocks; any completed HTTP exchange returns false.
     */
    private boolean downloadRecordPage(final String uuid, String lastOwnedId, int downloaded, int totalToBeDownloaded) {

        // Polls AppConstants.syncPaused every 2 s and blocks the whole pass until it is cleared.
        // An interruption is only printed and the loop carries on.
        while (AppConstants.syncPaused) {

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: SyncDbBackupWithMicroserviceService is paused ...");

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 3: downloading first result with lastOwnedId > " + lastOwnedId);

        // The inner request names the user by uuid, the record kind and the paging cursor. The
        // server answers with the records that follow lastOwnedId.
        JsonObject jsonRoot = new JsonObject();
        jsonRoot.addProperty("uuid", uuid);
        jsonRoot.addProperty("kind", "BEER");
        jsonRoot.addProperty("lastOwnedId", lastOwnedId);

        String payload = jsonRoot.toString();

        try {

            // Only the encrypted text leaves the device, wrapped under the single key "r". The
            // same two-layer shape is used by every request in the class.
            String encryptedPayload = NetworkCommUtils.encryptString(payload);

            jsonRoot = new JsonObject();
            jsonRoot.addProperty("r", encryptedPayload);

            payload = jsonRoot.toString();
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://dbm.backup-service.example:1345/gb");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // The backup-service calls use waitTimeout and waitTimeoutAlt, while the
            // license-service calls use connectTimeout and setupTimeout. A read or connect timeout
            // surfaces as the SocketTimeoutException caught below.
            connection.setConnectTimeout(NetworkCommUtils.waitTimeout);
            connection.setReadTimeout(NetworkCommUtils.waitTimeoutAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) is what allows a request body to be written to getOutputStream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            final String username = "DB_BACKUP_SERVICE_USER";
            final String password = "DB_BACKUP_SERVICE_PASSWORD";

            final String basicAuthPayload = username + ":" + password;
            // HTTP Basic scheme: the header value is "Basic " followed by the Base64 of
            // "user:password".
            final byte[] basicAuthEncoded = org.apache.commons.codec.binary.Base64.encodeBase64(basicAuthPayload.getBytes());

            connection.setRequestProperty("Authorization", "Basic " + new String(basicAuthEncoded));

            OutputStream os = connection.getOutputStream();
            os.write(payloadBytes);

            // Asking HttpURLConnection for the response message or code completes the request.
            // This sends the body written above and waits for the reply.
            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> contentLengthHeader = headerFields.get("Content-Length");

            // Only 200 counts as success. Any other code is logged and returns false, which the
            // caller treats as no error.
            if (responseCode == 200) {

                StringBuffer responseBuffer;

                // readLine drops line terminators. A reply spread over several lines is therefore
                // joined into one string before decryption.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseBuffer = new StringBuffer();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    responseBuffer.append(line);
                }

                bufferedReader.close();

                // The decrypted reply must be a JSON object holding "md5" and a "backup" array. A
                // missing key or wrong type throws and ends in the generic catch below.
                String decryptedBackup = NetworkCommUtils.decryptString(responseBuffer.toString());

                JsonElement jsonElement = jsonParser.parse(decryptedBackup);
                JsonObject jsonObject = jsonElement.getAsJsonObject();

                String expectedMd5 = jsonObject.get("md5").getAsString();
                JsonArray backupData = jsonObject.get("backup").getAsJsonArray();

                // The hash covers Gson's compact re-serialization of the parsed array, not the raw
                // bytes received. It matches only when the server hashed the same text.
                String actualMd5 = backupData.toString();
                String calculatedMd5 = "";

                try {
                    // The MD5 digest is written as lowercase hex, two digits per byte. For
                    // example, byte -1 becomes b & 0xFF = 255, giving "ff", and byte 10 gives "a",
                    // which is padded to "0a".
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(actualMd5.getBytes());
                    byte[] digest = md.digest();
                    StringBuilder sb = new StringBuilder();
                    for (byte b : digest) {
                        String hex = Integer.toHexString(b & 0xFF);
                        while (hex.length() < 2)
                            hex = "0" + hex;

                        sb.append(hex);
                    }

                    calculatedMd5 = sb.toString();

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                // The comparison ignores case, so the server may send the digest in upper- or
                // lower-case hex.
                if (expectedMd5.equalsIgnoreCase(calculatedMd5)) {

                    // An empty page means everything after the cursor has been received. This is
                    // the only branch that ends the page recursion normally.
                    if (backupData.size() > 0) {

                        JsonObject backupElement;
                        AnalysisHistoryRecordDescriptor currentAnalysisRecordDescriptor;
                        JsonArray refsForDeltaEList;

                        for (int i = 0; i < backupData.size(); i ++) {

                            backupElement = backupData.get(i).getAsJsonObject();

                            // record_token becomes the record's backup id. saveRetrievedRecord
                            // uses it to decide between inserting and updating.
                            String backupId = backupElement.get("record_token").getAsString();

                            String payloadB64 = backupElement.get("data").getAsString();
                            // "data" is Base64 without line wrapping around the encrypted record
                            // JSON, so it is decoded first and then decrypted.
                            byte[] payloadDecoded = Base64.decode(payloadB64, Base64.NO_WRAP);

                            String resultData = NetworkCommUtils.decryptString(new String(payloadDecoded));
                            refsForDeltaEList = null;

                            // uploadRecord splices the reference list in as text, so it is cut out
                            // as text here before Gson parses the record. For example, {"id":1,
                            // "refsForDeltaEList": ["x"]} gives refs ["x"] and leaves {"id":1}.
                            // The split stops at the first ']', so the marker and its single space
                            // must match what uploadRecord writes.
                            if (resultData.indexOf("\"refsForDeltaEList\": [") != -1) {

                                String refs = "[" +
                                        resultData.split("\"refsForDeltaEList\": \\[")[1].split("\\]")[0] +
                                        "]";

                                // Each array element is a JSON string that itself holds one
                                // serialized SampleRecord. That is why it is read with getAsString
                                // and parsed a second time below.
                                refsForDeltaEList = gson.fromJson(refs, JsonArray.class);

                                resultData = resultData.replace(", \"refsForDeltaEList\": " + refs, "");
                            }

                            currentAnalysisRecordDescriptor = gson.fromJson(resultData, AnalysisHistoryRecordDescriptor.class);
                            // This reverses uploadRecord, which put the uuid in place of the
                            // username. Records therefore show the local username again, and they
                            // are bound to the local user id and to their backup id.
                            currentAnalysisRecordDescriptor.setFinalResults(currentAnalysisRecordDescriptor.getFinalResults().replace(uuid, user.getmUsername()));
                            currentAnalysisRecordDescriptor.setUserId(user.getmId());
                            currentAnalysisRecordDescriptor.setIdInDatabaseBackupMicroservice(backupId);

                            List<String> listOfAnalysisTypes = new ArrayList<>();
                            // Format "type:flag|type:flag". For example, "cielab:true|other:false"
                            // yields ["cielab"]. A segment without ':' throws an
                            // ArrayIndexOutOfBoundsException, and an empty string yields no types.
                            String commaSeparatedListOfAnalysisTypes = currentAnalysisRecordDescriptor.getCurrentAnalysisTypes();

                            if (!"".equals(commaSeparatedListOfAnalysisTypes)) {

                                for (int k = 0; k < commaSeparatedListOfAnalysisTypes.split("\\|").length; k++) {
                                    boolean ateThisAnalysis = Boolean.parseBoolean(
                                            commaSeparatedListOfAnalysisTypes.split("\\|")[k].split(":")[1]);

                                    if (ateThisAnalysis) {
                                        listOfAnalysisTypes.add(
                                                commaSeparatedListOfAnalysisTypes.split("\\|")[k].split(":")[0]);
                                    }
                                }
                            }

                            // Delta-E references are only matched or inserted for records whose
                            // analysis types include cielab and that came with a reference list.
                            if (listOfAnalysisTypes.indexOf("cielab") != -1 && refsForDeltaEList != null) {

                                String jsonRecord;
                                SampleRecord currentRefRorDeltaE;

                                for (int k = 0; k < refsForDeltaEList.size(); k ++) {

                                    jsonRecord = refsForDeltaEList.get(k).getAsString();

                                    currentRefRorDeltaE = gson.fromJson(jsonRecord, SampleRecord.class);

                                    // This is the id the reference had in the database it was
                                    // uploaded from. The record's step results still point to that
                                    // id.
                                    long sampleIdInPhoneDB = currentRefRorDeltaE.getSampleIdInDb();
                                    long sampleIdInDB = -1;
                                    SampleRecord sampleRecord;
                                    boolean found = false;

                                    // A reference counts as already present only if every listed
                                    // field matches an existing one. Float.compare is exact, so
                                    // 0.0 and -0.0 differ. The full reference list is read again
                                    // for each incoming reference.
                                    for (Iterator<SampleRecord> iterator = database.getAllDeltaERefs().iterator(); iterator.hasNext(); ) {

                                        sampleRecord = iterator.next();

                                        if (
                                                sampleRecord.getSampleName().equals(currentRefRorDeltaE.getSampleName()) &&
                                                        sampleRecord.getSessionName().equals(currentRefRorDeltaE.getSessionName()) &&
                                                        sampleRecord.getSessionDate().equals(currentRefRorDeltaE.getSessionDate()) &&
                                                        sampleRecord.getA430().equals(currentRefRorDeltaE.getA430()) &&
                                                        sampleRecord.getA700().equals(currentRefRorDeltaE.getA700()) &&
                                                        sampleRecord.getEbc().equals(currentRefRorDeltaE.getEbc()) &&
                                                        sampleRecord.getAsbc().equals(currentRefRorDeltaE.getAsbc()) &&
                                                        Float.compare(sampleRecord.getChroma(), currentRefRorDeltaE.getChroma()) == 0 &&
                                                        Float.compare(sampleRecord.getHue(), currentRefRorDeltaE.getHue()) == 0 &&
                                                        Float.compare(sampleRecord.getL(), currentRefRorDeltaE.getL()) == 0 &&
                                                        Float.compare(sampleRecord.getA(), currentRefRorDeltaE.getA()) == 0 &&
                                                        Float.compare(sampleRecord.getB(), currentRefRorDeltaE.getB()) == 0 &&
                                                        sampleRecord.getDescription().equals(currentRefRorDeltaE.getDescription()) &&
                                                        sampleRecord.getUserProvidedSampleId().equals(currentRefRorDeltaE.getUserProvidedSampleId())
                                        ) {
                                            FileLogger.debug(logTag, "Ref already in db");
                                            sampleIdInDB = sampleRecord.getSampleIdInDb();
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        // A reference without a match is inserted, and its new
                                        // local id is used. A result of -1 leaves the step results
                                        // untouched below.
                                        sampleIdInDB = database.insertDeltaERef(currentRefRorDeltaE);
                                    }

                                    ArrayList<StepResult> stepResults = currentAnalysisRecordDescriptor.getStepResults();
                                    StepResult stepResult;

                                    // Step results are repointed from the uploader's id to the
                                    // local id. For example, if the reference had id 12 remotely
                                    // and matches local row 4, every step with refForDeltaEId 12
                                    // is set to 4.
                                    if (sampleIdInDB != -1) {
                                        for (int m = 0; m < stepResults.size(); m ++) {

                                            stepResult = stepResults.get(m);

                                            if (stepResult.getRefForDeltaEId() == sampleIdInPhoneDB) {

                                                stepResult.setRefForDeltaEId(sampleIdInDB);

                                                stepResults.set(m, stepResult);
                                            }
                                        }
                                    }

                                    currentAnalysisRecordDescriptor.setStepResults(stepResults);

                                    FileLogger.debug(logTag, "currentRefRorDeltaE name = " + currentRefRorDeltaE.getSampleName());
                                }
                            }

                            // Only saved records advance downloaded. The progress count can
                            // therefore stay below the server's total when saves fail.
                            if (saveRetrievedRecord(currentAnalysisRecordDescriptor)) {
                                dbUpdated = true;

                                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4e: Record saved");
                                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 5: Set updatedDB to " + dbUpdated);

                                downloaded ++;

                                broadcastDownloadProgress(downloaded, totalToBeDownloaded);

                                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 6: " +
                                        "Retrieved backup from microservice; id = " + currentAnalysisRecordDescriptor.getId() +
                                        "; created at = " + currentAnalysisRecordDescriptor.getCreatedAt() +
                                        " ; id in db backup microservice = " + currentAnalysisRecordDescriptor.getIdInDatabaseBackupMicroservice()
                                );

                            } else {

                                FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 7 ERROR: An error occurred while saving the analysis record");
                            }

                        }

                        // The cursor for the next page is read from the local database after this
                        // page's saves. The next request therefore starts from what was just
                        // stored.
                        lastOwnedId = database.getLastBackedUpId();

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 8: after saving, updated ownedList and lastOwnedId = " + lastOwnedId);

                        // The page recursion continues only while backupEnabled holds.
                        // backupStatusReceiver can clear it while a page is being processed.
                        if (backupEnabled) {
                            downloadRecordPage(uuid, lastOwnedId, downloaded, totalToBeDownloaded);

                        } else {
                            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : backup has been disabled");
                        }

                    } else {

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : all results downloaded (updatedDB = " + dbUpdated + ")");
                    }

                } else {

                    FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 9 ERROR: wrong md5 for received backup data");

                    // After a checksum mismatch, the same cursor is read again, so the rejected
                    // page is requested again.
                    lastOwnedId = database.getLastBackedUpId();

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: updated ownedList = " + lastOwnedId);

                    // Post-increment compares the old value: the values 0, 1 and 2 pass and 3
                    // stops, so there are at most three repeats. If backupEnabled is false, the
                    // counter is not incremented.
                    if (backupEnabled && md5Retries++ < 3) { // a page with a wrong md5 is asked again at most 3 times
                        downloadRecordPage(uuid, lastOwnedId, downloaded, totalToBeDownloaded);

                    } else {
                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : backup has been disabled");
                    }
                }

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 10: Retrieved db backup from microservice (response = " +
                        decryptedBackup + ")");
                // A 200 reply returns false whether the page was saved, empty or rejected by
                // checksum.
                return false;

            } else {

                FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backup from microservice: " +
                        responseCode + " : " + responseMessage);
                return false;
            }

        } catch (SocketTimeoutException ex) {

            // A timeout ends syncing and reports the timeout message. When this is the first page,
            // downloadBackup sees true and then sends its own sync_error status after this one.
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 13 (false, connection_timeout_db_backup)");
            return true;

        } catch (Exception e) {
            e.printStackTrace();

            // Any other failure, such as a parse error, a missing JSON key or a decryption error,
            // ends syncing with sync_error and returns true.
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backup from microservice: " + e.getMessage());
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 14 (false, sync_error)");
            return true;
        }
    }

    /**
     * Asks the license service about the user's entitlements and stores them in uploadDisabled and
     * backupEnabled. It also broadcasts and persists backupEnabled. On failure both flags keep
     * their previous values and only a sync error is broadcast. The caller then carries on
     * regardless.
     */
    private void fetchBackupStatus() {

        final JsonObject jsonRoot = new JsonObject();
        jsonRoot.addProperty("username", user.getmUsername());

        String payload = jsonRoot.toString();

        try {

            String encryptedPayload = NetworkCommUtils.encryptString(payload);

            JsonObject jsonObject = new JsonObject();
            // This request sends the encrypted username under the key "u".
            jsonObject.addProperty("u", encryptedPayload);

            payload = jsonObject.toString();
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL("http://ms.licenses-service.example:1343/gb");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
            connection.setReadTimeout(NetworkCommUtils.setupTimeout);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            final String username = "LICENSES_SERVICE_USER";
            final String password = "LICENSES_SERVICE_PASSWORD";

            final String basicAuthPayload = username + ":" + password;
            final byte[] basicAuthEncoded = org.apache.commons.codec.binary.Base64.encodeBase64(basicAuthPayload.getBytes());

            connection.setRequestProperty("Authorization", "Basic " + new String(basicAuthEncoded));

            OutputStream os = connection.getOutputStream();
            os.write(payloadBytes);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {

            /* ****************************************************************************
                ******** BACKKUP STATUS FOR USER ******** START
                **************************************************************************** */

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer responseBuffer = new StringBuffer();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    responseBuffer.append(line);
                }

                bufferedReader.close();

                String decryptedResponse = NetworkCommUtils.decryptString(responseBuffer.toString());

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE Backup status = " + decryptedResponse);

                // The reply is an array. Element 0 holds the license data and element 1 holds the
                // special configuration, and a shorter array throws.
                JsonArray jsonArray = new JsonParser().parse(decryptedResponse).getAsJsonArray();

                JsonObject licenses = jsonArray.get(0).getAsJsonObject();
                JsonObject specialCfg = jsonArray.get(1).getAsJsonObject();

                uploadDisabled = specialCfg.get("upload_disabled").getAsBoolean();

                // backup_status arrives as a string that contains JSON, so it is parsed a second
                // time into an object with a "backup" array.
                String backupData = licenses.get("backup_status").getAsString();

                JsonObject backupStatus = gson.fromJson(backupData, JsonObject.class);

                JsonArray backupStatusArray = backupStatus.get("backup").getAsJsonArray();
                JsonObject backupStatusElement;

                // The first entry whose kind is "BEER", in any case, decides backupEnabled. With
                // no such entry the previous value stays. parseBoolean yields true only for
                // "true", ignoring case, and date is only logged.
                for (int i = 0; i < backupStatusArray.size(); i ++) {

                    backupStatusElement = backupStatusArray.get(i).getAsJsonObject();

                    String kind = backupStatusElement.getAsJsonPrimitive("kind").getAsString();
                    String isActive = backupStatusElement.getAsJsonPrimitive("active").getAsString();
                    long date = backupStatusElement.getAsJsonPrimitive("date").getAsLong();

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE kind = " + kind +
                            " ; active = " + isActive + " ; date = " + date);

                    if (kind.equalsIgnoreCase("BEER")) {
                        backupEnabled = Boolean.parseBoolean(isActive);
                        break;
                    }
                }

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service): " +
                        backupEnabled + " ; upload to service is disabled (username cannot upload results): " +
                        uploadDisabled);

                // This informs other listeners, and this service's own backupStatusReceiver, of
                // the entitlement just read.
                Intent statusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                statusIntent.putExtra("BACKUP_IS_ACTIVE", backupEnabled);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusIntent);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupEnabled);
                // commit writes synchronously, which is acceptable on the worker thread. The
                // stored flag lets other code read the last known entitlement.
                editor.commit();

            /* ****************************************************************************
                ******** BACKKUP STATUS FOR USER ******** END
                **************************************************************************** */

            } else {

                FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE ERROR retrieving the user db backup status: " + responseCode + " : " + responseMessage);
            }


        } catch (SocketTimeoutException ex) {

            ex.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " +
                    ex.getMessage());
            broadcastSyncError();

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (3): " + e.getMessage());
            broadcastSyncError();
        }
    }

    /**
     * Reports sync_error without touching syncing. The intent therefore carries whatever syncing
     * currently is.
     */
    private void broadcastSyncError() {

        broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 15 (false, sync_error)");
    }

    /**
     * Gets the total number of remote records, broadcasts 0 of that total, downloads all pages,
     * and then uploads pending local records only if the download raised no exception. A non-200
     * reply is only logged, leaving syncing and the last status as they were.
     */
    private void downloadBackup(final String uuid, final String lastOwnedId) {

        final JsonObject jsonRoot = new JsonObject();
        jsonRoot.addProperty("uuid", uuid);
        jsonRoot.addProperty("kind", "BEER");
        jsonRoot.addProperty("lastOwnedId", lastOwnedId);

        String payload = jsonRoot.toString();

        try {

            String encryptedPayload = NetworkCommUtils.encryptString(payload);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("r", encryptedPayload);

            payload = jsonObject.toString();
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://dbm.backup-service.example:1345/gbn");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(NetworkCommUtils.waitTimeout);
            connection.setReadTimeout(NetworkCommUtils.waitTimeoutAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            final String username = "DB_BACKUP_SERVICE_USER";
            final String password = "DB_BACKUP_SERVICE_PASSWORD";

            final String basicAuthPayload = username + ":" + password;
            final byte[] basicAuthEncoded = org.apache.commons.codec.binary.Base64.encodeBase64(basicAuthPayload.getBytes());

            connection.setRequestProperty("Authorization", "Basic " + new String(basicAuthEncoded));

            OutputStream os = connection.getOutputStream();
            os.write(payloadBytes);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {

                StringBuffer responseBuffer;

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseBuffer = new StringBuffer();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    responseBuffer.append(line);
                }

                bufferedReader.close();

                String decryptedResponse = NetworkCommUtils.decryptString(responseBuffer.toString());

                JsonElement jsonElement = jsonParser.parse(decryptedResponse);
                jsonObject = jsonElement.getAsJsonObject();

                // "number" is used only as the progress total. The page loop stops on an empty
                // page, not on this count.
                int numberOfResults = jsonObject.get("number").getAsInt();

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 1: received number of results to be downloaded = " + numberOfResults);
                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 2: downloading 1st after the one with lastOwnedId = " + lastOwnedId);

                broadcastDownloadProgress(0, numberOfResults);

                // The download starts with zero records counted. downloadRecordPage returns true
                // only after a caught exception.
                boolean error = downloadRecordPage(uuid, lastOwnedId, 0, numberOfResults);

                if (!error) {
                    // syncing is cleared before uploading. uploadRecords sets it back to true and
                    // broadcasts that just before its first upload.
                    syncing = false;

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");

                    uploadRecords(uuid);

                } else {

                    syncing = false;

                    broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 12 (false, sync_error)");
                }

            } else {

                FileLogger.error(logTag, "ERROR retrieving the number of backups stored on the microservice db: [" + responseCode + "] " + responseMessage);
            }

        } catch (SocketTimeoutException ex) {

            syncing = false;

            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 11 (false, connection_timeout_db_backup)");

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backups number from microservice: " + e.getMessage());

            syncing = false;

            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 12 (false, sync_error)");
        }

    }

    /**
     * Obtains the user's uuid from the license service by e-mail and stores it in the local
     * database. Later passes can then use the stored value. It returns an empty string on any
     * failure, which onHandleIntent treats as a sync error.
     */
    private String fetchUuid() {

        String uuid = "";

        JsonObject jsonRoot = new JsonObject();
        jsonRoot.addProperty("email", user.getmEmail());

        String payload = jsonRoot.toString();

        try {

            String encryptedPayload = NetworkCommUtils.encryptString(payload);

            jsonRoot = new JsonObject();
            jsonRoot.addProperty("e", encryptedPayload);

            payload = jsonRoot.toString();
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

            URL url = new URL("http://ms.licenses-service.example:1343/gt");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
            connection.setReadTimeout(NetworkCommUtils.setupTimeout);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            final String username = "LICENSES_SERVICE_USER";
            final String password = "LICENSES_SERVICE_PASSWORD";

            final String basicAuthPayload = username + ":" + password;
            final byte[] basicAuthEncoded = org.apache.commons.codec.binary.Base64.encodeBase64(basicAuthPayload.getBytes());

            connection.setRequestProperty("Authorization", "Basic " + new String(basicAuthEncoded));

            OutputStream os = connection.getOutputStream();
            os.write(payloadBytes);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {

                StringBuffer responseBuffer;

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseBuffer = new StringBuffer();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    responseBuffer.append(line);
                }

                bufferedReader.close();

                String decryptedResponse = NetworkCommUtils.decryptString(responseBuffer.toString());

                JsonObject jsonObject = new JsonParser().parse(decryptedResponse).getAsJsonObject();

                // A reply without "uuid" throws and is caught below, so the method returns an
                // empty string.
                uuid = jsonObject.get("uuid").getAsString();

                // Only the database row is updated. The in-memory user keeps its old uuid, which
                // is why onHandleIntent uses the returned value directly.
                database.updateUserUuid(uuid, user.getmId());

            } else {

                FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (1): " + responseCode + " : " + responseMessage);
            }

        } catch (SocketTimeoutException ex) {

            ex.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " +
                    ex.getMessage());

            return "";

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (2): " + e.getMessage());

            return "";
        }

        return uuid;
    }

    //Ritorna false se ci sono stati errori
    private boolean saveRetrievedRecord(AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor) {

        // With skipResultSaving set, nothing is written but success is reported. Downloaded
        // records still count toward progress and set dbUpdated.
        if (AppConstants.skipResultSaving) {
            return true;

        } else {

            // The lookup is by backup id: -1 means no local row holds that record yet, so it is
            // inserted; otherwise the existing row is updated.
            long currentsDbId = database.getResultIdByBackupId(analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice());

            if (currentsDbId == -1) {
                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4a: Saving new retrieved session...");

                long newId = database.insertExperimentResult(analysisHistoryRecordDescriptor);

                if (newId != -1) {
                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4b: Record inserted correctly in db");
                    return true;
                }

            } else {

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4c: Updating existing retrieved session...");

                long rowsUpdated = database.updateExperimentResult(analysisHistoryRecordDescriptor, analysisHistoryRecordDescriptor.getId());

                // An update succeeds only if at least one row changed.
                if (rowsUpdated > 0) {
                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4d: Record updated correctly in db");
                    return true;

                } else {
                    return false;
                }
            }

            // Reached only when the insert returned -1.
            return false;
        }
    }

    /**
     * Builds the "SYNCING_DB_WITH_MICROSERVICE" intent from the current syncing value, a message
     * and a message type. It keeps the intent for resends, broadcasts it, and then blocks the
     * worker for 2 s. Each status change therefore adds 2 s to the pass.
     */
    private void broadcastSyncStatus(String errorMessage, String errorTypeIdentifier) {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 1 = " + syncing);

        lastStatusIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE");
        lastStatusIntent.putExtra("is_syncing", syncing);
        lastStatusIntent.putExtra("MESSAGE_TYPE_ERROR", errorMessage);
        lastStatusIntent.putExtra("MESSAGE_TYPE", errorTypeIdentifier);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lastStatusIntent);

        try {
            Thread.sleep(2000);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the running download count and total under "downloaded" and "total".
     */
    private void broadcastDownloadProgress(int downloaded, int totalToBeDownloaded) {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting downloaded = " + downloaded + " and total to download = " + totalToBeDownloaded);

        Intent updateIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD");

        updateIntent.putExtra("downloaded", downloaded);
        updateIntent.putExtra("total", totalToBeDownloaded);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
    }

    /**
     * Sends the upload progress under "uploaded" and "total".
     */
    private void broadcastUploadProgress(int uploaded, int totalToBeUploaded) {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting uploaded = " + uploaded + " and total = " + totalToBeUploaded);

        Intent updateIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD");

        updateIntent.putExtra("uploaded", uploaded);
        updateIntent.putExtra("total", totalToBeUploaded);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
    }

    /**
     * Tells listeners whether the local history changed during this pass, via "db_modified".
     */
    private void broadcastHistoryUpdated() {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting updatedDB = " + dbUpdated);

        Intent updateIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE_UPDATE_HISTORY");

        updateIntent.putExtra("db_modified", dbUpdated);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
    }

    /**
     * Uploads pending local records one at a time: it takes the first pending record, sends it,
     * and reads the first pending record again until none is left or an upload fails. After a loop
     * without error, it waits for offline deletions and ends the sync. Any exception, including an
     * interrupted wait, ends with sync_error.
     */
    private void uploadRecords(final String uuid) {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : starting upload process");

        boolean error = false;

        try {

            recordsToUpload = database.countBackedUpResults();

            if (recordsToUpload > 0) {

                AnalysisHistoryRecordDescriptor result = database.getFirstPendingBackupResult();

                if (!uploadDisabled) {

                    while (result != null && !error) {

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : record date " + result.getCreatedAt() + " has microservice id = " + result.getIdInDatabaseBackupMicroservice());

                        // The username inside finalResults is replaced by the uuid before sending.
                        // downloadRecordPage performs the reverse replacement.
                        result.setFinalResults(result.getFinalResults().replace(user.getmUsername(), uuid));
                        // The flag is cleared on the in-memory descriptor, so the serialized
                        // record carries 0 for it.
                        result.setUpdateResultInDatabaseBackupMicroservice(0);

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : syncing is " + syncing);

                        while (AppConstants.syncPaused) {

                            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : " +
                                    "SyncDbBackupWithMicroserviceService is paused ...");

                            Thread.sleep(2000);
                        }

                        // Set only if it is not already on. Reaching this point after
                        // downloadBackup cleared syncing turns it back on with one broadcast.
                        if (!syncing) {
                            syncing = true;
                            broadcastSyncStatus("", AppConstants.messageTypeNoError);

                            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 5 (true, no error)");
                        }

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : " +
                                "Uploading record createdAt = " + result.getCreatedAt());

                        error = uploadRecord(uuid, result);

                        if (!error) {

                            result = database.getFirstPendingBackupResult();

                            int recordsYetToBeUploaded = database.countBackedUpResults();
                            // Progress is the starting count minus what remains. For example, with
                            // 5 pending at the start and 3 left, this reports 2 of 5.
                            broadcastUploadProgress(recordsToUpload - recordsYetToBeUploaded, recordsToUpload);

                        } else {

                            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : An error occurred");
                        }
                    }

                } else {

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : " +
                            "NOT uploading sessions because the username is not enabled to upload (uploadToBackupServiceDisabled = " +
                            uploadDisabled + ")");

                    // Uploading is skipped with a no-error status, and syncing is left unchanged.
                    broadcastSyncStatus("", AppConstants.messageTypeNoError);
                }

            } else {

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: No results to be uploaded from local db to microservice");
            }

            // This block also runs when nothing was pending or uploading was disabled.
            if (!error) {

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: All results have been uploaded from local db to microservice");

                // Polls every 500 ms, reloading the user, until no results deleted while offline
                // remain to be processed.
                while (!"".equals(user.getDeletedResultsWhileOffline())) {
                    Thread.sleep(500);
                    user = database.getCurrentUser();
                }

                // Without backup, syncing is only cleared here. onHandleIntent sends the final
                // warning or offline status right after this call returns.
                if (!backupEnabled) {
                    syncing = false;

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");

                } else {
                    syncing = false;

                    broadcastSyncStatus("", AppConstants.messageTypeNoError);

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");
                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);

                    // The history-changed broadcast is sent only when a download save or an upload
                    // succeeded in this pass.
                    if (dbUpdated) {
                        broadcastHistoryUpdated();
                    }
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();

            syncing = false;

            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 7 (false, sync_error)");
        }
    }

    //Ritorna true se ci sono stati errori
    private boolean uploadRecord(final String uuid, AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor) {

        // The "graph" entry of the composer JSON is overwritten with the string "{}" on the
        // descriptor itself, before it is serialized.
        String json = analysisHistoryRecordDescriptor.getComposerExperimentJson();
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        jsonObject.addProperty("graph", "{}");
        analysisHistoryRecordDescriptor.setComposerExperimentJson(gson.toJson(jsonObject));


        /* ************************************************************************************************************
        *  Determine which step types are in the single steps record list string (analysisHistoryRecordDescriptor) **** START
        * ************************************************************************************************************** */

        String commaSeparatedListOfAnalysisTypes = analysisHistoryRecordDescriptor.getCurrentAnalysisTypes();

        List<String> listOfAnalysisTypes = new ArrayList<>();

        // format: "type1:true|type2:false|..."
        if (!"".equals(commaSeparatedListOfAnalysisTypes)) {

            for (int i = 0; i < commaSeparatedListOfAnalysisTypes.split("\\|").length; i ++) {
                boolean ateThisAnalysis = Boolean.parseBoolean(commaSeparatedListOfAnalysisTypes.split("\\|")[i].split(":")[1]);

                if (ateThisAnalysis) {
                    listOfAnalysisTypes.add(commaSeparatedListOfAnalysisTypes.split("\\|")[i].split(":")[0]);
                }
            }
        }

        /* ************************************************************************************************************
        *  Determine which step types are in the single steps record list string (analysisHistoryRecordDescriptor) **** END
        * ************************************************************************************************************** */

        JsonArray refsForDeltaEList = null;

        List<String> addedRecords = new ArrayList<>();

        // For cielab records, this gathers the delta-E references used by steps that have a sample
        // name and a positive reference id. Each reference is added once, compared by its
        // serialized JSON text.
        if (listOfAnalysisTypes.indexOf("cielab") != -1) {

            refsForDeltaEList = new JsonArray();

            for (StepResult stepResult : analysisHistoryRecordDescriptor.getStepResults()) {

                if (stepResult.getSampleName() != null && stepResult.getRefForDeltaEId() > 0) {

                    long id = stepResult.getRefForDeltaEId();

                    SampleRecord deltaERef = database.getDeltaERefById(id);
                    String deltaERefJson = gson.toJson(deltaERef);

                    if (!addedRecords.contains(deltaERefJson)) {
                        addedRecords.add(deltaERefJson);

                        refsForDeltaEList.add(deltaERefJson);
                    }
                }
            }
        }

        // The record is serialized after the changes above, so the reference list can be appended
        // as text.
        json = gson.toJson(analysisHistoryRecordDescriptor);

        // Inserts the reference list just before the closing brace. For example, {"id":1} becomes
        // {"id":1, "refsForDeltaEList": ["..."]}, which is the exact marker downloadRecordPage
        // looks for.
        if (refsForDeltaEList != null && refsForDeltaEList.size() > 0) {
            json = json.substring(0, json.length() - 1)
                    + ", \"refsForDeltaEList\": " + refsForDeltaEList.toString()
                    + json.substring(json.length() - 1, json.length());
        }

        // The record is encrypted, then Base64-encoded. The MD5 covers the Base64 text, which is
        // sent as "backup".
        String encryptedBackup = NetworkCommUtils.encryptString(json);
        byte[] encodedBackup = org.apache.commons.codec.binary.Base64.encodeBase64(encryptedBackup.getBytes());
        String backupToSend = new String(encodedBackup);
        String calculatedMd5 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(backupToSend.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }

            calculatedMd5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        JsonObject jsonRoot = new JsonObject();

        String recordId = analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice();

        // An empty backup id means the record has never been uploaded, so a create request is
        // built with session identifier, app version and role. Otherwise an edit request names the
        // record by recordToken and takes the uuid from the user object.
        if ("".equals(recordId)) {

            jsonRoot.addProperty("uuid", uuid);
            jsonRoot.addProperty("backup", backupToSend);
            jsonRoot.addProperty("sessionIdentifier", analysisHistoryRecordDescriptor.getCreatedAt() + " " +
                    analysisHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser());
            jsonRoot.addProperty("kind", "BEER");
            jsonRoot.addProperty("appVersion", AppConstants.appVersion);
            jsonRoot.addProperty("md5", calculatedMd5);

            jsonRoot.addProperty("userRole", "client");

        } else {

            jsonRoot.addProperty("uuid", user.getUuid());
            jsonRoot.addProperty("backup", backupToSend);
            jsonRoot.addProperty("recordToken", analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice());
            jsonRoot.addProperty("kind", "BEER");
            jsonRoot.addProperty("md5", calculatedMd5);
        }

        String payload = jsonRoot.toString();

        try {

            // The whole request is encrypted again. New records go under "r" and edits under "eb",
            // each to its own endpoint.
            String encryptedPayload = NetworkCommUtils.encryptString(payload);

            jsonRoot = new JsonObject();

            byte[] payloadBytes = null;

            URL url = null;

            if ("".equals(analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice())) {

                jsonRoot.addProperty("r", encryptedPayload);

                payload = jsonRoot.toString();
                payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

                url = new URL("https://dbm.backup-service.example:1345/pb");

            } else {

                jsonRoot.addProperty("eb", encryptedPayload);

                payload = jsonRoot.toString();
                payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

                url = new URL("https://dbm.backup-service.example:1345/eb");
            }


            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(NetworkCommUtils.waitTimeout);
            connection.setReadTimeout(NetworkCommUtils.waitTimeoutAlt);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            final String username = "DB_BACKUP_SERVICE_USER";
            final String password = "DB_BACKUP_SERVICE_PASSWORD";

            final String basicAuthPayload = username + ":" + password;
            final byte[] basicAuthEncoded = org.apache.commons.codec.binary.Base64.encodeBase64(basicAuthPayload.getBytes());

            connection.setRequestProperty("Authorization", "Basic " + new String(basicAuthEncoded));

            OutputStream os = connection.getOutputStream();
            os.write(payloadBytes);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {

                StringBuffer responseBuffer;

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseBuffer = new StringBuffer();

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    responseBuffer.append(line);
                }

                bufferedReader.close();

                String decryptedResponse = NetworkCommUtils.decryptString(responseBuffer.toString());

                // On create, the reply's "uuid" is stored as the record's backup id on the row
                // matching createdAt, which acts as the local key. On edit, the row's update flag
                // is reset.
                if ("".equals(analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice())) {

                    JsonElement jsonElement = jsonParser.parse(decryptedResponse);
                    jsonObject = jsonElement.getAsJsonObject();

                    int rowsUpdated = database.setBackupIdForResult(jsonObject.get("uuid").getAsString(), analysisHistoryRecordDescriptor.getCreatedAt());

                    // Exactly one row is expected. Any other count is only logged, and the upload
                    // still counts as successful.
                    if (rowsUpdated == 1) {

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Sent current db backup to microservice (response = " + decryptedResponse + ")");

                    } else {

                        FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Error updating remote db id in local db");
                    }

                } else {

                    int rowsUpdated = database.resetBackupUpdateFlag(analysisHistoryRecordDescriptor.getCreatedAt());

                    if (rowsUpdated == 1) {

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Sent current db backup to microservice (response = " + decryptedResponse + ")");

                    } else {

                        FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Error updating remote db id in local db");
                    }
                }

                // Any 200 reply marks the database as changed, even if the local row update above
                // matched no row.
                dbUpdated = true;

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Set updatedDB to " + dbUpdated);

                return false;

            } else {

                FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice: " + responseCode + " : " + responseMessage);

                return false;
            }

        } catch (SocketTimeoutException ex) {

            ex.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " +
                    ex.getMessage());

            // A timeout ends syncing with the timeout message. Returning true stops the upload
            // loop in uploadRecords before it reaches its closing status block.
            syncing = false;

            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 8 (false, connection_timeout_db_backup)");

            return true;

        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.error(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice: " + e.getMessage());

            // Any other failure ends syncing with sync_error and also stops the upload loop.
            syncing = false;

            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 9 (false, sync_error)");

            return true;
        }
    }

    @Override
    public void onDestroy() {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Destroying SyncDbBackupWithMicroserviceService");

        // Unregisters backupStatusReceiver and clears the flag, so a new instance registers its
        // receivers again.
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(backupStatusReceiver);
            receiversRegistered = false;
        }

        super.onDestroy();
    }

    /**
     * Runs one full pass on the worker thread. The order matters: the receivers, gson, database
     * and user come first, then the uuid, then the entitlements, and only then the download and
     * upload.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : starting SyncDbBackupWithMicroserviceService");

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Clearing the stored status keeps statusRequestReceiver from resending a status left over
        // from an earlier pass.
        lastStatusIntent = null;

        // The receivers are registered only once per instance, even when several intents are
        // handled in turn.
        if (!receiversRegistered) {

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(backupStatusReceiver, new IntentFilter("BACKUP_IS_ACTIVE_STATUS"));

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(statusRequestReceiver, new IntentFilter("GET_BACKUP_STATUS"));

            receiversRegistered = true;
        }

        try {

            // Every helper below depends on gson, database and user, so they must exist before any
            // of them runs.
            gson = new Gson();

            database = new MainDbDataSource(getApplicationContext());
            user = database.getCurrentUser();

            // Syncing waits until results deleted while offline have been processed. The user is
            // reloaded every 500 ms until that list is empty.
            while (!"".equals(user.getDeletedResultsWhileOffline())) {
                Thread.sleep(500);
                user = database.getCurrentUser();
            }

            String userUuid = user.getUuid();

            // The license service is asked only when no uuid is stored. If the uuid is still empty
            // afterwards, the pass ends with sync_error.
            if ("".equals(userUuid)) {

                userUuid = fetchUuid();
            }

            // Reset per pass so a history-changed broadcast reflects only this pass.
            dbUpdated = false;

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Set updatedDB to " + dbUpdated); // false at this point

            if ("".equals(userUuid)) {

                syncing = false;

                broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 4 (false, sync_error");

            } else {

                FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Retrieved user UUID = " + userUuid);

                // Gets the backup status for this user
                fetchBackupStatus();

            /* ****************************************************************************
                ******** BACKKUP IS NOT ENABLED ******** START
                **************************************************************************** */

                if (!backupEnabled) {

                    // With no backup entitlement, nothing is downloaded. Local records are still
                    // offered for upload, and a final status is sent afterwards.
                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : " +
                            "Backup is not enabled, so skipping download and starting upload...");

                    uploadRecords(userUuid); // skipped when the 'upload_disabled' service property set uploadDisabled

                    // NetworkCommUtils.connected picks the final message: a warning that backup is
                    // unavailable, or an error that the device is offline.
                    if (NetworkCommUtils.connected) {
                        broadcastSyncStatus(getApplicationContext().getString(R.string.db_backup_not_available_for_user), AppConstants.messageTypeWarning);
                    } else {
                        broadcastSyncStatus(getApplicationContext().getString(R.string.cannot_sync_db_because_offline), AppConstants.messageTypeError);
                    }

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");

            /* ****************************************************************************
                ******** BACKKUP IS NOT ENABLED ******** END
                **************************************************************************** */

            /* ****************************************************************************
                ******** BACKUP IS ENABLED ******** START
                **************************************************************************** */

                } else {

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : " +
                            "Starting download process...");

                    // The sync-started status is broadcast once, before the download begins.
                    if (!syncing) {
                        syncing = true;

                        broadcastSyncStatus("", AppConstants.messageTypeNoError);

                        FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 6 (true, no error)");
                    }

                    // The download cursor starts from what the local database already holds, so
                    // records received earlier are not fetched again.
                    String lastOwnedId = database.getLastBackedUpId();

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: lastOwnedId = " + lastOwnedId);

                    // downloadBackup runs both the download and, when it succeeds, the upload, and
                    // it clears syncing itself on every outcome except a non-200 count reply.
                    downloadBackup(userUuid, lastOwnedId);

                    FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);
                }

            /* ****************************************************************************
                ******** BACKUP IS ENABLED ******** END
                **************************************************************************** */
            }

        } catch (Exception e) {
            // Any exception escaping the steps above, including an interruption of the waits, ends
            // the pass with syncing cleared and sync_error broadcast.
            e.printStackTrace();

            syncing = false;

            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error), AppConstants.messageTypeError);

            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 7 (false, sync_error)");
        }
    }

}
