/*
 * Shows the analysis history as a paged RecyclerView list and hosts the tools around it: sort
 * headers, a dialog that deletes or shares exported files, and a compose session mode that merges
 * selected color samples into a new history record. onCreateView wires every view, then
 * reloadHistoryList shows a progress dialog, loads the first 12 records on a worker thread and
 * posts the new adapter back to the main thread. Scrolling and record deletions fetch further
 * pages of 12. The paging state (recordOffset, totalRecordCount), the sort and filter fields, and
 * the static AppConstants.colorOnly and selectedSampleIdentities are shared by these paths and
 * decide which adapter, which query and which count are used. Seven local broadcast receivers
 * registered in onCreateView report sync and deletion events, and unregisterBroadcastReceivers
 * removes the same seven.
 */
package com.calrerio.braneno.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HistoryActivity;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.calrerio.braneno.services.SyncDbBackupWithMicroserviceService2;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.export.ExportSelection;

import app.db.MainDbDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.ColorComposerHistoryAdapter;
import app.analysis.ExportedFilesAdapter;
import app.analysis.FileLogger;
import app.analysis.HistoryListAdapter;
import app.analysis.SampleIdentity;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;

public class HistoryFilterFragment extends Fragment implements ExportSelection {

    /**
     * The simple class name is the tag of every FileLogger call in this class, so each log line
     * can be traced back to this screen.
     */
    private static String logTag = HistoryFilterFragment.class.getSimpleName();

    /**
     * Layout inflated in onCreateView; every view of the main screen is looked up from it rather
     * than from the activity.
     */
    private View rootView;
    /**
     * Host activity, assigned in onCreateView before the preferences lookup, the dialogs, the
     * progress dialog and LocalBroadcastManager use it. It is null until onCreateView runs, so
     * none of those paths can start earlier.
     */
    Context context;
    /**
     * Private preferences file named by R.string.preference_file_key. This class keeps two entries
     * in it: the last valid email address typed for sending files and whether the compose session
     * guide should be shown.
     */
    SharedPreferences preferences;

    /**
     * Filter bar container, hidden as soon as it is inflated and never shown again by this class.
     */
    private ConstraintLayout filterBarLayout;
    /**
     * This frame and the three below act as sort headers: a tap sorts by ALL, PARAMETER, DATE or
     * LOCATION respectively, and a second tap on the same header flips the order.
     */
    private FrameLayout allFilterLayout;
    private FrameLayout parameterFilterLayout;
    private FrameLayout dateFilterLayout;
    private FrameLayout locationFilterLayout;
    /**
     * Database access for the record counts and for the page queries used while scrolling and
     * after a deletion; it is created at the top of onCreateView so every listener can use it.
     */
    private MainDbDataSource analysisDatabase;
    /**
     * Replaced on every reload by loadHistoryRecords. The sort headers reuse the current instance
     * to reload the first page with a new field or order, so a header tapped before the first load
     * finishes would find it null.
     */
    private AnalysisHistoryManager analysisHistoryManager;
    /**
     * Sort arrows: down goes with ascending order and up with descending. A header tapped for a
     * new field resets all four to down; a repeated tap flips one of them.
     */
    private ImageView productArrow;
    private ImageView analysisArrow;
    private ImageView userArrow;
    private ImageView dateArrow;
    /**
     * Sort field and order handed to the history manager and to the page queries. The screen
     * starts as DATE, descending; the headers write ALL, PARAMETER, DATE or LOCATION and ASC or
     * DESC.
     */
    private String sortField = "DATE";
    private String sortOrder = "DESC";
    /**
     * Only the adapter that matches AppConstants.colorOnly is created on each reload; the other
     * keeps its previous instance or stays null. That is why nearly every update below checks for
     * null and notifies both adapters.
     */
    private RecyclerView analysisRecyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private HistoryListAdapter historyAdapter = null;
    private ColorComposerHistoryAdapter composedSessionAdapter = null;
    /**
     * Names of the exported files currently selected in the exported files dialog, returned by
     * getSelectedFiles. The delete and share actions read it; a confirmed delete clears it.
     */
    private ArrayList<String> selectedFileNames;
    /**
     * Reference to this fragment for the anonymous listeners, inside which the keyword this would
     * mean the listener itself.
     */
    private HistoryFilterFragment historyFragment;
    Button exportedSectionButton;
    /**
     * Shared by all touch listeners: each one highlights its view on press and clears the
     * highlight on release or cancel, but runs its action only when this detector reports the
     * event as handled.
     */
    GestureDetector gestureDetector;
    /**
     * Filter values passed, together with the sort, to the filtered history load and to
     * searchResults. closeComposeSession resets all six to empty strings; filterParameter and
     * filterLocation are written by the date set listeners at the end of the class as yyyy-MM-dd
     * text.
     */
    String filterAnalysisName = "";
    String filterExperimentName = "";
    String filterParameter = "";
    String filterLocation = "";
    String filterDateFrom = "";
    String filterDateTo = "";
    LinearLayout composeSessionButtonsLayout;
    Button colorSessionComposerButton;
    private Button colorSessionComposerOkButton;
    private Button colorSessionComposerCloseButton;
    private Button infoToComposeSessionButton;
    private Button editColorSessionFilterButton;
    private Dialog composeSessionDialog;
    TextView noColorAnalysisTextView;
    /**
     * Serializes StepResult objects into the sample entries of a composed session.
     */
    private Gson gson = new Gson();
    /**
     * Handler on the main looper: the worker thread of loadHistoryRecords and the email send post
     * their UI work through it, and it also runs the delayed load completion.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Last email address read from preferences or typed in the email dialog; it is overwritten
     * each time either happens.
     */
    private String emailAddress = "";

    /**
     * Start index of the next page of records, advanced by 12 per page and clamped to
     * totalRecordCount. With 30 records, pages at 0, 12 and 24 would leave it at 36, which the
     * clamp cuts back to 30.
     */
    private int recordOffset = 0;
    /**
     * Set by refreshTotalRecordCount from the color result count in compose session mode and from
     * the completed result count otherwise; scrolling stops fetching once the loaded items reach
     * it.
     */
    int totalRecordCount;
    /**
     * Scroll metrics written in onScrolled. firstVisibleItem receives the child count and
     * visibleItemCount the first visible position; only their sum is used, so the result does not
     * depend on which holds which.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Guards onScrolled against starting a second fetch inside the same pass.
     */
    private boolean isLoadingMore = false;

    /**
     * Receives the id of a deleted record and removes it from the list
     */
    private BroadcastReceiver updateOffsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default when the extra is missing, and such broadcasts change nothing.
            long experimentResultId = intent.getLongExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", -1);
            FileLogger.debug(logTag, "Received UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET intent and experimentResultId = " + experimentResultId);
            if (experimentResultId != -1) {
                // The offset steps back by one first because a loaded record is gone: with 24
                // loaded and one deleted, 23 remain on screen, so the page that
                // removeRecordFromList fetches next starts at 23 rather than 24.
                decrementRecordOffset();
                removeRecordFromList(experimentResultId);
            }
        }
    };

    /**
     * Method that receives a broadcast message whenever a sync operation is happening
     */
    private BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // is_syncing defaults to false. An empty MESSAGE_TYPE_ERROR means no error, and
            // MESSAGE_TYPE says whether a non-empty text is an error or a warning.
            boolean isSyncing = intent.getBooleanExtra("is_syncing", false);
            String errorMessage = intent.getStringExtra("MESSAGE_TYPE_ERROR");
            String messageType = intent.getStringExtra("MESSAGE_TYPE");
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + isSyncing + " ; errorOccurred = " + errorMessage);
            /*
             * The sync status is shown by the activity: an error is shown in red or yellow depending on its type,
             * otherwise a waiting message is shown while syncing
             * */
            if ("".equals(errorMessage)) {
                // While syncing without error the status shows the please wait text in yellow.
                // When neither syncing nor failing, this receiver leaves the status as it is. The
                // getActivity check skips the update when the fragment is detached.
                if (isSyncing && getActivity() != null) {
                    ((HistoryActivity)getActivity()).setSyncStatus(getString(R.string.please_wait), R.drawable.rounded_corners_button_yellow, getResources().getColor(R.color.yellow_700), -1);
                }
            }
            else {
                // Any error text other than the empty string, including a missing extra, takes
                // this branch. Requires analysisDatabase, so the receiver only works after
                // onCreateView has assigned it.
                if (getActivity() != null) {
                    int rows = analysisDatabase.countBackedUpResults();
                    // When countBackedUpResults returns a positive number, say 3, the text of
                    // cannot_sync_db_because_offline_not_uploaded_number formatted with 3 is
                    // appended to the message in parentheses; with 0 the message is shown
                    // unchanged.
                    if (rows > 0) {
                        errorMessage += " (" + getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, rows) + ")";
                    }
                    // Errors are shown in red and warnings in yellow, each with a matching refresh
                    // icon. A messageType equal to neither constant leaves the status unchanged.
                    if (AppConstants.messageTypeError.equals(messageType)) {
                        ((HistoryActivity)getActivity()).setSyncStatus(errorMessage, R.drawable.rounded_corners_button_red,
                                getResources().getColor(R.color.red_500), R.drawable.ic_refresh_red);
                    }
                    else if (AppConstants.messageTypeWarning.equals(messageType)) {
                        ((HistoryActivity)getActivity()).setSyncStatus(errorMessage, R.drawable.rounded_corners_button_yellow,
                                getResources().getColor(R.color.yellow_700), R.drawable.ic_refresh_yellow);
                    }
                }
            }
        }
    };

    /**
     * Method that receives a broadcast message when the db was modified by a sync: the user is asked to reload the history list
     */
    private BroadcastReceiver dbModifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // db_modified defaults to false, so only an explicit true raises the dialog.
            boolean dbModified = intent.getBooleanExtra("db_modified", false);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: dbModified is " + dbModified);
            if (dbModified) {
                // The dialog cannot be cancelled and its single button reloads the list, so the
                // user must acknowledge the change before the list is rebuilt from the database.
                AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).
                        setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).
                        setMessage(getActivity().getResources().getString(R.string.updating_history_filter_recycler_view_after_db_backup)).
                        setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reloadHistoryList();
                            }
                        }).
                        create();
                alert.show();
            }
        }
    };

    /**
     * Method that receives a broadcast message with the upload progress of the current db
     */
    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Upload progress is only logged; -1 marks a missing extra.
            int uploaded = intent.getIntExtra("uploaded", -1);
            int total = intent.getIntExtra("total", -1);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: uploaded is " + uploaded + " and total = " + total);
        }
    };

    /**
     * Method that receives a broadcast message with the download progress of the latest db backup
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download progress is only logged; -1 marks a missing extra.
            int downloaded = intent.getIntExtra("downloaded", -1);
            int total = intent.getIntExtra("total", -1);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: downloaded is " + downloaded + " and total = " + total);
        }
    };

    /**
     * Method that receives a message with the internet connection status of the device
     */
    private BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connection status is only logged; a missing extra reads as offline.
            boolean online = intent.getBooleanExtra("online", false);
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: online is " + online);
        }
    };

    /**
     * Method that receives a message with the backup active status and refreshes the list
     */
    private BroadcastReceiver backupActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read: any backup status broadcast redraws the rows of
            // both adapters that exist.
            if (historyAdapter != null) {
                historyAdapter.notifyDataSetChanged();
            }
            if (composedSessionAdapter != null) {
                composedSessionAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Builds the screen in a fixed order: data source, selection list and context first, then the
     * layout and every listener, then the first reload, the scroll listener and the receivers. The
     * early assignments matter because the preferences lookup, the listeners and reloadHistoryList
     * all use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debug(logTag, "onCreateView called");
        // Created before any listener is attached, since several listeners and the first reload
        // query it.
        analysisDatabase = new MainDbDataSource(getActivity());
        selectedFileNames = new ArrayList<>();
        historyFragment = this;
        // Must precede the preferences lookup below and the ProgressDialog created by
        // reloadHistoryList.
        context = getActivity();
        rootView = inflater.inflate(R.layout.history_filter_fragment, container, false);
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        filterBarLayout = (ConstraintLayout) rootView.findViewById(R.id.filterBar);
        filterBarLayout.setVisibility(View.GONE);
        allFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterAllLinearLayout);
        parameterFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterParameterLinearLayout);
        dateFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterDateLinearLayout);
        locationFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterLocationLinearLayout);
        productArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuProductArrow);
        analysisArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuAnalysisArrow);
        userArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuUserArrow);
        dateArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuDateArrow);

        exportedSectionButton = (Button) rootView.findViewById(R.id.exportedSection);
        // Returning true from onTouch consumes every event, so the Button's own click handling
        // never runs; the gesture detector alone decides when a tap opens the exported files
        // dialog.
        exportedSectionButton.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    //Opening exported section dialog
                    File exportedDir = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME);
                    if (exportedDir.exists()) {
                        // listFiles returns null when the path cannot be listed. A missing folder,
                        // a null listing and an empty folder all end in the same no_exported_file
                        // toast.
                        File[] files = (exportedDir.listFiles());
                        if (files != null) {
                            // A single file needs no sorting.
                            if (files.length > 1) {
                                //Sorting the files from the newest to the oldest
                                Arrays.sort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(final File object1, final File object2) {
                                        // Comparing b to a orders by descending modification time:
                                        // for files modified at 1000 and 2000, compare(first,
                                        // second) returns 1, so the file modified at 2000 comes
                                        // first.
                                        long a = object1.lastModified();
                                        long b = object2.lastModified();
                                        return Long.valueOf(b).compareTo(a);
                                    }
                                });
                            }
                            if (files.length > 0) {
                                // The two lists are index aligned, so name i and date i describe
                                // the same file for ExportedFilesAdapter.
                                ArrayList<String> fileNames = new ArrayList<>();
                                ArrayList<Long> fileDates = new ArrayList<>();
                                for (int i = 0; i < files.length; i++) {
                                    fileNames.add(files[i].getName());
                                    fileDates.add(files[i].lastModified());
                                }
                                // The adapter gets this fragment through historyFragment, since
                                // this inside the listener would be the listener.
                                ExportedFilesAdapter adapter = new ExportedFilesAdapter(historyFragment, context, fileNames, fileDates);
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                dialog.setContentView(R.layout.exported_list_alert);
                                // Not cancelable, so back presses and outside taps do not close
                                // it; its close, delete and share buttons do.
                                dialog.setCancelable(false);
                                //Getting display width and height
                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                // The dialog is sized to 80% of the display in each direction: a
                                // 1080 x 1920 pixel display gives an 864 x 1536 pixel dialog.
                                int height = displaymetrics.heightPixels;
                                int width = displaymetrics.widthPixels;
                                //Setting dialog width and height to the 80% of the screen size
                                dialog.getWindow().setLayout((int) (width * 0.8), (int) (height * 0.8));

                                // This layout manager is local to the dialog and separate from the
                                // field used by the history list.
                                RecyclerView exportedList = (RecyclerView) dialog.findViewById(R.id.exportedList);
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                layoutManager.scrollToPosition(0);
                                exportedList.setLayoutManager(layoutManager);
                                exportedList.setHasFixedSize(true);
                                exportedList.setAdapter(adapter);

                                ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.closeButton);
                                // The close button only dismisses the export dialog; the selected
                                // names stay in selectedFileNames.
                                closeButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN: {
                                                ImageButton view = (ImageButton) v;
                                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                break;
                                            }
                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_UP: {
                                                ImageButton view = (ImageButton) v;
                                                view.getBackground().clearColorFilter();
                                                view.invalidate();
                                                break;
                                            }
                                        }
                                        if (gestureDetector.onTouchEvent(event)) {
                                            //The user clicked on the close button
                                            try {
                                                // A failing dismiss is logged instead of escaping
                                                // the touch handler.
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FileLogger.error(logTag, "Error dismissing Dialog");
                                            }
                                        }
                                        return true;
                                    }
                                });

                                ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.deleteButton);
                                // Deletion needs at least one selected file and a confirmation; an
                                // empty selection only shows no_result_selected.
                                deleteButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN: {
                                                ImageButton view = (ImageButton) v;
                                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                break;
                                            }
                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_UP: {
                                                ImageButton view = (ImageButton) v;
                                                view.getBackground().clearColorFilter();
                                                view.invalidate();
                                                break;
                                            }
                                        }
                                        if (gestureDetector.onTouchEvent(event)) {
                                            //The user clicked on the delete button
                                            //First I check if the user selected at least one file to delete
                                            if (selectedFileNames.size() > 0) {
                                                // Files are removed only after the user confirms.
                                                // The negative button has no listener, so cancelling
                                                // keeps both the files and the selection.
                                                AlertDialog alert = new AlertDialog.Builder(getActivity()).
                                                        setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).
                                                        setMessage(getActivity().getResources().getString(R.string.delete_selected_confirm)).
                                                        setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                                for (String fileName : selectedFileNames) {
                                                                    FileLogger.debug(logTag, "Deleting file " + fileName);
                                                                    File file = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME + fileName);
                                                                    // Names whose files are already gone are skipped;
                                                                    // the result of delete is not checked, so a file
                                                                    // that cannot be removed fails silently.
                                                                    if (file.exists()) {
                                                                        file.delete();
                                                                    }
                                                                }
                                                                //After deleting files I clear the list of selected ones
                                                                selectedFileNames.clear();
                                                                try {
                                                                    // Closing the export dialog after deleting means the
                                                                    // next open lists the folder afresh instead of
                                                                    // showing removed names.
                                                                    dialog.dismiss();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FileLogger.error(logTag, "Error dismissing Dialog");
                                                                }
                                                            }
                                                        }).
                                                        setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null).
                                                        create();
                                                alert.show();
                                            }
                                            else {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        return true;
                                    }
                                });

                                ImageButton shareButton = (ImageButton) dialog.findViewById(R.id.shareButton);
                                // Sharing needs at least one selected file; it opens a second
                                // dialog offering share through any app, send by email, or cancel.
                                shareButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN: {
                                                ImageButton view = (ImageButton) v;
                                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                break;
                                            }
                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_UP: {
                                                ImageButton view = (ImageButton) v;
                                                view.getBackground().clearColorFilter();
                                                view.invalidate();
                                                break;
                                            }
                                        }
                                        if (gestureDetector.onTouchEvent(event)) {
                                            //The user clicked on the share button
                                            //First I check if the user selected at least one file to share
                                            if (selectedFileNames.size() > 0) {
                                                for (String fileName : selectedFileNames) {
                                                    FileLogger.debug(logTag, "Selected file " + fileName);
                                                }
                                                //Show a dialog to share selected files
                                                final Dialog shareDialog = new Dialog(getActivity());
                                                // This dialog keeps the default window background,
                                                // unlike the export and email dialogs.
                                                shareDialog.setContentView(R.layout.share_exported_files_dialog);
                                                Button sendEmailButton = (Button) shareDialog.findViewById(R.id.sendEmailButton);
                                                sendEmailButton.setText(R.string.send_email);
                                                Button shareButton = (Button) shareDialog.findViewById(R.id.shareButton);
                                                shareButton.setOnTouchListener(new View.OnTouchListener()  {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        //The user clicked on the "Share" button of the exported files dialog
                                                        switch (event.getAction()) {
                                                            case MotionEvent.ACTION_DOWN: {
                                                                Button view = (Button) v;
                                                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                                v.invalidate();
                                                                break;
                                                            }
                                                            case MotionEvent.ACTION_CANCEL:
                                                            case MotionEvent.ACTION_UP: {
                                                                Button view = (Button) v;
                                                                view.getBackground().clearColorFilter();
                                                                view.invalidate();
                                                                break;
                                                            }
                                                        }
                                                        // The share dialog is dismissed first; the send
                                                        // intent is then built and wrapped in a chooser
                                                        // titled with share_pdf, and the file URIs are
                                                        // collected into the inner intent.
                                                        if (gestureDetector.onTouchEvent(event)) {
                                                            try {
                                                                shareDialog.dismiss();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FileLogger.error(logTag, "Error dismissing Dialog");
                                                            }
                                                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                            // The same MIME type is used for both the share and
                                                            // the email paths.
                                                            intent.setType("application/txt");
                                                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                            Intent shareIntent = Intent.createChooser(intent, getString(R.string.share_pdf));
                                                            ArrayList<Uri> uris = new ArrayList<>();
                                                            for (String fileName : selectedFileNames) {
                                                                FileLogger.debug(logTag, "Selected file " + fileName);
                                                                File file = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME + fileName);
                                                                // Selected names whose files no longer exist are
                                                                // left out of the stream.
                                                                if (file.exists()) {
                                                                    // FileProvider.getUriForFile needs the authority to
                                                                    // match a provider declared by the app and the file
                                                                    // to lie under one of its configured paths;
                                                                    // otherwise it throws IllegalArgumentException.
                                                                    Uri uri = FileProvider.getUriForFile(context,
                                                                            "com.calrerio.braneno.provider", file);
                                                                    uris.add(uri);
                                                                    //The URI permission is granted to every application that can handle the share intent
                                                                    if (AppConstants.shouldGrantUriPermissions()) {
                                                                        // When AppConstants.shouldGrantUriPermissions allows
                                                                        // it, read and write access to the URI is granted to
                                                                        // each package whose activity resolves the inner
                                                                        // intent.
                                                                        List<ResolveInfo> resInfoList = context.getPackageManager().
                                                                                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                                                        for (ResolveInfo resolveInfo: resInfoList) {
                                                                            String packageName = resolveInfo.activityInfo.packageName;
                                                                            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|
                                                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // All collected URIs go into EXTRA_STREAM as one
                                                            // list, the form ACTION_SEND_MULTIPLE reads.
                                                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            try {
                                                                // A chooser that cannot be started produces a toast
                                                                // instead of a crash.
                                                                startActivity(shareIntent);
                                                            } catch (Exception e) {
                                                                Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                                                            }
                                                            try {
                                                                // The export dialog also closes, returning the user
                                                                // to the history list.
                                                                dialog.dismiss();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FileLogger.error(logTag, "Error dismissing Dialog");
                                                            }
                                                        }
                                                        return true;
                                                    }
                                                });
                                                // The email path dismisses the share dialog and
                                                // opens a third dialog where the address is typed or
                                                // confirmed.
                                                sendEmailButton.setOnTouchListener(new View.OnTouchListener()  {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        //The user clicked on the "Send by email" button of the exported files dialog
                                                        switch (event.getAction()) {
                                                            case MotionEvent.ACTION_DOWN: {
                                                                Button view = (Button) v;
                                                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                                v.invalidate();
                                                                break;
                                                            }
                                                            case MotionEvent.ACTION_CANCEL:
                                                            case MotionEvent.ACTION_UP: {
                                                                Button view = (Button) v;
                                                                view.getBackground().clearColorFilter();
                                                                view.invalidate();
                                                                break;
                                                            }
                                                        }
                                                        if (gestureDetector.onTouchEvent(event)) {
                                                            try {
                                                                shareDialog.dismiss();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FileLogger.error(logTag, "Error dismissing Dialog");
                                                            }
                                                            //I get the email address from SharedPreferences file and pre-set it in EditText object
                                                            emailAddress = preferences.getString(getActivity().
                                                                    getString(R.string.email_address_to_send_csv_file_shared_preferences), "");
                                                            // Built fresh on every tap, with its own cancel and
                                                            // send buttons.
                                                            final Dialog emailDialog = new Dialog(getActivity());
                                                            emailDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                                            emailDialog.setContentView(R.layout.send_files_via_email_dialog);
                                                            Button cancelButton = (Button) emailDialog.findViewById(R.id.cancelButton);
                                                            Button okButton = (Button) emailDialog.findViewById(R.id.sendEmailButton);
                                                            final EditText emailEditText = (EditText) emailDialog.findViewById(R.id.emailAddressEditText);
                                                            // An empty or malformed stored value, such as the
                                                            // empty default, fails the pattern, so the field
                                                            // starts blank.
                                                            if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                                                /*
                                                                 * If the shared preference email address is not a valid address, I don't
                                                                 * show it to the user. Otherwise I pre-set the EditText view with the retrieved
                                                                 * email address
                                                                 * */
                                                                emailEditText.setText(emailAddress);
                                                            }
                                                            cancelButton.setOnTouchListener(new View.OnTouchListener()  {
                                                                @Override
                                                                public boolean onTouch(View v, MotionEvent event) {
                                                                    switch (event.getAction()) {
                                                                        case MotionEvent.ACTION_DOWN: {
                                                                            Button view = (Button) v;
                                                                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                                            v.invalidate();
                                                                            break;
                                                                        }
                                                                        case MotionEvent.ACTION_CANCEL:
                                                                        case MotionEvent.ACTION_UP: {
                                                                            Button view = (Button) v;
                                                                            view.getBackground().clearColorFilter();
                                                                            view.invalidate();
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (gestureDetector.onTouchEvent(event)) {
                                                                        //The user does not want to send the files by email
                                                                        ((HistoryActivity)getActivity()).hideSoftKeyboard(cancelButton);
                                                                        // Skipped when the dialog is already gone, so a
                                                                        // repeated tap does not dismiss twice.
                                                                        if (emailDialog.isShowing()) {
                                                                            try {
                                                                                emailDialog.dismiss();
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                                FileLogger.error(logTag, "Error dismissing Dialog");
                                                                            }
                                                                        }
                                                                    }
                                                                    return true;
                                                                }
                                                            });
                                                            // The send button validates the typed address,
                                                            // stores it, and posts the send.
                                                            okButton.setOnTouchListener(new View.OnTouchListener()  {
                                                                @Override
                                                                public boolean onTouch(View v, MotionEvent event) {
                                                                    switch (event.getAction()) {
                                                                        case MotionEvent.ACTION_DOWN: {
                                                                            Button view = (Button) v;
                                                                            view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                                            v.invalidate();
                                                                            break;
                                                                        }
                                                                        case MotionEvent.ACTION_CANCEL:
                                                                        case MotionEvent.ACTION_UP: {
                                                                            Button view = (Button) v;
                                                                            view.getBackground().clearColorFilter();
                                                                            view.invalidate();
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (gestureDetector.onTouchEvent(event)) {
                                                                        //The user could want to send the files
                                                                        emailAddress = emailEditText.getText().toString();
                                                                        // Only an address matching Patterns.EMAIL_ADDRESS is
                                                                        // stored and used; anything else shows
                                                                        // error_invalid_email and keeps the dialog open for
                                                                        // correction.
                                                                        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                                                            /*
                                                                             * The provided email address is valid. I update the SharedPreferences
                                                                             * storing the new email address
                                                                             * */
                                                                            SharedPreferences.Editor editor = preferences.edit();
                                                                            editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences),
                                                                                    emailAddress);
                                                                            // apply writes asynchronously, so the send does not
                                                                            // wait for the preferences file to reach disk.
                                                                            editor.apply();
                                                                            ((HistoryActivity)getActivity()).hideSoftKeyboard(okButton);
                                                                            // The send runs after this touch handler returns, by
                                                                            // which time both dialogs below have been dismissed;
                                                                            // the recipient is read again from the EditText.
                                                                            mainHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                                                    intent.setType("application/txt");
                                                                                    // EXTRA_EMAIL takes an array of recipients; here it
                                                                                    // holds the single typed address.
                                                                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailEditText.getText().toString()});
                                                                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                                                    // The chooser is titled pick_email_provider so the
                                                                                    // user chooses the app that sends the mail.
                                                                                    Intent shareIntent = Intent.createChooser(intent, getString(R.string.pick_email_provider));
                                                                                    ArrayList<Uri> uris = new ArrayList<>();
                                                                                    for (String fileName : selectedFileNames) {
                                                                                        FileLogger.debug(logTag, "Selected file " + fileName);
                                                                                        File file = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME + fileName);
                                                                                        if (file.exists()) {
                                                                                            Uri uri = FileProvider.getUriForFile(context,
                                                                                                    "com.calrerio.braneno.provider", file);
                                                                                            uris.add(uri);
                                                                                            //The URI permission is granted to every application that can handle the share intent
                                                                                            if (AppConstants.shouldGrantUriPermissions()) {
                                                                                                List<ResolveInfo> resInfoList = context.getPackageManager().
                                                                                                        queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                                                                                for (ResolveInfo resolveInfo: resInfoList) {
                                                                                                    String packageName = resolveInfo.activityInfo.packageName;
                                                                                                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|
                                                                                                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // URIs are collected exactly as on the share path,
                                                                                    // including the per-package grants.
                                                                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                                                                    try {
                                                                                        startActivity(shareIntent);
                                                                                    } catch (Exception e) {
                                                                                        // A chooser that cannot be started produces the
                                                                                        // csv_open_fail toast.
                                                                                        Toast.makeText(getActivity(), R.string.csv_open_fail, Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                            // Both the email dialog and the export dialog are
                                                                            // dismissed, returning to the history list.
                                                                            if (emailDialog.isShowing()) {
                                                                                try {
                                                                                    emailDialog.dismiss();
                                                                                    //I also dismiss the export dialog so the user can see again the main screen of history
                                                                                    dialog.dismiss();
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                    FileLogger.error(logTag, "Error dismissing Dialog");
                                                                                }
                                                                            }
                                                                        }
                                                                        else {
                                                                            Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email),
                                                                                    Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                    return true;
                                                                }
                                                            });
                                                            // Not cancelable, so only its two buttons close it;
                                                            // showing it is wrapped so a failure is logged.
                                                            emailDialog.setCancelable(false);
                                                            try {
                                                                emailDialog.show();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FileLogger.error(logTag, "Error showing AlertDialog.");
                                                            }
                                                        }
                                                        return true;
                                                    }
                                                });
                                                // The share dialog's close button is relabelled
                                                // Cancel and only dismisses the share dialog,
                                                // leaving the export dialog open.
                                                Button cancelButton = (Button) shareDialog.findViewById(R.id.closeButton);
                                                cancelButton.setText(R.string.dialog_cancel);
                                                cancelButton.setOnTouchListener(new View.OnTouchListener()  {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        switch (event.getAction()) {
                                                            case MotionEvent.ACTION_DOWN: {
                                                                Button view = (Button) v;
                                                                view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                                v.invalidate();
                                                                break;
                                                            }
                                                            case MotionEvent.ACTION_CANCEL:
                                                            case MotionEvent.ACTION_UP: {
                                                                Button view = (Button) v;
                                                                view.getBackground().clearColorFilter();
                                                                view.invalidate();
                                                                break;
                                                            }
                                                        }
                                                        if (gestureDetector.onTouchEvent(event)) {
                                                            //The user clicked on the "Cancel" button of the exported files dialog
                                                            try {
                                                                shareDialog.dismiss();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FileLogger.error(logTag, "Error dismissing Dialog");
                                                            }
                                                        }
                                                        return true;
                                                    }
                                                });
                                                shareDialog.show();
                                            }
                                            else {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        return true;
                                    }
                                });

                                // The export dialog is shown only after all of its listeners are
                                // attached.
                                dialog.show();
                            } else {
                                // Reached when the folder exists but holds no files.
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        allFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a different header switches to it in ascending order with every arrow
                // down; tapping the current header again flips the order and its arrow. From
                // DATE/DESC, a tap here gives ALL/ASC; another tap gives ALL/DESC with
                // productArrow up.
                if (!"ALL".equals(sortField)) {
                    //The filter was set on another field, so the default ordering criteria is ascending
                    sortOrder = "ASC";
                    //I reset the arrows of all menu options
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if (sortOrder.equals("ASC")) {
                        sortOrder = "DESC";
                        productArrow.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                sortField = "ALL";
                analysisHistoryManager.setFilter(sortField);
                analysisHistoryManager.setOrdering(sortOrder);
                // This header first calls loadAnalysisHistoryRecordList and then the filtered
                // load, while the other three call only the filtered load.
                analysisHistoryManager.loadAnalysisHistoryRecordList();
                analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo);
                // Each adapter that exists receives the manager's list for the new order.
                if (historyAdapter != null) {
                    historyAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                // The first page of 12 is in place, so the next scroll page starts at 12. Unlike
                // loadHistoryRecords, this value is not clamped to totalRecordCount.
                recordOffset = 12;
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.notifyDataSetChanged();
                }
            }
        });
        parameterFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch-or-flip logic as the ALL header; the arrow flipped here is
                // analysisArrow.
                if (!"PARAMETER".equals(sortField)) {
                    //The filter was set on another field, so the default ordering criteria is ascending
                    sortOrder = "ASC";
                    //I reset the arrows of all menu options
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if (sortOrder.equals("ASC")) {
                        sortOrder = "DESC";
                        analysisArrow.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                sortField = "PARAMETER";
                analysisHistoryManager.setFilter(sortField);
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo);
                if (historyAdapter != null) {
                    historyAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                recordOffset = 12;
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.notifyDataSetChanged();
                }
            }
        });
        dateFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch-or-flip logic; the arrow flipped here is userArrow. The screen
                // starts as DATE/DESC, so the first tap on this header turns the order to
                // ascending.
                if (!"DATE".equals(sortField)) {
                    //The filter was set on another field, so the default ordering criteria is ascending
                    sortOrder = "ASC";
                    //I reset the arrows of all menu options
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if (sortOrder.equals("ASC")) {
                        sortOrder = "DESC";
                        userArrow.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                sortField = "DATE";
                analysisHistoryManager.setFilter(sortField);
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo);
                if (historyAdapter != null) {
                    historyAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                recordOffset = 12;
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.notifyDataSetChanged();
                }
            }
        });
        locationFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch-or-flip logic; the arrow flipped here is dateArrow.
                if (!"LOCATION".equals(sortField)) {
                    //The filter was set on another field, so the default ordering criteria is ascending
                    sortOrder = "ASC";
                    //I reset the arrows of all menu options
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if (sortOrder.equals("ASC")) {
                        sortOrder = "DESC";
                        dateArrow.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                sortField = "LOCATION";
                analysisHistoryManager.setFilter(sortField);
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo);
                if (historyAdapter != null) {
                    historyAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.setRecords(analysisHistoryManager.getAnalysisHistoryList());
                }
                recordOffset = 12;
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.notifyDataSetChanged();
                }
            }
        });

        // Buttons for entering, saving, leaving and explaining compose session mode.
        composeSessionButtonsLayout = (LinearLayout) rootView.findViewById(R.id.composeSessionButtons);
        colorSessionComposerButton = (Button) rootView.findViewById(R.id.colorSessionComposer);
        colorSessionComposerOkButton = (Button) rootView.findViewById(R.id.colorSessionComposerOk);
        colorSessionComposerCloseButton = (Button) rootView.findViewById(R.id.colorSessionComposerClose);
        infoToComposeSessionButton = (Button) rootView.findViewById(R.id.infoToComposeSession);
        editColorSessionFilterButton = (Button) rootView.findViewById(R.id.editColorSessionFilter);
        // FilterButtonTouchListener receives this fragment; the date set listeners at the end of
        // the class reach the filter fields through its fragment field.
        editColorSessionFilterButton.setOnTouchListener(new FilterButtonTouchListener(this));

        infoToComposeSessionButton.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                // A tap opens the compose session guide.
                if ((gestureDetector.onTouchEvent(event))) {
                    showComposeSessionInfoDialog();
                }
                return true;
            }
        });

        colorSessionComposerButton.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if ((gestureDetector.onTouchEvent(event))) {
                    // Compose session mode is refused in demo mode and while
                    // SyncDbBackupWithMicroserviceService2 is running, each with its own toast.
                    if (!AppConstants.demoMode) {
                        //Check if the syncing service is running
                        if (!AppConstants.isServiceRunning(context, SyncDbBackupWithMicroserviceService2.class)) {
                            //Verify if there is any available session
                            int sessionNumber = analysisDatabase.countColorResults();
                            // Entering the mode needs at least one color result. colorOnly is set
                            // before reloadHistoryList so the reload counts color results and
                            // builds a ColorComposerHistoryAdapter.
                            if (sessionNumber > 0) {
                                AppConstants.colorOnly = true;
                                reloadHistoryList();
                            }
                            else {
                                Toast.makeText(getActivity(), R.string.no_color_session_available, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(getActivity(), R.string.please_wait_sync, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        /*
         * Defining on touch listener associated with the "OK" button of "Compose session mode".
         * If there is at least one sample selected, a dialog is displayed so the user can insert a name for the new session
         * */
        colorSessionComposerOkButton.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Saving needs at least one selected sample; an empty selection shows
                    // no_sample_selected.
                    if (AppConstants.selectedSampleIdentities.size() > 0) {
                        //The user has selected at least one sample so I show a dialog to choose the compose session name
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        dialog.setContentView(R.layout.composed_session_name_dialog);
                        // Not cancelable, so only its cancel and OK buttons close it.
                        dialog.setCancelable(false);
                        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
                        Button okButton = (Button) dialog.findViewById(R.id.okButton);
                        final EditText composedSessionName = (EditText) dialog.findViewById(R.id.composedSessionName);
                        cancelButton.setOnTouchListener(new View.OnTouchListener()  {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        Button view = (Button) v;
                                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP: {
                                        Button view = (Button) v;
                                        view.getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }
                                if (gestureDetector.onTouchEvent(event)) {
                                    //The user doesn't want to save this new created session
                                    ((HistoryActivity)getActivity()).hideSoftKeyboard(cancelButton);
                                    if (dialog.isShowing()) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileLogger.error(logTag, "Error dismissing Dialog");
                                        }
                                    }
                                }
                                return true;
                            }
                        });
                        okButton.setOnTouchListener(new View.OnTouchListener()  {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        Button view = (Button) v;
                                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP: {
                                        Button view = (Button) v;
                                        view.getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }
                                if (gestureDetector.onTouchEvent(event)) {
                                    //The user wants to save this new compose session
                                    String sessionName = composedSessionName.getText().toString();
                                    // An empty name shows no_session_name_provided and keeps the
                                    // dialog open; any non-empty text, spaces included, is
                                    // accepted.
                                    if (!"".equals(sessionName)) {
                                        ((HistoryActivity)getActivity()).hideSoftKeyboard(okButton);
                                        // The current session supplies the user id of the new
                                        // record and the current user supplies the operator name.
                                        Session session = analysisDatabase.getCurrentSession();
                                        User user = analysisDatabase.getCurrentUser();
                                        // One timestamp serves as the record date, the creation
                                        // and execution dates and the kit's bestBefore.
                                        String date = AppConstants.timestamp();
                                        /* Session sheet of the composed session: its results are built from the selected samples */
                                        JsonObject standardSession = new JsonObject();
                                        // Several fields hold structured text as plain strings.
                                        // For example types becomes a JSON string whose value
                                        // contains "color", "cielab" with its inner quotes escaped
                                        // when the object is serialized.
                                        standardSession.addProperty("name", sessionName);
                                        standardSession.addProperty("place", "");
                                        standardSession.addProperty("date", date);
                                        standardSession.addProperty("operator", user.getmUsername());
                                        standardSession.addProperty("kind", "WINE");
                                        standardSession.addProperty("types", "\"color\", \"cielab\"");
                                        standardSession.addProperty("location", "lat: 0, lon: 0");
                                        standardSession.addProperty("kit", "type: \"\", batch: \"\", box: \"\", bestBefore: \"" + date + "\"");
                                        standardSession.addProperty("calibration", "type: \"\", params: []");
                                        standardSession.addProperty("thresholds", "upperThreshold: 0.0, lowerThreshold: 0.0");
                                        //Create the JsonArray containing the samples that belong to this composed session
                                        JsonArray samples = new JsonArray();
                                        // samples collects the enriched sample results for the
                                        // session sheet; stepResultList collects one StepResult
                                        // per matched sample that has one.
                                        ArrayList<StepResult> stepResultList = new ArrayList<>();
                                        // Each selected identity gives the id of its source record
                                        // and the sample name to pick from it; the record is
                                        // reloaded by that id.
                                        for (SampleIdentity sampleIdentity : AppConstants.selectedSampleIdentities) {
                                            //Get history from the id associated with the sample object
                                            AnalysisHistoryRecordDescriptor historyRecord = analysisDatabase.getResultById(sampleIdentity.getId());
                                            String analysisNameProvidedByTheUser = historyRecord.getAnalysisNameProvidedByTheUser();
                                            String experimentName = historyRecord.getExperimentName();

                                            /* Get a list of the current analysis types of this history record: each type
                                             * is associated with a boolean value and only the types flagged as true are kept */
                                            ArrayList<String> currentAnalysisTypesList = new ArrayList<>();
                                            String currentAnalysisTypesString = historyRecord.getCurrentAnalysisTypes();
                                            // The types string is a pipe separated list of
                                            // name:flag pairs. For
                                            // "color:true|cielab:true|numerical:false" the list
                                            // becomes color and cielab. split takes a regex, hence
                                            // the escaped pipe; an empty string leaves the list
                                            // empty.
                                            if (!"".equals(currentAnalysisTypesString)) {
                                                //Add to analysisTypesList list only the types flagged as true
                                                for (int i = 0; i < currentAnalysisTypesString.split("\\|").length; i++) {
                                                    if (Boolean.parseBoolean(currentAnalysisTypesString.split("\\|")[i].split(":")[1])) {
                                                        currentAnalysisTypesList.add(currentAnalysisTypesString.split("\\|")[i].split(":")[0]);
                                                    }
                                                }
                                            }

                                            // A record without a user supplied name falls back to
                                            // its experiment name for the log line below.
                                            if ("".equals(analysisNameProvidedByTheUser)) {
                                                analysisNameProvidedByTheUser = experimentName;
                                            }

                                            String sessionDate = historyRecord.getCreatedAt();
                                            String g_lat_sampleLatitudeDescription = historyRecord.getLocationDescription();

                                            // With a location description of Cellar, sessionDate
                                            // becomes Cellar, a dash, then createdAt; an empty
                                            // description leaves createdAt alone.
                                            if (!"".equals(g_lat_sampleLatitudeDescription)) {
                                                sessionDate = g_lat_sampleLatitudeDescription + " - " + sessionDate;
                                            }

                                            FileLogger.info(logTag, "COLOR_TOOLS: adding to new session sample named " +
                                                    "\"" + sampleIdentity.getName() + "\" from session " + analysisNameProvidedByTheUser
                                                    + " , " + sessionDate);

                                            String historyRecordResults = historyRecord.getFinalResults();
                                            // The record's final results are a JSON object whose
                                            // results member is a string;
                                            // AppConstants.decodeResults turns it into the text of
                                            // a JSON array of sample results.
                                            JsonObject object = new JsonParser().parse(historyRecordResults).getAsJsonObject();
                                            String resultsString = AppConstants.decodeResults(object.get(
                                                    "results").getAsJsonPrimitive().getAsString());
                                            JsonElement resultsElement = new JsonParser().parse(resultsString);
                                            JsonArray resultsArray = resultsElement.getAsJsonArray();
                                            for (JsonElement sample : resultsArray) {
                                                JsonObject sampleResult = sample.getAsJsonObject();
                                                // Each array entry is a sample object with a name;
                                                // the selected identity is matched against it by
                                                // exact text.
                                                String sampleName = sampleResult.get("name").getAsString();
                                                //This sample's name is the same of the selected one by the users
                                                if (sampleIdentity.getName().equals(sampleName)) {
                                                    // Found by sample name, skipping step results
                                                    // without one; it stays null when none matches.
                                                    StepResult theFoundStepResult = null;
                                                    for (StepResult it : historyRecord.getStepResults()) {
                                                        if ((it.getSampleName() != null) && (it.getSampleName().equals(sampleIdentity.getName()))) {
                                                            theFoundStepResult = it;
                                                            break;
                                                        }
                                                    }
                                                    //Adding to the sample a reference to the original session
                                                    sampleResult.addProperty("session_id", historyRecord.getId());
                                                    sampleResult.addProperty("session_date", historyRecord.getCreatedAt());
                                                    sampleResult.addProperty("session_analysis_name_provided_by_the_user",
                                                            historyRecord.getAnalysisNameProvidedByTheUser());
                                                    sampleResult.addProperty("session_experiment_name",
                                                            historyRecord.getExperimentName());
                                                    sampleResult.addProperty("session_location_description",
                                                            historyRecord.getLocationDescription());
                                                    sampleResult.addProperty("session_location_lat",
                                                            historyRecord.getLocationLat());
                                                    sampleResult.addProperty("session_location_lon",
                                                            historyRecord.getLocationLon());
                                                    sampleResult.addProperty("session_current_analysis_types",
                                                            historyRecord.getCurrentAnalysisTypes());
                                                    //Reset the deltaERefId field of the step result since it cannot be copied to the new compose session history record
                                                    if (theFoundStepResult != null) {
                                                        // Zeroing is done on the StepResult object itself,
                                                        // so the serialized copy and the entry in
                                                        // stepResultList both carry 0.
                                                        theFoundStepResult.setRefForDeltaEId(0L);
                                                    }
                                                    // When no step result matched, Gson writes the text
                                                    // null.
                                                    sampleResult.addProperty("step_result", gson.toJson(theFoundStepResult));
                                                    //The original sample name is kept if it was already stored
                                                    if (sampleResult.has("original_sample_name")) {
                                                        sampleName = sampleResult.get("original_sample_name").getAsString();
                                                    }
                                                    sampleResult.addProperty("original_sample_name", sampleName);
                                                    //Adding the new sample object to results section
                                                    samples.add(sampleResult);
                                                    if (theFoundStepResult != null) {
                                                        stepResultList.add(theFoundStepResult);
                                                    }
                                                    // Only the first sample with the matching name is
                                                    // taken from each record.
                                                    break;
                                                }
                                            }
                                        }
                                        // The samples array is stored as a string property, the
                                        // same string form that the results member had in the
                                        // records read above.
                                        String finalSessionResults = samples.toString();
                                        standardSession.addProperty("results", finalSessionResults);
                                        FileLogger.debug(logTag, "finalResultsString = " + finalSessionResults);

                                        // Minimal experiment description marked as custom, with
                                        // both dates set to the shared timestamp.
                                        JsonObject experimentObject = new JsonObject();
                                        experimentObject.addProperty("creationDate", date);
                                        experimentObject.addProperty("executionDate", date);
                                        experimentObject.addProperty("graph", "{}");
                                        experimentObject.addProperty("is_custom", true);

                                        // Among the values passed are the shared timestamp, the
                                        // current session's user id, the collected step results,
                                        // the color_and_cielab_experiment_name text, the
                                        // experiment JSON, the types string
                                        // color:true|cielab:true|numerical:false, the session name
                                        // and the session sheet built above.
                                        AnalysisHistoryRecordDescriptor multipleSession = new AnalysisHistoryRecordDescriptor(date,
                                                session.getmUserId(), 2, stepResultList,
                                                context.getString(R.string.color_and_cielab_experiment_name),
                                                experimentObject.toString(), -1L, "color:true|cielab:true|numerical:false", 0.0F,
                                                "color", -1L, "", 0.0, 0.0, "", "", "", "", "", 0, "0", null, 0.0F,
                                                0.0F, 1, "", "{\"state\":{\"currentStep\":3}}", sessionName, "{}", "", "",
                                                standardSession.toString(), -1L, -1L, "", "", "", "", "", "", "", "", "", "", "",
                                                "", "", "", "", "", "", 0, "", 0);
                                        /* The analysis additional info associates the record with the date and the user of the last session */
                                        AnalysisAdditionalInfo analysisAdditionalInfo = new AnalysisAdditionalInfo();
                                        // Ties the new record to the same timestamp and user id as
                                        // the record itself.
                                        analysisAdditionalInfo.setCreatedAt(date);
                                        analysisAdditionalInfo.setUserId(session.getmUserId());
                                        multipleSession.setAnalysisAdditionalInfo(analysisAdditionalInfo);
                                        // A local manager, separate from the field, stores the
                                        // record; the field is replaced by the reload that follows
                                        // success.
                                        AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(getActivity());
                                        if (analysisHistoryManager.addAnalysisHistoryRecord(multipleSession)) {
                                            // Both outcomes post their UI work to the main looper.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(), getActivity().getResources()
                                                                    .getString(R.string.added_history),
                                                            Toast.LENGTH_LONG).show();
                                                    FileLogger.debug(logTag, "COLOR_TOOLS: New analysis record created");
                                                    //Cleanup of already used data
                                                    AppConstants.selectedSampleIdentities.clear();
                                                    // Clearing the selection and colorOnly before
                                                    // reloadHistoryList leaves compose session mode, so
                                                    // the reload builds the full history adapter and the
                                                    // new record can appear in it.
                                                    AppConstants.colorOnly = false;
                                                    reloadHistoryList();
                                                    // The name dialog closes only after a successful
                                                    // save.
                                                    if (dialog.isShowing()) {
                                                        try {
                                                            dialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FileLogger.error(logTag, "Error dismissing Dialog");
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(), getActivity().getResources()
                                                                    .getString(R.string.error_history),
                                                            Toast.LENGTH_LONG).show();
                                                    // A failed save shows a toast and an alert with a
                                                    // single close button; the name dialog stays open so
                                                    // the user can try again.
                                                    AlertDialog alert = new AlertDialog.Builder(context).
                                                            setTitle(getResources().getString(R.string.analysis_back_title)).
                                                            setMessage(getResources().getString(R.string.error_history)).
                                                            setPositiveButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {}
                                                            }).
                                                            create();
                                                    alert.show();
                                                    FileLogger.error(logTag, "An error occurred while creating the new analysis record");
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.no_session_name_provided),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                                return true;
                            }
                        });
                        dialog.show();
                    }
                    else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_selected), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        /*
         * Defining on touch listener associated with the "CLOSE" button of "Compose session mode":
         * it leaves the compose session mode, asking for confirmation if any sample is selected
         * */
        colorSessionComposerCloseButton.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Leaving the mode goes through closeComposeSession, which asks for
                    // confirmation when samples are selected.
                    closeComposeSession();
                }
                return true;
            }
        });

        noColorAnalysisTextView = (TextView) rootView.findViewById(R.id.noColorAnalysisTV);
        // Hidden at start; reloadHistoryList hides it again on every reload.
        noColorAnalysisTextView.setVisibility(View.GONE);
        // Vertical layout manager starting at the top; onScrolled reads its child count, item
        // count and first visible position.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        analysisRecyclerView = (RecyclerView) rootView.findViewById(R.id.analysisList);
        analysisRecyclerView.setLayoutManager(layoutManager);
        analysisRecyclerView.setHasFixedSize(true);

        analysisRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returning false lets every touch through to the rows; the other two callbacks do
                // nothing.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // The first load starts before the scroll listener and the receivers are attached.
        reloadHistoryList();

        /*
         * Lazy loading: when scrolling down reaches the last loaded item and there are records not yet loaded,
         * the next 12 records are added to the adapter
         */
        analysisRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The total is recounted on every scroll event, so it follows deletions and mode
                // changes.
                refreshTotalRecordCount();
                if (dy > 0) { //check for scroll down
                    // Only downward scrolls reach this point, since only they can reveal the end
                    // of the loaded list.
                    firstVisibleItem = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoadingMore) {
                        // A page is fetched when the end of the loaded items is on screen and more
                        // records exist: with 12 loaded, 6 rows shown from position 6, 6 + 6 >=
                        // 12, and with 30 records the page at offset 12 is added and the offset
                        // becomes 24.
                        if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount < totalRecordCount)) {
                            isLoadingMore = true;
                            //Adding to the dataset more records
                            if (historyAdapter != null) {
                                // The full history pages through getResultsPageSorted without
                                // filters, while compose session mode pages through searchResults
                                // with the current filters.
                                historyAdapter.addRecords(analysisDatabase.getResultsPageSorted(recordOffset, sortField, sortOrder));
                            }
                            if (composedSessionAdapter != null) {
                                composedSessionAdapter.addRecords(analysisDatabase.searchResults(recordOffset, sortField,
                                        sortOrder, filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo));
                            }
                            // Advanced by a full page and clamped so it never passes the total.
                            recordOffset += 12;
                            if (recordOffset > totalRecordCount) {
                                recordOffset = totalRecordCount;
                            }
                            // The notifications are posted to run after this callback, because
                            // RecyclerView does not allow adapter changes to be notified from
                            // inside its scroll callback.
                            analysisRecyclerView.post(new Runnable() {
                                public void run() {
                                    if (historyAdapter != null) {
                                        historyAdapter.notifyDataSetChanged();
                                    }
                                    if (composedSessionAdapter != null) {
                                        composedSessionAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        // The fetch above runs synchronously on the main thread, so the flag is
                        // cleared within the same callback.
                        isLoadingMore = false;
                    }
                }
            }
        });

        // Each receiver listens for one action on LocalBroadcastManager, so only in-process
        // broadcasts sent through it arrive; unregisterBroadcastReceivers removes the same seven.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateOffsetReceiver, new IntentFilter("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET"));
        LocalBroadcastManager.getInstance(context).registerReceiver(syncStatusReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(uploadProgressReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD"));
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadProgressReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD"));
        LocalBroadcastManager.getInstance(context).registerReceiver(internetStatusReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(dbModifiedReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_UPDATE_HISTORY"));
        LocalBroadcastManager.getInstance(context).registerReceiver(backupActiveReceiver, new IntentFilter("BACKUP_IS_ACTIVE_STATUS"));

        // Created once and reused by every call to showComposeSessionInfoDialog.
        composeSessionDialog = new Dialog(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        // The static flag is cleared after the reload so the next resume does not reload again.
        if (AppConstants.composedSessionChanged) {
            reloadHistoryList();
            FileLogger.debug(logTag, "COLOR_TOOLS: Updated adapter because a composed session changed");
            AppConstants.composedSessionChanged = false;
        }
        // A pending sync request starts a sync on each resume; this method does not reset
        // isDbSyncRequested.
        if (NetworkCommUtils.isDbSyncRequested) {
            forceSyncWithMicroservice();
        }
        super.onResume();
    }

    /**
     * In this method I display a dialog explaining how to compose a session
     */
    final void showComposeSessionInfoDialog() {
        // The stored flag defaults to true and only sets the checkbox, which shows its inverse;
        // the dialog opens on every call regardless.
        boolean showDialog = preferences.getBoolean(getString(R.string.show_compose_session_checkbox_shared_pref), true);
        // The single dialog from onCreateView is reused, so its content is set again each time.
        final Dialog dialog = composeSessionDialog;
        // Transparent window background, so only the layout's own shapes are drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.compose_session_info);
        dialog.setCancelable(false);

        /*
         * The width of the ScrollView containing the dialog content is set to 75% of the display width
         * */
        ScrollView containerSV = (ScrollView) dialog.findViewById(R.id.containerSV);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int dialogWidth = size.x;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerSV.getLayoutParams();
        // A 1080 pixel wide display gives an 810 pixel wide ScrollView, with 40 pixel margins on
        // every side.
        layoutParams.width = (int) (0.75 * dialogWidth);
        layoutParams.setMargins(40, 40, 40, 40);

        CheckBox notShowAgainCheckBox = (CheckBox) dialog.findViewById(R.id.noMoreDisplayCheckbox);
        if (showDialog) {
            notShowAgainCheckBox.setChecked(false);
        }
        else {
            notShowAgainCheckBox.setChecked(true);
        }
        // Checking the box stores false and unchecking stores true; commit writes synchronously,
        // so the value is on disk before the listener returns.
        notShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.show_compose_session_checkbox_shared_pref), false);
                    editor.commit();
                }
                else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.show_compose_session_checkbox_shared_pref), true);
                    editor.commit();
                }
            }
        });

        TextView titleTV = (TextView) dialog.findViewById(R.id.titleTextView2);
        TextView subtitleTV = (TextView) dialog.findViewById(R.id.subtitleTextView);
        TextView composeSessionInfoTV1 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV1);
        TextView composeSessionInfoTV2 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV2);
        TextView composeSessionInfoTV3 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV3);
        TextView composeSessionInfoTV4 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV4);
        TextView composeSessionInfoTV5 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV5);

        // These string resources carry HTML markup that Html.fromHtml renders as styled text.
        titleTV.setText(Html.fromHtml(context.getString(R.string.full_guide_composition)));
        subtitleTV.setText(Html.fromHtml(context.getString(R.string.compose_session_info_subtitle)));
        composeSessionInfoTV1.setText(Html.fromHtml(context.getString(R.string.compose_session_info_1)));
        composeSessionInfoTV2.setText(Html.fromHtml(context.getString(R.string.compose_session_info_2)));
        composeSessionInfoTV3.setText(Html.fromHtml(context.getString(R.string.compose_session_info_3)));
        composeSessionInfoTV4.setText(Html.fromHtml(context.getString(R.string.compose_session_info_4)));
        composeSessionInfoTV5.setText(Html.fromHtml(context.getString(R.string.not_necessary_to_connect_to_smart_for_composed_sessions)));

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button view = (Button) v;
                        view.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button view = (Button) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FileLogger.error(logTag, "Error dismissing Dialog");
                    }
                }
                return true;
            }
        });
        // Because the dialog is reused, show is skipped when it is already on screen.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Static helper posted through mainHandler by reloadHistoryList so the progress dialog is
     * shown on the main thread.
     */
    private static void showProgressDialog(ProgressDialog progressDialog) {
        progressDialog.show();
    }

    /**
     * Method that sets the adapter and then, after a delay, completes the loading with the progress dialog
     */
    private void setAdapterAndDismissDialog(final ProgressDialog progressDialog) {
        // The adapter is chosen by the same colorOnly test that loadHistoryRecords used when
        // creating one, so the attached adapter is the freshly built one unless the flag changed
        // in between.
        if (AppConstants.colorOnly) {
            analysisRecyclerView.setAdapter(composedSessionAdapter);
        }
        else {
            analysisRecyclerView.setAdapter(historyAdapter);
        }
        // LoadCompletionRunnable runs 1200 milliseconds after the adapter is attached and receives
        // this fragment and the progress dialog.
        mainHandler.postDelayed(new LoadCompletionRunnable(this, progressDialog), 1200);
    }

    /**
     * Loads the first page of records in the background and creates the adapter
     */
    private void loadHistoryRecords(final ProgressDialog progressDialog) {
        // Runs on the worker thread started by reloadHistoryList; all UI changes are posted to
        // mainHandler. The manager is built at offset 0, and the offset then moves past the first
        // page of 12.
        recordOffset = 0;
        analysisHistoryManager = new AnalysisHistoryManager(getActivity(), recordOffset, sortField, sortOrder);
        // The manager's list is cleared before loading so it holds only the freshly loaded first
        // page.
        analysisHistoryManager.getAnalysisHistoryList().clear();
        analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo);
        recordOffset += 12;
        refreshTotalRecordCount();
        // An empty first page posts ShowLoadingRunnable and a non-empty one HideLoadingRunnable.
        if (analysisHistoryManager.getAnalysisHistoryList().size() == 0) {
            mainHandler.post(new ShowLoadingRunnable(this));
        }
        else {
            mainHandler.post(new HideLoadingRunnable(this));
        }
        // With 5 records the offset of 12 is cut to 5, so scrolling finds nothing more to fetch.
        if (recordOffset > totalRecordCount) {
            recordOffset = totalRecordCount;
        }

        //Setting the values which the adapter will list
        if (AppConstants.colorOnly) {
            composedSessionAdapter = new ColorComposerHistoryAdapter(getActivity(), analysisHistoryManager.getAnalysisHistoryList(), null);
        }
        else {
            historyAdapter = new HistoryListAdapter(getActivity(), analysisHistoryManager.getAnalysisHistoryList());
        }
        // Attaching the adapter is posted, since views must be changed on the main thread.
        mainHandler.post(() -> setAdapterAndDismissDialog(progressDialog));
    }

    /**
     * Starts a fresh first-page load. It must be called on the main thread, because it hides a
     * view and creates a ProgressDialog directly; the loading itself runs on a new single thread
     * executor per call.
     */
    final void reloadHistoryList() {
        noColorAnalysisTextView.setVisibility(View.GONE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        /* A progress dialog is displayed over the history screen while the records are loaded */
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
        // Indeterminate and not cancelable, so the user cannot dismiss it while records load.
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // The show is posted before the load is submitted, which keeps it ahead of the main thread
        // work that the load posts later.
        mainHandler.post(() -> showProgressDialog(progressDialog));
        executor.execute(() -> loadHistoryRecords(progressDialog));
        // shutdown accepts no further tasks but lets the submitted load finish, after which the
        // thread ends.
        executor.shutdown();
    }

    @Override
    public void closeComposeSession() {
        if (AppConstants.selectedSampleIdentities.size() > 0) {
            AlertDialog alert = new AlertDialog.Builder(context).
                    setMessage(getString(R.string.confirm_close_compose_session_mode, AppConstants.selectedSampleIdentities.size())).
                    setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Cleanup of already used data
                            AppConstants.colorOnly = false;
                            AppConstants.selectedSampleIdentities.clear();
                            //Cleanup of filter configuration so the loaded history list is not filtered
                            filterParameter = "";
                            filterAnalysisName = "";
                            filterLocation = "";
                            filterExperimentName = "";
                            filterDateFrom = "";
                            filterDateTo = "";
                            reloadHistoryList();
                        }
                    }).
                    setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).
                    create();
            alert.show();
        }
        else {
            //Cleanup of already used data
            AppConstants.colorOnly = false;
            // Same cleanup as the confirmed path, without asking.
            AppConstants.selectedSampleIdentities.clear();
            //Cleanup of filter configuration so the loaded history list is not filtered
            filterParameter = "";
            filterAnalysisName = "";
            filterLocation = "";
            filterExperimentName = "";
            filterDateFrom = "";
            filterDateTo = "";
            reloadHistoryList();
        }
    }

    /**
     * Method that force a sync with microservice
     */
    @Override
    public void forceSyncWithMicroservice() {
        User user;
        user = analysisDatabase.getCurrentUser();
        // Nothing happens when there is no current user.
        if (user != null) {
            FileLogger.debug(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: HistoryFilterFragment is starting service SyncDbBackupWithMicroserviceService");
            // The application context is passed so the service start does not depend on the
            // activity.
            AppConstants.startDbBackupService(user, getActivity().getApplicationContext());
        }
    }

    /**
     * Removes the record with the given id from the list of the active adapter. It then fetches
     * the page that starts at recordOffset into each adapter that exists and moves the offset
     * forward by 12, clamped to the refreshed total. composedSessionAdapter's list is searched in
     * compose session mode when that adapter exists; historyAdapter's list is searched otherwise.
     */
    public void removeRecordFromList(long experimentResultId) {
        ArrayList<AnalysisHistoryRecordDescriptor> listFromAdapter = null;
        // historyAdapter's list is searched when that adapter exists and either the screen is not
        // in compose mode or composedSessionAdapter is missing; otherwise composedSessionAdapter's
        // list is searched.
        if (historyAdapter != null && (!AppConstants.colorOnly || composedSessionAdapter == null)) {
            listFromAdapter = historyAdapter.getRecords();
        }
        else {
            if (composedSessionAdapter != null) {
                listFromAdapter = composedSessionAdapter.getRecords();
            }
        }
        for (AnalysisHistoryRecordDescriptor record : listFromAdapter) {
            if (record.getId() == experimentResultId) {
                // The loop breaks right after this removal, since continuing a for-each over a
                // list it has modified would throw ConcurrentModificationException.
                listFromAdapter.remove(record);
                if (historyAdapter != null) {
                    // The page starts at recordOffset, which decrementRecordOffset lowered by one
                    // before this call.
                    historyAdapter.addRecords(analysisDatabase.getResultsPageSorted(recordOffset, sortField, sortOrder));
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.addRecords(analysisDatabase.searchResults(recordOffset, sortField, sortOrder,
                            filterAnalysisName, filterExperimentName, filterDateFrom, filterDateTo));
                }
                // One page of 12 is added, then clamped to a fresh count taken after the deletion.
                recordOffset += 12;
                refreshTotalRecordCount();
                if (recordOffset > totalRecordCount) {
                    recordOffset = totalRecordCount;
                }
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (composedSessionAdapter != null) {
                    composedSessionAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Redraws the rows of whichever adapters exist without reloading any data.
     */
    @Override
    public void refreshAdapters() {
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
        if (composedSessionAdapter != null) {
            composedSessionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the field itself, so changes made through the returned list are seen by the delete
     * and share actions.
     */
    @Override
    public ArrayList<String> getSelectedFiles() {
        return selectedFileNames;
    }

    /**
     * Removes the same seven receivers registered in onCreateView; onClose calls it.
     */
    @Override
    public void unregisterBroadcastReceivers() {
        FileLogger.debug(logTag, "The activity is finishing so I unregister the broadcast receiver");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateOffsetReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(uploadProgressReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(internetStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dbModifiedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(backupActiveReceiver);
    }

    /**
     * With 24 loaded and a deletion, the offset becomes 23; the clamp only matters when the offset
     * exceeds the fresh count.
     */
    public void decrementRecordOffset() {
        refreshTotalRecordCount();
        recordOffset--;
        if (recordOffset > totalRecordCount) {
            recordOffset = totalRecordCount;
        }
    }

    /**
     * The count must match the adapter in use: color results in compose session mode, completed
     * results otherwise.
     */
    private void refreshTotalRecordCount() {
        if (AppConstants.colorOnly) {
            totalRecordCount = analysisDatabase.countColorResults();
        } else {
            totalRecordCount = analysisDatabase.countCompletedResults();
        }
    }

    /**
     * The activity's sync status changed: the rows are redrawn, since their sync icons follow it.
     */
    @Override
    public void refreshSyncStatus() {
        refreshAdapters();
    }

    /**
     * Back while the compose session mode is on (AppConstants.colorOnly) leaves that mode instead
     * of the screen.
     */
    @Override
    public void handleBack() {
        closeComposeSession();
    }

    /**
     * The screen is closing: the receivers registered in onCreateView are released.
     */
    @Override
    public void onClose() {
        unregisterBroadcastReceivers();
    }

    /**
     * A tap on the activity's sync bar asks for a sync with the backup microservice.
     */
    @Override
    public void onSyncContainerClicked() {
        forceSyncWithMicroservice();
    }


    /**
     * DatePickerDialog months are zero based, so 1 is added before padding: month index 0 and day
     * 5 give 01 and 05. The year-month-day text is stored in filterParameter of the fragment
     * reached through clickListener.touchListener.fragment and shown in startDateView.
     */
    static class StartDateSetListener implements DatePickerDialog.OnDateSetListener {
        final StartDatePickerListener clickListener;

        StartDateSetListener(final StartDatePickerListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Single digit months and days get a leading zero so the text is always two digits for
            // each.
            String m_month = "" + (monthOfYear + 1);
            String m_day = "" + dayOfMonth;

            if (m_month.length() == 1) {
                m_month = "0" + m_month;
            }

            if (m_day.length() == 1) {
                m_day = "0" + m_day;
            }

            clickListener.touchListener.fragment.filterParameter = year + "-" + m_month + "-" + m_day;
            clickListener.startDateView.setText(clickListener.touchListener.fragment.filterParameter);
        }
    }

    /**
     * Formats the picked date the same way as StartDateSetListener, storing it in filterLocation
     * and showing it in endDateView.
     */
    static class EndDateSetListener implements DatePickerDialog.OnDateSetListener {
        final EndDatePickerListener clickListener;

        EndDateSetListener(final EndDatePickerListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            String m_month = "" + (monthOfYear + 1);
            String m_day = "" + dayOfMonth;

            if (m_month.length() == 1) {
                m_month = "0" + m_month;
            }

            if (m_day.length() == 1) {
                m_day = "0" + m_day;
            }

            // The fragment is reached through the same field chain as in StartDateSetListener.
            clickListener.touchListener.fragment.filterLocation = year + "-" + m_month + "-" + m_day;
            clickListener.endDateView.setText(clickListener.touchListener.fragment.filterLocation);
        }
    }

    /**
     * Holds the filter dialog's views and the dialog so ConfirmRemoveFiltersListener and
     * CancelRemoveFiltersListener, which receive this listener, can reach them.
     */
    static class RemoveFiltersClickListener implements View.OnClickListener {
        final FilterButtonTouchListener touchListener;
        final TextView startDateView;
        final TextView endDateView;
        final EditText sampleIdView;
        final EditText sampleNameView;
        final Dialog dialog;

        RemoveFiltersClickListener(final FilterButtonTouchListener touchListener, final TextView startDateView,
                                   final TextView endDateView, final EditText sampleIdView,
                                   final EditText sampleNameView, final Dialog dialog) {
            this.touchListener = touchListener;
            this.startDateView = startDateView;
            this.endDateView = endDateView;
            this.sampleIdView = sampleIdView;
            this.sampleNameView = sampleNameView;
            this.dialog = dialog;
        }

        @Override
        public void onClick(final View view) {
            // A tap only asks for confirmation; the confirm and cancel listeners receive this
            // object and act from there.
            final AlertDialog.Builder builder = new AlertDialog.Builder(touchListener.fragment.context);
            builder.setMessage(touchListener.fragment.getString(R.string.remove_filters_confirm))
                    .setPositiveButton(touchListener.fragment.getString(R.string.dialog_yes), new ConfirmRemoveFiltersListener(this))
                    .setNegativeButton(touchListener.fragment.getString(R.string.dialog_cancel),
                            new CancelRemoveFiltersListener(this));
            // The local dialog is the confirmation alert, separate from the dialog field held by
            // this listener.
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
