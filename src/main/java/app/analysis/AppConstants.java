package app.analysis;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.db.MainDbDataSource;

/**
 * The app's shared static state and helpers. AppSettings, GlobalVariables and ConstantsAndUtils
 * are the same class under other names; their callers use this one.
 */
public class AppConstants {

    // ---- start, storage and log ----

    /** Demo mode: the device is the project's own BLEMessageDispatcherStubService. */
    public static boolean demoMode = false;

    public static boolean debugEnabled = true;

    public static final String STORAGE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String PATH_SEPARATOR = "/";
    public static String logRootDir = STORAGE_ROOT;
    public static String logSubDir = "/SmartAnalysis";
    public static String logFolderName = "/logs";
    /** Fixed on the first write of a session, see FileLogger. */
    public static String logFileName = "";

    /** A single-sensor device keeps its readings in dataDirectory + dataFileName. */
    public static boolean dualSensors = false;
    public static String dataDirectory = STORAGE_ROOT + logSubDir + PATH_SEPARATOR;
    public static String dataFileName = "data.txt";
    public static String importedData = "";

    public static String temperature1 = "";
    public static String temperature2 = "";

    private static MainDbDataSource dataSource;

    public static void setDataSource(MainDbDataSource source) {
        dataSource = source;
    }

    public static MainDbDataSource getDataSource() {
        return dataSource;
    }

    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void importFile(File file) throws IOException {
        importedData = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ---- data layer ----
    /** MainDbDataSource: flag the results that use a ΔE reference for a backup update when the reference changes. */
    public static boolean trackDeletedRefs = false;
    /** MainDbDataSource: the history shows only (non-custom) colour results. */
    public static boolean colorOnly = false;
    /** MainDbDataSource: load every predefined experiment, excludedPredefinedId too. */
    public static boolean includeAllPredefined = false;
    /** The id (PredefinedExperiments.json "id") of the predefined experiment not loaded by category. */
    public static String excludedPredefinedId = "";
    /** Row id of the diagnostics of this connection in the diagnostics table; -1 until inserted. */
    public static long diagnosticsId = -1;
    /** AnalysisHistoryManager writes nothing while set. */
    public static boolean dbDisabled = false;
    /** Row id in experiments_results of the analysis in progress; -1 until it is inserted. */
    public static long lastRecordId = -1;

    /** The text of an asset file (UTF-8), or null if it cannot be read. */
    public static String readAssetFile(Context context, String fileName) {
        try (java.io.InputStream in = context.getAssets().open(fileName)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            FileLogger.error("AppConstants", "Cannot read the asset " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /** Analysis codes (field 2 of a kit QR, ExecutorActivity.getCurrentAnalysis()). */
    public static final String IBU_ANALYSIS = "IBU_BEER";
    public static final String ANALYSIS_ETHANOL = "ETHANOL_BEER";

    /** LED on/off management: CalibrationSample then corrects the absorbances with the constants below. */
    public static boolean ledManagementEnabled = false;
    /** Absorbance correction constants read from the device; "" = not set. */
    public static String correctionConstant = "";
    public static String aCorrectionConstant = "";
    public static String bCorrectionConstant = "";
    public static String cCorrectionConstant = "";
    public static String aCorrectionConstant4 = "";
    public static String bCorrectionConstant4 = "";
    public static String cCorrectionConstant4 = "";
    public static String ETHANOL_425_FIRST_CONSTANT = "";
    public static String ETHANOL_425_SECOND_CONSTANT = "";

    /** Ethanol at 425 nm: first constant × A + second constant. */
    public static float correctEthanolAbsorbance(float absorbance) {
        return Float.parseFloat(ETHANOL_425_FIRST_CONSTANT) * absorbance + Float.parseFloat(ETHANOL_425_SECOND_CONSTANT);
    }

    /**
     * K × A when the constant K is set, otherwise a·A² + b·A + c with the first (a, b, c) set, or
     * with the fourth set when the first is incomplete. The same constants serve every wavelength.
     */
    public static float correctAbsorbance(float absorbance, float wavelength) {
        if (!"".equals(correctionConstant)) {
            return Float.parseFloat(correctionConstant) * absorbance;
        }
        String a = aCorrectionConstant, b = bCorrectionConstant, c = cCorrectionConstant;
        if ("".equals(a) || "".equals(b) || "".equals(c)) {
            a = aCorrectionConstant4;
            b = bCorrectionConstant4;
            c = cCorrectionConstant4;
        }
        return Float.parseFloat(a) * absorbance * absorbance + Float.parseFloat(b) * absorbance + Float.parseFloat(c);
    }

    /** Second wavelength (nm) of the two-wavelength pH reading. */
    public static float secondPhWavelength = 430f;

    /** The spectrometer's wavelength per pixel (nm), as loaded from the device's lambda coefficients. */
    public static java.util.ArrayList<Float> wavelengths = new java.util.ArrayList<>();

    public static java.util.ArrayList<Float> getWavelengths() {
        return wavelengths;
    }

    /** Index of the wavelength nearest to lambda in getWavelengths(), or -1 if there is none. */
    public static int findLambdaIndex(float lambda) {
        int nearest = -1;
        for (int i = 0; i < wavelengths.size(); i++) {
            if (nearest == -1 || Math.abs(wavelengths.get(i) - lambda) < Math.abs(wavelengths.get(nearest) - lambda)) {
                nearest = i;
            }
        }
        return nearest;
    }

    // ---- background services ----
    /** Host and port that InternetConnectionMonitorService connects to, to tell whether the internet is reachable. */
    public static String internetProbeHost = "8.8.8.8";
    public static int internetProbePort = 53;

    /** True while an analysis runs: the report upload stays paused. */
    public static boolean analysisOngoing = false;
    /** Pauses UploadDiagnosticsAndErrorReportsToBackendService between two reports. */
    public static volatile boolean pauseSendDiagnosticsAndErrorReports = false;
    public static boolean sendReportsEnabled = true;
    public static boolean smartDeviceDiagnosticsOver = false;
    /** Set before a report upload; the upload*Report methods clear it when they are done. */
    public static volatile boolean diagnosticsUploadInProgress = false;
    public static boolean debugReportsEnabled = false;

    /** Types of the rows of reports_not_uploaded. */
    public static final String ERROR_REPORT = "error";
    public static final String ANALYSIS_REPORT = "analysis";
    public static final String DEVICE_REPORT = "device";
    public static final String THERMO_REPORT = "thermo";
    public static final String BOARD_REPORT = "board";
    public static final String CALIBRATION_REPORT = "calibration";
    public static final String SESSION_REPORT = "session";
    public static final String USAGE_REPORT = "usage";
    public static final String DEBUG_REPORT = "debug";

    /** The diagnostics backend; each report type is posted to REPORTS_BACKEND_URL + type. */
    public static final String REPORTS_BACKEND_URL = "http://reports.backend.example:1344/";

    /** Database backup service (SyncDbBackupWithMicroserviceService2). */
    public static final String DB_BACKUP_SERVICE_URL = "https://dbm.backup-service.example:1345";
    public static String appVersion = "1.0";
    public static volatile boolean syncPaused = false;
    public static boolean skipResultSaving = false;
    public static final String messageTypeError = "error";
    public static final String messageTypeNoError = "no_error";
    public static final String messageTypeWarning = "warning";

    public static void startDbBackupService(com.calrerio.braneno.model.User user, Context context) {
        if (!isServiceRunning(context, com.calrerio.braneno.services.SyncDbBackupWithMicroserviceService2.class)) {
            FileLogger.debug("AppConstants", "TEST_DB_BACKUP_ON_MICROSERVICE: starting SyncDbBackupWithMicroserviceService for " + user.getmUsername());
            context.startService(new android.content.Intent(context, com.calrerio.braneno.services.SyncDbBackupWithMicroserviceService2.class));
        } else {
            FileLogger.debug("AppConstants", "TEST_DB_BACKUP_ON_MICROSERVICE: SyncDbBackupWithMicroserviceService is already running");
        }
    }

    /** Plain JSON body of a licence service /lb request (encrypted by the caller). */
    public static String buildLicensesRequest(String username) {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /** Plain JSON body of a licence service /gb request (encrypted by the caller). */
    public static String buildBackupStatusRequest(String username) {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /** Plain JSON body of a licence service /gsr request (encrypted by the caller). */
    public static String buildSmartRingRequest(String username) {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /**
     * Sends to the backup service the deletions of backed-up results made while offline
     * (the user's comma-separated backup record tokens), then keeps only the ones not sent.
     */
    public static void processDeletedResults(final MainDbDataSource database, final com.calrerio.braneno.model.User user) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String remaining = "";
                for (String recordToken : user.getDeletedResultsWhileOffline().split(",")) {
                    if ("".equals(recordToken.trim())) continue;
                    boolean deleted = false;
                    try {
                        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
                        request.addProperty("uuid", user.getUuid());
                        request.addProperty("recordToken", recordToken.trim());
                        request.addProperty("kind", "BEER");
                        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
                        body.addProperty("db", NetworkCommUtils.encryptString(request.toString()));
                        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(DB_BACKUP_SERVICE_URL + "/db").openConnection();
                        connection.setConnectTimeout(NetworkCommUtils.waitTimeout);
                        connection.setReadTimeout(NetworkCommUtils.waitTimeoutAlt);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Authorization", "Basic " + new String(
                                org.apache.commons.codec.binary.Base64.encodeBase64("DB_BACKUP_SERVICE_USER:DB_BACKUP_SERVICE_PASSWORD".getBytes())));
                        java.io.OutputStream os = connection.getOutputStream();
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        os.close();
                        deleted = connection.getResponseCode() == 200;
                        FileLogger.debug("AppConstants", "TEST_DB_BACKUP_ON_MICROSERVICE: deleting backed-up result " + recordToken + ": " + connection.getResponseCode());
                        connection.disconnect();
                    } catch (Exception e) {
                        FileLogger.error("AppConstants", "TEST_DB_BACKUP_ON_MICROSERVICE: ERROR deleting backed-up result " + recordToken + ": " + e.getMessage());
                    }
                    if (!deleted) {
                        remaining += ("".equals(remaining) ? "" : ",") + recordToken.trim();
                    }
                }
                database.updateDeletedResultsWhileOffline(user.getmId(), remaining);
                user.setDeletedResultsWhileOffline(remaining);
            }
        }).start();
    }

    public static void uploadErrorReport(Context context, String json) { uploadReport(ERROR_REPORT, json); }
    public static void uploadAnalysisReport(Context context, String json) { uploadReport(ANALYSIS_REPORT, json); }
    public static void uploadDeviceReport(Context context, String json) { uploadReport(DEVICE_REPORT, json); }
    public static void uploadThermoReport(Context context, String json) { uploadReport(THERMO_REPORT, json); }
    public static void uploadBoardReport(Context context, String json) { uploadReport(BOARD_REPORT, json); }
    public static void uploadCalibrationReport(Context context, String json) { uploadReport(CALIBRATION_REPORT, json); }
    public static void uploadSessionReport(Context context, String json) { uploadReport(SESSION_REPORT, json); }
    public static void uploadUsageReport(Context context, String json) { uploadReport(USAGE_REPORT, json); }
    public static void uploadDebugReport(Context context, String json) { uploadReport(DEBUG_REPORT, json); }

    /** POSTs one report to the diagnostics backend, then clears diagnosticsUploadInProgress. */
    private static void uploadReport(String type, String json) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(REPORTS_BACKEND_URL + type).openConnection();
            connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
            connection.setReadTimeout(NetworkCommUtils.setupTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            java.io.OutputStream os = connection.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.close();
            FileLogger.debug("AppConstants", "DIAGNOSTICS: " + type + " report uploaded: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            FileLogger.error("AppConstants", "DIAGNOSTICS: ERROR uploading " + type + " report: " + e.getMessage());
        } finally {
            diagnosticsUploadInProgress = false;
        }
    }

    // ---- area home ----

    // ---- area ble ----

    // ---- area users ----

    // ---- area selection ----

    // ---- area executor ----

    // ---- area numerical ----

    // ---- area resume ----

    // ---- area history ----

    // ---- area account ----

    // ---- area engineering ----

    // ---- area colour ----

    // ---- area charts ----
}
