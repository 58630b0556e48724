/*
 * Lists the stored results, newest first, for demo mode, and fills the ExportSelection interface
 * with mostly empty methods. The list is read once when the view is created; refreshAdapters and
 * refreshSyncStatus only redraw the rows from that same list.
 */
package com.calrerio.braneno.demo_stubs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;

import java.util.ArrayList;
import java.util.List;

import app.analysis.HistoryListAdapter;
import app.export.ExportSelection;

/**
 * The history screen in demo mode: the newest stored results, without filters, composed sessions,
 * exported files or the backup service, none of which demo mode offers.
 */
public class HistoryFilterStubFragment extends Fragment implements ExportSelection {

    /**
     * No method here adds to this list, so getSelectedFiles hands out this same list, which stays
     * empty unless a caller fills it.
     */
    private final ArrayList<String> selectedFiles = new ArrayList<>();
    private HistoryListAdapter historyAdapter;

    public HistoryFilterStubFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_filter_stub_fragment, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.historyStubRV);
        TextView emptyTextView = rootView.findViewById(R.id.historyStubEmptyTV);
        // Reads the first page (offset 0) sorted by date in descending order; rows are not
        // reloaded later.
        ArrayList<AnalysisHistoryRecordDescriptor> records = new AnalysisHistoryManager(getActivity(), 0, "DATE", "DESC").getAnalysisHistoryList();
        historyAdapter = new HistoryListAdapter(getActivity(), records);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(historyAdapter);
        // The empty-state text is shown only when no record was loaded.
        emptyTextView.setVisibility(records.size() == 0 ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void closeComposeSession() {
    }

    @Override
    public void forceSyncWithMicroservice() {
    }

    @Override
    public void refreshAdapters() {
        // The adapter is null until onCreateView has run, so an early call does nothing.
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<String> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void unregisterBroadcastReceivers() {
    }

    @Override
    public void refreshSyncStatus() {
        // Sync status has no view of its own here, so it just redraws the list.
        refreshAdapters();
    }

    @Override
    public void handleBack() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onSyncContainerClicked() {
    }
}
