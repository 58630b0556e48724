/*
 * Posted by MetadataFetchTask after a failed fetch. When hadError is set, it shows a connection
 * error toast and rebuilds the tables from local files.
 */
package com.calrerio.braneno.fragments;

import android.widget.Toast;

import com.calrerio.braneno.R;

class MetadataErrorRunnable implements Runnable {
    final MetadataFetchTask task;

    MetadataErrorRunnable(MetadataFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.hadError) {
            Toast.makeText(task.fragment.getActivity(), R.string.doc_connection_error, Toast.LENGTH_LONG).show();
            task.fragment.loadLocalFiles();
        } else {
            task.fragment.getActivity().finish();
            Toast.makeText(task.fragment.getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
        }
    }
}
