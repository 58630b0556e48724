/*
 * Lists the composer experiments of one category and acts on the list fragment's and adapter's
 * callbacks: running an experiment checks and parses its JSON and then starts ExecutorActivity,
 * editing or adding opens ComposerActivity, and removing deletes the row and refills the shared
 * adapter page. The static categoryId is read from the launching intent in onCreate, and every
 * later callback uses it. A local broadcast receiver, registered between onStart and onStop, keeps
 * the toolbar's temperature and battery readings in sync with static fields in AppConstants. When
 * a reading moves past its threshold, the receiver also queues a report in the database.
 */
package com.calrerio.braneno.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ComposerExperimentsListFragment;
import com.calrerio.braneno.model.ComposerExperiment;
import com.google.gson.Gson;

import app.db.MainDbDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.ComposerExperimentAdapter;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;

public class ExperimentsListActivity extends AppCompatActivity implements ComposerExperimentsListFragment.ExperimentsListCallback,
        ComposerExperimentAdapter.ExecuteButtonListener {

    /**
     * Created in onCreate and used by the receiver's background tasks to insert reports; onRemove
     * and the run task open their own MainDbDataSource instead.
     */
    private MainDbDataSource databaseHelper;
    private Toolbar toolbar;
    /**
     * Either the fragment restored in R.id.container or a new one created in onCreate; the back
     * and home paths unregister its receivers before leaving.
     */
    ComposerExperimentsListFragment composerFragment = null;

    /**
     * Set to this in onCreate and used for dialogs, toasts, intents and report building, including
     * from background threads and the receiver.
     */
    private Context context;

    /**
     * Written only by onSave; runExperiment takes parameters with the same names, which shadow
     * these fields.
     */
    private String experimentName = "";
    private String experimentMethodId = "";

    /**
     * Static, so every instance of this activity shares it; onCreate overwrites it from the
     * "categoryInternalId" extra, and it picks the title, the page queries and the extras sent to
     * other screens.
     */
    private static int categoryId = -1;
    /**
     * Static like categoryId; onSave writes it and forwards it to ComposerActivity, and -1 is its
     * default when no experiment has been chosen.
     */
    private static long experimentToBeEditId = -1;

    private TextView temperatureSensor1TextView;
    private TextView temperatureSensor2TextView;
    private TextView batteryTextView;
    /**
     * Built once in onCreate and shown before ExecutorActivity is launched; onResume and onStop
     * dismiss it, so it stays up until this screen stops or comes back.
     */
    private ProgressDialog progressDialog;
    private final String logTag = "ExperimentsListActivity";

    private SharedPreferences preferences;

    /**
     * Three gates run in order: getExperimentMethodState must return EXPERIMENT_METHOD_OK,
     * parseOrderedBlocks must return a map, and the map must not be empty. A null map shows
     * experiment_json_error, an empty map shows empty_graph, and any other state opens an alert
     * dialog.
     */
    private void runExperiment(String experimentJson, final long composerExperimentId, String currentAnalysisTypes,
                               String experimentName, String experimentMethodId) {
        String experimentJsonValidationResult = AppConstants.getExperimentMethodState(experimentJson);
        if (experimentJsonValidationResult.equals(AppConstants.EXPERIMENT_METHOD_OK)) {
            // Declared final so the anonymous AsyncTask below can read it.
            final LinkedHashMap blocks = AppConstants.parseOrderedBlocks(experimentJson);
            if (blocks != null) {
                if (blocks.size() > 0) {

                    // onPreExecute runs on the UI thread and shows the progress dialog;
                    // doInBackground builds the extras and starts ExecutorActivity from the worker
                    // thread; onPostExecute does nothing.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            // The guard keeps show from being called again when the dialog is
                            // already up, for example after a quick second tap on execute.
                            if(!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            String timeStamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(new java.util.Date());
                            // Stays empty, so this path always sends an empty "qrCodeContent".
                            String parsedScanResult = "";

                            MainDbDataSource databaseHelper = new MainDbDataSource(context);
                            String username = databaseHelper.getCurrentUser().getmUsername();
                            // The ordered block map is serialized with Gson, so ExecutorActivity
                            // gets both the raw experiment JSON and the parsed block order as
                            // strings.
                            final String orderedBlocksAndParamsJson = new Gson().toJson(blocks);

                            Bundle intentParams = new Bundle();
                            MainDbDataSource db = new MainDbDataSource(getApplicationContext());

                            // The user id comes from the current session in the database, not from
                            // the activity's state.
                            intentParams.putLong("userId", db.getCurrentSession().getmUserId());
                            // Location and sub-category are fixed constants on this path, not read
                            // from the device.
                            intentParams.putDouble("lat", 44.212120);
                            intentParams.putDouble("lgt", 10.321321);
                            intentParams.putString("subCategoryName", "TEST");
                            intentParams.putString("orderedBlocksAndParams", orderedBlocksAndParamsJson);
                            intentParams.putString("experimentJson", experimentJson);

                            // categoryId is the static field; experimentName, composerExperimentId
                            // and the other values are this method's parameters.
                            intentParams.putInt("categoryId", categoryId);
                            intentParams.putString("experimentName", experimentName);
                            intentParams.putLong("composerExperimentId", composerExperimentId);
                            intentParams.putString("currentAnalysisTypes", currentAnalysisTypes);
                            intentParams.putString("experimentMethodId", experimentMethodId);
                            intentParams.putString("qrCodeContent", parsedScanResult);
                            // The label fields go out empty, the numerical analysis as an empty
                            // JSON object, and analysisTitle repeats experimentName.
                            intentParams.putString("bestBefore", "");
                            intentParams.putString("batch", "");
                            intentParams.putString("ref", "");
                            intentParams.putString("box", "");
                            intentParams.putString("numericalAnalysisJson", "{}");
                            intentParams.putString("analysisTitle", experimentName);
                            intentParams.putBoolean("isRecovering", false);

                            FileLogger.debug(logTag, "experimentName = " + experimentName);
                            FileLogger.debug(logTag, "experimentMethodId = " + experimentMethodId);

                            Intent executorIntent = new Intent(context, ExecutorActivity.class);
                            executorIntent.putExtras(intentParams);
                            startActivity(executorIntent);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void params) {

                        }
                    }.execute();
                } else {
                    //display a msg
                    Toast.makeText(context, getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
            }
        } else {

            // The message depends on the validation state; an unrecognized state still opens the
            // dialog, but with an empty message.
            String errorMsg = "";
            if (experimentJsonValidationResult.equals(AppConstants.EXPERIMENT_METHOD_BLOCKS_NOT_CONNECTED)) {
                errorMsg = getResources().getString(R.string.some_experiment_method_blocks_are_not_connected);
            } else if (experimentJsonValidationResult.equals(AppConstants.EXPERIMENT_METHOD_MINIMUM_FLOW_ERROR)) {
                errorMsg = getResources().getString(R.string.experiment_method_minimum_flow_error);
            } else {
                errorMsg = "";
            }
            // The dialog has only an OK button with a null listener, so tapping it just dismisses
            // the dialog and nothing is run.
            new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.analysis_back_title))
                    .setMessage(errorMsg)
                    .setNegativeButton(context.getResources().getString(R.string.dialog_ok), null)
                    .create().show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its inflation interceptors act on every
        // view inflated by this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Called by the adapter's execute button; the arguments go to runExperiment unchanged.
     */
    @Override
    public void onExecuteClicked(String json, long composerExperimentId, String currentAnalysisTypes,
                                 String experimentName, String experimentMethodId) {
        runExperiment(json, composerExperimentId, currentAnalysisTypes, experimentName, experimentMethodId);
    }

    /**
     * The edit path: the chosen experiment's id, name and method id are stored, then
     * ComposerActivity gets its JSON under "jsonStructure" and the category under
     * "categoryInternalId".
     */
    @Override
    public void onSave(String experimentName, String experimentJson, long composerExperimentId,
                              String currentAnalysisTypes, String experimentMethodId) {

        // Written through this, but the field is static, so it changes the value for every
        // instance.
        this.experimentToBeEditId = composerExperimentId;
        this.experimentName = experimentName;
        this.experimentMethodId = experimentMethodId;
        FileLogger.debug(logTag, "experimentMethodId (as found in the qr code) = " + experimentMethodId);

        Intent intent = new Intent(this, ComposerActivity.class);

        Bundle data = new Bundle();

        data.putInt("categoryInternalId", categoryId);
        data.putLong("experimentToBeEditId", experimentToBeEditId);
        data.putString("experimentName", experimentName);
        data.putString("jsonStructure", experimentJson);
        data.putString("currentAnalysisTypes", currentAnalysisTypes);
        data.putString("experimentMethodId", experimentMethodId);

        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Sends the same extras as onSave, with -1 as the experiment id and an empty "jsonStructure";
     * -1 matches the default of experimentToBeEditId.
     */
    @Override
    public void onAddRequested() {

        Intent intent = new Intent(this, ComposerActivity.class);

        Bundle data = new Bundle();

        data.putInt("categoryInternalId", categoryId);
        data.putLong("experimentToBeEditId", -1);
        data.putString("jsonStructure", "");

        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Deletes one row, then keeps the shared adapter and the fragment's paging offset consistent.
     * Example: offset 24 with 30 rows before the delete. Success makes the offset 23, the item at
     * position is removed, and the page from 23 is read and appended. The offset then becomes 35,
     * which is more than the 29 rows left, so it is clamped to 29.
     */
    @Override
    public void onRemove(long experimentToRemoveId, int position) {
        MainDbDataSource databaseHelper = new MainDbDataSource(this);
        FragmentManager fm = getSupportFragmentManager();
        // Takes the first fragment the manager holds and casts it, so the list fragment must be
        // that first fragment.
        Fragment fragment = fm.getFragments().get(0);
        ComposerExperimentsListFragment composerExperimentsListFrg = (ComposerExperimentsListFragment) fragment;
        int offset = composerExperimentsListFrg.getOffset();

        // The result is the number of rows deleted; 0 leaves the list and the offset untouched and
        // shows experiment_delete_error.
        int deletionResult = databaseHelper.deleteComposerExperiment(experimentToRemoveId);
        if (deletionResult != 0) {
            offset -= 1;
            ComposerExperimentAdapter adapter = ComposerExperimentAdapter.getInstance();
            // Removal is by index into the shared adapter list, so position must be the adapter
            // position of the deleted experiment.
            adapter.getExperiments().remove(position);
            java.util.List<ComposerExperiment> readExperiments = databaseHelper.getComposerExperimentsPage(categoryId, offset);
            adapter.addExperiments(readExperiments);

            //Update offset

            offset = offset + 12;
            // The row count is read after the delete, so the clamp below uses the remaining rows.
            int recordsNumber = databaseHelper.countComposerExperiments(categoryId);
            FileLogger.debug(logTag, "------- The list contains " + adapter.getItemCount() + " elements ; offset = " + offset + " ; recordsNumber = " + recordsNumber);

            if (offset > recordsNumber) {
                FileLogger.debug(logTag, "------------- Updated offset = " + recordsNumber + " to be equal to recordsNumber = " + recordsNumber);
                offset = recordsNumber;
            }

            FileLogger.debug(logTag, "onDeleteExperimentMethodButtonPressed: updated offset = " + offset);
            composerExperimentsListFrg.setOffset(offset);

            // The adapter is refreshed through runOnUiThread; when already on the UI thread, this
            // runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ComposerExperimentAdapter.getInstance().notifyDataSetChanged();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.experiment_delete_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same cleanup as the home button: the fragment's receivers are unregistered and the shared
     * adapter instance is dropped before leaving.
     */
    @Override
    public void onBackPressed() {
        if (composerFragment != null) {
            composerFragment.unregisterReceivers();
        }
        ComposerExperimentAdapter.setInstance(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflate activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);

        preferences = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        // Together these flags let the screen show over the lock screen, turn the display on, and
        // keep it on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.context = this;

        // Initialize data source
        databaseHelper = new MainDbDataSource(this);

        // Find toolbar
        toolbar = findViewById(R.id.my_awesome_toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);

        // The battery icon restores the last icon the receiver picked, kept in
        // AppConstants.batteryIconRes.
        if (toolbar != null) {
            ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
            batteryImageView.setImageResource(AppConstants.batteryIconRes);
        }

        // Temperature Sensor1 value
        temperatureSensor1TextView = toolbar.findViewById(R.id.temperatureSensor1TV);
        // The toolbar starts with the last readings the receiver stored statically, so a new
        // screen shows current values at once.
        temperatureSensor1TextView.setText(AppConstants.temperature1);

        // In color-only mode, the first sensor's text and its icon are hidden.
        Boolean colorModeOnly = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref),
                AppConstants.colorModeOnlyDefault);
        if (colorModeOnly) {
            temperatureSensor1TextView.setVisibility(View.GONE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
        } else {
            temperatureSensor1TextView.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
        }

        // Temperature Sensor2 value
        temperatureSensor2TextView = toolbar.findViewById(R.id.temperatureSensor2TV);
        temperatureSensor2TextView.setText(AppConstants.temperature2);

        // The second reading and its separator are shown only for dual sensors when the second one
        // is not hidden; otherwise they keep their inflated visibility.
        if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
            TextView separatorTextView = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            separatorTextView.setVisibility(View.VISIBLE);
            temperatureSensor2TextView.setVisibility(View.VISIBLE);
        }

        batteryTextView = toolbar.findViewById(R.id.batteryTV);
        // An empty batteryLevel means no reading has arrived yet, so the layout's text is kept;
        // otherwise a percent sign is added, e.g. "75" shows as "75%".
        if (!"".equals(AppConstants.batteryLevel)) {
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }

        // Show home buttons
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Store current category ID
        categoryId = (getIntent().getExtras().getInt("categoryInternalId"));

        // Set activity title
        TextView txtTitle = findViewById(R.id.toolbarTitle);
        // Ids 0 to 5 each map to a title string; any other id leaves the toolbar title as
        // inflated.
        if (categoryId == 1) {
            txtTitle.setText(getResources().getString(R.string.general_methods_management));
        }else
        if (categoryId == 0) {
            txtTitle.setText(getResources().getString(R.string.calibration_methods_management));
        }
        else
        if (categoryId == 2) {
            txtTitle.setText(getResources().getString(R.string.wine_methods_management));
        } else if (categoryId == 3) {
            txtTitle.setText(getResources().getString(R.string.oil_methods_management));
        } else if (categoryId == 4) {
            txtTitle.setText(getResources().getString(R.string.beer_methods_management));
        } else if (categoryId == 5) {
            txtTitle.setText(getResources().getString(R.string.cows_methods_management));
        }

        // Create and add Main Methods Fragment
        composerFragment = (ComposerExperimentsListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (composerFragment != null) {
            composerFragment.addListener(this);
        } else {
            Fragment newContent = null;
            Bundle data = new Bundle();
            // The fragment receives the category under "selectedExperimentCategoryId", a different
            // key from the one this activity reads.
            data.putInt("selectedExperimentCategoryId", categoryId);
            composerFragment = new ComposerExperimentsListFragment();
            composerFragment.addListener(this);
            newContent = composerFragment;
            newContent.setArguments(data);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, newContent);
            transaction.commit();
        }

        // Indeterminate and not cancelable, so the user cannot dismiss it; only onResume or onStop
        // close it.
        progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.experiments_methods_activities_menu, menu);
        // Returning the superclass result keeps the default menu handling.
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Home cleans up like back and finishes; the predefined-experiments item asks for confirmation
     * first; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // get the clicked item id and act
        switch (item.getItemId()) {
            case android.R.id.home:
                if (composerFragment != null) {
                    composerFragment.unregisterReceivers();
                }
                ComposerExperimentAdapter.setInstance(null);
                finish();
                break;

            case R.id.action_load_predefined_experiments:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.load_default_experiments);
                builder.setPositiveButton(getString(R.string.dialog_ok),
                                            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On OK, loadPredefinedExperimentsByCategory loads the category's
                        // predefined experiments into the database and returns them.
                        MainDbDataSource dbSource = new MainDbDataSource(context);
                        try {
                            final ArrayList<ComposerExperiment> addedExperiments =
                                    dbSource.loadPredefinedExperimentsByCategory(categoryId);
                            if (addedExperiments != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each added experiment is put at index 0, so the returned
                                        // order is reversed at the top: with [A, B] returned and
                                        // [X] shown, the list becomes [B, A, X]. One
                                        // INCREMENT_OFFSET local broadcast is sent per inserted
                                        // item.
                                        for (int j = 0; j < addedExperiments.size(); j++) {
                                            FileLogger.debug(logTag, "run: in addedExperiments.");
                                            ComposerExperimentAdapter.getInstance().getExperiments().add(0, addedExperiments.get(j));
                                            ComposerExperimentAdapter.getInstance().notifyDataSetChanged();
                                            Intent incrementOffsetIntent = new Intent("INCREMENT_OFFSET");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(incrementOffsetIntent);
                                        }
                                    }
                                });
                            } else {
                                // A null result is only logged; the list is not changed.
                                if (addedExperiments == null) {
                                    FileLogger.debug(logTag, "onClick: addedExperiments is NULL");
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON failure is logged and the dialog closes without feedback to
                            // the user.
                            FileLogger.error(logTag, "JSON error occurred");
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        // Handled items return true so the event is consumed.
        return true;
    }

    /**
     * Dismisses any progress dialog still up from launching ExecutorActivity. The toolbar is also
     * refreshed from the static readings, which may have changed while this activity was stopped
     * and its receiver unregistered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        temperatureSensor1TextView.setText(AppConstants.temperature1);
        temperatureSensor2TextView.setText(AppConstants.temperature2);

        if (!"".equals(AppConstants.batteryLevel)) {
            batteryTextView.setText(AppConstants.batteryLevel + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop: the receiver listens for "MESSAGE_DELIVERED" only while the activity
        // is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        // Unregistering here matches the registration in onStart; the dialog is dismissed too, so
        // it does not outlive a stopped screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Handles "MESSAGE_DELIVERED" broadcasts by their "MESSAGE_TYPE_DELIVERED" extra, which must
     * be present. "thermo_monitor" updates temperatures and "device_monitor" updates battery, each
     * possibly queuing a report; "MESSAGE_TYPE_ERROR" and "COMMUNICATION_ERROR" are matched but do
     * nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageType.equalsIgnoreCase("thermo_monitor")) {

                String content = intent.getStringExtra("content");
                String enable = intent.getStringExtra("enable");
                String target = intent.getStringExtra("target");
                String threshold = intent.getStringExtra("threshold");

                String temperatureValue1 = intent.getStringExtra("temperature1");
                String temperatureValue2 = intent.getStringExtra("temperature2");

                // The new readings are stored statically before the toolbar is touched, so other
                // screens and onResume show them even when the toolbar is missing.
                AppConstants.temperature1 = temperatureValue1;
                AppConstants.temperature2 = temperatureValue2;
                if (toolbar != null) {
                    TextView temperatureSensor1TV = toolbar.findViewById(R.id.temperatureSensor1TV);
                    temperatureSensor1TV.setText(AppConstants.temperature1);
                    TextView temperatureSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
                    temperatureSensor2TV.setText(AppConstants.temperature2);
                    if (AppConstants.dualSensors && !AppConstants.secondSensorHidden) {
                        TextView separatorTextView = toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
                        separatorTextView.setVisibility(View.VISIBLE);
                        temperatureSensor2TV.setVisibility(View.VISIBLE);
                    }
                }

                // Reports are queued only when both flags are set, and the parsing and database
                // insert run off the UI thread.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // When offline, nothing is queued and the last-sent values stay as
                            // they were, so the next message compares against the same baseline.
                            if (NetworkCommUtils.connected) {
                                try {

                                    String valueSensor1 = AppConstants.temperature1;

                                    float lastValueSensor1 = 0;
                                    // Empty and "not available" readings are skipped. Any parse
                                    // failure jumps to the catch below; the second sensor has its
                                    // own try and is still checked for this message.
                                    if (!"".equals(valueSensor1) && !getString(R.string.temperature_not_available).equals(valueSensor1)) {
                                        float floatValueSensor1 = Float.parseFloat(valueSensor1);
                                        lastValueSensor1 = Float.parseFloat(AppConstants.lastSentTemperature1);
                                        // Example: reading 25.6, last sent 25.0, threshold 0.5, so
                                        // the difference of 0.6 is above it, a report is inserted
                                        // and lastSentTemperature1 becomes "25.6". A difference
                                        // exactly equal to the threshold is not reported, because
                                        // the comparison must be greater than zero.
                                        if (Float.compare(Math.abs(floatValueSensor1 - lastValueSensor1), AppConstants.temperatureThreshold) > 0) {
                                            String temperatureSensorJson = AppConstants.buildTemperature1Report(ExperimentsListActivity.this.context);
                                            databaseHelper.insertReport(temperatureSensorJson, AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature1 = AppConstants.temperature1;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The second sensor repeats the same check against its own
                                // last-sent value and threshold.
                                try {
                                    String valueSensor2 = AppConstants.temperature2;

                                    float lastValueSensor2 = 0;
                                    if (!"".equals(valueSensor2) && !getString(R.string.temperature_not_available).equals(valueSensor2)) {
                                        float floatValueSensor2 = Float.parseFloat(valueSensor2);
                                        lastValueSensor2 = Float.parseFloat(AppConstants.lastSentTemperature2);
                                        if (Float.compare(Math.abs(floatValueSensor2 - lastValueSensor2), AppConstants.temperatureThreshold) > 0) {
                                            String temperatureSensorJson = AppConstants.buildTemperature2Report(ExperimentsListActivity.this.context);
                                            databaseHelper.insertReport(temperatureSensorJson, AppConstants.THERMO_REPORT);
                                            AppConstants.lastSentTemperature2 = AppConstants.temperature2;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void params) {

                        }
                    }.execute();
                }

            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                String batteryfSWversion = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // The previous level is always saved first for the low-battery check. A missing
                // battery extra stores the not-available string as the current level.
                if (battery != null) {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = battery;
                } else {
                    AppConstants.previousBatteryLevel = AppConstants.batteryLevel;
                    AppConstants.batteryLevel = getString(R.string.temperature_not_available);
                }

                if (toolbar != null) {
                    TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
                    ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
                    if (battery != null) {
                        // An empty battery string leaves the old text in place; a missing one
                        // shows the not-available string.
                        if (!"".equals(battery)) {
                            batteryTV.setText(battery + "%");
                        }
                    } else {
                        batteryTV.setText(getString(R.string.temperature_not_available));
                    }
                    // The icon can only be chosen when a battery level was received
                    if (battery != null && !"".equals(battery)) {
                        // Bands: 90 and above picks ic_battery_100, 60 to below 90 ic_battery_80,
                        // 30 to below 60 ic_battery_50, 20 to below 30 ic_battery_20, and below 20
                        // ic_battery_0. For example, 45 gives ic_battery_50. Each choice is also
                        // saved in AppConstants.batteryIconRes for later screens.
                        if (Float.parseFloat(battery) >= 90) {
                            batteryIV.setImageResource(R.drawable.ic_battery_100);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_100;
                        } else if (Float.parseFloat(battery) >= 60) {
                            batteryIV.setImageResource(R.drawable.ic_battery_80);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_80;
                        } else if (Float.parseFloat(battery) >= 30) {
                            batteryIV.setImageResource(R.drawable.ic_battery_50);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_50;
                        } else if (Float.parseFloat(battery) >= 20) {
                            batteryIV.setImageResource(R.drawable.ic_battery_20);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_20;
                        } else {
                            batteryIV.setImageResource(R.drawable.ic_battery_0);
                            AppConstants.batteryIconRes = R.drawable.ic_battery_0;
                            try {
                                // The low-battery toast shows only when the level dropped: from 19
                                // to 18 it shows, and a repeated 18 does not. If either value
                                // cannot be parsed, for example the not-available string, the
                                // error is logged instead.
                                if (Float.parseFloat(AppConstants.batteryLevel) < Float.parseFloat(AppConstants.previousBatteryLevel)) {
                                    Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                FileLogger.error(logTag, "An error occurred trying to notify that the battery is low");
                            }
                        }
                    }
                }

                // The battery report uses the same gating as the temperature reports, with
                // batteryThreshold compared against lastSentBatteryLevel.
                if (AppConstants.sendReportsEnabled && AppConstants.smartDeviceDiagnosticsOver) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (NetworkCommUtils.connected) {
                                try {
                                    String batteryJson = AppConstants.buildBatteryReport(ExperimentsListActivity.this.context, AppConstants.batteryLevel);

                                    // When batteryLevel holds the not-available string, parsing
                                    // throws and is caught, so no report is queued and
                                    // lastSentBatteryLevel is unchanged.
                                    float floatBatteryValue = Float.parseFloat(AppConstants.batteryLevel);
                                    float lastBatteryFloatValue = Float.parseFloat(AppConstants.lastSentBatteryLevel);

                                    if (Float.compare(Math.abs(floatBatteryValue - lastBatteryFloatValue), AppConstants.batteryThreshold) > 0) {
                                        databaseHelper.insertReport(batteryJson, AppConstants.DEVICE_REPORT);
                                        AppConstants.lastSentBatteryLevel = AppConstants.batteryLevel;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                FileLogger.error(logTag, "The device is not connected to the internet");
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void params) {

                        }
                    }.execute();
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

            }
        }
    };
}
