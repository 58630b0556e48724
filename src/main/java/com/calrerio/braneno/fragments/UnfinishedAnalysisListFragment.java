/*
 * Lists unfinished analysis records from MainDbDataSource in a RecyclerView, loading further pages
 * of 12 as the user scrolls down, and lets the adapter resume or delete a record through
 * startAnalysis and deleteAnalysis. Resuming shows a progress dialog that cannot be cancelled and
 * stores the record. It then opens ExecutorActivity right away, or, when AppConstants.ledCount is
 * 12, broadcasts a board switch command and waits for messageReceiver to report the switch before
 * opening. The three local broadcast receivers registered in onCreateView share offset, the
 * progress dialog and the pending record with the fragment, and they stay registered until
 * unregisterReceivers is called.
 */
package com.calrerio.braneno.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.UnfinishedAnalysisAdapter;
import app.db.MainDbDataSource;

public class UnfinishedAnalysisListFragment extends Fragment {
    private UnfinishedAnalysisAdapter adapter;
    private final String tag = "UnfinishedAnalysisListFragment";
    private RecyclerView recyclerView;
    private Context context;
    private MainDbDataSource database;
    private ProgressDialog progressDialog;
    /**
     * Set by startAnalysis and read later by openExecutorActivity, which may run from
     * messageReceiver after the board reports the switch, so it must be set before any switch
     * reply arrives.
     */
    private AnalysisHistoryRecordDescriptor analysisRecord;
    /**
     * Position of the next page to fetch. It grows by 12 per page, by 1 per INCREMENT_OFFSET
     * broadcast, drops by 1 per deletion, and is clamped to recordsNumber. Example: with 30
     * records it goes 12, 24, then 36 clamped to 30.
     */
    private int offset = 0;
    /**
     * Recounted in onCreateView and on every scroll event; deleteAnalysis clamps against the last
     * counted value without recounting.
     */
    int recordsNumber;
    /**
     * Set to true and back to false within the same onScrolled call, so it is false again when
     * each call returns.
     */
    private boolean isLoadingMore = false;
    /**
     * lastVisibleItem holds the layout manager's total item count from getItemCount, not a
     * position.
     */
    int firstVisibleItem, visibleItemCount, lastVisibleItem;
    /**
     * Built once in onCreateView and reused; its OK button only closes it, and it is shown again
     * on each board error addressed to this fragment.
     */
    private AlertDialog boardErrorDialog;
    /**
     * Each INCREMENT_OFFSET broadcast moves offset on by one without clamping it to recordsNumber.
     */
    private BroadcastReceiver incrementOffsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            incrementOffset();
        }
    };
    /**
     * Sent with the board switch command and compared case-insensitively with the requestor extras
     * of replies, so replies to other screens are ignored.
     */
    private String requestorName = tag;
    private BroadcastReceiver scrollToPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A missing extra yields -1, which is skipped, so a broadcast without an index does
            // nothing.
            int smoothScrollToPositionIndex = intent.getIntExtra("SMOOTH_SCROLL_TO_POSITION_INDEX", -1);
            if (smoothScrollToPositionIndex != -1)
                getRecyclerView().smoothScrollToPosition(smoothScrollToPositionIndex);
        }
    };
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Handles three message kinds: a completed board switch, a board error and a
            // communication error.
            String message = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            FileLogger.debug(tag, "BLETEST ---- RECEIVED MESSAGE : " + message);
            // The message type is tested first, so the requestor extra is read only for switch
            // replies.
            if (message.equalsIgnoreCase("switch_between_hamamatsu_and_280") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorName)) {
                FileLogger.debug(tag, "TESTING LED MANAGEMENT: Switched. Setting the analysis up...");
                openExecutorActivity();
            } else if (message.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String boardErrorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String boardErrorCommandRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                //Before all, check if we're the ones who asked for this object... otherwise, leave immediately
                if (!boardErrorCommandRequestor.equalsIgnoreCase(requestorName))
                    return;
                // The progress dialog left open by startAnalysis is closed before the error dialog
                // is shown, so the two never overlap.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (boardErrorDialog != null && !boardErrorDialog.isShowing())
                    boardErrorDialog.show();
            } else if (message.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorName)) {
                String comErrorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                String comErrorCommandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // AppConstants.communicationErrorShown is a shared static flag, so only
                // one communication error dialog is open at a time. It is cleared when the dialog
                // is dismissed in any way.
                if (comErrorCommandRequestor.equalsIgnoreCase(requestorName) && !AppConstants.communicationErrorShown) {
                    AppConstants.communicationErrorShown = true;
                    // Built when the broadcast arrives, so it uses whatever activity hosts the
                    // fragment at that moment.
                    AlertDialog.Builder boardErrorBuilder = new AlertDialog.Builder(getActivity());
                    boardErrorBuilder.setMessage(R.string.communication_error)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppConstants.communicationErrorShown = false;
                                }
                            });
                    boardErrorBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppConstants.communicationErrorShown = false;
                        }
                    });
                    boardErrorBuilder.create().show();

                }
            }
        }
    };

    public UnfinishedAnalysisListFragment() {
    }

    /**
     * Serializes the pending record to JSON with Gson and passes it with isRecovering set to true
     * to ExecutorActivity, then finishes the host activity. Any exception is only printed, so the
     * current screen and its progress dialog stay as they are.
     */
    private void openExecutorActivity() {
        Gson gson = new Gson();
        String analysisObject = gson.toJson(analysisRecord);
        Bundle bundle = new Bundle();
        bundle.putString("AnalysisHistoryRecordDescriptor", analysisObject);
        bundle.putBoolean("isRecovering", true);
        try {
            Intent intent = new Intent(getActivity(), ExecutorActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Called by incrementOffsetReceiver; there is no clamp here, unlike the paging and delete
     * paths.
     */
    public void incrementOffset() {
        offset++;
    }

    /**
     * Example: a Hamamatsu kit with ledCount 12 sends the switch command with parameter_id "1",
     * and any other kit with ledCount 12 sends "0". With any other ledCount the executor opens
     * directly, without a board round trip.
     */
    public void startAnalysis(AnalysisHistoryRecordDescriptor record) {
        final AnalysisHistoryRecordDescriptor descriptor = record;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                analysisRecord = descriptor;
                FileLogger.debug(tag, "Starting analysis " + descriptor.getExperimentName() + " ; id = " + descriptor.getId());
                // The shared last record id is updated before any switch command, whether or not
                // the switch later succeeds.
                AppConstants.lastRecordId = descriptor.getId();
                if (descriptor.getKitType().equals(AppConstants.kitTypeHamamatsu)) {
                    if (AppConstants.ledCount == 12) {
                        FileLogger.debug(tag, "TESTING LED MANAGEMENT: Switching to 280...");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", "1");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", params, null, requestorName);
                    } else {
                        openExecutorActivity();
                    }
                } else {
                    if (AppConstants.ledCount == 12) {
                        FileLogger.debug(tag, "TESTING LED MANAGEMENT: Switching to Hamamatsu...");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", "0");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", params, null, requestorName);
                    } else {
                        openExecutorActivity();
                    }
                }
                return null;
            }

            // The dialog cannot be cancelled and onPostExecute leaves it open. It is dismissed in
            // setUserVisibleHint or when a board or communication error arrives.
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                try {
                    if(!progressDialog.isShowing())
                        progressDialog.show();
                } catch (Exception e) {
                    FileLogger.error(tag, "An error occurred showing the dialog");
                }
            }

            protected void onPostExecute(Void param) {
            }
        }.execute();
    }

    /**
     * Uses getActivity, so it has to run while the fragment is still attached.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(incrementOffsetReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scrollToPositionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Creates the board error dialog, loads the first page, installs the paging scroll
        // listener and registers the three receivers. Each call registers them again.
        final View rootView = inflater.inflate(R.layout.fragment_unfinished_analysis_list, container, false);
        this.context = getActivity();
        database = new MainDbDataSource(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        boardErrorDialog = builder.create();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.unfinishedAnalysisListRV);

        // Queried with offset still 0; the adapter's records are replaced by a second query of the
        // same page below.
        ArrayList<AnalysisHistoryRecordDescriptor> records = database.getUnfinishedResultsPage(offset);
        adapter = new UnfinishedAnalysisAdapter(getActivity(), records, this);
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (adapter != null) {

            adapter.setRecords(database.getUnfinishedResultsPage(offset));
            // After the first page offset is 12, ready for the next page request.
            offset	+=	12;
            recordsNumber = database.countUnfinishedResults();
            FileLogger.debug("UnfinishedAnalysisListFragment", "------- The list contains " + adapter.getItemCount() + " ; offset = " + offset + " ; recordsNumber = " + recordsNumber);
            //Clamp the offset to the number of records
            if(offset > recordsNumber){
                offset = recordsNumber;
                FileLogger.debug("UnfinishedAnalysisListFragment", "------------- Updated offset = " + offset	+ " to be equal to recordsNumber = " + recordsNumber);
            }
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll event, upward scrolls included, so each event costs a
                // database count.
                recordsNumber = database.countUnfinishedResults();

                // Only downward scrolling can trigger a page load.
                if(dy	>	0){
                    visibleItemCount = layoutManager.getChildCount();
                    lastVisibleItem = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if	(!isLoadingMore)	{
                        // Example: 8 visible children, first visible position 4, 12 items loaded
                        // and 30 records gives 12 >= 12 and 12 < 30. The page at offset 12 is
                        // appended and offset becomes 24.
                        if((visibleItemCount	+	firstVisibleItem)	>=	lastVisibleItem	&&
                                lastVisibleItem	<	recordsNumber){
                            isLoadingMore= true;
                            FileLogger.debug("UnfinishedAnalysisListFragment", "Reached the end of the list. Fetching more data...");
                            adapter.addRecords(database.getUnfinishedResultsPage(offset));
                            offset	+=	12;
                            FileLogger.debug("UnfinishedAnalysisListFragment", "------- The list contains "	+	adapter.getItemCount()	+	" elements ; offset = "	+	offset +	" ; recordsNumber = "	+	recordsNumber);
                            //Clamp the offset to the number of records
                            if(offset > recordsNumber){
                                offset = recordsNumber;
                                FileLogger.debug("UnfinishedAnalysisListFragment", "------------- Updated offset = " + offset	+ " to be equal to recordsNumber = " + recordsNumber);
                            }
                            // The change notification is posted to the RecyclerView's queue, so it
                            // runs after the current scroll callback has returned.
                            UnfinishedAnalysisListFragment.this.recyclerView.post(new Runnable()	{
                                public void run()	{
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        isLoadingMore = false;
                    }
                }
            }
        });
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(incrementOffsetReceiver,
                new IntentFilter("INCREMENT_OFFSET"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scrollToPositionReceiver,
                new IntentFilter("SMOOTH_SCROLL_TO_POSITION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));
        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            FileLogger.error(tag, "An error occurred dismissing the dialog");
        }
    }

    /**
     * Deletes the row by id and steps offset back by one, so the next page starts one row earlier
     * to cover the rows that moved up. The record is removed from the adapter's list, and the host
     * activity finishes once that list is empty.
     */
    public void deleteAnalysis(AnalysisHistoryRecordDescriptor record) {
        FileLogger.debug(tag, "Deleting analysis " + record.getExperimentName() + " ; id = " + record.getId());
        database.deleteExperimentResult(record.getId());
        offset--;
        if(offset	>	recordsNumber){
            offset = recordsNumber;
            FileLogger.debug(tag, "------------- Updated offset = " + offset	+ " to be equal to recordsNumber = " + recordsNumber);
        }
        adapter.getRecords().remove(record);
        adapter.notifyDataSetChanged();
        if (adapter.getRecords().size() == 0) {
            getActivity().finish();
        }
    }
}
