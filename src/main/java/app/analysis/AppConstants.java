package app.analysis;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.User;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.calrerio.braneno.services.SyncDbBackupWithMicroserviceService2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CCPCountry;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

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

    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void importFile(File file) throws IOException {
        importedData = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Closes a stream that may be null, printing a failure instead of throwing it. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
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
    public static ArrayList<Float> wavelengths = new ArrayList<>();

    public static ArrayList<Float> getWavelengths() {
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
    /**
     * Host and port that InternetConnectionMonitorService connects to, to tell whether the internet
     * is reachable: 8.8.8.8:53, or the setting internet.probe (host:port, a system property) that
     * points it at this machine for runs and tests.
     */
    public static String internetProbeHost = System.getProperty("internet.probe", "8.8.8.8:53").split(":")[0];
    public static int internetProbePort = Integer.parseInt(System.getProperty("internet.probe", "8.8.8.8:53").split(":")[1]);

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

    /** The backup is of a signed-in user's history: with nobody signed in (HomeFragment's user is null) nothing starts. */
    public static void startDbBackupService(User user, Context context) {
        if (user != null && !isServiceRunning(context, SyncDbBackupWithMicroserviceService2.class)) {
            FileLogger.debug("AppConstants", "TEST_DB_BACKUP_ON_MICROSERVICE: starting SyncDbBackupWithMicroserviceService for " + user.getmUsername());
            context.startService(new Intent(context, SyncDbBackupWithMicroserviceService2.class));
        } else {
            FileLogger.debug("AppConstants", "TEST_DB_BACKUP_ON_MICROSERVICE: SyncDbBackupWithMicroserviceService is already running");
        }
    }

    /** Plain JSON body of a licence service /lb request (encrypted by the caller). */
    public static String buildLicensesRequest(String username) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /** Plain JSON body of a licence service /gb request (encrypted by the caller). */
    public static String buildBackupStatusRequest(String username) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /** Plain JSON body of a licence service /gsr request (encrypted by the caller). */
    public static String buildSmartRingRequest(String username) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /**
     * Sends to the backup service the listed deletions of backed-up results (the user's
     * comma-separated backup record tokens), then keeps only the ones not sent.
     */
    public static void processDeletedResults(final MainDbDataSource database, final User user) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String remaining = "";
                for (String recordToken : user.getDeletedResultsWhileOffline().split(",")) {
                    if ("".equals(recordToken.trim())) continue;
                    boolean deleted = false;
                    try {
                        JsonObject request = new JsonObject();
                        request.addProperty("uuid", user.getUuid());
                        request.addProperty("recordToken", recordToken.trim());
                        request.addProperty("kind", "BEER");
                        JsonObject body = new JsonObject();
                        body.addProperty("db", NetworkCommUtils.encryptString(request.toString()));
                        HttpURLConnection connection = (HttpURLConnection) new URL(DB_BACKUP_SERVICE_URL + "/db").openConnection();
                        connection.setConnectTimeout(NetworkCommUtils.waitTimeout);
                        connection.setReadTimeout(NetworkCommUtils.waitTimeoutAlt);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Authorization", "Basic " + new String(
                                Base64.encodeBase64("DB_BACKUP_SERVICE_USER:DB_BACKUP_SERVICE_PASSWORD".getBytes())));
                        OutputStream os = connection.getOutputStream();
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
            HttpURLConnection connection = (HttpURLConnection) new URL(REPORTS_BACKEND_URL + type).openConnection();
            connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
            connection.setReadTimeout(NetworkCommUtils.setupTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = connection.getOutputStream();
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
    /** Simplified screens: the home screen hides the skip-warm-up button. */
    public static boolean simplifiedMode = false;
    /** The home screen hides the BLE device list (as in demo mode). */
    public static boolean hideDevices = false;
    /** Set by HomeFragment once the device is ready; reports are then stored and uploaded. */
    public static boolean diagnosticsEnabled = false;
    public static boolean diagnosticsUploadEnabled = true;
    /** The demo stub was asked to connect: its state was reset. */
    public static boolean bleResetPending = false;
    /** Code of the analysis in progress; "" on the home screen. */
    public static String currentAnalysis = "";

    /** Calibrations (GetAllCalibrations) are fetched at most once per interval, when the device is ready. */
    public static long lastCalibrationCheckMillis = 0L;
    public static final long CALIBRATION_CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
    /** HomeFragment.onStart runs the device-ready steps (calibrations) again when set. */
    public static boolean calibrationCheckRequested = false;

    /** Days offline after which the home screen asks to connect (at most once a day). */
    public static final long OFFLINE_REMINDER_DAYS = 7L;
    /** When that reminder was last shown; -1 = never. */
    public static long lastOfflineDialogMillis = -1L;

    /** Source field of the app and analysis info reports stored by the home screen. */
    public static final String appInfoSource = "home";
    public static final String analysisInfoSource = "home";

    /** Device info report (DEVICE_REPORT): phone, app id and the firmware of the connected device. */
    public static String buildDeviceInfo(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        JsonObject report = new JsonObject();
        report.addProperty("date", timestamp());
        report.addProperty("manufacturer", Build.MANUFACTURER);
        report.addProperty("model", Build.MODEL);
        report.addProperty("androidVersion", Build.VERSION.RELEASE);
        report.addProperty("appId", preferences.getString(activity.getString(R.string.app_that_managed_leds), ""));
        report.addProperty("productSerial", preferences.getString(activity.getString(R.string.product_sn_shared_pref), ""));
        report.addProperty("fwHost", fwHostVersion);
        report.addProperty("fwWifi", fwWifiVersion);
        report.addProperty("fwBle", fwBleVersion);
        return report.toString();
    }

    /** App info report (USAGE_REPORT). */
    public static String buildAppInfo(Activity activity, String source) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        JsonObject report = new JsonObject();
        report.addProperty("date", timestamp());
        report.addProperty("source", source);
        report.addProperty("appVersion", appVersion);
        report.addProperty("appId", preferences.getString(activity.getString(R.string.app_that_managed_leds), ""));
        report.addProperty("demoMode", demoMode);
        return report.toString();
    }

    /** Analysis info report (ANALYSIS_REPORT). */
    public static String buildExperimentInfo(Activity activity, String source, String kind, int qualityControlResult,
                                             String laserMode, float calibrationFactor, float correctionFactor, String eventsDateTime,
                                             String sampleId, String sampleName, String analysisName, String measureUnit, float measuredValue) {
        JsonObject report = new JsonObject();
        report.addProperty("date", timestamp());
        report.addProperty("source", source);
        report.addProperty("kind", kind);
        report.addProperty("qualityControlResult", qualityControlResult);
        report.addProperty("laserMode", laserMode);
        report.addProperty("calibrationFactor", calibrationFactor);
        report.addProperty("correctionFactor", correctionFactor);
        report.addProperty("eventsDateTime", eventsDateTime);
        report.addProperty("sampleId", sampleId);
        report.addProperty("sampleName", sampleName);
        report.addProperty("analysisName", analysisName);
        report.addProperty("measureUnit", measureUnit);
        report.addProperty("measuredValue", measuredValue);
        return report.toString();
    }

    /** Loads the predefined experiments (asset PredefinedExperiments.json) the user does not have yet. */
    public static void resetPredefinedExperiments(MainDbDataSource database) {
        try {
            database.loadPredefinedExperiments();
        } catch (JSONException e) {
            FileLogger.error("AppConstants", "The predefined experiments could not be loaded: " + e.getMessage());
        }
    }

    /** After an app upgrade: the calibrations are fetched again when the device is next ready. */
    public static void refreshCalibrationsOnUpgrade(MainDbDataSource database, SharedPreferences preferences, Context context) {
        lastCalibrationCheckMillis = 0L;
    }

    /** After an app upgrade: the predefined experiments are replaced by the ones of the new version. */
    public static void refreshExperimentsOnUpgrade(MainDbDataSource database, SharedPreferences preferences, Context context) {
        database.deletePredefinedExperiments();
        resetPredefinedExperiments(database);
    }

    // ---- area ble ----
    /*
     * The board (BLEMessageDispatcherService, BLEDiagnosticsService, BleCommandBuilder). The
     * board's parameters are read by app id 0..56; the answers carry the device id
     * (BleCommandBuilder.buildReadParamCommand), which keys the maps below.
     */
    /** Number of LEDs of the board; their levels are the preferences led1..led12. */
    public static int ledCount = 12;
    /** Level of each LED (decimal text), as read from the board or from the preferences; "" = not available. */
    public static String[] ledValues = {"", "", "", "", "", "", "", "", "", "", "", ""};
    /** Defaults of the lambda coefficients a1, b1..b5 (preferences a1_shared_pref, b1..b5_shared_pref). */
    public static final double[] DEFAULT_LAMBDA_COEFFICIENTS = {3.140535950e+2, 2.683446321, -1.085274073e-3, -7.935290856e-6, 9.547198353e-9, 1.091626111e-11};
    /** Pixels of a spectrum, one wavelength each. */
    public static final int SPECTRUM_PIXELS = 256;
    /** Default of the internal ping interval (hex number of seconds). */
    public static String defaultInternalPingInterval = "A";
    public static final boolean THERMOSTATATION_ENABLED_DEFAULT = true;
    public static final int THERMOSTATATION_TEMPERATURE_DEFAULT = 37;
    public static final int THERMOSTATATION_THRESHOLD_DEFAULT = 1;
    /** Default of hamamtsu_shared_pref. */
    public static final String HAMAMATSU_DEFAULT = "1";
    /** Retries of a diagnostics step the board answered with an error. */
    public static final int MAX_RETRIES = 3;
    /** The reference spectrum of the check-up must average at least this. */
    public static final float SPECTRUM_MINIMUM_AVERAGE = 500f;
    /** Default interval (ms) of the battery and temperature requests. */
    public static final long DEFAULT_REQUEST_UPDATE_INTERVAL = 30000L;
    /** Check-up warm-up: shorter when the internal temperature T2 (temperature2) is above warmupTemperatureThreshold (°C). */
    public static boolean temperatureCheckEnabled = true;
    public static float warmupTemperatureThreshold = 30f;
    /** Wait (ms) between the LEDs going off and the thermostatation command. */
    public static long ledWaitMillis = 2000L;
    /** Reading mode and correction constant written to the board (parameters 33/34) by the check-up. */
    public static boolean defaultReadingModeEnabled = false;
    public static boolean writeDefaultsEnabled = false;
    public static String defaultReadingMode = "";
    public static String defaultCorrectionConstant = "";
    /** Spectra of the last check-up (comma-separated decimal values). */
    public static String darkSpectrum = "";
    public static String referenceSpectrum = "";
    public static boolean diagnosticsStopped = false;
    public static boolean diagnosticsPending = false;
    /** Board parameters 52..56: when the LEDs were last turned on/off and the id of the app that did it; null until read. */
    public static String lastLedsOnTimestamp = null;
    public static String lastLedsOffTimestamp = null;
    public static String managingAppId = null;
    public static boolean connectedToDevice = false;
    public static String fwHostVersion = "";
    public static String fwWifiVersion = "";
    public static String fwBleVersion = "";
    /** The board advertises a name containing this. */
    public static String bleDeviceNamePrefix = "S.A.";
    /** The analysis parameter being measured (ANALYSIS_ETHANOL takes 80 scans per spectrum). */
    public static String currentParameter = "";
    /** The thermo monitoring answers are also written to the log file. */
    public static boolean writeLogsToFile = false;
    /** Disconnections are stored as reports. */
    public static boolean useDatabase = true;
    public static final String GROUP_OF_DEVICE_USED_TO_CONNECT = "group_of_device_used_to_connect";
    /** Host of the board's socket (MessageDispatcherService); the port is NetworkCommUtils.defaultPort. */
    public static String boardHost = "board.example";

    /** Push messages (FirebaseMessagingService): data keys, local broadcast action and extra, and the message not shown yet. */
    public static final String PUSH_ACTION_KEY = "action";
    public static final String PUSH_ACTION_NOTIFY = "notify";
    public static final String NOTIFICATION_ACTION = "PUSH_MESSAGE_RECEIVED";
    public static final String NOTIFICATION_MESSAGE_EXTRA = "message";
    public static String pendingNotificationMessage = "";

    public static String getStringPreference(Context context, String key) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(key, "");
    }

    /** The battery reading (hundredths of a volt, 330 = empty, 420 = full) as a whole percentage. */
    public static String toBatteryPercentage(String reading) {
        int percentage = Math.round((Float.parseFloat(reading) - 330f) * 100f / 90f);
        return "" + Math.max(percentage, 0);
    }

    public static String getLedValue(int ledId) {
        if (ledId < 0 || ledId >= ledValues.length) return "";
        return ledValues[ledId];
    }

    /**
     * The wavelength of each pixel 1..SPECTRUM_PIXELS from the lambda coefficients:
     * a1 + b1·p + b2·p² + b3·p³ + b4·p⁴ + b5·p⁵. Also kept in wavelengths.
     */
    public static ArrayList<Float> getLambdas(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int[] keys = {R.string.a1_shared_pref, R.string.b1_shared_pref, R.string.b2_shared_pref,
                R.string.b3_shared_pref, R.string.b4_shared_pref, R.string.b5_shared_pref};
        double[] coefficients = new double[keys.length];
        for (int i = 0; i < keys.length; i++) {
            coefficients[i] = Double.parseDouble(prefs.getString(context.getString(keys[i]), "" + DEFAULT_LAMBDA_COEFFICIENTS[i]));
        }
        ArrayList<Float> lambdas = new ArrayList<>();
        for (int pixel = 1; pixel <= SPECTRUM_PIXELS; pixel++) {
            double lambda = 0;
            for (int i = coefficients.length - 1; i >= 0; i--) {
                lambda = lambda * pixel + coefficients[i];
            }
            lambdas.add((float) lambda);
        }
        wavelengths = lambdas;
        return lambdas;
    }

    /**
     * Applies the stored settings the check-up depends on: the LED levels, the reading mode (a
     * mode above 0 turns the LED management on) and the correction constants.
     */
    public static void applyDiagnosticsSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        for (int i = 0; i < ledValues.length; i++) {
            if (prefs.contains("led" + (i + 1))) {
                ledValues[i] = "" + prefs.getInt("led" + (i + 1), 0);
            }
        }
        try {
            ledManagementEnabled = Integer.parseInt(prefs.getString(context.getString(R.string.reading_mode_shared_pref), "")) > 0;
        } catch (NumberFormatException e) {
            ledManagementEnabled = false;
        }
        correctionConstant = prefs.getString(context.getString(R.string.correction_constant_shared_pref), "");
        aCorrectionConstant = prefs.getString(context.getString(R.string.a_correction_constant_shared_pref), "");
        bCorrectionConstant = prefs.getString(context.getString(R.string.b_correction_constant_shared_pref), "");
        cCorrectionConstant = prefs.getString(context.getString(R.string.c_correction_constant_shared_pref), "");
        aCorrectionConstant4 = prefs.getString(context.getString(R.string.a_correction_constant_shared_pref_4), "");
        bCorrectionConstant4 = prefs.getString(context.getString(R.string.b_correction_constant_shared_pref_4), "");
        cCorrectionConstant4 = prefs.getString(context.getString(R.string.c_correction_constant_shared_pref_4), "");
        FileLogger.debug("AppConstants", "Diagnostics settings applied: LED management " + ledManagementEnabled + ", correction constant '" + correctionConstant + "'");
    }

    /**
     * Checks the parameters read from the board (keyed by device id): every one must be there,
     * and the LED levels, the exposition and the lambda coefficients must be numbers. Returns 200
     * and stores them (saveParameters), or 500 + the device id of the first bad one.
     */
    public static int validateParameters(Context context, NavigableMap<Integer, String> parameters) {
        for (int id = 0; id < BLEMessageDispatcherService.numberOfParameters; id++) {
            int deviceId = boardParameterId(id);
            String value = parameters.get(deviceId);
            if (value == null) {
                FileLogger.error("AppConstants", "Board parameter " + deviceId + " missing");
                return 500 + deviceId;
            }
            try {
                if (id < 11 || id == 35 || id == 23) {
                    Long.parseLong(value, 16);
                } else if (id < 23 && (id - 11) % 2 == 0) {
                    Double.parseDouble(value + parameters.get(boardParameterId(id + 1)));
                }
            } catch (NumberFormatException e) {
                FileLogger.error("AppConstants", "Board parameter " + deviceId + " not valid: " + value);
                return 500 + deviceId;
            }
        }
        saveParameters(context, parameters);
        return 200;
    }

    /** The device id of the app's parameter id, as BleCommandBuilder.buildReadParamCommand maps it. */
    private static int boardParameterId(int id) {
        if (id < 11) return id + 0x30;
        if (id == 35) return 0x3F;
        if (id < 23) return id - 10;
        if (id == 23) return 0x20;
        if (id < 32) return id - 9;
        if (id < 35) return id - 32 + 0x3C;
        if (id < 40) return id - 36 + 0x17;
        if (id < 52) return id - 40 + 0x40;
        return id - 52 + 0xFB;
    }

    /**
     * Stores the parameters read from the board (keyed by device id) in the preferences under the
     * keys BleCommandBuilder.buildWriteParamCommand writes them from; the values split in two
     * parameters are joined. Also sets ledValues, and the LED timestamps and app id (52..56).
     */
    public static void saveParameters(Context context, Map<Integer, String> parameters) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        for (int id = 0; id < BLEMessageDispatcherService.numberOfParameters; id++) {
            String value = parameters.get(boardParameterId(id));
            if (value == null) continue;
            try {
                if (id < 11 || id == 35) {
                    int led = id == 35 ? 11 : id;
                    int level = (int) Long.parseLong(value, 16);
                    editor.putInt("led" + (led + 1), level);
                    ledValues[led] = "" + level;
                } else if (id == 23) {
                    editor.putFloat(context.getString(R.string.exposition_shared_pref), Long.parseLong(value, 16));
                }
            } catch (NumberFormatException e) {
                FileLogger.error("AppConstants", "Board parameter " + boardParameterId(id) + " not a number: " + value);
            }
        }
        int[] lambdaKeys = {R.string.a1_shared_pref, R.string.b1_shared_pref, R.string.b2_shared_pref,
                R.string.b3_shared_pref, R.string.b4_shared_pref, R.string.b5_shared_pref};
        for (int i = 0; i < lambdaKeys.length; i++) {
            putJoined(context, editor, lambdaKeys[i], parameters, 11 + 2 * i);
        }
        putJoined(context, editor, R.string.sensor_sn_shared_pref, parameters, 24);
        putJoined(context, editor, R.string.product_sn_shared_pref, parameters, 26);
        putJoined(context, editor, R.string.ble_mac_shared_pref, parameters, 28);
        putJoined(context, editor, R.string.wifi_mac_shared_pref, parameters, 30);
        int[] singleKeys = {R.string.internal_ping_interval_shared_pref, R.string.reading_mode_shared_pref,
                R.string.correction_constant_shared_pref};
        for (int i = 0; i < singleKeys.length; i++) {
            putSingle(context, editor, singleKeys[i], parameters, 32 + i);
        }
        int[] infoKeys = {R.string.product_type_shared_pref, R.string.hw_version_shared_pref,
                R.string.min_app_version_to_interact_with_the_firmware_shared_pref, R.string.current_installed_fw_version_shared_pref};
        for (int i = 0; i < infoKeys.length; i++) {
            putSingle(context, editor, infoKeys[i], parameters, 36 + i);
        }
        int[] correctionKeys = {R.string.a_correction_constant_shared_pref, R.string.b_correction_constant_shared_pref,
                R.string.c_correction_constant_shared_pref, R.string.a_correction_constant_shared_pref_2,
                R.string.b_correction_constant_shared_pref_2, R.string.c_correction_constant_shared_pref_2,
                R.string.a_correction_constant_shared_pref_3, R.string.b_correction_constant_shared_pref_3,
                R.string.c_correction_constant_shared_pref_3, R.string.a_correction_constant_shared_pref_4,
                R.string.b_correction_constant_shared_pref_4, R.string.c_correction_constant_shared_pref_4};
        for (int i = 0; i < correctionKeys.length; i++) {
            putSingle(context, editor, correctionKeys[i], parameters, 40 + i);
        }
        editor.apply();

        String on = joined(parameters, 52), off = joined(parameters, 54), appId = parameters.get(boardParameterId(56));
        if (on != null) lastLedsOnTimestamp = on;
        if (off != null) lastLedsOffTimestamp = off;
        if (appId != null) managingAppId = appId;
    }

    /** The value split over the parameters id and id + 1, joined; null if the first is missing. */
    private static String joined(Map<Integer, String> parameters, int id) {
        String first = parameters.get(boardParameterId(id));
        if (first == null) return null;
        String second = parameters.get(boardParameterId(id + 1));
        return first + (second == null ? "" : second);
    }

    private static void putJoined(Context context, SharedPreferences.Editor editor, int key, Map<Integer, String> parameters, int id) {
        String value = joined(parameters, id);
        if (value != null) editor.putString(context.getString(key), value);
    }

    private static void putSingle(Context context, SharedPreferences.Editor editor, int key, Map<Integer, String> parameters, int id) {
        String value = parameters.get(boardParameterId(id));
        if (value != null) editor.putString(context.getString(key), value);
    }

    // ---- area users ----
    /**
     * Tint laid over a button or row while it is pressed. The other names of this tint
     * (PRESSED_COLOR, BUTTON_PRESSED_COLOR, buttonPressedColor, highlightColor…) point here.
     */
    public static int pressedColor = 0x55000000;

    /**
     * The country of the user as the licence service knows it (POST /gc, encrypted like /lb), or ""
     * when it cannot be had. Called off the main thread.
     */
    public static String fetchCountry(String username) {
        try {
            JsonObject request = new JsonObject();
            request.addProperty("username", username);
            JsonObject body = new JsonObject();
            body.addProperty("c", NetworkCommUtils.encryptString(request.toString()));
            HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example:1343/gc").openConnection();
            connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
            connection.setReadTimeout(NetworkCommUtils.setupTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + new String(
                    Base64.encodeBase64("LICENSE_SERVICE_USER:LICENSE_SERVICE_PASSWORD".getBytes())));
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                FileLogger.error("AppConstants", "Country of " + username + " not retrieved: " + connection.getResponseCode());
                connection.disconnect();
                return "";
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            connection.disconnect();
            JsonObject reply = JsonParser.parseString(NetworkCommUtils.decryptString(response.toString())).getAsJsonObject();
            return reply.has("country") ? reply.get("country").getAsString() : "";
        } catch (Exception e) {
            FileLogger.error("AppConstants", "Country of " + username + " not retrieved: " + e.getMessage());
            return "";
        }
    }

    /**
     * After a login: the country chosen for the login now stands in the user row, so the
     * preference that kept it is cleared (as the sign-up path does).
     */
    public static void updateUserPreferences(MainDbDataSource database, SharedPreferences preferences, Context context) {
        User user = database.getCurrentUser();
        if (user != null && !"".equals(user.getCountry())) {
            preferences.edit().putString(context.getString(R.string.user_country_for_login_shared_pref), "").commit();
        }
    }

    /** Messaging id stored with a new user (users.user_id_for_messages); "" when there is none. */
    public static String userIdForMessages = "";

    public static String getSelectedShift() {
        return userIdForMessages;
    }


    // ---- area selection ----
    /**
     * Kit QR code: "CalreRioSmartAnalysis|analysis code (= licence and method id)|product name|
     * best before (yyyy-MM-dd HH:mm:ss)|lot|ref|box|{analysis JSON with flow_id, thresholds, calib}".
     */
    public static final int QR_CODE_FIELD_COUNT = 8;
    public static final String QR_CODE_HEADER = "CalreRioSmartAnalysis";
    /**
     * Licence checks on a kit stay on. No QR field can hold the "|" separator, so no kit carries
     * DEFAULT_LICENSE_NAME and every kit's licence is checked.
     */
    public static final boolean LICENSE_CHECK_DISABLED = false;
    public static final String DEFAULT_LICENSE_NAME = "|";
    /** Analysis code of kits not released yet: refused unless in demo mode. */
    public static final String UNAVAILABLE_EXPERIMENT_NAME = "UNAVAILABLE";
    /** Beer calibration data of the device (280 nm kits); "" when the device has none. */
    public static String CALIBRATION_DATA = "";
    /** The start screen offers the list of analysis categories. */
    public static boolean isListModeEnabled = true;
    /** The instructions overlay of the start screen was closed once. */
    public static boolean overlayDismissed = false;

    /*
     * Composer method JSON (ComposerExperiment json, PredefinedExperiments.json "json", the graph
     * edited by htdocs/index.html):
     * {"method": "COLOR" | analysis code | "", "blocks": [{"id", "className", "params",
     * "graphicalParams", "bgImageParams", "next"}, ...]}. The run starts at the first block and
     * follows "next" ("" = last block); className is a block of composer_blocks.photometer.
     * validateExperimentJson, experimentStatus (STATUS_*, VALIDATION_*), parseExperimentBlocks and
     * getOrderedBlocksAndParams are getExperimentMethodState and parseOrderedBlocks.
     */
    public static final String COLOR_EXPERIMENT_METHOD = "COLOR";
    public static final String EXPERIMENT_METHOD_OK = "OK";
    public static final String EXPERIMENT_METHOD_BLOCKS_NOT_CONNECTED = "BLOCKS_NOT_CONNECTED";
    public static final String EXPERIMENT_METHOD_MINIMUM_FLOW_ERROR = "MINIMUM_FLOW_ERROR";
    /** The block every method starts with. */
    public static final String FIRST_BLOCK_CLASS = "InitializationFragment";
    /** Analysis types of a method saved without a choice ("name:flag|..."). */
    public static String defaultAnalysisTypes = "color:false|cielab:false|numerical:true";

    private static JsonArray getMethodBlocks(String experimentJson) {
        JsonObject root = JsonParser.parseString(experimentJson).getAsJsonObject();
        return root.has("blocks") ? root.getAsJsonArray("blocks") : new JsonArray();
    }

    private static String getBlockField(JsonObject block, String name) {
        if (!block.has(name) || block.get(name).isJsonNull()) {
            return "";
        }
        JsonElement value = block.get(name);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** The blocks of a method in run order (from the first, along "next"); stops at an unknown id or a loop. */
    private static List<JsonObject> getBlockChain(JsonArray blocks) {
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement element : blocks) {
            byId.put(getBlockField(element.getAsJsonObject(), "id"), element.getAsJsonObject());
        }
        List<JsonObject> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        JsonObject block = blocks.size() > 0 ? blocks.get(0).getAsJsonObject() : null;
        while (block != null && visited.add(getBlockField(block, "id"))) {
            chain.add(block);
            String next = getBlockField(block, "next");
            block = "".equals(next) ? null : byId.get(next);
        }
        return chain;
    }

    /** EXPERIMENT_METHOD_OK, _BLOCKS_NOT_CONNECTED (a block is off the chain) or _MINIMUM_FLOW_ERROR (no start block and a step after it). */
    public static String getExperimentMethodState(String experimentJson) {
        try {
            JsonArray blocks = getMethodBlocks(experimentJson);
            List<JsonObject> chain = getBlockChain(blocks);
            if (chain.size() < 2 || !FIRST_BLOCK_CLASS.equals(getBlockField(chain.get(0), "className"))) {
                return EXPERIMENT_METHOD_MINIMUM_FLOW_ERROR;
            }
            if (chain.size() < blocks.size() || !"".equals(getBlockField(chain.get(chain.size() - 1), "next"))) {
                return EXPERIMENT_METHOD_BLOCKS_NOT_CONNECTED;
            }
            return EXPERIMENT_METHOD_OK;
        } catch (RuntimeException e) {
            FileLogger.error("AppConstants", "Invalid method JSON: " + e.getMessage());
            return EXPERIMENT_METHOD_MINIMUM_FLOW_ERROR;
        }
    }

    /** Block id -> {className, params, graphicalParams, bgImageParams} in run order; null if the JSON cannot be read. */
    public static LinkedHashMap<String, String[]> parseOrderedBlocks(String experimentJson) {
        try {
            LinkedHashMap<String, String[]> orderedBlocks = new LinkedHashMap<>();
            for (JsonObject block : getBlockChain(getMethodBlocks(experimentJson))) {
                orderedBlocks.put(getBlockField(block, "id"), new String[]{getBlockField(block, "className"),
                        getBlockField(block, "params"), getBlockField(block, "graphicalParams"), getBlockField(block, "bgImageParams")});
            }
            return orderedBlocks;
        } catch (RuntimeException e) {
            FileLogger.error("AppConstants", "Invalid method JSON: " + e.getMessage());
            return null;
        }
    }

    /** The "method" of a method JSON (COLOR_EXPERIMENT_METHOD, an analysis code…); "" if none. */
    public static String getExperimentMethodName(String experimentJson) {
        try {
            JsonObject root = JsonParser.parseString(experimentJson).getAsJsonObject();
            return root.has("method") ? root.get("method").getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The method JSON as one line for the composer page; "" for none or an unreadable one. */
    public static String formatJsonGraph(String experimentJson) {
        if (experimentJson == null || "".equals(experimentJson.trim())) {
            return "";
        }
        try {
            return JsonParser.parseString(experimentJson).toString();
        } catch (RuntimeException e) {
            FileLogger.error("AppConstants", "Invalid method JSON: " + e.getMessage());
            return "";
        }
    }

    /** True if the analysis JSON of a kit QR (field 7) is an object with a flow_id. */
    public static boolean isValidAnalysisJson(String analysisJson) {
        try {
            JsonObject json = JsonParser.parseString(analysisJson).getAsJsonObject();
            return json.has("flow_id");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Name of a kit as shown to the user (the product name of its QR). */
    public static String getKitDescription(Context context, String analysisCode, String productName) {
        return productName;
    }

    /** Before the LEDs are switched on for a reading: stores when (board parameters 52/53, like the off time). */
    public static void resetLedState(Context context) {
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit()
                .putString(context.getString(R.string.timestamp_of_last_leds_turning_on), "" + System.currentTimeMillis())
                .apply();
    }

    /** Keeps out of typed text the characters that would break the stored and sent formats ('|', '"', '\\'). */
    public static InputFilter createInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                boolean changed = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c == '|' || c == '"' || c == '\\') {
                        changed = true;
                    } else {
                        kept.append(c);
                    }
                }
                return changed ? kept.toString() : null;
            }
        };
    }


    // ---- area executor ----
    /*
     * Composer runs (ExecutorActivity, ExecutorFragment and the photometer blocks). A run's files go
     * to storageRootPath + appFolderPath + currentFilesFolder.
     */
    public static String appFolderPath = "/SmartAnalysis/";
    /** The folder of the run in progress (its start time without ':'); "" between runs. */
    public static String currentFilesFolder = "";
    /** The folder of the run last resumed from the unfinished analyses. */
    public static String recoveredFilesFolder = "";
    public static String currentExperimentMethodId = "";
    /** The side panel drops the kit view at the start of a run without a kit. */
    public static boolean leftSectionResetRequired = false;
    /** Files of the run: the dark, the dark after the warm-up, the reference, the blank, the wavelengths. */
    public static final String darkFileName = "dark";
    public static final String interpolatedDarkFileName = "interpolated_dark";
    public static final String postWarmupDarkFileName = "post_warmup_dark";
    public static final String interpolatedPostWarmupDarkFileName = "interpolated_post_warmup_dark";
    public static final String alternateFileName = "alternate_dark";
    public static final String interpolatedAlternateFileName = "interpolated_alternate_dark";
    public static final String INTERPOLATED_REF_FILE_NAME = "interpolated_ref";
    public static final String SAMPLE_FILE_NAME = "initialization_sample";
    public static final String INTERPOLATED_SAMPLE_FILE_NAME = "interpolated_initialization_sample";
    public static final String LAMBDAS_FILE_NAME = "lambdas";
    public static final String INTERPOLATED_LAMBDAS_FILE_NAME = "interpolatedLambdas";
    public static final String rawFileName = "blank";
    public static final String processedFileName = "interpolated_blank";
    public static final String absorbanceFileName = "blank_absorbance";
    public static final String absorbanceCorrectedFileName = "interpolated_blank_absorbance";
    public static final String concentrationFileName = "blank_concentration";
    public static final String concentrationCorrectedFileName = "interpolated_blank_concentration";
    /** Kinetics: the values at the chosen wavelength go to temporal_N.txt. */
    public static final String temporalFilePrefix = "temporal";
    /** Pattern of the whole numbers on the kinetics time axis. */
    public static final String integerFormatPattern = "0";
    /** Margin (px) between the gauge and the edge of its view. */
    public static final int p5 = 5;
    /** The initialization block stores the reference of a colour analysis as a report. */
    public static boolean SAVE_COLOR_REPORT_IN_DB = true;
    /** Column of the diagnostics row that keeps the dark (MainDbDataSource.saveReadValues). */
    public static final String readValuesKey = "dark";

    /** A pulse of the highlighted slot of the side panel, repeated until cleared. */
    public static Animation createHighlightAnimation() {
        Animation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /** The comma-separated readings as stored: each value trimmed, no empty ones. */
    public static String formatReadValues(Context context, String readValues) {
        StringBuilder formatted = new StringBuilder();
        for (String value : readValues.split(",")) {
            if ("".equals(value.trim())) continue;
            if (formatted.length() > 0) formatted.append(",");
            formatted.append(value.trim());
        }
        return formatted.toString();
    }

    /**
     * The absorbance pipeline shared by the blocks, point by point on the wavelength grid: the
     * moving average of filterSpectrum, then, with the LED management on, the device's correction
     * (correctAbsorbance) at each wavelength.
     */
    public static ArrayList<Float> calculateAbsorbances(Context context, ArrayList<Float> absorbances) {
        ArrayList<Float> processed = filterSpectrum(context, absorbances);
        if (ledManagementEnabled) {
            ArrayList<Float> lambdas = getLambdas(context);
            for (int i = 0; i < processed.size() && i < lambdas.size(); i++) {
                processed.set(i, correctAbsorbance(processed.get(i), lambdas.get(i)));
            }
        }
        return processed;
    }

    // ---- area numerical ----
    /*
     * Photometer numerical analysis (NumericalAnalysisRootFragment and its Step fragments).
     */
    /** Analysis codes (field 2 of a kit QR). The hydrolysis kits show the hydrolysis screens and the samples comment. */
    public static final String PH_ANALYSIS = "PH_BEER";
    public static final String ANALYSIS_TOTAL_ACIDITY = "TOTAL_ACIDITY_BEER";
    public static final String HYDROLIZATION_ANALYSIS = "GLUCOSE_FRUCTOSE_SUCROSE_BEER";
    public static final String HYDROLIZATION_ANALYSIS_ALT = "TOTAL_SUGARS_BEER";
    /** Kit whose result is the mean absorbance times DIRECT_FACTOR (beer colour, EBC = 25 × A430). */
    public static final String KIT_TYPE_DIRECT = "COLOR_EBC_BEER";
    public static final float DIRECT_FACTOR = 25f;
    /** The IBU kit result (IBU_ANALYSIS) is the calibration result times SCALE_FACTOR. */
    public static final float SCALE_FACTOR = 50f;

    /** Shows fixed TEST_MODE values instead of the computed results. */
    public static boolean TEST_MODE = false;
    public static final String[] CHLORIDES_VALUES = {"125", "98", "143", "110", "87", "132", "101", "119", "95", "140", "106", "128"};
    public static final String[] SULPHATE_VALUES = {"180", "145", "210", "162", "133", "195", "150", "171", "139", "204", "158", "187"};
    public static final String[] BICARBONATES_VALUES = {"250", "210", "305", "232", "198", "287", "221", "264", "205", "296", "240", "273"};
    public static final String[] ACETIC_ACID_VALUES = {"0.35", "0.28", "0.42", "0.31", "0.25", "0.39", "0.30", "0.36", "0.27", "0.41", "0.33", "0.38"};
    public static final String[] TOTAL_SUGARS_VALUES = {"12.5", "9.8", "14.3", "11.0", "8.7", "13.2", "10.1", "11.9", "9.5", "14.0", "10.6", "12.8"};
    public static final String[] TOTAL_SO2_VALUES = {"24", "21", "28", "23", "20", "27", "22", "25", "21", "29", "23", "26"};
    public static final String[] GLUCOSE_FRUCTOSE_SUCROSE_VALUES = {"8.5", "6.8", "10.3", "7.7", "6.1", "9.6", "7.2", "8.9", "6.6", "10.0", "7.5", "9.1"};
    public static final String[] APA_ORGANIC_VALUES = {"150", "122", "187", "141", "115", "176", "133", "160", "119", "182", "138", "168"};
    public static final String[] CALCIUM_VALUES = {"80", "65", "98", "74", "61", "92", "70", "85", "63", "96", "72", "88"};
    public static final String[] IBU_VALUES = {"35", "28", "42", "31", "25", "39", "30", "36", "27", "41", "33", "38"};
    public static final String[] ETHANOL_VALUES = {"5.2", "4.6", "6.1", "4.9", "4.3", "5.8", "4.7", "5.4", "4.5", "6.0", "4.8", "5.6"};
    public static final String[] L_LACTIC_ACID_VALUES = {"0.25", "0.18", "0.33", "0.22", "0.15", "0.30", "0.20", "0.27", "0.17", "0.32", "0.21", "0.29"};
    public static final String[] POTASSIUM_VALUES = {"320", "280", "390", "305", "262", "370", "295", "340", "270", "382", "300", "355"};

    /** Absorbance correction strings of the device: wavelength (3 characters) then the value; "" = not set. */
    public static String CORRECTION_A1 = "";
    public static String CORRECTION_A2 = "";
    public static String CORRECTION_A3 = "";
    public static String CORRECTION_B1 = "";
    public static String CORRECTION_B2 = "";
    public static String CORRECTION_B3 = "";
    public static String CORRECTION_C1 = "";
    public static String CORRECTION_C2 = "";
    public static String CORRECTION_D1 = "";
    public static String CORRECTION_D2 = "";
    public static String CORRECTION_D3 = "";
    public static String CORRECTION_STRING = "";

    /** Spectra txt files (sample, ref, ratio, smoothed) and results.txt. */
    public static boolean SAVE_FILES_ENABLED = true;
    public static boolean WRITE_RESULTS_FILE = true;
    public static final String APP_FOLDER = "/SmartAnalysis";
    public static final String EXPERIMENT_FOLDER = "/experiment";
    public static final String DATA_FOLDER = "/SmartAnalysis/spectra";
    public static final String PLAIN_FOLDER = "/plain";
    public static final String kineticsFolderName = "/kinetics";
    public static final String SAMPLE_FILE_PREFIX = "sample";
    public static final String SAMPLE_REF_FILE_PREFIX = "sample_corrected";
    public static final String RATIO_FILE_PREFIX = "ratio";
    public static final String RATIO_REF_FILE_PREFIX = "ratio_corrected";
    public static final String FIRST_FILE_PREFIX = "ratio_smoothed";
    public static final String SECOND_FILE_PREFIX = "ratio_smoothed_corrected";
    public static final String THIRD_FILE_PREFIX = "ref";
    /** Labels stored with the REF temperatures of a step result. */
    public static final String TEMPERATURE_T1_LABEL = "T1";
    public static final String TEMPERATURE_T2_LABEL = "T2";

    /** calibration_equation_grade_shared_pref when no calibration was saved. */
    public static final int DEFAULT_CALIBRATION_GRADE = 0;
    public static final float MIN_LAMBDA = 280f;
    public static final float MAX_LAMBDA = 800f;
    public static int maxNumberOfSamples = 10;
    /** Shows fixed demonstration rows in Step8 (the first below the lower threshold, then 0.21, 0.31) in place of the computed results. */
    public static boolean THRESHOLDS_ENABLED = false;
    /** Ethanol kits offer the dilution/capillary choice (DILUTION_ETHANOL_FLOW). */
    public static boolean ETHANOL_HANDLING_ENABLED = true;
    public static boolean skipTimerEnabled = false;
    public static boolean testSkipWarmup = false;
    /** The REF is taken again when T2 has drifted by more than temperatureThreshold. */
    public static boolean REF_TEMPERATURE_CHECK_ENABLED = true;
    public static boolean temperatureCompensationEnabled = true;
    public static boolean thermoMonitorEnabled = true;
    /** Reference spectra are stored as reports (reports_not_uploaded). */
    public static boolean backupEnabled = true;
    /** Session of the analysis in progress (product serial, user and REF time); "" until the first REF. */
    public static String sessionId = "";
    /** Sample names typed so far, offered as suggestions. */
    public static ArrayList<String> sampleNames = new ArrayList<>();
    /** Dilutions used in the analysis in progress. */
    public static ArrayList<String> dilutions = new ArrayList<>();
    public static double latitude = 0;
    public static double longitude = 0;

    public static final String ACTION_EDIT_DATASET = "EDIT_DATASET";
    public static final String ACTION_EDIT_DILUTION_FACTOR = "EDIT_DILUTION_FACTOR";
    public static final String ACTION_EDIT_SAMPLE_ID = "EDIT_SAMPLE_ID";
    public static final String ACTION_EDIT_SAMPLE_NAME = "EDIT_SAMPLE_NAME";

    /**
     * The flow of each kit (QR "flow_id"): title and texts are string resource names, images are
     * drawable names, lambda is in nm. "{}" for an unknown flow.
     */
    public static String getFlowJson(String flowId) {
        switch (flowId) {
            case "total_sugars_1":
            case "total_sugars_2":
                return buildFlow("total_sugars_analysis_title", "340", "sugars");
            case "ibu_1":
                return buildFlow("l_ibu_analysis_title", "280", "iso-alpha acids");
            case "ethanol_1":
                return buildFlow("ethanol_analysis_title", "340", "ethanol");
            case "total_so2_1":
                return buildFlow("l_total_so2_analysis_title", "420", "SO2");
            case "acetic_1":
                return buildFlow("l_acetic_analysis_title", "340", "acetic acid");
            case "l_lactic_1":
                return buildFlow("l_lactic_analysis_title", "340", "L-lactic acid");
            case "apa_organic_1":
                return buildFlow("apa_organic_analysis_title", "340", "alpha-amino nitrogen");
            case "bicarbonates_1":
                return buildFlow("l_bicarbonates_analysis_title", "620", "bicarbonates");
            case "chlorides_1":
                return buildFlow("l_chlorides_analysis_title", "460", "chlorides");
            case "gluc_fruct_sucrose_1":
                return buildFlow("l_gluc_fruct_sucrose_analysis_title", "340", "glucose, fructose, sucrose");
            case "sulphate_1":
                return buildFlow("l_sulphate_analysis_title", "420", "sulphates");
            case "calcium_1":
                return buildFlow("calcium_analysis_title", "570", "calcium");
            case "potassium_1":
                return buildFlow("potassium_analysis_title", "700", "potassium");
            default:
                return "{}";
        }
    }

    /** The ethanol flow with the sample diluted instead of taken with the capillary. */
    public static final String DILUTION_ETHANOL_FLOW = buildFlow("ethanol_analysis_title", "340", "ethanol", "material_dilution");

    private static String buildFlow(String title, String lambda, String molecule, String... extraMaterials) {
        ArrayList<String> materials = new ArrayList<>(Arrays.asList("material_cuvette", "material_sample", "material_reagent", "material_pipette"));
        materials.addAll(Arrays.asList(extraMaterials));
        String[] materialNames = materials.toArray(new String[0]);
        JsonObject flow = new JsonObject();
        flow.addProperty("title", title);
        flow.addProperty("analysis_title", title);
        flow.addProperty("lambda", lambda);
        flow.addProperty("molecule", molecule);
        // The water kits (brewing water) show the matrix line in the side panel.
        flow.addProperty("matrix", Arrays.asList("bicarbonates", "chlorides", "sulphates", "calcium", "potassium").contains(molecule) ? "water" : "beer");
        flow.add("s0_img", jsonArray(materialNames));
        flow.add("s0_lab", jsonArray(materialNames));
        flow.add("s2_img", jsonArray("material_sample", "material_cuvette"));
        flow.addProperty("s2_title", "step_2_sample_title");
        flow.add("s5_img", jsonArray("material_reagent", "material_cuvette"));
        flow.add("s5_lab", jsonArray("material_reagent", "material_cuvette"));
        flow.addProperty("s5_title", "step_5_reagent_title");
        return flow.toString();
    }

    private static JsonArray jsonArray(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * The spectrum on the wavelength grid: [0] the wavelengths, [1] one value per wavelength. A
     * spectrum with as many values as wavelengths is kept as it is; another length is resampled
     * linearly over the grid, so the values are always indexed like getWavelengths().
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Float>[] computeCorrection(ArrayList<Float> lambdas, ArrayList<Float> values) {
        ArrayList<Float> resampled = new ArrayList<>();
        int n = lambdas.size();
        int m = values.size();
        for (int i = 0; i < n; i++) {
            if (m == n || m == 0) {
                if (m > 0) resampled.add(values.get(i));
                continue;
            }
            float position = n == 1 ? 0 : (float) i * (m - 1) / (n - 1);
            int lower = (int) Math.floor(position);
            int upper = Math.min(lower + 1, m - 1);
            float fraction = position - lower;
            resampled.add(values.get(lower) + (values.get(upper) - values.get(lower)) * fraction);
        }
        return new ArrayList[]{lambdas, resampled};
    }

    /** Moving average over 5 points (fewer at the ends). */
    public static ArrayList<Float> filterSpectrum(Context context, ArrayList<Float> values) {
        ArrayList<Float> smoothed = new ArrayList<>();
        int half = 2;
        for (int i = 0; i < values.size(); i++) {
            float sum = 0;
            int count = 0;
            for (int j = Math.max(0, i - half); j <= Math.min(values.size() - 1, i + half); j++) {
                sum += values.get(j);
                count++;
            }
            smoothed.add(sum / count);
        }
        return smoothed;
    }

    /**
     * The root of a grade-2 calibration curve: the smaller non-negative one, else the larger one
     * (a NaN root gives way to the other).
     */
    public static float computeSolution(String kitType, float x1, float x2) {
        if (Float.isNaN(x1)) return x2;
        if (Float.isNaN(x2)) return x1;
        if (x1 >= 0 && x2 >= 0) return Math.min(x1, x2);
        return Math.max(x1, x2);
    }

    /** mg/l results are shown with one decimal. */
    public static float convertToMgPerL(float value) {
        return Math.round(value * 10f) / 10f;
    }

    /** Results in any other unit are shown with two decimals. */
    public static float convertToDefaultUnit(float value) {
        return Math.round(value * 100f) / 100f;
    }

    public static String formatFloat(float value) {
        return String.format(Locale.US, "%.3f", value);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** "Wait m:ss" for a timer of the given length in ms. */
    public static String getTimerTitle(Context context, int durationMillis) {
        int seconds = durationMillis / 1000;
        return context.getString(R.string.timer_title, String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    /** Sample names, IDs and tags keep letters, digits, spaces and ordinary punctuation. */
    public static InputFilter getSampleNameFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isLetterOrDigit(c) || " -_.,:;/()+%#'\"".indexOf(c) >= 0) {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept.toString();
            }
        };
    }

    /** Labels of the LEDs with a non-zero current (preferences led1..led12). */
    public static ArrayList<String> getChannelLabels(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 1; i <= ledCount; i++) {
            if (prefs.getInt("led" + i, 0) > 0) {
                labels.add("LED " + i);
            }
        }
        return labels;
    }

    public static ArrayList<String> getDilutions() {
        return dilutions;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    /** From Android 11 the app writes its files without the storage permissions. */
    public static boolean hasStorageAccessDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** "280" for 280 nm: lambdas are shown without decimals. */
    public static String formatLambda(float lambda) {
        return String.format(Locale.US, "%.0f", lambda);
    }

    /**
     * The report of a reference spectrum (reports_not_uploaded, ANALYSIS_REPORT): the corrected
     * values with the kit, calibration and thresholds of the analysis.
     */
    public static String buildResultDescription(Context context, String readValues, String mode, int calibrationGrade,
                                                String calibrationParameters, float upperThreshold, float lowerThreshold,
                                                String analysis, String reagentLot, String calibrationCode, String sampleLot,
                                                String kitSerial, float lambda) {
        JsonObject report = new JsonObject();
        report.addProperty("type", "reference");
        report.addProperty("date", timestamp());
        report.addProperty("appVersion", appVersion);
        report.addProperty("mode", mode);
        report.addProperty("analysis", analysis);
        report.addProperty("reagentLot", reagentLot);
        report.addProperty("calibrationCode", calibrationCode);
        report.addProperty("sampleLot", sampleLot);
        report.addProperty("kitSerial", kitSerial);
        report.addProperty("lambda", lambda);
        report.addProperty("calibrationGrade", calibrationGrade);
        report.addProperty("calibrationParameters", calibrationParameters);
        report.addProperty("lowerThreshold", lowerThreshold);
        report.addProperty("upperThreshold", upperThreshold);
        report.addProperty("values", readValues);
        return report.toString();
    }

    /** True while the LEDs are switched on for a reading (led_management_on). */
    public static boolean ledsOn = false;

    public static void prepareLedManagement(Context context) {
        ledsOn = true;
        FileLogger.debug("AppConstants", "TESTING LED MANAGEMENT: switching on " + ledCount + " LEDs for the reading");
    }

    public static void handleSpectrumReceived(Context context) {
        ledsOn = false;
        FileLogger.debug("AppConstants", "TESTING LED MANAGEMENT: spectrum received, LED reading over");
    }

    // ---- area resume ----
    /** The PDF reports of the summary pages go to the documents folder. */
    public static String DOCUMENTS_DIR = STORAGE_ROOT + "/Documents";
    /** Name of the PDF report being created, set by the page that exports it; shown when it is done. */
    public static String pdfFileName = "";

    /** File name (without ".pdf") of the report being created: pdfFileName, or "report_" and the time. */
    public static String getReportName() {
        if (pdfFileName == null || "".equals(pdfFileName)) {
            pdfFileName = "report_" + timestamp();
        }
        return pdfFileName;
    }

    // ---- area history ----
    /** The exported results (CSV, Excel) are kept in APP_FOLDER_PATH + EXPORTED_FOLDER_NAME. */
    public static String APP_FOLDER_PATH = STORAGE_ROOT + "/SmartAnalysis/";
    public static String EXPORTED_FOLDER_NAME = "exported/";
    /** The history offers the colour session composer. */
    public static boolean defaultOrder = true;
    /** A composed session was saved or changed: the history reloads its list when shown again. */
    public static boolean composedSessionChanged = false;
    /** A stored result is shown in HistoryExperimentResultActivity. */
    public static boolean IS_FRAGMENT_SHOWN = false;
    /** The name and id headers of the CIELAB tables are left-aligned instead of centred. */
    public static boolean analysisRecord = false;
    /** Every ΔE reference group of the CIELAB tables is white instead of white and grey in turn. */
    public static boolean alternateRowBackground = false;
    /** Width in px of the colour composer's table container, measured once; -1 until then. */
    public static int colorComposerContainerLLWidth = -1;
    /** Kit type whose unfinished analyses switch a 12-LED board (switch_between_hamamatsu_and_280) before resuming. */
    public static String kitTypeHamamatsu = "HAMAMATSU";

    // ---- area account ----
    /*
     * Toolbar state shared by every screen (the battery and temperature broadcasts of
     * BLEMessageDispatcherService). The temperatures are temperature1/temperature2 above; the
     * second sensor is shown when dualSensors && !secondSensorHidden. Reports go to
     * reports_not_uploaded as THERMO_REPORT (temperatures) and DEVICE_REPORT (battery) while
     * sendReportsEnabled && smartDeviceDiagnosticsOver.
     */
    /** Last battery reading, percent as text; "" until one arrives. */
    public static String batteryLevel = "";
    /** The battery reading before batteryLevel, for the low-battery toast. */
    public static String previousBatteryLevel = "";
    /** Battery icon chosen for the last reading, restored by each screen's onCreate. */
    public static int batteryIconRes = R.drawable.ic_battery_100;
    public static boolean secondSensorHidden = false;
    /** Default of the color_mode_only_toggle_shared_pref preference. */
    public static boolean colorModeOnlyDefault = false;
    /** Last reported values: a new report is stored when a reading moves past the threshold. */
    public static String lastSentTemperature1 = "0";
    public static String lastSentTemperature2 = "0";
    public static String lastSentBatteryLevel = "0";
    public static float temperatureThreshold = 0.5f;
    public static float batteryThreshold = 5f;

    public static String buildTemperature1Report(Context context) {
        return buildReadingReport("temperature1", temperature1);
    }

    public static String buildTemperature2Report(Context context) {
        return buildReadingReport("temperature2", temperature2);
    }

    public static String buildBatteryReport(Context context, String level) {
        return buildReadingReport("battery", level);
    }

    private static String buildReadingReport(String reading, String value) {
        JsonObject report = new JsonObject();
        report.addProperty("reading", reading);
        report.addProperty("value", value);
        report.addProperty("date", timestamp());
        report.addProperty("appVersion", appVersion);
        return report.toString();
    }

    /** Sensor 2 reports are stored through storeTemperatureLocally unless set. */
    public static boolean useLocalStorage = false;

    /** Stores a temperature report in reports_not_uploaded, for the upload service to send later. */
    public static void storeTemperatureLocally(Context context, String report) {
        new MainDbDataSource(context).insertReport(report, THERMO_REPORT);
    }

    /** Before Android 5 a chooser does not pass the URI grant on: it is granted to each target. */
    public static boolean shouldGrantUriPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** The database backup service is offered (history sync bar, account services). */
    public static boolean backupFeatureEnabled = true;

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Keeps out of free text the characters that would break the hand-built JSON of the requests. */
    public static InputFilter createTextFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c != '"' && c != '\\') kept.append(c);
                }
                return kept.length() == end - start ? null : kept.toString();
            }
        };
    }

    /** Largest profile picture (JPEG bytes) kept by the account and home screens. */
    public static final int MAX_PROFILE_PICTURE_BYTES = 1024 * 1024;

    /** Flag of a country (ISO name code, e.g. "IT") from the country picker library, or 0. */
    public static int getFlagResource(String countryNameCode) {
        for (CCPCountry country : CCPCountry.getLibraryMasterCountriesEnglish()) {
            if (country.getNameCode().equalsIgnoreCase(countryNameCode)) return country.getFlagID();
        }
        return 0;
    }

    /** Text of a licence row: the name the licence service gives, or the licence id. */
    public static String getLicenseDisplayName(Context context, String licenseId, String licenseName) {
        return licenseName == null || "".equals(licenseName) ? licenseId : licenseName;
    }

    /** Orders: the cart (Gson of the fragment's order items), kit boxes in it and the confirm-dialog fields, kept while the screen is away. */
    public static String savedOrderItems = "";
    public static int kitBoxCount = 0;
    public static String savedFarmName = "";
    public static String savedReferentName = "";
    public static String savedNotes = "";
    public static String savedAltEmail = "";
    /** Kit boxes from which shipping is free (Italy). */
    public static int FREE_SHIPPING_KITS_THRESHOLD = 5;

    /** Catalogue (/c3 or the asset metadata_products_v3.json): sections, entry keys and per-language item keys. */
    public static final String KEY_LICENSES = "licenses";
    public static final String KEY_KITS = "kits";
    public static final String KEY_ACCESSORIES = "accessories";
    public static final String KEY_CONSUMABLES = "consumables";
    public static final String KEY_SERVICES = "services";
    public static final String KEY_ID = "id";
    public static final String KEY_ORDER = "order";
    public static final String KEY_KIND = "kind";
    public static final String KEY_SELECTABLE = "selectable";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_PLATFORMS = "platforms";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_PRICE = "price";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_VAT = "vat";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String PLATFORM_BEER = "beer";
    /** Kind of the catalogue entries chosen with a checkbox rather than a quantity. */
    public static final String KIND_CHECKBOX = "checkbox";
    /** Catalogue ids (and service types) that have their own info dialog. */
    public static final String TYPE_SRT = "SRT";
    public static final String TYPE_BACKUP = "BACKUP";
    public static final String TYPE_GOLD = "GOLD";
    public static final String TYPE_GUARANTEE = "GUARANTEE";
    public static final String TYPE_SONICATOR = "SONICATOR";
    public static final String TYPE_CENTRIFUGE = "CENTRIFUGE";
    public static final String TYPE_THERMOBLOCK = "THERMOBLOCK";
    public static final String TYPE_PIPETTE_100 = "PIPETTE_100";
    public static final String TYPE_PIPETTE_250 = "PIPETTE_250";
    public static final String TYPE_PIPETTE_1000 = "PIPETTE_1000";
    public static final String TYPE_CUVETTE_1CM = "CUVETTE_1CM";
    public static final String TYPE_CUVETTE_01CM = "CUVETTE_01CM";
    public static final String TYPE_MICROPROVETTE = "MICROPROVETTE";
    public static final String TYPE_SINGLE_PARAMETER = "SINGLE_PARAMETER";
    public static final String TYPE_MULTIPLE_PARAMETER = "MULTIPLE_PARAMETER";

    /** A price rounded to cents. */
    public static double roundPrice(double price) {
        return Math.round(price * 100) / 100.0;
    }

    /** Plain JSON body of a catalogue /c3 request (encrypted by the caller). */
    public static String buildCatalogueQuery(String username) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /** Plain JSON body of an order /o request (encrypted by the caller); order is the cart JSON. */
    public static String buildOrderPayload(String requestId, User user, String boardSerial, String language, String order) {
        JsonObject request = buildUserRequest(requestId, user, boardSerial, language);
        request.addProperty("order", order);
        return request.toString();
    }

    /** Plain JSON body of a "suggest to a friend" /r request (encrypted by the caller). */
    public static String buildShareMessage(String requestId, User user, String boardSerial, String language, String friendName, String friendEmail) {
        JsonObject request = buildUserRequest(requestId, user, boardSerial, language);
        request.addProperty("friendName", friendName);
        request.addProperty("friendEmail", friendEmail);
        return request.toString();
    }

    private static JsonObject buildUserRequest(String requestId, User user, String boardSerial, String language) {
        JsonObject request = new JsonObject();
        request.addProperty("id", requestId);
        request.addProperty("username", user.getmUsername());
        request.addProperty("userFirstName", user.getmFirstName());
        request.addProperty("userLastName", user.getmLastName());
        request.addProperty("userEmail", user.getmEmail());
        request.addProperty("userCountry", user.getCountry());
        request.addProperty("kind", "BEER");
        request.addProperty("appVersion", appVersion);
        request.addProperty("userLanguage", language);
        request.addProperty("boardSerial", boardSerial);
        return request;
    }

    /** Documents library: FTP server, the folder the PDFs go to (under STORAGE_ROOT) and the metadata file. */
    public static String ftpHost = "docs.ftp.example";
    public static int ftpPort = 21;
    public static String ftpUser = "DOCS_FTP_USER";
    public static String ftpPassword = "DOCS_FTP_PASSWORD";
    public static String ftpRemoteDir = "docs";
    public static String docsFolderName = "SmartAnalysis/docs";
    public static final String metadataFileName = "metadata.json";
    /** A file of the FTP folder that is not a document. */
    public static final String ignoredFileName = ".ftpquota";
    /** Keys of the metadata file (an object with the array filesArrayKey), also used for the downloaded list. */
    public static final String filesArrayKey = "files";
    public static final String fileNameKey = "file_name";
    public static final String categoryKey = "category";
    public static final String dateKey = "date";
    public static final String languageKey = "language";
    public static final String docTypeKey = "doc_type";
    public static final String sortOrderKey = "sort_order";
    public static final String versionKey = "version";
    public static final String titleKey = "title";
    public static final String categoryHandbook = "handbook";
    public static final String categoryGuidelines = "guidelines";
    public static final String categoryTips = "tips";
    public static final String categoryOthers = "others";
    /** Document types this app shows. */
    public static final String supportedDocTypeA = "beer";
    public static final String supportedDocTypeB = "all";

    /** Page of the video tutorials screen. */
    public static String videoTutorialsHtml = "<html><body style=\"font-family:sans-serif\">"
            + "<h3>Video tutorials</h3><ul>"
            + "<li><a href=\"http://tutorials.example/first-steps\">First steps</a></li>"
            + "<li><a href=\"http://tutorials.example/analysis\">Running an analysis</a></li>"
            + "<li><a href=\"http://tutorials.example/history\">History and reports</a></li>"
            + "</ul></body></html>";

    // ---- area engineering ----
    /*
     * Spectrum analyzer, its settings and the source monitor. Folders are joined as
     * storageRootPath + folder + sub-folder + a per-session folder ("/yyyyMMdd_HHmmss").
     */
    public static String storageRootPath = STORAGE_ROOT;
    public static String homeFolder = "/SmartAnalysis";
    public static String experimentFolder = "/SourceMonitor";
    public static String spectraFolderName = "/SmartAnalysis";
    public static String spectraSubFolderName = "/SavedSpectra";
    /** The source monitor writes every spectrum it gets to a file. */
    public static boolean saveSpectraToFile = true;
    /** The spectrum analyzer may save the current spectrum. */
    public static boolean savingEnabled = true;
    /** Minimum interval and total time (s) of a source monitoring session. */
    public static long minTimeValue = 5;
    /** One communication-error dialog at a time across the screens; cleared by its OK button. */
    public static boolean communicationErrorShown = false;
    /** The spectrum analyzer's x range comes from the saved bounds instead of the wavelengths. */
    public static boolean useSavedBounds = false;
    /** Spectrum bounds (nm) when lower_bound_shared_pref / upper_bound_shared_pref are not stored. */
    public static float defaultLowerBound = 340f;
    public static float defaultUpperBound = 780f;
    /** Correction constants of the second and third sets ("" = unset), like the first and fourth above. */
    public static String aCorrectionConstant2 = "";
    public static String bCorrectionConstant2 = "";
    public static String cCorrectionConstant2 = "";
    public static String aCorrectionConstant3 = "";
    public static String bCorrectionConstant3 = "";
    public static String cCorrectionConstant3 = "";
    /** Defaults of the settings toggles and of the user type. */
    public static String defaultUserType = "";
    /** Defaults of the enable_parallel_analysis, auto-upload and enable_get_new_dark_for_every_analysis preferences. */
    public static boolean defaultParallelAnalysis = false;
    public static boolean defaultAutoUpload = false;
    public static boolean defaultDarkRefresh = false;

    /** A folder name for one session, from the current time: "/yyyyMMdd_HHmmss". */
    public static String getSessionFolderName() {
        return "/" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** The folder the spectrum analyzer saves into, one per screen: "/yyyyMMdd_HHmmss". */
    public static String createSaveDirName() {
        return getSessionFolderName();
    }

    /** From Android 11 on, the app's files are written without the storage permissions. */
    public static boolean isStoragePermissionNotNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Asks the user to turn Bluetooth on. */
    public static void requestBleEnable(AppCompatActivity activity) {
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * Interpolates a spectrum (x ascending) on whole nanometres from ceil(first x) to floor(last
     * x) with a monotone cubic spline. Returns {x, y}; the points as given when they cannot be
     * interpolated. Extra values on either list are left out.
     */
    public static ArrayList<Float>[] interpolateSpectrum(ArrayList<Float> x, ArrayList<Float> y) {
        int n = Math.min(x.size(), y.size());
        ArrayList<Float> xs = new ArrayList<>(x.subList(0, n));
        ArrayList<Float> ys = new ArrayList<>(y.subList(0, n));
        SplineInterpolator spline = n < 2 ? null : SplineInterpolator.create(xs, ys);
        if (spline == null) {
            return new ArrayList[]{xs, ys};
        }
        ArrayList<Float> xInt = new ArrayList<>();
        ArrayList<Float> yInt = new ArrayList<>();
        for (float lambda = (float) Math.ceil(xs.get(0)); lambda <= xs.get(n - 1); lambda += 1f) {
            xInt.add(lambda);
            yInt.add(spline.interpolate(lambda));
        }
        return new ArrayList[]{xInt, yInt};
    }

    // ---- area colour ----
    /*
     * Colour (CIELAB) blocks: ReadSampleRootFragment, ReadSampleFragment,
     * ReadSampleSampleListFragment and the ΔE reference pickers. A colour vector is
     * [chroma, hue (rad), L, a, b, A430, A700]; the optical path is in mm.
     */
    /** ΔE references and the CIELAB web chart are available. */
    public static boolean deltaEEnabled = true;
    /** The ΔE reference being edited or deleted: the picker ignores edit and delete meanwhile. */
    public static boolean isBusy = false;
    /** Samples picked in the colour compose session (ColorComposerHistoryAdapter). */
    public static ArrayList<SampleIdentity> selectedSampleIdentities = new ArrayList<>();
    /** Above this absorbance at 430 nm, as measured in the cuvette, the sample must be diluted. */
    public static float absorbanceThreshold430 = 2.0f;
    /** Appended to "#RRGGBB" in the colours given to the CIELAB chart page. */
    public static String colorSuffix = "";
    /** Width in px of the lightness scale beside the gauge. */
    public static int scaleChartWidth = 120;
    /** Prefilled custom optical path (mm). */
    public static float defaultOpticalPath = 10f;
    /** Folder under STORAGE_ROOT of the exported CIELAB chart pictures. */
    public static String cielabExportDirectory = "SmartAnalysis/cielab";
    /** Folder under STORAGE_ROOT + APP_FOLDER of the colour blocks' spectrum files. */
    public static String samplesDirectory = "/samples";
    /** Prefixes of the six files written per sample (raw, corrected, absorbance, filtered…). */
    public static String firstFilePrefix = "file1";
    public static String secondFilePrefix = "file2";
    public static String thirdFilePrefix = "file3";
    public static String fourthFilePrefix = "file4";
    public static String fifthFilePrefix = "file5";
    public static String sixthFilePrefix = "file6";
    /** Values of StepResult arguments that the constructor does not keep. */
    public static final String DEFAULT_RESULT_STATUS = "";
    public static final String DEFAULT_RESULT_TYPE = "";
    /** Demo mode: sample spectra (one intensity per pixel, pale, amber and brown beer). */
    public static String[] sampleReadValues = {
            "7402,7403,7406,7413,7430,7480,7622,7988,8748,9939,11338,12465,12840,12476,11726,11157,11359,12324,13636,14746,15329,15410,15328,15565,16282,17028,17204,16569,15330,13904,12982,13021,"
                    + "14312,16923,20383,23666,25949,26706,25960,24223,22074,19877,17986,16687,16208,16682,18086,20451,23586,26980,30015,32203,33426,34132,34689,35500,36658,37961,39164,40264,41112,41773,42080,42148,"
                    + "41908,41415,40706,39872,39063,38360,37835,37505,37426,37585,37957,38537,39219,40006,40756,41425,41981,42411,42727,43046,43191,43409,43630,43905,44236,44564,45112,45556,46029,46662,47326,47936,"
                    + "48145,48001,47484,46926,46544,46547,46674,46746,46732,46565,46270,45874,45439,45093,44825,44682,44613,44532,44410,44199,43903,43609,43305,43188,43178,43396,43776,44221,44743,45245,45643,45961,"
                    + "46160,46308,46486,46688,46957,47393,47874,48451,49001,49529,49926,50185,50230,50151,49893,49532,49183,48814,48593,48470,48453,48510,48600,48645,48618,48406,48063,47539,46805,45997,45030,44239,"
                    + "43534,42979,42670,42386,42071,41703,41272,40772,40299,39889,39605,39505,39591,39834,40255,40863,41555,42388,43357,44402,45566,46785,47964,49002,49773,50121,49993,49284,48105,46543,44735,42952,"
                    + "41302,39914,38941,38375,38280,38611,39296,40283,41503,42800,44108,45356,46543,47565,48425,49174,49768,50206,50452,50585,50624,50624,50536,50506,50482,50447,50307,50023,49510,48688,47546,46054,"
                    + "44254,42110,39628,36932,34054,31105,28137,25304,22679,20335,18308,16563,15106,13907,12913,12066,11369,10791,10296,9870,9496,9178,8913,8666,8457,8290,8139,7996,7900,7818,7747,7668",
            "7400,7400,7400,7400,7400,7401,7404,7413,7434,7474,7531,7592,7633,7645,7633,7625,7663,7760,7901,8045,8158,8231,8289,8387,8553,8739,8856,8851,8733,8559,8452,8517,"
                    + "8847,9494,10394,11326,12078,12479,12485,12193,11741,11227,10763,10451,10389,10649,11255,12247,13582,15083,16508,17644,18413,18980,19492,20127,20934,21829,22695,23530,24255,24895,25358,25697,"
                    + "25867,25890,25782,25586,25387,25232,25165,25201,25378,25695,26140,26716,27359,28074,28772,29422,30003,30504,30930,31358,31666,32022,32380,32772,33203,33631,34214,34726,35259,35907,36582,37219,"
                    + "37560,37638,37430,37183,37061,37227,37483,37695,37838,37858,37775,37607,37402,37261,37178,37190,37257,37313,37332,37275,37147,37014,36871,36877,36969,37248,37661,38129,38660,39176,39605,39967,"
                    + "40227,40443,40684,40944,41261,41720,42218,42799,43358,43898,44326,44632,44752,44761,44613,44371,44137,43883,43757,43716,43767,43883,44026,44128,44166,44037,43789,43377,42773,42100,41281,40617,"
                    + "40028,39571,39336,39121,38877,38583,38231,37813,37419,37080,36855,36797,36909,37166,37585,38176,38845,39646,40572,41571,42680,43841,44968,45965,46715,47073,46990,46364,45299,43876,42219,40583,"
                    + "39068,37795,36908,36400,36333,36664,37328,38276,39443,40685,41938,43135,44277,45263,46098,46830,47414,47853,48109,48259,48319,48342,48281,48275,48274,48263,48151,47902,47434,46673,45606,44204,"
                    + "42506,40479,38128,35571,32836,30033,27207,24508,22006,19771,17837,16171,14779,13633,12683,11873,11206,10653,10180,9771,9413,9109,8854,8617,8417,8257,8111,7973,7882,7802,7734,7658",
            "7400,7400,7400,7400,7400,7400,7400,7400,7400,7400,7400,7401,7401,7402,7402,7402,7403,7405,7407,7411,7415,7419,7423,7429,7438,7450,7461,7467,7468,7465,7465,7476,"
                    + "7507,7568,7660,7767,7871,7949,7988,7991,7970,7934,7897,7877,7893,7965,8105,8330,8643,9016,9401,9746,10027,10272,10514,10799,11145,11530,11925,12326,12708,13076,13397,13682,"
                    + "13914,14095,14226,14320,14409,14510,14643,14815,15048,15341,15696,16115,16574,17074,17577,18065,18528,18957,19353,19755,20098,20468,20841,21237,21656,22077,22589,23065,23557,24121,24706,25275,"
                    + "25669,25902,25958,25983,26081,26357,26691,26996,27255,27432,27538,27583,27599,27654,27744,27897,28085,28263,28414,28508,28549,28583,28606,28734,28922,29245,29668,30131,30643,31146,31585,31975,"
                    + "32287,32567,32864,33175,33530,33996,34493,35056,35603,36136,36582,36932,37133,37246,37229,37135,37045,36935,36926,36984,37116,37298,37503,37673,37789,37765,37640,37376,36949,36460,35844,35354,"
                    + "34923,34602,34465,34343,34194,34001,33756,33453,33168,32928,32784,32783,32928,33197,33608,34168,34799,35544,36402,37324,38346,39416,40458,41387,42101,42470,42447,41943,41046,39827,38397,36980,"
                    + "35667,34566,33807,33384,33357,33685,34314,35199,36283,37437,38602,39719,40787,41717,42511,43211,43779,44214,44484,44657,44747,44803,44782,44811,44843,44866,44796,44599,44201,43531,42577,41314,"
                    + "39775,37930,35782,33440,30930,28352,25750,23261,20951,18885,17096,15553,14265,13202,12321,11570,10950,10436,9996,9616,9282,8999,8762,8540,8353,8203,8068,7938,7853,7778,7714,7643"
    };

    /** The lambda coefficients a1, b1..b5 of the spectrometer (preferences, else the defaults). */
    public static ArrayList<Double> getCalibrationCoefficients(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int[] keys = {R.string.a1_shared_pref, R.string.b1_shared_pref, R.string.b2_shared_pref,
                R.string.b3_shared_pref, R.string.b4_shared_pref, R.string.b5_shared_pref};
        ArrayList<Double> coefficients = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            coefficients.add(Double.parseDouble(prefs.getString(context.getString(keys[i]), "" + DEFAULT_LAMBDA_COEFFICIENTS[i])));
        }
        return coefficients;
    }

    /** CIE 1964 10° colour matching functions and the D65 illuminant, 380..780 nm every 10 nm. */
    private static final double[] CIE_X10 = {
            0.000159952, 0.0023616, 0.0191097, 0.084736, 0.204492, 0.314679, 0.383734, 0.370702,
            0.302273, 0.195618, 0.080507, 0.016172, 0.003816, 0.037465, 0.117749, 0.236491,
            0.376772, 0.529826, 0.705224, 0.878655, 1.01416, 1.11852, 1.12399, 1.03048,
            0.856297, 0.647467, 0.431567, 0.268329, 0.152568, 0.0812606, 0.0408508, 0.0199413,
            0.00957688, 0.00455263, 0.00217496, 0.00104476, 0.000508258, 0.000250969, 0.00012639, 6.45258e-05,
            3.34117e-05};
    private static final double[] CIE_Y10 = {
            1.7364e-05, 0.0002534, 0.0020044, 0.008756, 0.021391, 0.038676, 0.062077, 0.089456,
            0.128201, 0.18519, 0.253589, 0.339133, 0.460777, 0.606741, 0.761757, 0.875211,
            0.961988, 0.991761, 0.99734, 0.955552, 0.868934, 0.777405, 0.658341, 0.527963,
            0.398057, 0.283493, 0.179828, 0.107633, 0.060281, 0.0318004, 0.0159051, 0.0077488,
            0.00371774, 0.00176847, 0.00084619, 0.00040741, 0.00019873, 9.8428e-05, 4.9737e-05, 2.5486e-05,
            1.3249e-05};
    private static final double[] CIE_Z10 = {
            0.000704776, 0.0104822, 0.0860109, 0.389366, 0.972542, 1.55348, 1.96728, 1.9948,
            1.74537, 1.31756, 0.772125, 0.415254, 0.218502, 0.112044, 0.060709, 0.030451,
            0.013676, 0.003988, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0};
    private static final double[] D65 = {
            49.92, 54.6, 82.69, 91.42, 93.37, 86.63, 104.81, 116.96,
            117.76, 114.82, 115.89, 108.78, 109.33, 107.78, 104.78, 107.68,
            104.4, 104.04, 100.0, 96.34, 95.79, 88.69, 90.02, 89.61,
            87.71, 83.3, 83.72, 80.05, 80.24, 82.3, 78.31, 69.74,
            71.63, 74.37, 61.62, 69.91, 75.11, 63.61, 46.43, 66.83,
            63.4};

    /** The absorbance at lambda, linear between the two nearest wavelengths (the end value outside them). */
    private static double absorbanceAt(List<Float> absorbances, List<Float> wavelengths, double lambda) {
        int n = Math.min(absorbances.size(), wavelengths.size());
        if (n == 0) return 0;
        if (lambda <= wavelengths.get(0)) return absorbances.get(0);
        for (int i = 1; i < n; i++) {
            float w0 = wavelengths.get(i - 1), w1 = wavelengths.get(i);
            if (lambda <= w1) {
                return w1 == w0 ? absorbances.get(i) : absorbances.get(i - 1) + (absorbances.get(i) - absorbances.get(i - 1)) * (lambda - w0) / (w1 - w0);
            }
        }
        return absorbances.get(n - 1);
    }

    /**
     * One row per wavelength 380..780 nm (10 nm): {λ, T, D65·x̄, D65·ȳ, D65·z̄}, T being the
     * transmittance for a 10 mm path: 10^(-A·10/opticalPath).
     */
    public static ArrayList<ArrayList<Double>> computeColorMatrix(Context context, ArrayList<Float> absorbances, float opticalPath, ArrayList<Float> wavelengths) {
        ArrayList<ArrayList<Double>> matrix = new ArrayList<>();
        for (int i = 0; i < D65.length; i++) {
            double lambda = 380 + 10 * i;
            double transmittance = Math.pow(10, -absorbanceAt(absorbances, wavelengths, lambda) * 10 / opticalPath);
            ArrayList<Double> row = new ArrayList<>();
            row.add(lambda);
            row.add(transmittance);
            row.add(D65[i] * CIE_X10[i]);
            row.add(D65[i] * CIE_Y10[i]);
            row.add(D65[i] * CIE_Z10[i]);
            matrix.add(row);
        }
        return matrix;
    }

    private static double labF(double t) {
        double delta = 6.0 / 29.0;
        return t > delta * delta * delta ? Math.cbrt(t) : t / (3 * delta * delta) + 4.0 / 29.0;
    }

    /**
     * From the rows of computeColorMatrix: XYZ (Y of the white = 100) and CIELAB with the D65
     * white. Appends chroma, hue (rad, atan2(b, a)), L, a, b to results and returns it.
     */
    public static ArrayList<Float> calculateColorResults(ArrayList<ArrayList<Double>> matrix, ArrayList<Float> results) {
        double x = 0, y = 0, z = 0, xn = 0, yn = 0, zn = 0;
        for (ArrayList<Double> row : matrix) {
            double t = row.get(1);
            x += t * row.get(2);
            y += t * row.get(3);
            z += t * row.get(4);
            xn += row.get(2);
            yn += row.get(3);
            zn += row.get(4);
        }
        double fx = labF(x / xn), fy = labF(y / yn), fz = labF(z / zn);
        double l = 116 * fy - 16;
        double a = 500 * (fx - fy);
        double b = 200 * (fy - fz);
        results.add((float) Math.sqrt(a * a + b * b));
        results.add((float) Math.atan2(b, a));
        results.add((float) l);
        results.add((float) a);
        results.add((float) b);
        return results;
    }

    /** {A430, A700} for a 10 mm path (the absorbances measured over opticalPath mm). */
    public static float[] computeLabValues(Context context, ArrayList<Float> absorbances, float opticalPath, ArrayList<Float> wavelengths) {
        return new float[]{
                (float) (absorbanceAt(absorbances, wavelengths, 430) * 10 / opticalPath),
                (float) (absorbanceAt(absorbances, wavelengths, 700) * 10 / opticalPath)};
    }

    /** CIE76 from ref to sample: {ΔL, Δa, Δb, ΔC, ΔE, ΔH}. */
    public static float[] computeDeltaE(SampleRecord ref, SampleRecord sample) {
        float dL = sample.getL() - ref.getL();
        float da = sample.getA() - ref.getA();
        float db = sample.getB() - ref.getB();
        float dC = (float) (Math.hypot(sample.getA(), sample.getB()) - Math.hypot(ref.getA(), ref.getB()));
        float dE = (float) Math.sqrt(dL * dL + da * da + db * db);
        float dH = (float) Math.sqrt(Math.max(0, dE * dE - dL * dL - dC * dC));
        return new float[]{dL, da, db, dC, dE, dH};
    }

    /** A hue in radians as degrees in [0, 360). */
    public static float normalizeHue(float hue) {
        float degrees = (float) Math.toDegrees(hue) % 360;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** Rounded to two decimals, for display. */
    public static float formatValue(float value) {
        return Math.round(value * 100) / 100f;
    }

    public static float roundToTenths(float value) {
        return Math.round(value * 10) / 10f;
    }

    public static float roundToHundredths(float value) {
        return Math.round(value * 100) / 100f;
    }

    public static float roundToThreeDecimals(float value) {
        return Math.round(value * 1000) / 1000f;
    }

    /** The "results" of a stored finalResults; they are stored as plain JSON text. */
    public static String decodeResults(String results) {
        return results;
    }

    /**
     * A dot of GaugeView: {dx, dy, color} from the centre, chroma 0..120 over the gauge's
     * outer dotted ring (radius chartSize/2 - p5 - 20.5), hue counterclockwise from 3 o'clock.
     */
    public static float[] createColorPoint(int chartSize, float chroma, float hue, int color) {
        float radius = (chartSize / 2f - p5 - 20.5f) * chroma / 120f;
        return new float[]{(float) (radius * Math.cos(hue)), (float) (-radius * Math.sin(hue)), color};
    }

    /** A dot of ScaleChartView: {height from the bottom (L of 100 = chartSize), color}. */
    public static float[] createLightnessPoint(int chartSize, float lightness, int color) {
        return new float[]{lightness / 100f * chartSize, color};
    }

    // ---- area charts ----
    /*
     * Chart settings shared by every LineChart (one name each; the first commit also calls them
     * axisSetting/AXIS_TEXT_SIZE/axisTextColor/axisGridColor, lineDataSetSetting/CIRCLE_RADIUS/
     * chartLineWidth/valueTextSize, DECIMAL_DIGITS/chartDecimalDigits/valueFormat/valueFormatPattern).
     */
    /** Typeface of the axis labels. */
    public static Typeface axisTypeface = Typeface.DEFAULT;
    /** Decimal digits of the values and axis labels drawn on charts. */
    public static int decimalPlaces = 3;
    /** Size (dp) of the values drawn next to the points of a data set. */
    public static float lineTextSize = 9f;
    /** String.format pattern of the y value shown by ChartMarkerView. */
    public static String VALUE_FORMAT = "%.3f";
}
