package app.export;

import java.util.List;

/**
 * The history list screen as seen by its host (HistoryActivity) and by the exported-files list
 * (ExportedFilesAdapter): HistoryFilterFragment, or HistoryFilterStubFragment in demo mode.
 */
public interface ExportSelection {

    /** Leaves the colour compose session mode and reloads the plain history list. */
    void closeComposeSession();

    /** Starts a sync of the local database with the backup microservice. */
    void forceSyncWithMicroservice();

    /** Redraws the rows of the shown list. */
    void refreshAdapters();

    /** The names of the exported files ticked in the exported-files dialog (the live list). */
    List<String> getSelectedFiles();

    void unregisterBroadcastReceivers();

    /** The sync status shown by the activity changed. */
    void refreshSyncStatus();

    /** Back pressed while AppConstants.colorOnly (compose session mode) is set. */
    void handleBack();

    /** The screen is being closed. */
    void onClose();

    /** The activity's sync status bar was tapped. */
    void onSyncContainerClicked();
}
