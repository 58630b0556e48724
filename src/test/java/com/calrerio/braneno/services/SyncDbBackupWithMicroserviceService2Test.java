package com.calrerio.braneno.services;

import static com.calrerio.braneno.StoredRuns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HistoryActivity;
import com.calrerio.braneno.activities.HistoryExperimentResultActivity;
import com.calrerio.braneno.activities.HistoryExperimentResultActivityTest;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.StepResult;
import app.db.MainDbDataSource;
import standins.BackupService;
import standins.LicenceService;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SyncDbBackupWithMicroserviceService2Test {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        StandIns.stopAll();
    }

    @Test
    public void newResultIsUploadedToTheBackupServiceAndKeepsItsRecordToken() throws Exception {
        LicenceService.register();
        BackupService.register();
        StandIns.startAll();
        // The app's connectivity flag is set by hand: this test runs online.
        NetworkCommUtils.connected = true;
        MainDbDataSource db = new MainDbDataSource(app);
        // a user whose backup uuid was fetched earlier, with one finished result never backed up
        long userId = db.insertUser(new User(0, "Ada", "Lovelace", "ada", "Lab", "ada@mail.example", "", "2026-01-01 10:00:00",
                "", "", "cloud-7", "admin", "1", "IT", "uuid-1", ""));
        db.insertSession(new Session(userId, "2026-01-01 10:00:00", "tok-123", 3600, "Bearer", "read", "ref-456"));
        ArrayList<StepResult> steps = new ArrayList<>();
        steps.add(new StepResult("Ref", "1.0,2.0", "wine A", "b1", "ReadSampleFragment", "", "", 10f, "1", "S1",
                -1, 0, "", "", "", "", 0, 0));
        long resultId = db.insertExperimentResult(new AnalysisHistoryRecordDescriptor("2026-01-02 11:00:00", userId, 1, steps,
                "Colour", "{}", 3, "color:true", 430f, "M-1", -1, "cellar", 45.0, 9.0, "kit", "b", "r", "x", "2027-01-01",
                2, "0.1,0.2", "mg/L", 0f, 5f, 1, "folder", "", "My run", "", "qr", "", "{\"results\":\"ada\"}", 0, 0,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 1, "", 0));
        // Opened before the sync so that its status bar exists to show what the sync reports.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        Robolectric.buildIntentService(SyncDbBackupWithMicroserviceService2.class).create().handleIntent();
        // Runs what the sync posted to the main thread, such as the status bar text, before the
        // checks read it.
        shadowOf(Looper.getMainLooper()).idle();

        // Records sent under the backup uuid given to the user, keyed by the id the backup service
        // assigned.
        Map<Long, String> kept = BackupService.records.get("uuid-1");
        assertEquals(1, kept.size());
        // Each kept record is Base64 without line wraps of the encrypted text, so it is decoded
        // first and then decrypted.
        String record = NetworkCommUtils.decryptString(new String(Base64.decode(kept.get(1L), Base64.NO_WRAP)));
        // No text "ada" followed by a quote may appear, so neither the login nor the results field
        // value is sent as a JSON string; on failure the record itself is the assertion message.
        assertTrue(record, record.contains("My run") && record.contains("uuid-1") && !record.contains("ada\""));
        // The id the backup service assigned, 1, is written back onto the stored result.
        assertEquals("1", db.getResultById(resultId).getIdInDatabaseBackupMicroservice());
        assertEquals(0, db.countBackedUpResults());
        // the licence service refuses the backup status: the history's status bar says so
        TextView syncStatus = history.findViewById(R.id.syncingDbWithService);
        assertEquals(app.getString(R.string.db_backup) + ": " + app.getString(R.string.not_active), syncStatus.getText().toString());
    }

    @Test
    public void deletedBackedUpResultsReachTheBackupServiceOnlineOrWhenTheNetworkComesBack() throws Exception {
        MainDbDataSource db = signIn();
        LicenceService.register();
        BackupService.register();
        StandIns.startAll();
        NetworkCommUtils.connected = true;
        for (int day = 1; day <= 3; day++) {
            storeColourRun(db, "2026-04-0" + day + " 10:00:00", "Run " + day, "Cellar 2", new Object[][]{{"Lager", 72.4f, 3.1f, 28.6f, 0.36f}});
        }
        // The three runs are uploaded as records 1, 2 and 3.
        Robolectric.buildIntentService(SyncDbBackupWithMicroserviceService2.class).create().handleIntent();
        Map<Long, String> kept = BackupService.records.get("uuid-1");
        assertEquals(Set.of(1L, 2L, 3L), kept.keySet());

        // online: both deletions reach the backup service at once, and the next sync uploads a new run
        deleteFromHistory("Run 1");
        deleteFromHistory("Run 2");
        // Online deletions are sent without waiting for a sync, so the test polls until only
        // record 3 remains.
        assertTrue(waitFor(() -> kept.keySet().equals(Set.of(3L))));
        storeColourRun(db, "2026-04-04 10:00:00", "Run 4", "Cellar 2", new Object[][]{{"Lager", 72.4f, 3.1f, 28.6f, 0.36f}});
        Robolectric.buildIntentService(SyncDbBackupWithMicroserviceService2.class).create().handleIntent();
        // Run 4 gets the new id 4; the freed ids 1 and 2 are not reused.
        assertEquals(Set.of(3L, 4L), kept.keySet());

        // offline: the deletion is listed, a sync waits for it; the network comes back and the monitor sends it
        NetworkCommUtils.connected = false;
        deleteFromHistory("Run 3");
        // The offline deletion is kept on the user as Run 3's backup record id.
        assertEquals("3", db.getCurrentUser().getDeletedResultsWhileOffline());
        storeColourRun(db, "2026-04-05 10:00:00", "Run 5", "Cellar 2", new Object[][]{{"Lager", 72.4f, 3.1f, 28.6f, 0.36f}});
        // The sync runs by hand on its own thread because it waits for the pending offline
        // deletion. On the test thread it would block the very steps that bring the network back.
        SyncDbBackupWithMicroserviceService2 sync = Robolectric.buildIntentService(SyncDbBackupWithMicroserviceService2.class).create().get();
        Thread syncing = new Thread(() -> sync.onHandleIntent(new Intent(app, SyncDbBackupWithMicroserviceService2.class)));
        syncing.start();
        // Port 0 takes any free port. Bound to loopback only, it gives the monitor's internet
        // probe a host that accepts connections.
        ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        AppConstants.internetProbeHost = "127.0.0.1";
        AppConstants.internetProbePort = probe.getLocalPort();
        IntentServiceController<InternetConnectionMonitorService> monitor = Robolectric.buildIntentService(InternetConnectionMonitorService.class).create();
        // The monitor blocks as well, so it also gets its own thread.
        new Thread(() -> monitor.get().onHandleIntent(new Intent(app, InternetConnectionMonitorService.class))).start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Waits until the monitor has registered its network callback; otherwise the
            // onAvailable below would reach nobody.
            assertTrue(waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty()));
            // Simulates the network coming back, using a shadow Network with id 1.
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
            // The waiting sync ends only after the monitor has sent the offline deletion.
            assertTrue(waitFor(() -> !syncing.isAlive()));
            // Record 3 is gone, and Run 5 was uploaded as record 5 once the sync stopped waiting.
            assertEquals(Set.of(4L, 5L), kept.keySet());
            assertEquals("", db.getCurrentUser().getDeletedResultsWhileOffline());
        } finally {
            // Stops the monitor and frees the port even when a check fails, so later tests do not
            // inherit them.
            monitor.destroy();
            probe.close();
        }
    }

    /** History, a tap on the named result, then its delete (confirmed). */
    private void deleteFromHistory(String title) {
        HistoryExperimentResultActivity result = HistoryExperimentResultActivityTest.openResult(title);
        tap(result.findViewById(R.id.deleteResultButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets what the confirm click posted run before the caller checks the outcome.
        idle();
    }
}
