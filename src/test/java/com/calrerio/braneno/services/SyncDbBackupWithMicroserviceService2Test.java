package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HistoryActivity;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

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
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        Robolectric.buildIntentService(SyncDbBackupWithMicroserviceService2.class).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        Map<Long, String> kept = BackupService.records.get("uuid-1");
        assertEquals(1, kept.size());
        String record = NetworkCommUtils.decryptString(new String(Base64.decode(kept.get(1L), Base64.NO_WRAP)));
        assertTrue(record, record.contains("My run") && record.contains("uuid-1") && !record.contains("ada\""));
        assertEquals("1", db.getResultById(resultId).getIdInDatabaseBackupMicroservice());
        assertEquals(0, db.countBackedUpResults());
        // the licence service refuses the backup status: the history's status bar says so
        TextView syncStatus = history.findViewById(R.id.syncingDbWithService);
        assertEquals(app.getString(R.string.db_backup) + ": " + app.getString(R.string.not_active), syncStatus.getText().toString());
    }
}
