package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

import app.analysis.AppConstants;
import app.db.MainDbDataSource;
import standins.ReportsBackend;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UploadDiagnosticsAndErrorReportsToBackendServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        StandIns.stopAll();
    }

    @Test
    public void queuedReportsAreUploadedAndRemoved() throws Exception {
        ReportsBackend.register();
        StandIns.startAll();
        MainDbDataSource db = new MainDbDataSource(app);
        db.insertReport("{\"error\":\"BLE disconnected\"}", AppConstants.ERROR_REPORT);
        db.insertReport("{\"kind\":\"colour\"}", AppConstants.ANALYSIS_REPORT);
        AppConstants.pauseSendDiagnosticsAndErrorReports = false; // online, no analysis running
        // a debug report while debug reports are off is dropped: the run must still end
        AppConstants.debugReportsEnabled = false;
        db.insertReport("{\"debug\":1}", AppConstants.DEBUG_REPORT);

        UploadDiagnosticsAndErrorReportsToBackendService service =
                Robolectric.buildIntentService(UploadDiagnosticsAndErrorReportsToBackendService.class).create().get();
        // Runs on its own thread and is joined for at most 30 seconds, so an upload that never
        // ends fails the test instead of hanging it.
        Thread run = new Thread(() -> service.onHandleIntent(new Intent(app, UploadDiagnosticsAndErrorReportsToBackendService.class)));
        run.start();
        run.join(30000);
        assertFalse("the upload ended", run.isAlive());

        // The debug report is absent: it was dropped, not sent.
        assertEquals("error,analysis", ReportsBackend.reports.stream().map(r -> r.type).collect(Collectors.joining(",")));
        assertEquals("{\"error\":\"BLE disconnected\"}", ReportsBackend.reports.get(0).json);
        assertEquals(0, db.countReportsNotUploaded());
        // With no reports left, this returns null rather than an empty list.
        assertNull(db.getReportsNotUploaded());
    }
}
