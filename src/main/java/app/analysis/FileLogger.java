/*
 * Sends a message to Logcat and, in the same call, appends it with a timestamp to a text file
 * under a log folder, doing both only while AppConstants.debugEnabled is set. debug, info and
 * error differ in the Logcat level, and error also adds an [ERROR] prefix to the file line. The
 * file name is fixed on the first write and shared through AppConstants.logFileName.
 */
package app.analysis;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger {
    public static void debug(String tag, String msg) {
        if (AppConstants.debugEnabled) {
            Log.d(tag, msg);
            writeToFile(msg, false);
        }
    }

    public static void error(String tag, String msg) {
        if (AppConstants.debugEnabled) {
            Log.e(tag, msg);
            writeToFile(msg, true);
        }
    }

    public static void info(String tag, String msg) {
        if (AppConstants.debugEnabled) {
            Log.i(tag, msg);
            writeToFile(msg, false);
        }
    }

    // Appends the message as a line to the session log file, creating the file on first use.
    private static void writeToFile(String msg, boolean error) {

        File records = new File(AppConstants.logRootDir + AppConstants.logSubDir + AppConstants.logFolderName + "/");
        if (!records.exists()) {
            // The folder is created on every write attempt if it is missing.
            records.mkdirs();
        }

        // An empty name means no file has been chosen yet; the first write sets it to a timestamp,
        // and every later write appends to that same file.
        if ("".equals(AppConstants.logFileName)) {
            AppConstants.logFileName = AppConstants.timestamp();
        }

        File sessionFile = new File(records + "/" + AppConstants.logFileName + ".txt");

        try {
            if (sessionFile.exists() || sessionFile.createNewFile()) {
                // true opens the file in append mode, so earlier lines are kept.
                FileOutputStream logStream = new FileOutputStream(sessionFile, true);
                OutputStreamWriter logStreamWriter = new OutputStreamWriter(logStream);

                try {
                    if (error) {
                        logStreamWriter.append("[ERROR] " + AppConstants.timestamp() + " : " + msg + "\n");
                    } else {
                        logStreamWriter.append(AppConstants.timestamp() + " : " + msg + "\n");
                    }
                } finally {
                    // The nested finally still closes the stream if closing the writer throws.
                    try {
                        logStreamWriter.close();
                    } finally {
                        logStream.close();
                    }
                }
            }
        } catch (IOException e) {
            // Write failures are printed and swallowed, so a logging call does not throw
            // IOException back to its caller.
            e.printStackTrace();
        }
    }
}
