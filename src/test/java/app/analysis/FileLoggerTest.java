/*
 * Checks the app's file log under Robolectric: starting MainActivity with debugEnabled on writes a
 * foreground line, FileLogger.error appends a timestamped ERROR line, and with debugEnabled off
 * neither debug nor error adds anything to the file.
 */
package app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrerio.braneno.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    /**
     * The session log path is the first three AppConstants parts joined directly, then a slash,
     * the file name and a .txt suffix.
     */
    private static File logFile() {
        return new File(AppConstants.logRootDir + AppConstants.logSubDir + AppConstants.logFolderName + "/" + AppConstants.logFileName + ".txt");
    }

    @Test
    public void appStartIsLoggedToTheSessionFileOnlyWhileLoggingIsOn() throws Exception {
        AppConstants.debugEnabled = true;
        Robolectric.buildActivity(MainActivity.class).setup(); // the app enters the foreground
        FileLogger.error("FileLoggerTest", "disk full");
        List<String> lines = Files.readAllLines(logFile().toPath());
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(" : TESTING BACKGROUND: App is in foreground")));
        // The newest line must be exactly "[ERROR] ", a yyyy-MM-dd HH:mm:ss time, " : " and the
        // message.
        assertTrue(lines.get(lines.size() - 1).matches("\\[ERROR] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : disk full"));

        AppConstants.debugEnabled = false;
        FileLogger.debug("FileLoggerTest", "not written");
        FileLogger.error("FileLoggerTest", "not written");
        // The shared static flag is switched back on before the comparison, so it is restored even
        // when the assertion fails.
        AppConstants.debugEnabled = true;
        assertEquals(lines, Files.readAllLines(logFile().toPath()));
    }
}
