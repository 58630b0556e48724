/*
 * Uploads stored diagnostic and error reports one at a time, then reloads the list from the
 * database until no reports remain. Each pass waits while the shared pause flag is set and deletes
 * the report's row. It then calls the upload helper for the report's type and blocks until the
 * shared in-progress flag is cleared. Work runs on the worker thread, and the loop ends when a
 * reload returns null or an empty list.
 */
package com.calrerio.braneno.services;

import android.app.IntentService;
import android.content.Intent;

import app.db.MainDbDataSource;

import java.util.ArrayList;

import app.analysis.FileLogger;
import app.analysis.AppConstants;
import app.analysis.ReportEntry;

/**
 * Upload old diagnostics and error reports to the diagnostics backend
 */
public class UploadDiagnosticsAndErrorReportsToBackendService extends IntentService {

    private final String tag = "UploadDiagnosticsAndErrorReportsToBackendService";
    private MainDbDataSource reportDatabase;


    /**
     * Constructor
     */
    public UploadDiagnosticsAndErrorReportsToBackendService() {
        super("UploadDiagnosticsAndErrorReportsToBackendService");
    }


    @Override
    public void onDestroy() {
        FileLogger.debug(tag, "DIAGNOSTICS: Destroying UploadDiagnosticsAndErrorReportsToBackendService");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        reportDatabase = new MainDbDataSource(getApplicationContext());
        try {
            FileLogger.debug(tag, "DIAGNOSTICS: Total number of reports: " + reportDatabase.countReportsNotUploaded());

            ArrayList<ReportEntry> listOfNotUploadedReports = reportDatabase.getReportsNotUploaded();
            int iter = 1;
            if (listOfNotUploadedReports != null) {
                FileLogger.debug(tag, "DIAGNOSTICS: listOfNotUploadedReports contains " + listOfNotUploadedReports.size() + " elements");
                // An empty reload ends this loop through its condition. A null reload ends it
                // through the break below.
                while (listOfNotUploadedReports.size() > 0) {
                    FileLogger.debug(tag, "DIAGNOSTICS: iteration " + iter);
                    for (ReportEntry report : listOfNotUploadedReports) {
                        // The pause flag is checked before every report and polled every 2 s, so a
                        // pause takes effect between uploads, never during one.
                        while (AppConstants.pauseSendDiagnosticsAndErrorReports) {
                            FileLogger.debug(tag, "DIAGNOSTICS: UploadDiagnosticsAndErrorReportsToBackendService is paused ...");
                            Thread.sleep(2000);
                        }
                        // set the flag, then wait below until the upload sets it back to false
                        AppConstants.diagnosticsUploadInProgress = true;
                        // before starting upload delete the report row in the database
                        reportDatabase.deleteReport(report.getId());

                        // Each comparison calls equals on the constant, so a report with a null
                        // type falls through to the final else instead of throwing.
                        if (AppConstants.ERROR_REPORT.equals(report.getType())) {
                            AppConstants.uploadErrorReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.ANALYSIS_REPORT.equals(report.getType())) {
                            AppConstants.uploadAnalysisReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.DEVICE_REPORT.equals(report.getType())) {
                            AppConstants.uploadDeviceReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.THERMO_REPORT.equals(report.getType())) {
                            AppConstants.uploadThermoReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.BOARD_REPORT.equals(report.getType())) {
                            AppConstants.uploadBoardReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.CALIBRATION_REPORT.equals(report.getType())) {
                            AppConstants.uploadCalibrationReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.SESSION_REPORT.equals(report.getType())) {
                            AppConstants.uploadSessionReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.USAGE_REPORT.equals(report.getType())) {
                            AppConstants.uploadUsageReport(getApplicationContext(), report.getContent());
                        } else if (AppConstants.DEBUG_REPORT.equals(report.getType()) && (AppConstants.debugReportsEnabled)) {
                            AppConstants.uploadDebugReport(getApplicationContext(), report.getContent());
                        } else {
                            // No upload was started here, so the flag is cleared at once; left
                            // true, the wait loop below would never end.
                            AppConstants.diagnosticsUploadInProgress = false;
                        }

                        // wait for the current upload to finish
                        while (AppConstants.diagnosticsUploadInProgress) {
                            FileLogger.debug(tag, "DIAGNOSTICS: UploadDiagnosticsAndErrorReportsToBackendService is waiting for current upload ...");
                            Thread.sleep(300);
                        }
                    }
                    // The list is cleared and then replaced by a fresh query, which also picks up
                    // any reports added while this pass was running.
                    listOfNotUploadedReports.clear();

                    // Check if there other old reports or errors
                    listOfNotUploadedReports = reportDatabase.getReportsNotUploaded();
                    if (listOfNotUploadedReports != null) {
                        iter++;
                        FileLogger.debug(tag, "DIAGNOSTICS: reloaded listOfNotUploadedReports contains " + listOfNotUploadedReports.size() + " elements");
                    } else {
                        // no more reports or errors in database then stop Service
                        break;
                    }
                }
                FileLogger.debug(tag, "DIAGNOSTICS: listOfNotUploadedReports is empty - stopping the service");
            } else {
                FileLogger.debug(tag, "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
