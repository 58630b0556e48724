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

    // ---- background services ----
}
