/*
 * Posted after a successful metadata fetch: it hands the listing and metadata text to
 * processMetadata, and if serverFiles is then non-null it starts the batch download of new or
 * outdated files. initialDownloadDone lets that download happen only once per fragment instance,
 * while the tables are refreshed on every run.
 */
package com.calrerio.braneno.fragments;

import app.analysis.FileLogger;

class MetadataReadyRunnable implements Runnable {
    final MetadataFetchTask task;

    MetadataReadyRunnable(MetadataFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.processMetadata(task.fileNames, task.fileSizes, task.metadataText);
        if (task.fragment.serverFiles != null) {
            //Only download files after the metadata has been retrieved
            if (!task.fragment.initialDownloadDone) {
                task.fragment.initialDownloadDone = true;
                FileLogger.debug("DocDownloadsFragment", "Performing initial download...");
                task.fragment.downloadNewOrOutdatedFiles();
            } else {
                FileLogger.debug("DocDownloadsFragment", "Initial download already performed");
            }
        }
    }
}
