/*
 * Runs a source-monitoring session from start to finish: the board peer is configured, the app
 * connects from the home screen, the menu opens SourceMonitorActivity, warm-up, interval and total
 * durations are typed and OK is tapped. An AlertDialog appearing is taken as the sign that the
 * session has ended. The test then checks the newest entry in the experiment folder for its
 * spectrum files, dismisses the dialog with its negative button and waits for the activity to
 * finish and the board to report no LEDs on.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.activities.SourceMonitorActivity;
import com.calrerio.braneno.services.DeviceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import app.analysis.AppConstants;
import ble.PhotometerPeer;

/** The source monitor takes timed spectra from the board stand-in into numbered files. */
@RunWith(RobolectricTestRunner.class)
public class SourceMonitorFragmentTest {

    private DeviceHarness phone;

    @Before
    public void setUp() {
        phone = new DeviceHarness();
    }

    @After
    public void tearDown() {
        phone.tearDown();
    }

    @Test
    public void spectraEveryIntervalGoToNumberedFilesAndTheLedsGoOffAtTheEnd() {
        PhotometerPeer board = phone.board();
        board.configure(0x3D, "1"); // reading mode 1: the app manages the LEDs
        HomeActivity home = phone.connectFromHome();
        // Go on only once the harness has recorded status 10; runUntil returns false if that does
        // not happen within its limit, which fails the assertion.
        assertTrue(phone.runUntil(() -> phone.statuses().contains(10), 120));
        shadowOf(home).clickMenuItem(R.id.action_source_monitor);
        SourceMonitorActivity monitor = phone.openStarted(SourceMonitorActivity.class);

        ((EditText) monitor.findViewById(R.id.warmupDurationEditText)).setText("2");
        ((EditText) monitor.findViewById(R.id.timeIntervalEditText)).setText("5");
        ((EditText) monitor.findViewById(R.id.totalDurationEditText)).setText("10");
        phone.speed = 1; // the monitor times its end with System.currentTimeMillis, its requests with a Handler
        phone.tap(monitor.findViewById(R.id.okButtonSourceMonitoring));
        // The session has finished once the latest dialog is an AlertDialog.
        assertTrue(phone.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 60));

        // spectra at 0, 5 and 10 s after the warm-up, and the one past the total that ends it
        File folder = new File(AppConstants.storageRootPath + AppConstants.homeFolder + AppConstants.experimentFolder);
        // The most recently modified entry in the experiment folder is taken as this session's
        // folder.
        File session = null;
        for (File candidate : folder.listFiles())
            if (session == null || candidate.lastModified() > session.lastModified()) session = candidate;
        String[] files = session.list();
        // File.list gives no fixed order, so the names are sorted; plain string order matches
        // numeric order here only because every name has a single digit.
        Arrays.sort(files);
        assertEquals(Arrays.asList("spectrum1.txt", "spectrum2.txt", "spectrum3.txt", "spectrum4.txt"), Arrays.asList(files));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the negative button posted to the main looper before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Both conditions must hold together: the activity is finishing and the board counts zero
        // LEDs on.
        assertTrue(phone.runUntil(() -> monitor.isFinishing() && board.ledsOn() == 0, 60));
    }
}
