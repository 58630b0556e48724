/*
 * Lists the experiments of one category, pulled from MainDbDataSource in pages of 12 rows.
 * `offset` records where the next page starts and is kept at or below the category's row count.
 * The add button and the adapter's events are forwarded to the registered ExperimentsListCallback
 * listeners. Local broadcasts can shift `offset` by one or scroll the list. onCreateView must run
 * before notifyOffsetChanged or unregisterReceivers, because it creates the repository and
 * registers the receivers.
 */
package com.calrerio.braneno.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExperimentsListActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.db.MainDbDataSource;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.ComposerExperimentAdapter;
import app.analysis.FileLogger;

/**
 * This is the fragment responsible for showing the list of experiments of a given category.
 * It uses a RecyclerView and loads the items page by page.
 */
public class ComposerExperimentsListFragment extends Fragment {

    private static String TAG = "ComposerExperimentsListFragment";

    private Context context;
    private RecyclerView recyclerView;
    private MainDbDataSource repository;
    private FloatingActionButton addButton;

    /**
     * Created lazily by addListener or by the first event. Each event goes to every listener in
     * the order it was added.
     */
    private ArrayList<ExperimentsListCallback> listeners;

    // The ID of the selected experiment category.
    private int experimentCategoryId;
    private int initialOffset = 0;
    /**
     * `offset` is the first row of the next page to request, and `recordsNumber` is the latest row
     * count for the category. Every place that advances or rechecks `offset` clamps it to
     * `recordsNumber`.
     */
    private int recordsNumber, offset = 0;
    /**
     * Stops the scroll handler from starting a second page load while one is in progress.
     */
    private boolean fetchingMore = false;

    /**
     * Scratch values that the scroll listener overwrites on each downward scroll.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Callback for listeners that are notified of events related to the experiments list.
     */
    public interface ExperimentsListCallback {
        void onSave(String experimentId, String experimentName, long id, String experimentCategoryId, String jsonGraph);
        void onRemove(long experimentdId, int position);
        void onAddRequested();
    }

    /**
     * Each "INCREMENT_OFFSET" broadcast moves the start of the next page one row later.
     */
    private BroadcastReceiver offsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            incrementOffset();
        }
    };

    private BroadcastReceiver scrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, and the position check below ignores it.
            int position = intent.getIntExtra("SMOOTH_SCROLL_TO_POSITION_INDEX", -1);
            if (position != -1) {
                getRecyclerView().smoothScrollToPosition(position);
            }
        }
    };

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void incrementOffset() {
        offset += 1;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * onPause and onResume only call super, so the owner has to call this to remove the receivers
     * registered in onCreateView.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(offsetReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scrollReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_composer_experiments_list, container, false);
        context = getActivity();
        experimentCategoryId = getArguments().getInt("selectedExperimentCategoryId");
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        addButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        // Sends the tap to every listener's onAddRequested. If none are registered, the lazily
        // created empty list makes this do nothing.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listeners == null) {
                    listeners = new ArrayList<>();
                }
                for (ExperimentsListCallback listener : listeners) {
                    listener.onAddRequested();
                }
            }
        });

        // Initialize the repository.
        repository = new MainDbDataSource(getContext());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvComposerExperiments);

        // Builds the adapter from the page at the current `offset`, and passes this fragment so
        // the adapter can report events back. The null check below covers a null result from
        // createInstance.
        final ComposerExperimentAdapter adapter = ComposerExperimentAdapter.createInstance(getActivity(),
                repository.getComposerExperimentsPage(experimentCategoryId, offset), this);

        if (adapter != null) {
            // Loads the same page again and replaces the adapter's list with it.
            adapter.replaceExperiments(repository.getComposerExperimentsPage(experimentCategoryId, offset));

            // The page size is 12, so after the first page `offset` points at row 12.
            offset += 12;

            recordsNumber = repository.countComposerExperiments(experimentCategoryId);

            FileLogger.debug(TAG, "------- The list contains " + adapter.getItemCount() + " ; offset = " + offset + " ; recordsNumber = " + recordsNumber);

            // The offset must not exceed the total number of records.
            if (offset > recordsNumber) {
                // For example, with 5 records `offset` goes from 12 down to 5.
                offset = recordsNumber;
                FileLogger.debug(TAG, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
            }
        }

        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Load the next page when the end of the list is reached.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The record count is refreshed on every scroll.
                recordsNumber = repository.countComposerExperiments(experimentCategoryId);

                // Only downward scrolls can reach the end of the list.
                if (dy > 0) {
                    firstVisibleItem = layoutManager.getChildCount();
                    visibleItemCount = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();

                    if (!fetchingMore) {
                        // `firstVisibleItem` holds the child count and `visibleItemCount` holds
                        // the first visible position. For example, 5 children with position 7
                        // showing first gives 12, which is at least the 12 loaded items, so the
                        // end has been reached.
                        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            // Loads only while fewer items are loaded than exist. With 30 records,
                            // pages start at 12 and then 24.
                            if (totalItemCount < recordsNumber) {

                                fetchingMore = true;

                                FileLogger.debug(TAG, "Reached the end of the list. Fetching more data...");
                                adapter.addExperiments(repository.getComposerExperimentsPage(experimentCategoryId, offset));
                                offset += 12;

                                FileLogger.debug(TAG, "------- The list contains " + adapter.getItemCount() + " ; offset = " + offset + " ; recordsNumber = " + recordsNumber);

                                // The offset must not exceed the total number of records.
                                if (offset > recordsNumber) {
                                    // For example, after the page at 24 `offset` becomes 36 and is
                                    // clamped to 30. Once 30 items are loaded, the check above
                                    // stops further loads.
                                    offset = recordsNumber;
                                    FileLogger.debug(TAG, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
                                }
                                // Posting delays the refresh until this scroll callback has
                                // returned, because RecyclerView rejects data-change notifications
                                // while it is scrolling.
                                ComposerExperimentsListFragment.this.recyclerView.post(new Runnable() {
                                    public void run() {adapter.notifyDataSetChanged();}
                                });
                            }
                        }
                        // Cleared right after the synchronous load, whether or not a page was
                        // fetched.
                        fetchingMore = false;
                    }
                }
            }
        });

        // Depends on createInstance above having set the shared instance. The cast requires the
        // host to be an ExperimentsListActivity.
        ComposerExperimentAdapter.getInstance().setExecuteListener((ExperimentsListActivity) getActivity());

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(offsetReceiver,
                        new IntentFilter("INCREMENT_OFFSET"));

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(scrollReceiver,
                        new IntentFilter("SMOOTH_SCROLL_TO_POSITION"));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void addListener(ExperimentsListCallback listener) {
        if (listeners == null) {
            listeners = new ArrayList<ExperimentsListCallback>();
        }
        listeners.add(listener);
    }

    /**
     * Reads the row count again so `offset` stays within it, then passes the id and position to
     * every listener's onRemove. For example, if the count drops to 23, an `offset` of 24 becomes
     * 23.
     */
    public void notifyOffsetChanged(long id, int position) {
        // The offset must not exceed the total number of records.
        recordsNumber = repository.countComposerExperiments(experimentCategoryId);
        if (offset > recordsNumber) {
            offset = recordsNumber;
            FileLogger.debug(TAG, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
        }
        if (listeners == null) {
            listeners = new ArrayList<ExperimentsListCallback>();
        }
        for (ExperimentsListCallback listener : listeners) {
            listener.onRemove(id, position);
        }
    }

    /**
     * Passes its five arguments, in order, to every listener's onSave.
     */
    public void notifyRecordSaved(String status, String title, long id, String code, String url) {
        if (listeners == null) {
            listeners = new ArrayList<ExperimentsListCallback>();
        }
        for (ExperimentsListCallback listener : listeners) {
            listener.onSave(status, title, id, code, url);
        }
    }

    public int getOffset() {
        return this.offset;
    }
}
