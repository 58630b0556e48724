/*
 * Runs the home screen that pairs the app with a BLE measuring device. It turns diagnostics status
 * codes and warm-up countdown values into labels, HomeActivity progress calls and the gate that
 * decides whether a tile tap opens an analysis; both arrive through local broadcast receivers
 * registered in onStart and removed in onStop. Status 10 runs onDeviceReady, which may refresh
 * calibration functions over GraphQL (renewing the OAuth token and retrying on a 401 or empty
 * data), looks for unfinished analyses and ends in finishStartup. showWelcomeMessage and onResume
 * ask microservices for license, gold and smart-ring status, save the answers in SharedPreferences
 * and broadcast them. warmUpRemainingMillis is the shared state every gate reads: -1 means not
 * connected, 0 means ready and a positive value means warm-up is still running.
 */
package com.calrerio.braneno.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.BleDevicesAdapter;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;

import com.apollographql.apollo.api.Response;

import org.apache.commons.codec.binary.Base64;

import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloHttpException;
import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.AccountActivity;
import com.calrerio.braneno.activities.CommunicationsActivity;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.activities.HistoryActivity;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.activities.OrdersActivity;
import com.calrerio.braneno.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.braneno.activities.SourceMonitorActivity;
import com.calrerio.braneno.activities.SpectrumAnalyzerActivity;
import com.calrerio.braneno.activities.UnfinishedAnalysisListActivity;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.ComposerExperiment;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.calrerio.braneno.services.BLEDiagnosticsService;
import com.calrerio.braneno.services.BLEMessageDispatcherService;
import com.calrerio.braneno.services.SyncDbBackupWithMicroserviceService2;
import com.calrerio.braneno.services.UploadDiagnosticsAndErrorReportsToBackendService;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.hbb20.CountryCodePicker;
import com.makeramen.roundedimageview.RoundedImageView;

import app.db.MainDbDataSource;

import it.braneno.GetAllCalibrationsQuery;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.CalibrationFunction;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

/**
 * Most methods cast getActivity() to HomeActivity, so this fragment must be hosted by HomeActivity
 * and attached when they run. View fields are bound in onCreateView, and the tap handlers,
 * receivers and status methods all rely on that having happened first.
 */
public class HomeFragment extends Fragment {

    /**
     * Passed as the sender tag to every NetworkCommUtils.broadcastNewCommand call made by the BLE
     * debug panel buttons; it is public, static and not final, so other code can read or replace
     * it.
     */
    public static String LOG_TAG = "HomeFragment";

    /**
     * Created in onCreateView from getContext(), so any method that queries it needs the view to
     * have been created first; finishStartup opens its own MainDbDataSource instead of using this
     * one.
     */
    MainDbDataSource database;
    /**
     * Tag used for FileLogger and Log output from this fragment; some calls pass the literal
     * "HomeFragment", which is the same text.
     */
    private final String instanceTag = "HomeFragment";

    private TextView welcomeTitleView;
    private TextView welcomeTextView;
    private TextView smartStatusView;
    private TextView deviceListTitleView;

    private RelativeLayout homePageContainer;
    private RelativeLayout welcomeContainer;
    private RelativeLayout leftPartContainer;
    private LinearLayout mainSection;
    private RelativeLayout rightButtonsRow1;
    private RelativeLayout rightButtonsRow2;
    private LinearLayout archiveContainer;
    private LinearLayout storeContainer;
    private LinearLayout accountContainer;
    private LinearLayout communicationsContainer;
    private TextView warmUpTitleView;
    private TextView warmUpTimeView;
    private RecyclerView bleDevicesList;
    private ImageButton searchBluetoothButton;
    private ImageButton turnOffButton;
    /**
     * Shared by every touch listener in the fragment: each listener feeds it every MotionEvent and
     * runs its action only when onTouchEvent returns true, which SingleTapListener decides.
     */
    GestureDetector gestureDetector;
    /**
     * Created only when null in onCreateView, so the fragment keeps one adapter for its lifetime;
     * the device-list methods below (addDevice, clearDeviceList, findDevicePosition) all go
     * through it.
     */
    private BleDevicesAdapter bleDevicesAdapter;

    /**
     * Width and height of the default display in pixels, read once in onCreateView; the tiles are
     * sized as fractions of these two values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Opened on the file named by R.string.preference_file_key in onCreateView and reopened on the
     * same file in showWelcomeMessage; every preference read and write in this fragment goes
     * through it.
     */
    private SharedPreferences preferences;

    /**
     * Guards refreshStoredSampleData: it is set when the report task starts and cleared only by
     * resetRefreshFlag, so showReadyWithProblems and finishStartup insert at most one set of
     * reports between resets.
     */
    private boolean refreshInProgress = false;
    /**
     * Pairs the registrations in onStart with the removals in onStop, so neither step runs twice
     * for the same lifecycle and unregisterReceiver is never called for receivers that were not
     * added.
     */
    private boolean receiversRegistered = false;
    /**
     * Bound to the main looper so background tasks and Apollo callbacks can move dialog and view
     * work back to the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isVisible = false;

    /**
     * Cached signed-in user, loaded in onCreateView, set to null by showWelcomeMessage on sign-out
     * and reloaded lazily by updateUserCountry, showWelcomeMessage and refreshAuthToken; onResume
     * starts the backup and status checks only while it is non-null.
     */
    private User user;
    private ImageButton skipWarmUpButton;
    /**
     * Built on first use by showStopWarmUpDialog and then reused, so every later tap shows the
     * same dialog instance.
     */
    private AlertDialog stopWarmUpDialog;
    private RoundedImageView profilePictureView;
    /**
     * Held in a field so the neutral button's listener, created inside the builder chain, can
     * refer back to the dialog it belongs to.
     */
    private AlertDialog connectDialog = null;

    /**
     * Indicate the exact warm up remaining milliseconds
     */
    private long warmUpRemainingMillis = -1L;
    /**
     * Set by handleDiagnosticsStatus for any status of 500 or more and cleared by every other
     * status; while it is true, the main tile shows the error code instead of opening an analysis.
     */
    public boolean diagnosticsErrorActive = false;
    /**
     * The last failing status code, or -1 when none; the main tile formats it into the
     * ready_with_problems_parameters snackbar.
     */
    private int diagnosticsErrorCode = -1;

    /**
     * Request code the profile picture picker is started with; onActivityResult handles a result
     * only when the code matches.
     */
    private int pictureRequestCode = 1;
    private ImageButton displayBleDebugButton;
    private RelativeLayout bleDebugContainer;
    private ImageButton closeBleDebugButton;
    /**
     * Built in onCreateView; its language is set once initialisation reports success, and
     * warmUpTimerReceiver uses it to speak the end of warm-up.
     */
    private TextToSpeech textToSpeech;
    private Locale locale;
    /**
     * Created once in onCreateView and shared: startCalibrationUpdate shows it, and the cloud
     * fetch, the token refresh, saveCalibrations and a delayed task posted by onDeviceReady each
     * dismiss it once their path ends.
     */
    private ProgressDialog calibrationProgressDialog;

    private Button turnLedsOnButton;
    private Button turnLedsOffButton;
    private Button getSpectrumButton;
    private Button startThermoButton;
    private Button writeLedsValuesButton;
    private Button readParamsValuesButton;
    private Button switchToHamamatsuButton;
    private Button switchTo280Button;
    private Button otaTestButton;
    /**
     * Running log of the BLE debug panel; appendBleMessage appends to it and clearMessages empties
     * it.
     */
    private TextView messagesView;
    private ScrollView bleScrollView;
    /**
     * Shown or hidden by setGoldLabelVisible from the gold status check or the stored preference;
     * it is also forced visible in demo mode.
     */
    private TextView goldStatusLabel;

    private GetAllCalibrationsQuery graphqlQuery;
    /**
     * The list from the last successful calibrations response; null until then. saveCalibrations
     * iterates this field rather than taking a parameter, so it must be set first.
     */
    private List<GetAllCalibrationsQuery.GetAllCalibrationsCalibration> calibrations = null;
    /**
     * Created in onCreateView; the status checks use it to parse JSON that the server sends as a
     * string inside another JSON value.
     */
    private Gson gson;

    /**
     * Maps a diagnostics status code to UI changes; it is called from diagnosticsStatusReceiver
     * and from onStart, which replays BLEDiagnosticsService.statusCode. Codes of 500 and above are
     * failures, -4 to -2 and 11 end the check-up in different ways, 0 to 9 are check-up steps and
     * 10 runs the full ready path. Any other code, including the -1 a receiver gets when the extra
     * is missing, only clears the error state.
     */
    private void handleDiagnosticsStatus(int status) {

        FileLogger.debug(instanceTag, "Received a diagnostics update: " + status);
        // Status codes from 500 on are diagnostics failures
        if (status >= 500) {

            // These two fields are what the main tile reads later, so a failure keeps blocking
            // analyses until a non-failure status arrives.
            diagnosticsErrorActive = true;
            diagnosticsErrorCode = status;

            ((HomeActivity)getActivity()).hideCheckUpProgress();
            // showReadyWithProblemsParams sets warmUpRemainingMillis to 0, so the main tile passes
            // the connection and warm-up checks and then stops at diagnosticsErrorActive to show
            // the code.
            showReadyWithProblemsParams(status);
            ((HomeActivity)getActivity()).showDiagnosticsError(status);
        }
        else {
            // Reached by every code below 500, so even a plain progress step clears an earlier
            // failure.
            diagnosticsErrorActive = false;
            diagnosticsErrorCode = -1;

            switch (status) {

                // Ready with problems: the check-up progress is hidden and showReadyWithProblems
                // marks the device as ready (0) and starts the report refresh.
                case -4:
                    ((HomeActivity)getActivity()).hideCheckUpProgress();
                    ((HomeActivity)getActivity()).onReadyWithProblems();
                    showReadyWithProblems();
                    break;

                // Not connected: the status label changes and HomeActivity is told;
                // warmUpRemainingMillis is left as it is here.
                case -3:

                    showStatusText(getResources().getString(R.string.not_connected_to_smart));
                    ((HomeActivity)getActivity()).hideCheckUpProgress();
                    ((HomeActivity)getActivity()).onDeviceNotConnected();
                    break;

                // Only hides the check-up progress; labels and state stay as they were.
                case -2:
                    ((HomeActivity)getActivity()).hideCheckUpProgress();
                    break;

                // Start of the check-up: the progress display is shown before any step messages
                // arrive.
                case 0:
                    ((HomeActivity)getActivity()).showCheckUpProgress();
                    break;

                // Steps 1 to 4 show the same "connected" progress message; only the later steps
                // change the wording.
                case 1:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_connected));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                case 2:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_connected));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                case 3:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_connected));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                case 4:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_connected));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                // Steps 5, 6 and 7 each set their own progress message while keeping the connected
                // label.
                case 5:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_firmware_version));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                case 6:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_dark));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                case 7:
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_turning_leds_on));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                // Warm-up is starting: progress is hidden, a snackbar is shown and the sample
                // names are reloaded off the UI thread.
                case 8:

                    ((HomeActivity)getActivity()).hideCheckUpProgress();

                    showStatusText(getResources().getString(R.string.connected_to_smart));

                    // Snackbar.make also accepts a duration in milliseconds besides the LENGTH_
                    // constants, so this snackbar stays for 10000 ms (10 s).
                    Snackbar startingWarmUpSnackbar = Snackbar.make(homePageContainer, R.string.device_check_up_starting_warmup, 10000);
                    View sb_view = startingWarmUpSnackbar.getView();
                    TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    startingWarmUpSnackbar.show();

                    // The database read runs on a plain thread so the receiver returns at once; it
                    // writes the static AppConstants.sampleNames, and on failure it only prints
                    // the stack trace and leaves the previous value.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            FileLogger.debug(instanceTag, "Retrieving previous sample names");
                            try {
                                AppConstants.sampleNames = database.getSampleNames();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            FileLogger.debug(instanceTag, "End of previous sample names retrieval");
                        }
                    }).start();

                    break;

                // Checking sources: in simplified mode the skip-warm-up button is hidden while
                // this step runs.
                case 9:
                    if (AppConstants.simplifiedMode)
                        skipWarmUpButton.setVisibility(View.GONE);
                    ((HomeActivity)getActivity()).showCheckUpProgress();
                    ((HomeActivity)getActivity()).setCheckUpProgressMessage(getString(R.string.device_check_up_checking_sources));
                    showStatusText(getResources().getString(R.string.connected_to_smart));
                    break;

                // Device ready: onDeviceReady handles the calibration check, the
                // unfinished-analysis check and finishStartup.
                case 10:
                    onDeviceReady();
                    break;

                // Only hides the check-up progress.
                case 11:

                    ((HomeActivity)getActivity()).hideCheckUpProgress();

                    break;

                // Unknown non-failure codes change nothing beyond the error reset done above.
                default:
                    break;

            }

        }
    }

    /**
     * Starts the color-only analysis. It reads the composer experiment whose method id is "color"
     * and goes on only when AppConstants reports its state as EXPERIMENT_METHOD_OK; any other
     * state returns with no message. Blocks that fail to parse give a JSON error toast and an
     * empty block map gives an empty-graph toast; otherwise ExecutorActivity is started with the
     * experiment in its extras. The method expects the database to hold a "color" composer
     * experiment.
     */
    private void startColorAnalysis() {

        final ComposerExperiment composer = database.getComposerExperimentByMethodId("color");
        String analysisType = AppConstants.getExperimentMethodState(composer.getmComposerExperiment());

        if (analysisType.equals(AppConstants.EXPERIMENT_METHOD_OK)) {
            final LinkedHashMap blocks = AppConstants.parseOrderedBlocks(composer.getmComposerExperiment());
            if (blocks == null) {
                // ERROR
                Toast.makeText(getActivity(), getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
            }
            else if (blocks.size() > 0) {

                // The progress dialog is shown on the UI thread in onPreExecute and dismissed in
                // onPostExecute; between them doInBackground reads the current session, builds the
                // extras and starts the activity.
                AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

                    private ProgressDialog progress;

                    @Override
                    protected void onPreExecute() {

                        progress = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                        progress.setMessage(getString(R.string.please_wait));
                        progress.setIndeterminate(true);
                        progress.setCancelable(false);
                        if (!progress.isShowing())
                            progress.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        Gson gson = new Gson();
                        // The block map is a LinkedHashMap, and Gson writes map entries in
                        // iteration order, so the JSON keeps the blocks in the order
                        // parseOrderedBlocks read them.
                        String orderedBlocksAndParams = gson.toJson(blocks);

                        // This is the experiment
                        Bundle extras = new Bundle();
                        // The caller has already checked that the session table is not empty, so
                        // the current session is expected to exist here.
                        extras.putLong("userId", database.getCurrentSession().getmUserId());
                        extras.putDouble("lat", 44.21212);
                        extras.putDouble("lgt", 10.321321);
                        extras.putString("subCategoryName", "TEST");
                        extras.putString("orderedBlocksAndParams", orderedBlocksAndParams);
                        extras.putString("experimentJson", composer.getmComposerExperiment());
                        extras.putInt("categoryId", (int) composer.getmExperimentTypeId());
                        extras.putString("experimentName", composer.getExperimentName());
                        extras.putLong("composerExperimentId", composer.getmId());
                        extras.putString("currentAnalysisTypes", composer.getCurrentAnalysisTypes());
                        extras.putString("experimentMethodId", composer.getExperimentMethodId());

                        // No QR code is scanned on this path, so the packaging fields are sent
                        // empty and the numerical analysis JSON starts as an empty object.
                        extras.putString("qrCodeContent", "");
                        extras.putString("bestBefore", "");
                        extras.putString("batch", "");
                        extras.putString("ref", "");
                        extras.putString("box", "");

                        extras.putString("numericalAnalysisJson", "{}");
                        extras.putString("analysisTitle", getString(R.string.color_analysis_name));

                        // A new analysis, not the resumption of an unfinished one; the unfinished
                        // ones are opened through openUnfinishedAnalysis and HomeActivity.
                        extras.putBoolean("isRecovering", false);

                        Intent intent = new Intent(getActivity(), ExecutorActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        progress.dismiss();
                    }
                }.execute();


            }
            else {
                Toast.makeText(getActivity(), getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
            }

        }

    }


    /** It stores the device, app and analysis info reports in the database (once, until the flag is reset) */
    private void refreshStoredSampleData() {

        // The flag is set before the task is built and is never cleared inside the task, so one
        // call inserts reports and later calls do nothing until resetRefreshFlag runs.
        if (!refreshInProgress) {

            refreshInProgress = true;

            // Inserts three reports in the background, in this order: device, usage and analysis.
            // An exception at any step skips the remaining inserts and is only printed.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Void doInBackground(Void... params) {


                    try {

                        String deviceInfo = AppConstants.buildDeviceInfo(getActivity());
                        database.insertReport(deviceInfo, AppConstants.DEVICE_REPORT);

                        // Creating app info report
                        String appInfo = AppConstants.buildAppInfo(getActivity(), AppConstants.appInfoSource);
                        database.insertReport(appInfo, AppConstants.USAGE_REPORT);

                        // Creating analysis report
                        String eventsDateTime = "";
                        float calibrationFactor = -1f;
                        float correctionFactor = -1f;
                        String laserMODE = "";
                        int qualityControlResult = -1;
                        // The analysis report is built with type "BEER", -1 for the numeric fields
                        // and empty strings for the text fields, so no real analysis values are
                        // required to create it.
                        String analysisInfo = AppConstants.buildExperimentInfo(getActivity(), AppConstants.analysisInfoSource, "BEER", qualityControlResult, laserMODE, calibrationFactor, correctionFactor, eventsDateTime, "", "", "", "", -1f);
                        database.insertReport(analysisInfo, AppConstants.ANALYSIS_REPORT);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                }
            };

            task.execute();

        }
    }


    /**
     * Asks whether to stop the warm-up timer. The dialog is built once and reused, and it is shown
     * only when not already showing, so repeated taps do not stack copies. Yes sends the local
     * broadcast "SKIP_WARMUP" to whichever receiver registered for it; Cancel only closes.
     * Cancelling from outside is turned off, so one of the two buttons must be pressed.
     */
    private void showStopWarmUpDialog() {

        if (stopWarmUpDialog == null) {

            stopWarmUpDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getActivity().getResources().getString(R.string.confirm_stop_warmup_timer))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // LocalBroadcastManager delivers this intent only to receivers
                                    // registered in this process; the dialog closes by itself
                                    // after the button click.
                                    Intent intent = new Intent("SKIP_WARMUP");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                    }).setCancelable(false).create();
        }

        if (!stopWarmUpDialog.isShowing())
            stopWarmUpDialog.show();

    }


    /**
     * The turn-off tap disables the button before its dialog opens so repeated taps cannot open
     * more dialogs; the dialog's Cancel turns it back on.
     */
    private void setTurnOffEnabled(boolean enabled) {

        turnOffButton.setEnabled(enabled);
    }


    /**
     * Sends the user's country to the microservice when NetworkCommUtils reports a connection.
     * Offline, the same JSON is kept in SharedPreferences under
     * country_updated_while_offline_shared_pref, and a newer offline call overwrites the older
     * value. The connection flag is read once, at call time.
     */
    final void updateUserCountry(final String userCountry) {

        // Reloads the user only when the cache was cleared by sign-out; both branches below read
        // the username from it.
        if (user == null)
            user = database.getCurrentUser();

        if (NetworkCommUtils.connected) {

            // Updating the user country on the backend
            AsyncTask<Void, Void, Void> checkUserCountryTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {


                }

                @Override
                protected Void doInBackground(Void... params) {

                    // Payload before encryption, e.g. {"username":"anna","userCountry":"IT"}; it
                    // is encrypted with NetworkCommUtils.encryptString and wrapped as {"uc":
                    // <cipher text>}.
                    JsonObject jUserCountry = new JsonObject();
                    jUserCountry.addProperty("username", user.getmUsername());
                    jUserCountry.addProperty("userCountry", userCountry);
                    String dataToSend = jUserCountry.toString();

                    try {

                        String payload = NetworkCommUtils.encryptString(dataToSend);

                        // Sending this encrypted info to the Microservice
                        String url = "http://ms.example:1343/uc";
                        URL object = new URL(url);

                        JsonObject jPayload = new JsonObject();
                        jPayload.addProperty("uc", payload);
                        String json = jPayload.toString();
                        byte[] out = json.getBytes(StandardCharsets.UTF_8);

                        // Connect and read timeouts come from two different NetworkCommUtils
                        // values: connectTimeout and setupTimeout.
                        HttpURLConnection con = (HttpURLConnection) object.openConnection();
                        con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                        con.setReadTimeout(NetworkCommUtils.setupTimeout);
                        con.setRequestMethod("POST");
                        con.setUseCaches(false);
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json");

                        String userCredentials = "LICENSES_API_USER:LICENSES_API_PASSWORD";
                        // A Basic Authorization header: the credential string is Base64 encoded
                        // and prefixed with "Basic ".
                        byte[] credentialsBytes = Base64.encodeBase64(userCredentials.getBytes());
                        String authString =  "Basic " + new String(credentialsBytes);
                        con.setRequestProperty("Authorization", authString);
                        con.getOutputStream().write(out);

                        // Asking for the response message sends the body written above and waits
                        // for the reply; the response code then comes from the same reply.
                        String message = con.getResponseMessage();
                        int code = con.getResponseCode();

                        // Only 200 counts as success; the body is read line by line with the line
                        // breaks dropped and is only logged, so nothing is stored on success.
                        if (code == 200) {

                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(con.getInputStream()));
                            StringBuffer sb = new StringBuffer();
                            String output;
                            while ((output = br.readLine()) != null) {
                                sb.append(output);
                            }
                            br.close();

                            FileLogger.debug(instanceTag, "TEST_LICENSES User country updated = " + sb.toString());

                        }
                        else {

                            FileLogger.error(instanceTag, "TEST_LICENSES ERROR updating user country = " + code + " " + message);

                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                        FileLogger.error(instanceTag, "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                }

            };

            checkUserCountryTask.execute();
        }
        else {

            // The offline copy is stored unencrypted, in the same JSON shape as the online payload
            // before encryption.
            JsonObject jUserCountry = new JsonObject();
            jUserCountry.addProperty("username", user.getmUsername());
            jUserCountry.addProperty("userCountry", userCountry);
            String dataToSend = jUserCountry.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.country_updated_while_offline_shared_pref), dataToSend);
            // commit writes synchronously, so the value is on disk when this method returns.
            editor.commit();

        }

    }


    /**
     * Runs the ready-device path. It is called for status 10 and from onStart when
     * AppConstants.calibrationCheckRequested is set. It may refresh calibrations, updates the
     * labels, schedules the turn-off button, checks for unfinished analyses and then calls
     * finishStartup. finishStartup runs even when the unfinished-analysis lookup throws.
     */
    private void onDeviceReady() {

        // Checking if it's time to download the updated calibration parameters
        long nowMillis = new Date().getTime();

        long lastCheckMillis = AppConstants.lastCalibrationCheckMillis;
        // The refresh runs only once the interval has fully passed: with the last check at T it
        // runs for a call at T + interval + 1 ms, but not at exactly T + interval.
        if (nowMillis > lastCheckMillis + AppConstants.CALIBRATION_CHECK_INTERVAL_MILLIS) {

            startCalibrationUpdate();

            // Let's close the calibration progress dialog in any case
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {

                        if (calibrationProgressDialog != null && calibrationProgressDialog.isShowing())
                            calibrationProgressDialog.dismiss();
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                        FileLogger.error(instanceTag, "An error occurred in dismissing the update calibrations ProgressDialog");
                    }

                }

            }, NetworkCommUtils.connectTimeout);

            // Updating last calibration check value
            AppConstants.lastCalibrationCheckMillis = nowMillis;
        }
        else {

            FileLogger.debug(instanceTag, "Not checking for calibration parameters updates since the minimum interval has not yet passed since the last check.");
        }


        if (AppConstants.simplifiedMode)
            skipWarmUpButton.setVisibility(View.GONE);

        showStatusText(getResources().getString(R.string.connected_to_smart));
        // -1 means no warm-up value or ready state has arrived yet; any other value makes the
        // turn-off button visible and enabled one second later.
        if (warmUpRemainingMillis != -1) {

            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    String rSSILabel = preferences.getString(getString(R.string.last_connected_board_answer_shared_pref), "");
                    setTurnOffVisible(true);
                }

            }, 1000);

        }

        try {

            // An empty list hides the check-up progress here; otherwise HomeActivity takes over
            // with its partial-analysis dialog, and the progress is left for it to handle.
            ArrayList<AnalysisHistoryRecordDescriptor> records = database.getUnfinishedResults();
            if (records.size() == 0) {

                FileLogger.debug(instanceTag, "No partial experiments have been found in the database");
                ((HomeActivity) getActivity()).hideCheckUpProgress();
            }
            else {

                FileLogger.debug(instanceTag, "A partial experiment has been found in the database");
                // At least one recovery process has been started or waits to be started
                ((HomeActivity) getActivity()).showPartialAnalysisDialog(records);
            }

        }
        catch(Exception e) {
            ((HomeActivity) getActivity()).hideCheckUpProgress();
        }

        // Runs on every path through this method, after the unfinished-analysis check.
        finishStartup();
    }


    /**
     * This method check whether the {@link SyncDbBackupWithMicroserviceService2} service is running.
     * If it is, nothing happens. If it's not, it runs the {@link SyncDbBackupWithMicroserviceService2}
     * service.
     */
    private void startDbBackupIfNeeded() {

        // Called on each online broadcast; the running-service check stops a second copy from
        // being started. onResume starts the same service without this check.
        if (!AppConstants.isServiceRunning(getActivity(), SyncDbBackupWithMicroserviceService2.class)) {

            FileLogger.debug(instanceTag, "TEST_DB_BACKUP_ON_MICROSERVICE : HomeFragment is starting service SyncDbBackupWithMicroserviceService");

            FileLogger.debug(instanceTag, "TEST_DB_BACKUP_ON_MICROSERVICE : setting color 6");
            AppConstants.startDbBackupService(user, getActivity().getApplicationContext());
        }
    }


    /**
     * Posts to the UI thread because checkGoldStatus calls it from a background thread. GONE,
     * rather than INVISIBLE, lets the label's space collapse.
     */
    private void setGoldLabelVisible(final boolean visible) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                if (visible)
                    goldStatusLabel.setVisibility(View.VISIBLE);
                else
                    goldStatusLabel.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Shows the shared calibration dialog in onPreExecute on the UI thread, then in the background
     * either starts the cloud fetch (online) or posts a dismiss and a "not online" toast
     * (offline). Errors thrown while creating or starting the task fall to the outer catch, which
     * also closes the dialog.
     */
    private void startCalibrationUpdate() {

        try {

            AsyncTask<Void, Void, Void> task;

            task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                    if (!calibrationProgressDialog.isShowing())
                        calibrationProgressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params) {

                    // The connection flag is read when doInBackground runs, not when
                    // startCalibrationUpdate was called.
                    if (NetworkCommUtils.connected) {

                        // Fetching calibration parameters from the cloud
                        try {

                            // This only builds the client and enqueues the Apollo call; the result
                            // arrives later in its callbacks, so this catch sees only errors
                            // raised while setting the call up.
                            fetchCalibrationsFromCloud(calibrationProgressDialog);
                        }
                        catch (Exception e) {

                            if (calibrationProgressDialog.isShowing()) {
                                try {
                                    FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 8");
                                    calibrationProgressDialog.dismiss();
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                            e.printStackTrace();
                        }
                    }
                    else {

                        FileLogger.error(instanceTag, "The device is not connected to the internet");
                        // The dismiss and the toast are both posted to the main looper, since the
                        // toast and the dialog belong to the UI thread and this code runs in
                        // doInBackground.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                if (calibrationProgressDialog.isShowing()) {

                                    try {
                                        FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 9");
                                        calibrationProgressDialog.dismiss();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                Toast.makeText(getActivity().getApplicationContext(), R.string.calibration_check_error_device_not_online, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                }
            };

            task.execute();

        }
        catch (Exception e) {

            e.printStackTrace();
            if (calibrationProgressDialog.isShowing()) {
                try {
                    FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 11");
                    calibrationProgressDialog.dismiss();
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    }


    /**
     * Fetches every calibration from the GraphQL endpoint. Each request gets a Bearer token from
     * the current session. The callbacks cover four cases: data with calibrations is saved, data
     * with no calibrations only closes the dialog, a response with no data is treated as an
     * expired token and sent to refreshAuthToken, and a failure closes the dialog and also
     * refreshes the token when the HTTP code is 401. A new OkHttp client and ApolloClient are
     * built on every call.
     */
    private void fetchCalibrationsFromCloud(final ProgressDialog dialog) {

        // The session is read once, so this client keeps the same token; after refreshAuthToken
        // stores a new token it calls this method again, which reads the session afresh.
        final Session session = database.getCurrentSession();

        // Connect, read and write timeouts all use NetworkCommUtils.connectTimeout, in
        // milliseconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS);
        // Every request is rebuilt with a JSON content type and the Bearer header; header()
        // replaces any header of the same name, and method() keeps the original verb and body.
        builder.addInterceptor(new Interceptor() {

            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {

                Request originalRequest = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .header("Content-Type", "application/json; charset=UTF-8")
                        .header("Authorization", "Bearer " + session.getToken());

                Request newRequest = requestBuilder
                        .method(originalRequest.method(), originalRequest.body()).build();

                return chain.proceed(newRequest);
            }
        });

        graphqlQuery = GetAllCalibrationsQuery.builder().build();

        ApolloClient.builder().serverUrl("http://api.example/graphql/")
                .okHttpClient(builder.build()).build().query(graphqlQuery).enqueue(new ApolloCall.Callback<GetAllCalibrationsQuery.GetAllCalibrationsData>() {

            @Override
            public void onFailure(ApolloException e) {

                FileLogger.error("HomeFragment", "ERROR: " + e.getMessage());

                // The dismissal is posted to the main looper rather than done on the callback
                // thread.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (dialog.isShowing()) {
                            try {
                                FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 13");
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Check if the exception happened due to the access token expiration
                try {

                    // Only an HTTP 401 starts a token refresh; network errors and other status
                    // codes only close the dialog. refreshAuthToken shows the dialog again before
                    // it retries.
                    if (e instanceof ApolloHttpException && ((ApolloHttpException) e).code() == 401) {

                        // Session has expired, refreshing the token
                        refreshAuthToken(dialog);
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Response<GetAllCalibrationsQuery.GetAllCalibrationsData> response) {

                if (response != null) {

                    if (response.data() != null) {

                        // Kept in the field that saveCalibrations reads; the database writes then
                        // run on the callback thread, not the UI thread.
                        calibrations = response.data().calibrations();
                        if (calibrations != null) {

                            // Update the calibration parameters
                            saveCalibrations(dialog);

                        }
                        else {

                            Log.e("HomeFragment", "ERROR: no calibration available");

                            // close the dialog
                            if (dialog.isShowing()) {

                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else {

                        // A response with no data is handled as an expired token: the dialog
                        // closes, then refreshAuthToken shows it again and retries the fetch with
                        // a new token.
                        FileLogger.error(instanceTag, "ERROR: empty body response, token has expired");

                        if (dialog.isShowing()) {
                            try {
                                FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 6");
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Session has expired, refreshing the token
                        refreshAuthToken(dialog);
                    }
                }
                else {

                    FileLogger.error(instanceTag, "ERROR: empty response");

                    if (dialog.isShowing()) {
                        try {
                            FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 12");
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /** This method launches a request to the Backend to get the user is Gold status */
    private void checkGoldStatus() {

        // Checks the gold status. The encrypted username is sent to the microservice gold
        // endpoint. On 200 the reply is decrypted and expected in the shape
        // [{"vip_status":"{\"vip\":[{\"kind\":\"GOLD\",\"active\":\"true\",\"date\":...}]}"}]. The
        // result is broadcast as IS_GOLD_IS_ACTIVE_STATUS, saved in is_gold_enabled_shared_pref
        // and shown on the gold label. The user's country is then fetched for both 200 and non-200
        // replies, but not when an exception stops the task first.
        AsyncTask<Void, Void, Void> checkGoldStatusTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {

                JsonObject jUser = new JsonObject();
                jUser.addProperty("username", user.getmUsername());

                // In the first place, encrypting username
                String dataToSend = jUser.toString();

                try {

                    // The username JSON is encrypted and wrapped as {"u": <cipher text>}, the same
                    // wrapping the smart-ring check uses.
                    String payload = NetworkCommUtils.encryptString(dataToSend);

                    // Sending this encrypted info to the Microservice
                    String url = "http://ms.example:1343/gvs";
                    URL object = new URL(url);

                    JsonObject jPayload = new JsonObject();
                    jPayload.addProperty("u", payload);
                    String json = jPayload.toString();
                    byte[] out = json.getBytes(StandardCharsets.UTF_8);

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");

                    String userCredentials = "LICENSES_API_USER:LICENSES_API_PASSWORD";
                    byte[] credentialsBytes = Base64.encodeBase64(userCredentials.getBytes());
                    String authString =  "Basic " + new String(credentialsBytes);
                    con.setRequestProperty("Authorization", authString);
                    con.getOutputStream().write(out);

                    String message = con.getResponseMessage();
                    final int code = con.getResponseCode();

                    if (code == 200) {

                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        br.close();

                        // The whole reply body is encrypted text; it is joined without line breaks
                        // before being decrypted, then parsed as a JSON array.
                        String payloadDecrypted = NetworkCommUtils.decryptString(sb.toString());

                        FileLogger.debug(instanceTag, "TEST_IS_GOLD Is Gold status = " + payloadDecrypted);

                        JsonParser parser = new JsonParser();
                        JsonArray arrayObj = parser.parse(payloadDecrypted).getAsJsonArray();
                        // Only the first array element is read; an empty array throws and ends in
                        // the generic catch below, and the saved status stays unchanged.
                        JsonObject objUserVIPStatus = arrayObj.get(0).getAsJsonObject();
                        String userVIPStatusString = objUserVIPStatus.get("vip_status").getAsString();

                        // vip_status holds JSON as a string, so it needs a second parse before its
                        // "vip" array can be read.
                        JsonObject objUserVIPStatus2 = gson.fromJson(userVIPStatusString, JsonObject.class);
                        JsonArray vipArray = objUserVIPStatus2.get("vip").getAsJsonArray();

                        boolean isGoldIsActive = false;
                        // The loop stops at the first entry whose kind is GOLD, ignoring case;
                        // entries of other kinds are only logged, and with no GOLD entry the
                        // result stays false.
                        for (int i = 0; i < vipArray.size(); i++) {

                            JsonObject vipObject = vipArray.get(i).getAsJsonObject();
                            JsonPrimitive kindPrimitive = vipObject.getAsJsonPrimitive("kind");
                            String kind = kindPrimitive.getAsString();

                            // Retrieving the active status
                            JsonPrimitive activePrimitive = vipObject.getAsJsonPrimitive("active");
                            String isActiveString = activePrimitive.getAsString();

                            // Retrieving the date
                            long calendarDateUnix_seconds = vipObject.getAsJsonPrimitive("date").getAsLong();

                            FileLogger.debug(instanceTag, "TEST_IS_GOLD kind = " + kind + " ; active = " + isActiveString + " ; date = " + calendarDateUnix_seconds);

                            // Checking if the kind is GOLD
                            if (kind.equalsIgnoreCase("GOLD")) {

                                // Boolean.parseBoolean is true only for "true" in any letter case:
                                // "TRUE" gives true, while "1" or "yes" give false.
                                isGoldIsActive = Boolean.parseBoolean(isActiveString);
                                if (isGoldIsActive) {

                                    if (isGoldIsActive) {

                                        String endUserCalendarDate = null;

                                        // Converting the date to a calendar date
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                        endUserCalendarDate = sdf.format(calendarDateUnix_seconds);

                                        // Getting the current year
                                        Calendar cal = Calendar.getInstance();
                                        Date currentDate = new Date();
                                        cal.setTime(currentDate);
                                        int currentYear = cal.get(Calendar.YEAR);

                                        cal.setTime(sdf.parse(endUserCalendarDate));
                                        int expirationYear = cal.get(Calendar.YEAR);
                                        int elapsedYears = currentYear - expirationYear;

                                        // Adding elapsedYears to the expiration year
                                        cal.add(Calendar.YEAR, elapsedYears);

                                        // Checking if the resulting date has elapsed or not
                                        if (cal.getTime().compareTo(currentDate) < 0) {

                                            // The date is in the past, we need to add one more year
                                            cal.add(Calendar.YEAR, 1);
                                        }

                                        // This is the expiration date
                                        String expirationDate = sdf.format(cal.getTime());

                                    }
                                }

                                break;
                            }
                        }

                        FileLogger.debug(instanceTag, "TEST_IS_GOLD Is Gold status: " + isGoldIsActive);

                        // Local receivers get the result as the IS_GOLD_IS_ACTIVE boolean extra;
                        // the application context is used to reach the LocalBroadcastManager.
                        Intent isGoldIsActiveStatusIntent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                        isGoldIsActiveStatusIntent.putExtra("IS_GOLD_IS_ACTIVE", isGoldIsActive);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(isGoldIsActiveStatusIntent);

                        // Saving this status
                        SharedPreferences.Editor editor = preferences.edit();
                        // Saved so onResume can show the label from this value when offline.
                        editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), isGoldIsActive);
                        editor.commit();

                        if (isGoldIsActive) {

                            // Displaying the GOLD label
                            setGoldLabelVisible(true);
                        }
                        else {

                            // Hiding the GOLD label
                            setGoldLabelVisible(false);
                        }

                    }
                    else {

                        // On a non-200 reply nothing is stored and the label keeps its state; the
                        // message is logged on the UI thread, with the generic R.string.error text
                        // used for a 422.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                final String errorMessage = code == 422 ? getString(R.string.error) : message;
                                FileLogger.error(instanceTag, "TEST_IS_GOLD ERROR retrieving the user is gold status: " + code + " : " + errorMessage);
                            }
                        });
                    }

                    // Retrieving the country of the user and storing it (if it has changed)
                    final String country = AppConstants.fetchCountry(user.getmUsername());
                    if (!"".equals(country)) {

                        if (!user.getCountry().equals(country)) {

                            // Updating it
                            user.setCountry(country);
                            database.updateUser(user, database.getCurrentSession().getmUserId());
                        }
                    }

                }
                catch (SocketTimeoutException e) {

                    e.printStackTrace();
                    FileLogger.error(instanceTag, "TEST_IS_GOLD ERROR Socket timeout: " + e.getMessage());
                }
                catch (Exception e) {

                    e.printStackTrace();
                    FileLogger.error(instanceTag, "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }

        };

        checkGoldStatusTask.execute();
    }

    /** This method launches a request to the Backend to get the user's licenses status */
    private void checkUserLicenses(String userName) {

        // Checks the user's licenses. The query from AppConstants.buildLicensesRequest is
        // encrypted, wrapped as {"l": ...} and posted to the license endpoint. A 200 reply is
        // decrypted into an object with availableLicenses and missingLicenses arrays. Each list is
        // filtered to the kinds "all" and "beer" and saved as a small JSON string with a
        // last_check timestamp. onPostExecute then starts checkSmartRingStatus whether this check
        // succeeded or not.
        AsyncTask<Void, Void, Void> checkUserLicensesTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {

                String query = AppConstants.buildLicensesRequest(userName);

                try {

                    // Encrypting the query
                    String payload = NetworkCommUtils.encryptString(query);
                    JsonObject jPayload = new JsonObject();
                    jPayload.addProperty("l", payload);
                    String json = jPayload.toString();
                    byte[] out = json.getBytes(StandardCharsets.UTF_8);

                    // Sending this encrypted query to the Microservice
                    String url = "http://ms.example:1343/lb";
                    URL object = new URL(url);

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");

                    String userCredentials = "LICENSES_API_USER:LICENSES_API_PASSWORD";
                    byte[] credentialsBytes = Base64.encodeBase64(userCredentials.getBytes());
                    String authString =  "Basic " + new String(credentialsBytes);
                    con.setRequestProperty("Authorization", authString);
                    con.getOutputStream().write(out);

                    String message = con.getResponseMessage();
                    final int code = con.getResponseCode();

                    if (code == 200) {

                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        br.close();

                        String payloadDecrypted = NetworkCommUtils.decryptString(sb.toString());
                        FileLogger.debug(instanceTag, "TEST_LICENSES User licenses = " + payloadDecrypted);

                        JsonParser parser = new JsonParser();
                        // Both arrays must be present: a missing key makes get() return null and
                        // the call on it throws, which ends in the generic catch with nothing
                        // saved.
                        JsonObject objAllLicenses = parser.parse(payloadDecrypted).getAsJsonObject();

                        JsonArray allLicensesOfTypeBeerAvailableArray = objAllLicenses.get("availableLicenses").getAsJsonArray();
                        JsonArray allLicensesOfTypeBeerMissingArray = objAllLicenses.get("missingLicenses").getAsJsonArray();

                        HashMap<String, String> availableLicenses = new HashMap<>();
                        HashMap<String, String> missingLicenses = new HashMap<>();

                        String availableLicensesString = "";
                        for (int i = 0; i < allLicensesOfTypeBeerAvailableArray.size(); i++) {

                            JsonObject jLicense = allLicensesOfTypeBeerAvailableArray.get(i).getAsJsonObject();
                            JsonPrimitive idPrimitive = jLicense.getAsJsonPrimitive("license_id");
                            String licenseId = idPrimitive.getAsString();

                            String licenseName = jLicense.getAsJsonPrimitive("license_name").getAsString();
                            String licenseKind = jLicense.getAsJsonPrimitive("license_kind").getAsString();

                            // The kind match ignores case: "all", "Beer" and "BEER" are kept, any
                            // other kind is skipped.
                            if ("all".equalsIgnoreCase(licenseKind) || "beer".equalsIgnoreCase(licenseKind)) {

                                // Ids are gathered with a trailing comma; for ids 3 and 7 this
                                // gives "3,7," before trimming.
                                availableLicensesString = availableLicensesString + licenseId + ",";
                                availableLicenses.put(licenseId, licenseName);
                            }
                        }

                        String missingLicensesString = "";
                        for (int i = 0; i < allLicensesOfTypeBeerMissingArray.size(); i++) {

                            JsonObject jLicense = allLicensesOfTypeBeerMissingArray.get(i).getAsJsonObject();
                            JsonPrimitive idPrimitive = jLicense.getAsJsonPrimitive("license_id");
                            String licenseId = idPrimitive.getAsString();

                            String licenseName = jLicense.getAsJsonPrimitive("license_name").getAsString();
                            String licenseKind = jLicense.getAsJsonPrimitive("license_kind").getAsString();

                            if ("all".equalsIgnoreCase(licenseKind) || "beer".equalsIgnoreCase(licenseKind)) {

                                missingLicensesString = missingLicensesString + licenseId + ",";
                                missingLicenses.put(licenseId, licenseName);
                            }
                        }

                        // Removing last comma from the string
                        if (!"".equals(availableLicensesString)) {

                            // Drops the trailing comma, so "3,7," becomes "3,7"; an empty list
                            // stays "".
                            availableLicensesString = availableLicensesString.substring(0, availableLicensesString.length() - 1);
                        }

                        if (!"".equals(missingLicensesString)) {

                            missingLicensesString = missingLicensesString.substring(0, missingLicensesString.length() - 1);
                        }

                        FileLogger.debug(instanceTag, "TEST_LICENSES User has licenses " + availableLicensesString);
                        FileLogger.debug(instanceTag, "TEST_LICENSES User misses licenses " + missingLicensesString);

                        // Saving this status
                        SharedPreferences.Editor editor = preferences.edit();
                        // Stored as text such as {"last_check":"<millis>", "licenses":"3,7"}; each
                        // value gets its own System.currentTimeMillis() call.
                        editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicensesString + "\"}");
                        editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesString + "\"}");
                        editor.commit();

                    }
                    else {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                final String errorMessage = code == 422 ? getString(R.string.error) : message;

                                FileLogger.error(instanceTag, "TEST_LICENSES ERROR retrieving the user licenses: " + code + " : " + errorMessage);
                            }
                        });
                    }
                }
                catch (SocketTimeoutException e) {

                    e.printStackTrace();
                    FileLogger.error(instanceTag, "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
                }
                catch (Exception e) {

                    e.printStackTrace();
                    FileLogger.error(instanceTag, "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // onPostExecute runs on the UI thread after doInBackground has finished, so the
                // smart-ring check always follows the license attempt, whatever its outcome.
                checkSmartRingStatus();
            }

        };

        checkUserLicensesTask.execute();
    }


    private void checkSmartRingStatus() {

        // Checks the smart-ring service in the same way as the gold check, but against the
        // smart-ring endpoint. The decrypted reply's first element holds smart_ring_status, a JSON
        // string with a "smart_ring" array, and the first entry whose kind is WINE decides the
        // result. The result is broadcast as SMART_RING_IS_ACTIVE_STATUS and saved in
        // smart_ring_enabled_shared_pref. Unlike the gold check, no label changes and the country
        // is not fetched.
        AsyncTask<Void, Void, Void> checkSmartRingStatusTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {

                JsonObject jUser = new JsonObject();
                jUser.addProperty("username", user.getmUsername());

                // In the first place, encrypting username
                String dataToSend = jUser.toString();

                try {

                    String payload = NetworkCommUtils.encryptString(dataToSend);

                    // Sending this encrypted info to the Microservice
                    String url = "http://ms.example:1343/gsr";
                    URL object = new URL(url);

                    JsonObject jPayload = new JsonObject();
                    jPayload.addProperty("u", payload);
                    String json = jPayload.toString();
                    byte[] out = json.getBytes(StandardCharsets.UTF_8);

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    con.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");

                    String userCredentials = "LICENSES_API_USER:LICENSES_API_PASSWORD";
                    byte[] credentialsBytes = Base64.encodeBase64(userCredentials.getBytes());
                    String authString =  "Basic " + new String(credentialsBytes);
                    con.setRequestProperty("Authorization", authString);
                    con.getOutputStream().write(out);

                    String message = con.getResponseMessage();
                    final int code = con.getResponseCode();

                    if (code == 200) {

                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        br.close();

                        String payloadDecrypted = NetworkCommUtils.decryptString(sb.toString());

                        FileLogger.debug(instanceTag, "TEST_SMART_RING Smart ring service status = " + payloadDecrypted);

                        JsonParser parser = new JsonParser();
                        JsonArray arrayObj = parser.parse(payloadDecrypted).getAsJsonArray();
                        JsonObject objUserVIPStatus = arrayObj.get(0).getAsJsonObject();
                        String userSmartRingStatusString = objUserVIPStatus.get("smart_ring_status").getAsString();

                        // smart_ring_status is JSON held in a string, so it is parsed again with
                        // gson.
                        JsonObject objUserSmartRingStatus = gson.fromJson(userSmartRingStatusString, JsonObject.class);
                        JsonArray smartRingArray = objUserSmartRingStatus.get("smart_ring").getAsJsonArray();

                        boolean smartRingIsActive = false;
                        // Only the first entry whose kind is WINE, ignoring case, is used; with
                        // none, the status stays false.
                        for (int i = 0; i < smartRingArray.size(); i++) {

                            JsonObject smartRingObject = smartRingArray.get(i).getAsJsonObject();
                            JsonPrimitive kindPrimitive = smartRingObject.getAsJsonPrimitive("kind");
                            String kind = kindPrimitive.getAsString();

                            // Retrieving the active status
                            JsonPrimitive activePrimitive = smartRingObject.getAsJsonPrimitive("active");
                            String isActiveString = activePrimitive.getAsString();

                            // Retrieving the date
                            long calendarDateUnix_seconds = smartRingObject.getAsJsonPrimitive("date").getAsLong();

                            FileLogger.debug(instanceTag, "TEST_SMART_RING kind = " + kind + " ; active = " + isActiveString + " ; date = " + calendarDateUnix_seconds);

                            // Checking the kind
                            if (kind.equalsIgnoreCase("WINE")) {

                                // parseBoolean gives true only for "true" in any case, so an
                                // "active" of "1" counts as inactive.
                                smartRingIsActive = Boolean.parseBoolean(isActiveString);
                                if (smartRingIsActive) {

                                    if (smartRingIsActive) {

                                        String endUserCalendarDate = null;

                                        // Converting the date to a calendar date
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                        endUserCalendarDate = sdf.format(calendarDateUnix_seconds);

                                        // Getting the current year
                                        Calendar cal = Calendar.getInstance();
                                        Date currentDate = new Date();
                                        cal.setTime(currentDate);
                                        int currentYear = cal.get(Calendar.YEAR);

                                        cal.setTime(sdf.parse(endUserCalendarDate));
                                        int expirationYear = cal.get(Calendar.YEAR);
                                        int elapsedYears = currentYear - expirationYear;

                                        // Adding elapsedYears to the expiration year
                                        cal.add(Calendar.YEAR, elapsedYears);

                                        // Checking if the resulting date has elapsed or not
                                        if (cal.getTime().compareTo(currentDate) < 0) {

                                            // The date is in the past, we need to add one more year
                                            cal.add(Calendar.YEAR, 1);
                                        }

                                        // This is the expiration date
                                        String expirationDate = sdf.format(cal.getTime());

                                    }
                                }

                                break;
                            }
                        }

                        FileLogger.debug(instanceTag, "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): " + smartRingIsActive);

                        // The intent action and extra are SMART_RING_IS_ACTIVE_STATUS and
                        // SMART_RING_IS_ACTIVE; only the local variable name refers to gold.
                        Intent isGoldIsActiveStatusIntent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                        isGoldIsActiveStatusIntent.putExtra("SMART_RING_IS_ACTIVE", smartRingIsActive);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(isGoldIsActiveStatusIntent);

                        // Saving this status
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), smartRingIsActive);
                        editor.commit();

                    }
                    else {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                final String errorMessage = code == 422 ? getString(R.string.error) : message;
                                FileLogger.error(instanceTag, "TEST_SMART_RING ERROR retrieving the user smart ring status: " + code + " : " + errorMessage);
                            }
                        });
                    }

                }
                catch (SocketTimeoutException e) {

                    e.printStackTrace();
                    FileLogger.error(instanceTag, "TEST_SMART_RING ERROR Socket timeout: " + e.getMessage());
                }
                catch (Exception e) {

                    e.printStackTrace();
                    FileLogger.error(instanceTag, "TEST_SMART_RING ERROR retrieving the user smart ring status: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {


            }

        };

        checkSmartRingStatusTask.execute();
    }


    /**
     * Gets a new OAuth token with the stored username and password (grant_type "password",
     * client_id "app") and saves it on the current session; on success it calls
     * fetchCalibrationsFromCloud again with the same dialog. The dialog is shown again first, on
     * the UI thread, because the caller has just dismissed it.
     */
    private void refreshAuthToken(final ProgressDialog dialog) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                if (!dialog.isShowing())
                    dialog.show();
            }
        });

        AsyncTask<Void, Void, Void> refresh = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {


            }

            @Override
            protected Void doInBackground(Void... params) {

                final Session session = database.getCurrentSession();

                Log.d("HomeFragment", "Getting a new token...");

                // Reloads the user only if sign-out cleared the cache; the password sent below is
                // the one stored for that user.
                if (user == null)
                    user = database.getCurrentUser();

                JsonObject jUser = new JsonObject();
                jUser.addProperty("username", user.getmUsername());

                String filteredPassword = user.getmPassword();
                jUser.addProperty("password", filteredPassword);
                jUser.addProperty("grant_type", "password");
                jUser.addProperty("client_id", "app");

                try {

                    String url = "http://auth.example/oauth";
                    URL object = new URL(url);

                    String json = jUser.toString();
                    byte[] out = json.getBytes(StandardCharsets.UTF_8);

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    // Unlike the other requests, the connect timeout here is a fixed 5000 ms; the
                    // read timeout still comes from NetworkCommUtils.setupTimeout.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(NetworkCommUtils.setupTimeout);
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestMethod("POST");

                    // The body is written and the stream closed; the first getResponseCode call
                    // then sends the request, and later calls return the same cached code.
                    OutputStream os = con.getOutputStream();
                    os.write(out);
                    os.close();


                    Log.d("HomeFragment", "conn.getResponseCode() = " + con.getResponseCode());

                    // Any code of 400 or more ends the attempt without reading the body or saving
                    // a token.
                    if (con.getResponseCode() >= 400) {

                        Log.e("HomeFragment", "ERROR: wrong data");

                        con.disconnect();

                        Log.e("HomeFragment", "ERROR: wrong data");
                        return null;
                    }

                    InputStream responseStream = con.getInputStream();
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuffer response = new StringBuffer();


                    String line;
                    // Lines are joined with '\r' between them; the JSON parser treats that as
                    // whitespace. An empty body leaves the text empty, which is checked next.
                    while ((line = responseReader.readLine()) != null) {

                        response.append(line);
                        response.append('\r');
                    }

                    responseReader.close();

                    con.disconnect();


                    String resultJson = response.toString();
                    if ("".equals(resultJson)) {

                        Log.e("HomeFragment", "ERROR: empty response");
                        return null;
                    }
                    else {

                        Log.d("HomeFragment", "Token response received");
                    }

                    JsonObject tokenData = new JsonParser().parse(resultJson).getAsJsonObject();
                    if (tokenData == null)
                        return null;

                    try {

                        String access_token = tokenData.get("access_token").getAsString();
                        // expires_in is read as text and then parsed, so a JSON number 3600 and a
                        // string "3600" both give 3600; "3600.5" would throw and skip the save.
                        int expires_in = Integer.parseInt(tokenData.get("expires_in").getAsString());
                        String token_type = tokenData.get("token_type").getAsString();
                        // scope is optional: when it is missing, get() returns null, the call on
                        // it throws inside the inner try, and the text "null" is kept.
                        String scope = "null";

                        try {

                            scope = tokenData.get("scope").getAsString();
                        }
                        catch (Exception e) {
                            // Ignore
                        }

                        // refresh_token is required; if it is missing, the exception skips both
                        // the save and the retry.
                        String refresh_token = tokenData.get("refresh_token").getAsString();

                        Log.d("HomeFragment", "New token received");

                        // Saved under the current session's id; the retry below reads that session
                        // again and so sends the new token.
                        database.updateSessionToken(session.getmId(), access_token, expires_in, token_type, scope, refresh_token);

                        // The retry runs on this background thread; if it also fails with a 401 or
                        // empty data, it comes back here for another refresh.
                        fetchCalibrationsFromCloud(dialog);

                    }
                    catch (Exception e) {

                        e.printStackTrace();
                        Log.e("HomeFragment", "ERROR: " + e.getMessage());
                    }


                }
                catch (UnknownHostException e) {

                    Log.e("HomeFragment", "ERROR: no connection");

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.e("HomeFragment", "ERROR: " + e.getMessage());

                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {


            }
        };

        refresh.execute();
    }


    /**
     * Saves each calibration from the cloud list. The first param is the version and the others
     * are joined with "_". Entries whose type is "undefined" or whose version is not above 0 are
     * skipped. An entry is inserted when its kit type has no local row, and replaces the local row
     * only when the cloud version is higher. The dialog is closed at the end. type is parsed with
     * Integer.parseInt, so it must be numeric text.
     */
    private void saveCalibrations(final ProgressDialog dialog) {

        int version = -1;
        String paramsList = "";
        CalibrationFunction calibration = null;

        for (GetAllCalibrationsQuery.GetAllCalibrationsCalibration c : calibrations) {

            FileLogger.debug(instanceTag, "- CALIBRATION:");
            FileLogger.debug(instanceTag, "----- id:" + c.id());
            FileLogger.debug(instanceTag, "----- kitType:" + c.kitType());
            FileLogger.debug(instanceTag, "----- type:" + c.type());

            List params1 = c.params();
            // Reset for each calibration so a version or list from the previous entry cannot carry
            // over.
            paramsList = "";
            version = -1;
            for (int i = 0; i < params1.size(); i++) {

                if (i == 0) {

                    // The first element must be a Double, since it is cast directly; e.g. params
                    // [3.0, 0.5, 1.2] give version 3 and the list "0.5_1.2" (for Double values).
                    version = ((Double)params1.get(i)).intValue();
                }
                else {

                    paramsList += params1.get(i);
                    // The separator goes only between values, so the list never ends with "_".
                    if (i < params1.size() - 1)
                        paramsList += "_";
                }

            }

            if (!"undefined".equals(c.type()) && version > 0) {

                FileLogger.debug(instanceTag, "----- params version = " + version + " ; paramsList = " + paramsList);

                // One local row per kit type: the cloud entry is matched to the database by
                // c.kitType().
                calibration = database.getCalibrationFunction(c.kitType());

                if (calibration == null) {

                    if (version > -1) {

                        FileLogger.debug(instanceTag, "----- Inserting in the database the calibration got from the cloud");
                        CalibrationFunction entry = new CalibrationFunction(c.kitType(), version, paramsList, Integer.parseInt(c.type()));
                        database.insertCalibrationFunction(entry);
                    }

                }
                else {

                    int calibrationLocalVersion = calibration.getVersion();

                    // e.g. local version 2 and cloud version 3 gives an update; equal versions, or
                    // a lower cloud version, leave the row as it is.
                    if (version > -1  && calibrationLocalVersion < version) {

                        FileLogger.debug(instanceTag, "----- Updating in the database the calibration since the one got from the cloud is more recent");
                        CalibrationFunction entry = new CalibrationFunction(c.kitType(), version, paramsList, Integer.parseInt(c.type()));
                        database.updateCalibrationFunction(entry);
                    }
                    else {

                        FileLogger.debug(instanceTag, "----- No need to update the calibration in the database (the calibration got from the cloud has version " + version + " and the one in the database has version " + calibrationLocalVersion + ")");
                    }
                }
            }
        }

        if (dialog.isShowing()) {
            try {
                FileLogger.debug(instanceTag, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 7");
                dialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Needs a signed-in session; HomeActivity.prepareToLeaveHome runs before the selection
     * activity starts, as on every other tile that leaves this screen.
     */
    private void openAnalysisSelection() {


        if (database.isSessionTableEmpty()) {

            Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
        }
        else {

            ((HomeActivity)getActivity()).prepareToLeaveHome();
            Intent intent = new Intent(getActivity(), SelectAnalysisBetweenListOrQRActivity.class);
            getActivity().startActivity(intent);
        }

    }


    /**
     * Sets the ready state (0) so the main tile gets as far as the diagnostics error check, writes
     * the error code into the title and hides the countdown.
     */
    public void showReadyWithProblemsParams(final int errorCode) {

        warmUpRemainingMillis = 0;
        warmUpTitleView.setText(getString(R.string.ready_with_problems_parameters, errorCode));
        warmUpTimeView.setVisibility(View.GONE);
    }


    /**
     * Redraws one row through the adapter, by its position in the list.
     */
    public void refreshDeviceRow(int position) {

        bleDevicesAdapter.notifyRowChanged(position);
    }


    /**
     * Adds a line to the BLE debug log. The characteristic address picks a readable label, and the
     * two temperature readings are reformatted. The message type picks the line format:
     * notifications and reads show the address, label and value, while any other type gives
     * "<type> successful<message>". After appending, the scroll view moves to the bottom.
     */
    public void appendBleMessage(final String messageType, final String address, String message) {

        String addressString;

        if (address.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC)) {

            addressString = "FW host";
        }
        else if (address.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC)) {

            addressString = "FW BLE";
        }
        else if (address.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC)) {

            addressString = "FW WiFi";
        }
        else if (address.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC)) {

            addressString = "FW Host";
        }
        else if (address.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_BATTERY)) {

            addressString = "Battery";
        }
        else if (address.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL)) {

            // Turns four digits into a decimal: "2534" becomes "25.34", and digits after the
            // fourth are dropped ("25341" also gives "25.34"); a value shorter than four
            // characters throws.
            message = message.substring(0, 2) + "." + message.substring(2, 4);
            addressString = "Temperature internal";
        }
        else if (address.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_HUMIDITY)) {

            addressString = "Humidity";
        }
        else if (address.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE)) {

            message = message.substring(0, 2) + "." + message.substring(2, 4);
            addressString = "Temperature core ";
        }
        else if (address.equals(BLEMessageDispatcherService.SSP_SERVICE_DATA_OUT_CHARACTERISTIC)) {

            addressString = "Service data out";
        }
        else {

            addressString = "";
        }


        String finalMessage;
        // messageDeliveredReceiver passes an empty address and message, so its calls reach the
        // last branch and print e.g. "\nread_parameters successful\n".
        if (messageType.equals("BLE_OPERATION_NOTIFY")) {

            finalMessage = "\nNotif. from char. " + address + " (" + addressString + ") : " + message + "\n";
        }
        else if (messageType.equals("BLE_OPERATION_READ")) {

            finalMessage = "\nRead char. " + address + " (" + addressString + ") : " + message + "\n";
        }
        else {

            finalMessage = "\n" + messageType + " successful" + message + "\n";
        }
        messagesView.append(finalMessage);

        // Delayed 200 ms so the scroll runs after the TextView has been laid out with the new
        // text; scrolling at once could stop short of the last line.
        bleScrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                bleScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 200);

    }


    /**
     * Shows the default icon only when signed out; the click listener is removed in both cases, so
     * the picture menu cannot open until loadProfilePicture sets it again.
     */
    public void resetProfilePicture() {

        if (database.isSessionTableEmpty()) {

            profilePictureView.setImageResource(R.drawable.ic_account_circle);
            profilePictureView.setOnClickListener(null);

        }

        profilePictureView.setOnClickListener(null);
    }


    /**
     * Lets refreshStoredSampleData insert a new set of reports on its next call.
     */
    public void resetRefreshFlag() {

        refreshInProgress = false;
    }



    /**
     * Back to the not-connected state (-1): the main tile and the open* methods show "not
     * connected" until a new warm-up value or ready state arrives.
     */
    public void resetWarmUpTimer() {

        warmUpRemainingMillis = -1;
    }


    /**
     * Ready state (0) without touching the countdown view's visibility; only the title changes.
     */
    public void setReadyState() {

        warmUpRemainingMillis = 0;
        showReadyText();
    }


    /**
     * The position is passed on to HomeActivity; the list itself scrolls to the top after 200 ms,
     * letting the adapter update first.
     */
    public void scrollDeviceListTo(int position) {

        ((HomeActivity)getActivity()).setSelectedDevicePosition(position);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                bleDevicesList.getLayoutManager().scrollToPosition(0);
            }
        }, 200);
    }


    /**
     * Loads the profile picture (skipped in demo mode). Signed out, it shows the default icon with
     * no menu. Signed in, it loads the image from the stored URI, shows it only if its JPEG size
     * is under AppConstants.MAX_PROFILE_PICTURE_BYTES, and falls back to the default icon when the
     * path is empty, the image is too big or loading fails. The menu listener is set on every
     * signed-in path.
     */
    public void loadProfilePicture() {

        if (!AppConstants.demoMode) {

            try {

                if (database.isSessionTableEmpty()) {

                    profilePictureView.setImageResource(R.drawable.ic_account_circle);
                    profilePictureView.setOnClickListener(null);

                } else {

                    String imageUriPath = database.getProfileImagePath();
                    if (!"".equals(imageUriPath)) {

                        Uri imageUri = Uri.parse(imageUriPath);
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

                            // Converting to .jpeg just to count the number of bytes composing it
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Compressing at quality 100 is done only to measure the size, so the
                            // limit applies to that JPEG's byte count and not to the file on disk.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            int bytes = stream.toByteArray().length;
                            // The check is strictly less than, so an image of exactly the maximum
                            // byte count is rejected.
                            if (bytes < AppConstants.MAX_PROFILE_PICTURE_BYTES) {

                                profilePictureView.setImageBitmap(bitmap);
                            } else {
                                profilePictureView.setImageResource(R.drawable.ic_account_circle);
                                Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            profilePictureView.setImageResource(R.drawable.ic_account_circle);
                        }
                    } else
                        profilePictureView.setImageResource(R.drawable.ic_account_circle);

                    profilePictureView.setOnClickListener(profilePictureClickListener);

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Opens the profile picture menu. With no stored path, Remove is hidden and Edit is titled
     * "select"; otherwise both are shown. Edit starts the image picker with pictureRequestCode and
     * onActivityResult handles the choice. Remove asks first, then clears the stored path and
     * shows the default icon.
     */
    private View.OnClickListener profilePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Create the ContextThemeWrapper with style
            final ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);

            // Create the PopupMenu
            PopupMenu popupMenu = new PopupMenu(wrapper, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    int itemId = menuItem.getItemId();
                    switch (itemId) {

                        case R.id.edit:

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            // The persistable-grant flag lets onActivityResult call
                            // takePersistableUriPermission, so the saved URI can still be opened
                            // after a restart.
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.setType("image/*");

                            // onActivityResult reads only intent.getData(), the single URI of the
                            // result.
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_profile_picture)), pictureRequestCode);
                            return true;

                        case R.id.remove:

                            AlertDialog.Builder removeProfilePictureDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                            removeProfilePictureDialog
                                    .setMessage(R.string.confirm_remove_profile_picture)
                                    .setPositiveButton(R.string.dialog_yes,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {

                                                    database.updateUserPicturePath("");
                                                    profilePictureView.setImageResource(R.drawable.ic_account_circle);
                                                }
                                            })
                                    .setNegativeButton(R.string.dialog_no,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Nothing to do, the dialog is dismissed automatically
                                                }
                            });

                            Dialog d = removeProfilePictureDialog.create();
                            d.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            d.show();
                            return true;

                        default:

                            break;

                    }

                    // Every menu item counts as handled, including ids this switch does not list.
                    return true;
                }
            });
            popupMenu.inflate(R.menu.profile_picture_popup_menu);

            MenuItem removeProfilePicture = popupMenu.getMenu().findItem(R.id.remove);
            MenuItem editProfilePicture = popupMenu.getMenu().findItem(R.id.edit);

            // An empty stored path means no picture; the same rule is used by loadProfilePicture.
            if (database.getProfileImagePath().equals("")) {

                removeProfilePicture.setVisible(false);
                editProfilePicture.setTitle(getString(R.string.select_profile_picture));

            }
            else {

                removeProfilePicture.setVisible(true);
                editProfilePicture.setTitle(getString(R.string.edit));
            }

            popupMenu.show();
        }
    };


    /**
     * Visibility and enabled state change together, so a visible turn-off button is always
     * tappable and a hidden one is always disabled.
     */
    public void setTurnOffVisible(boolean visible) {

        if (visible) {

            turnOffButton.setVisibility(View.VISIBLE);
            setTurnOffEnabled(true);
        }
        else {

            turnOffButton.setVisibility(View.GONE);
            setTurnOffEnabled(false);
        }
    }


    /**
     * Fragment.getString needs an attached context; if the fragment is detached, the exception is
     * caught and the title stays as it was.
     */
    public void showReadyText() {

        try {
            warmUpTitleView.setText(getString(R.string.ready));
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Sets the welcome texts from the session. Signed out, it clears the texts, drops the cached
     * user, empties the saved license lists and returns. Signed in, it reloads the user if needed,
     * starts the license check when online (which then runs the smart-ring check), shows the name,
     * tags Crashlytics and resets the predefined experiments; when the installed version code
     * differs from the saved one, it also refreshes calibrations and experiments. Any exception is
     * logged and ends the method.
     */
    public void showWelcomeMessage() {

        try {

            if (database.isSessionTableEmpty()) {

                welcomeTextView.setText(getResources().getString(R.string.not_logged_in));
                welcomeTitleView.setText("");
                // Signed out: the next user to sign in is read again below
                user = null;

                // Reset licenses info
                SharedPreferences.Editor editor = preferences.edit();
                // Empty license values stop the last user's licenses from applying to the next
                // one.
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "");
                editor.commit();

                return;
            }

            if (user == null)
                user = database.getCurrentUser();

            // Checking if the user owns valid licenses
            if (NetworkCommUtils.connected) {

                checkUserLicenses(user.getmUsername());
            }

            welcomeTextView.setText(user.getmFirstName() + " " + user.getmLastName());
            welcomeTitleView.setText(getString(R.string.welcome_user));

            try {

                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                String productSN = preferences.getString(getString(R.string.product_sn_shared_pref), "");
                // Crashlytics key smart_device holds the saved product serial, or a fixed text
                // when no device serial has been saved yet.
                if (!"".equals(productSN))
                    crashlytics.setCustomKey("smart_device", productSN);
                else
                    crashlytics.setCustomKey("smart_device", "Never connected to a S.A. device");

            }
            catch (Exception e) {

                e.printStackTrace();
            }


            try {

                FileLogger.debug(instanceTag, "Resetting predefined experiments...");
                // Runs on every signed-in call, not only after an upgrade.
                AppConstants.resetPredefinedExperiments(database);

                int newLatestAppVersionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

                // Reopens the same preference file as onCreateView, so later reads see the same
                // values.
                preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                int currentLatestAppVersionCode = preferences.getInt(getString(R.string.latest_app_version_code_shared_preferences_updated), 0);

                // e.g. saved 41 and installed 42: 42 is saved and both refreshes run once, and the
                // next call finds them equal and skips them; a first run reads the default 0 and
                // so also refreshes.
                if (currentLatestAppVersionCode != newLatestAppVersionCode) {

                    // The new code is saved before the refreshes, so if a refresh throws, the
                    // outer catch logs it and the refresh is not tried again on the next call.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.latest_app_version_code_shared_preferences_updated), newLatestAppVersionCode);
                    editor.commit();

                    AppConstants.refreshCalibrationsOnUpgrade(database, preferences, getActivity());

                    AppConstants.refreshExperimentsOnUpgrade(database, preferences, getActivity());

                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        catch (Exception e) {

            FileLogger.error(instanceTag, "An error occurred in setting the welcome message: " + e.getMessage());
        }
    }


    /**
     * Ready with problems: the device counts as ready (0), the countdown is hidden and the report
     * refresh is started.
     */
    public void showReadyWithProblems() {

        warmUpRemainingMillis = 0;
        warmUpTitleView.setText(getString(R.string.ready_with_problems));
        warmUpTimeView.setVisibility(View.GONE);

        refreshStoredSampleData();
    }


    /**
     * Confirms turning off the device. A null device comes from the top turn-off button, and its
     * Cancel re-enables that button. A device equal to HomeActivity's connected device comes from
     * a list row, and its Cancel re-enables that row's button. Any other device only shows a "not
     * connected" toast. Yes always goes to HomeActivity.turnOffDevice, and neither dialog can be
     * dismissed from outside.
     */
    public void confirmTurnOff(final BleDevicesAdapter.DeviceViewHolder deviceItem, BluetoothDevice device) {

        if (device == null) {

            // Disconnected
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setCancelable(false)
                    .setMessage(R.string.confirm_turnoff_device)
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    ((HomeActivity)getActivity()).turnOffDevice();
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    setTurnOffEnabled(true);
                                }
                            })
                    .create()
                    .show();
        }
        else if (device.equals(((HomeActivity)getActivity()).getConnectedDevice())) {

            // Connected
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setCancelable(false)
                    .setMessage(R.string.confirm_turnoff_device)
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    ((HomeActivity)getActivity()).turnOffDevice();
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    deviceItem.setTurnOffEnabled(true);
                                }
                            })
                    .create()
                    .show();

        } else {

            Toast.makeText(getContext(), R.string.not_connected_to_smart, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Resets to the not-connected state (-1) and shows the waiting text with the countdown hidden;
     * in simplified mode the skip button is hidden as well.
     */
    public void showWaitingForConnection() {

        resetWarmUpTimer();
        warmUpTitleView.setText(getString(R.string.waiting_for_connection_to_start_warmup_timer));
        warmUpTimeView.setVisibility(View.GONE);

        if (AppConstants.simplifiedMode)
            skipWarmUpButton.setVisibility(View.GONE);

    }


    /**
     * Handles a tap on a device row. A device other than the connected one is passed to
     * HomeActivity.connectToDevice (with false as the third argument). The connected device opens
     * a dialog offering a new diagnostics run, a disconnect behind a second confirmation, or
     * cancel; the list is then cleared, the row is marked connected, and the turn-off button is
     * shown when diagnostics are enabled.
     */
    public void connectToDevice(final BleDevicesAdapter.DeviceViewHolder deviceItem, final BluetoothDevice device) {

        // device must not be null, since equals is called on it; with no connected device the
        // comparison is false and a connection starts.
        if (!device.equals(((HomeActivity)getActivity()).getConnectedDevice())) {

            ((HomeActivity)getActivity()).connectToDevice(deviceItem, device, false);
        }
        else {

            connectDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setCancelable(false)
                    .setMessage(R.string.already_connected_to_ble_device)
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_perform_diagnostics_again),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    ((HomeActivity)getActivity()).startDiagnostics(true);
                                }
                            })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_disconnect),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                            .setCancelable(false)
                                            .setMessage(R.string.confirm_disconnect_from_ble_device)
                                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {

                                                            ((HomeActivity)getActivity()).disconnectFromDevice();

                                                        }
                                                    })
                                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // Do nothing
                                                        }
                                                    })
                                            .create()
                                            .show();
                                }
                            })
                    .setNeutralButton(getActivity().getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // The field gives this listener a reference to the dialog it
                                    // was created with.
                                    connectDialog.dismiss();
                                }})
                            .create();
                    connectDialog.show();

            clearDeviceList();

            deviceItem.setConnected(true);
            if (AppConstants.diagnosticsEnabled)
                setTurnOffVisible(true);
        }
    }

    /**
     * Replaces the whole list with a single device address.
     */
    public void showDiscoveredDevice(String address) {

        bleDevicesAdapter.clearItems();
        bleDevicesAdapter.addDeviceAddress(address);

    }

    /**
     * Asks for the user's country only when a session exists and the stored country is empty. The
     * dialog cannot be cancelled and its Cancel button is hidden, so OK, handled by
     * CountryPickerTouchListener, is the only way out. The user is read by the session's user id,
     * not from the cached field.
     */
    public void promptCountrySelection() {

        final Session session = database.getCurrentSession();
        // Nobody is signed in (the device may reconnect by itself): there is no user to ask.
        if (session == null) return;
        final User user = database.getUserById(session.getmUserId());

        String countryString = user.getCountry();

        if ("".equals(countryString)) {

            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.country_selector_dialog);
            dialog.setCancelable(false);

            final CountryCodePicker countryPicker = (CountryCodePicker) dialog.findViewById(R.id.ccp);
            countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {

                @Override
                public void onCountrySelected() {

                    // Changing the picker only logs the choice; the value is read when OK is
                    // pressed.
                    FileLogger.debug(instanceTag, "selectedCountryNameCode = " + countryPicker.getSelectedCountryNameCode()
                            + " ; selectedCountryName = " + countryPicker.getSelectedCountryName()
                            + " ; selectedCountryFlag = " + countryPicker.getSelectedCountryFlagResourceId());

                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.cancelButton);
            btnCancel.setVisibility(View.GONE);

            Button btnOK = (Button) dialog.findViewById(R.id.okButton);
            btnOK.setOnTouchListener(new CountryPickerTouchListener(this, countryPicker, user, session, dialog));

            dialog.show();
        }
    }


    /**
     * Empties the BLE debug log.
     */
    public void clearMessages() {

        messagesView.setText("");
    }


    /**
     * Ends the startup path. It tags Crashlytics with the product serial, turns diagnostics on,
     * sets the ready state (0) and the ready label. When diagnostics upload is enabled it starts
     * the report upload service (if online, reports are pending and the service is not already
     * running) and the report refresh. It then asks for the country if none is stored.
     */
    public void finishStartup() {


        try {

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String productSN = preferences.getString(getString(R.string.product_sn_shared_pref), "");
            if (!"".equals(productSN))
                crashlytics.setCustomKey("smart_device", productSN);
            else
                crashlytics.setCustomKey("smart_device", "Never connected to a S.A. device");

        }
        catch (Exception e) {

            e.printStackTrace();
        }

        // Set just before the check below, so at that point the condition depends only on
        // AppConstants.diagnosticsUploadEnabled.
        AppConstants.diagnosticsEnabled = true;
        // Ready state: from here the main tile opens an analysis unless diagnosticsErrorActive is
        // set.
        warmUpRemainingMillis = 0;
        warmUpTitleView.setText(getString(R.string.ready));
        warmUpTimeView.setVisibility(View.GONE);

        if (AppConstants.diagnosticsUploadEnabled && AppConstants.diagnosticsEnabled) {

            if (NetworkCommUtils.connected) {

                // Checking if there are existing reports or errors to be uploaded to the diagnostics backend service
                try {

                    // A non-null result is enough to start the upload; its contents are not
                    // checked here.
                    if (new MainDbDataSource(getActivity()).getReportsNotUploaded() != null) {

                        // Starting the UploadDiagnosticsAndErrorReportsToBackendService service
                        boolean uploadDiagnosticsAndErrorReportsToBackendServiceIsAlreadyRunning = AppConstants.isServiceRunning(getActivity(), UploadDiagnosticsAndErrorReportsToBackendService.class);
                        if (!uploadDiagnosticsAndErrorReportsToBackendServiceIsAlreadyRunning) {

                            try {
                                Intent intent = new Intent(getActivity(), UploadDiagnosticsAndErrorReportsToBackendService.class);
                                // Android may refuse to start a service while the app is in the
                                // background, throwing IllegalStateException; that case is only
                                // printed.
                                getActivity().startService(intent);
                            }
                            catch (IllegalStateException e) {

                                e.printStackTrace();
                            }
                        }

                    }
                    else {

                        FileLogger.debug(instanceTag, "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
                    }
                }
                catch (Exception e) {

                    e.printStackTrace();
                }

            }
            else {

                FileLogger.error(instanceTag, "DIAGNOSTICS: The device is not connected to the internet");
            }

            // Runs online or offline; refreshInProgress makes a second call a no-op until
            // resetRefreshFlag.
            refreshStoredSampleData();
        }

        // Prompting the user to select the country (if not already done)
        promptCountrySelection();
    }

    /**
     * notifyDataSetChanged redraws the whole list after the device is added.
     */
    public void addDevice(BluetoothDevice device) {

        bleDevicesAdapter.addDevice(device);
        bleDevicesAdapter.notifyDataSetChanged();
    }


    /**
     * Shows a notification text in a dialog posted to the UI thread. The prefix tells which path
     * called it: true from the broadcast receiver or onStart's pending message, false from the
     * fragment arguments. Both buttons only close the dialog.
     */
    public void showNotificationAlert(final String notificationMessage, final boolean fromNotification) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage((fromNotification ? "[Notified by MyFirebaseMessagingService] ": "[Not notified by MyFirebaseMessagingService] ") + notificationMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }


    /**
     * Makes the button that opens the BLE debug panel visible; hideDebugButton reverses it.
     */
    public void showDebugButton() {

        displayBleDebugButton.setVisibility(View.VISIBLE);
    }


    /*************************************************************************************************
     * Notifications
     *************************************************************************************************/

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        // Clears the pending message after showing it, so onStart does not show the same text a
        // second time.
        @Override
        public void onReceive(Context context, Intent intent) {

            String notificationMessage = intent.getStringExtra(AppConstants.NOTIFICATION_MESSAGE_EXTRA);
            showNotificationAlert(notificationMessage, true);

            // Resetting pending notification message (already displayed)
            AppConstants.pendingNotificationMessage = "";
        }
    };


    /*************************************************************************************************
     * Internet connectivity
     *************************************************************************************************/

    private BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {

        // A missing "online" extra counts as offline; only an online update starts the database
        // backup, and only when it is not already running.
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean online = intent.getBooleanExtra("online", false);

            FileLogger.debug(instanceTag, "TEST_DB_BACKUP_ON_MICROSERVICE: online is " + online);

            if (online) {

                // Starting the database backup on the microservice
                startDbBackupIfNeeded();
            }

        }
    };


    /**
     * Builds the view and sets up the database, cached user, preferences, shared dialog,
     * text-to-speech and Gson, then binds the views. Tiles are sized as fractions of the screen,
     * and each button gets a touch listener that tints on press and acts on a single tap.
     * preferences must be set before showWelcomeMessage, which reads it. Fragment arguments can
     * carry a notification message, which is shown at the end.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.homepage_fragment, container, false);

        database = new MainDbDataSource(getContext());
        user = database.getCurrentUser();

        // Must be set before showWelcomeMessage and the tap handlers, which all read it.
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Created here once; startCalibrationUpdate and the dismiss paths use it without a null
        // check.
        calibrationProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        calibrationProgressDialog.setMessage(getString(R.string.updating_calibrations));
        calibrationProgressDialog.setIndeterminate(true);
        calibrationProgressDialog.setCancelable(false);

        locale = getResources().getConfiguration().locale;
        // Text-to-speech starts asynchronously; until onInit reports success no language is set,
        // and a speak call in that window is caught in warmUpTimerReceiver.
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                if(status != TextToSpeech.ERROR) {

                    textToSpeech.setLanguage(locale);
                }
            }
        });


        gson = new Gson();

        homePageContainer = (RelativeLayout) rootView.findViewById(R.id.homePageContainer);


        warmUpTitleView = (TextView) rootView.findViewById(R.id.warmUpTimeTitle);
        warmUpTimeView = (TextView) rootView.findViewById(R.id.warmUpTime);
        warmUpTimeView.setVisibility(View.GONE);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Size in pixels of the default display, used as the base for every size below.
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;


        deviceListTitleView = (TextView) rootView.findViewById(R.id.deviceListTitleTextView);

        leftPartContainer = (RelativeLayout) rootView.findViewById(R.id.leftPartContainer);
        RelativeLayout.LayoutParams welcomeContainerLayoutParams = (RelativeLayout.LayoutParams) leftPartContainer.getLayoutParams();
        // e.g. on a 1920 x 1200 screen the left part is 672 px wide and 816 px tall (0.35 and 0.68
        // of the screen).
        welcomeContainerLayoutParams.width = (int) (screenWidth * 0.35);
        welcomeContainerLayoutParams.height = (int) (screenHeight * 0.68);
        welcomeContainerLayoutParams.setMargins(6, 12, 6, 6);
        leftPartContainer.setLayoutParams(welcomeContainerLayoutParams);

        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
        turnOffButton = (ImageButton) rootView.findViewById(R.id.turnOffButton);
        // Press feedback shared by every button here: ACTION_DOWN tints the background with
        // AppConstants.pressedColor and ACTION_UP or ACTION_CANCEL clears it. Every event also
        // goes to the gesture detector, and the action runs only when it reports a single tap.
        turnOffButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // Disabled before the dialog opens so repeated taps cannot open more;
                    // confirmTurnOff(null, null) takes its first branch, whose Cancel turns the
                    // button back on.
                    setTurnOffEnabled(false);
                    confirmTurnOff(null, null);
                }

                // Returning true claims the whole gesture, so the ACTION_UP that clears the tint
                // also reaches this listener.
                return true;
            }
        });

        mainSection = (LinearLayout) rootView.findViewById(R.id.mainSection);
        // The main tile gate, in order. Demo mode opens the analysis selection directly.
        // Otherwise: signed out gives a log-in snackbar; -1 gives "not connected"; 0 with a
        // diagnostics error shows the error code; 0 without one starts the color analysis or the
        // selection depending on the color-only preference; any other value means warm-up is still
        // running.
        mainSection.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    if (!AppConstants.demoMode) {

                        if (database.isSessionTableEmpty()) {
                            Snackbar bar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
                            View sb_view = bar.getView();
                            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            bar.show();
                        } else if (warmUpRemainingMillis == -1) {
                            Snackbar bar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
                            View sb_view = bar.getView();
                            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            bar.show();
                        } else if (warmUpRemainingMillis == 0) {

                            if (!diagnosticsErrorActive) {

                                // Default is AppConstants.colorModeOnlyDefault when the preference
                                // has never been saved.
                                final boolean colorAnalysisOnly = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), AppConstants.colorModeOnlyDefault);
                                if (!colorAnalysisOnly) {

                                    openAnalysisSelection();
                                }
                                else {

                                    startColorAnalysis();


                                }

                            } else {

                                Snackbar bar = Snackbar.make(homePageContainer, getString(R.string.ready_with_problems_parameters, diagnosticsErrorCode), Snackbar.LENGTH_LONG);
                                View sb_view = bar.getView();
                                TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);
                                bar.show();
                            }
                        } else {

                            // Waiting for warm up to be finished
                            Snackbar bar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
                            View sb_view = bar.getView();
                            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            bar.show();
                        }
                    }
                    else {

                        openAnalysisSelection();
                    }
                }

                return true;
            }
        });

        LinearLayout.LayoutParams mainSectionLayoutParams = (LinearLayout.LayoutParams)mainSection.getLayoutParams();
        mainSectionLayoutParams.width = (int) (screenWidth * 0.35);
        // e.g. with a 1200 px tall screen the main tile is 348 px tall.
        mainSectionLayoutParams.height = (int)(screenHeight * 0.29);
        mainSectionLayoutParams.setMargins(0, 0, 0, 0);

        // Initial title before any diagnostics status: log-in prompt when signed out, waiting text
        // otherwise.
        if (database.isSessionTableEmpty())
            warmUpTitleView.setText(getString(R.string.please_log_in));
        else
            warmUpTitleView.setText(getString(R.string.waiting_for_connection_to_start_warmup_timer));
        mainSection.setLayoutParams(mainSectionLayoutParams);


        rightButtonsRow1 = (RelativeLayout) rootView.findViewById(R.id.rightButtonsRow1);
        ViewGroup.MarginLayoutParams rightButtonsRow1LayoutParams = (LinearLayout.LayoutParams)rightButtonsRow1.getLayoutParams();
        rightButtonsRow1.getLayoutParams().width = (int) (screenWidth * 0.35);
        rightButtonsRow1.getLayoutParams().height = (int) (screenHeight * 0.208);
        rightButtonsRow1LayoutParams.setMargins(0, 0, 0, 0);
        rightButtonsRow1.setLayoutParams(rightButtonsRow1LayoutParams);


        rightButtonsRow2 = (RelativeLayout) rootView.findViewById(R.id.rightButtonsRow2);
        ViewGroup.MarginLayoutParams rightButtonsRow2LayoutParams = (LinearLayout.LayoutParams)rightButtonsRow1.getLayoutParams();
        rightButtonsRow2.getLayoutParams().width = (int) (screenWidth * 0.35);
        rightButtonsRow2.getLayoutParams().height = (int) (screenHeight * 0.208);
        rightButtonsRow2LayoutParams.setMargins(0, 0, 0, 0);
        rightButtonsRow2.setLayoutParams(rightButtonsRow2LayoutParams);


        archiveContainer = (LinearLayout) rootView.findViewById(R.id.archiveContainer);
        RelativeLayout.LayoutParams archiveContainerLayoutParams = (RelativeLayout.LayoutParams)archiveContainer.getLayoutParams();
        // e.g. with a 1920 px wide screen each small tile is 334 px wide (0.174 of the width) and
        // 249 px tall on a 1200 px screen.
        archiveContainerLayoutParams.width = (int) (screenWidth * 0.174);
        archiveContainerLayoutParams.height = (int) (screenHeight * 0.208);
        archiveContainerLayoutParams.setMargins(0, 0, 0, 0);
        archiveContainer.setLayoutParams(archiveContainerLayoutParams);
        archiveContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Signed out gives a toast. In demo mode the history opens directly; otherwise it
                // opens only when countCompletedResults is above 0, and an empty history gives a
                // toast instead.
                if (gestureDetector.onTouchEvent(event)) {

                    if (database.isSessionTableEmpty()) {

                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    }
                    else {

                        if (!AppConstants.demoMode) {

                            int historyeNumberOfRecords = database.countCompletedResults();
                            if (historyeNumberOfRecords > 0) {

                                ((HomeActivity)getActivity()).prepareToLeaveHome();
                                getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));
                            } else {
                                Toast.makeText(getContext(), R.string.history_empty, Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            ((HomeActivity)getActivity()).prepareToLeaveHome();
                            getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));
                        }
                    }
                }

                return true;
            }
        });

        storeContainer = (LinearLayout) rootView.findViewById(R.id.storeContainer);
        RelativeLayout.LayoutParams storeContainerLayoutParams = (RelativeLayout.LayoutParams)storeContainer.getLayoutParams();
        storeContainerLayoutParams.width = (int) (screenWidth * 0.174);
        storeContainerLayoutParams.height = (int) (screenHeight * 0.208);
        // The left margin of 0.003 of the width, 5 px on a 1920 px screen, separates this tile
        // from the one beside it; communicationsContainer uses the same margin.
        storeContainerLayoutParams.setMargins((int)(screenWidth * 0.003), 0, 0, 0);
        storeContainer.setLayoutParams(storeContainerLayoutParams);
        storeContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // A single tap opens the orders screen, or shows a log-in toast when no session
                // exists.
                if (gestureDetector.onTouchEvent(event)) {

                    if (database.isSessionTableEmpty()) {

                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    }
                    else {

                        ((HomeActivity)getActivity()).prepareToLeaveHome();
                        startActivity(new Intent(getActivity(), OrdersActivity.class));
                    }
                }

                return true;
            }
        });

        accountContainer = (LinearLayout) rootView.findViewById(R.id.accountContainer);
        RelativeLayout.LayoutParams accountContainerLayoutParams = (RelativeLayout.LayoutParams)accountContainer.getLayoutParams();
        accountContainerLayoutParams.width = (int) (screenWidth * 0.174);
        accountContainerLayoutParams.height = (int) (screenHeight * 0.208);
        accountContainerLayoutParams.setMargins(0, 0, 0, 0);
        accountContainer.setLayoutParams(accountContainerLayoutParams);
        accountContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // A single tap opens the account screen, or shows a log-in toast when no session
                // exists.
                if (gestureDetector.onTouchEvent(event)) {

                    if (database.isSessionTableEmpty()) {

                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    }
                    else {

                        ((HomeActivity)getActivity()).prepareToLeaveHome();
                        startActivity(new Intent(getActivity(), AccountActivity.class));
                    }
                }

                return true;
            }
        });

        communicationsContainer = (LinearLayout) rootView.findViewById(R.id.communicationsContainer);
        RelativeLayout.LayoutParams communicationsContainerLayoutParams = (RelativeLayout.LayoutParams)communicationsContainer.getLayoutParams();
        communicationsContainerLayoutParams.width = (int) (screenWidth * 0.174);
        communicationsContainerLayoutParams.height = (int) (screenHeight * 0.208);
        communicationsContainerLayoutParams.setMargins((int)(screenWidth * 0.003), 0, 0, 0);
        communicationsContainer.setLayoutParams(communicationsContainerLayoutParams);
        communicationsContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                // A single tap opens the communications screen, or shows a log-in toast when no
                // session exists.
                if (gestureDetector.onTouchEvent(event)) {

                    if (database.isSessionTableEmpty()) {

                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    }
                    else {

                        ((HomeActivity)getActivity()).prepareToLeaveHome();
                        startActivity(new Intent(getActivity(), CommunicationsActivity.class));
                    }
                }

                return true;
            }
        });

        welcomeContainer = (RelativeLayout) rootView.findViewById(R.id.welcomeContainer);
        welcomeTitleView = (TextView) rootView.findViewById(R.id.welcomeTitleTextView);
        welcomeTextView = (TextView) rootView.findViewById(R.id.welcomeTextView);
        // Called once the welcome views are bound; it may start the license and smart-ring checks.
        showWelcomeMessage();

        smartStatusView = (TextView) rootView.findViewById(R.id.smartStatus);

        bleDevicesList = (RecyclerView) rootView.findViewById(R.id.bleDiscoveredDevicesList);
        // When devices are hidden or in demo mode, the list is hidden and a placeholder shown, but
        // the layout manager and adapter are still set up below.
        if (AppConstants.hideDevices || AppConstants.demoMode) {
            bleDevicesList.setVisibility(View.GONE);
            RelativeLayout noDeviceDummyElement = (RelativeLayout) rootView.findViewById(R.id.noDeviceDummyElement);
            noDeviceDummyElement.setVisibility(View.VISIBLE);
        }
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.scrollToPosition(0);
        bleDevicesList.setLayoutManager(llm);
        bleDevicesList.setHasFixedSize(true);

        // The adapter is created and attached only once per fragment instance.
        if (bleDevicesAdapter == null) {

            // Set up the devices list (do not execute it twice)
            bleDevicesAdapter = new BleDevicesAdapter(getActivity(), this, new ArrayList<>());
            bleDevicesList.setAdapter(bleDevicesAdapter);
        }


        searchBluetoothButton = (ImageButton) rootView.findViewById(R.id.searchForBluetoothDevices);
        if (AppConstants.demoMode)
            searchBluetoothButton.setVisibility(View.GONE);

        searchBluetoothButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();


                        break;
                    }
                }

                // Signed out gives a toast. Otherwise the list is emptied except for the connected
                // device, and a scan is requested through the local broadcast
                // BLE_SCAN_FOR_DEVICES_INTENT_FILTER; found devices come back through addDevice.
                if (gestureDetector.onTouchEvent(event)) {

                    if (database.isSessionTableEmpty()) {

                        Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    }
                    else {

                        deviceListTitleView.setText(getString(R.string.list_of_bluetooth_devices));
                        // Searching for BT devices
                        BluetoothDevice connectedDevice = ((HomeActivity) getActivity()).getConnectedDevice();
                        if (connectedDevice == null) {

                            bleDevicesAdapter.removeAllDevices();
                        } else {

                            // Keeping the connected device keeps its row, and its connected state,
                            // in place during a new scan.
                            bleDevicesAdapter.removeAllDevicesExcept(connectedDevice);
                        }
                        bleDevicesAdapter.notifyDataSetChanged();

                        Intent intent = new Intent("BLE_SCAN_FOR_DEVICES_INTENT_FILTER");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }

                return true;
            }
        });

        skipWarmUpButton = (ImageButton) rootView.findViewById(R.id.skipWarmUpButton);
        skipWarmUpButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Entry motion

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        // Exit motion

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();
                        v.invalidate();


                        break;
                    }
                }

                // Skipping warm-up always asks for confirmation first, through the reused dialog.
                if (gestureDetector.onTouchEvent(event)) {

                    showStopWarmUpDialog();
                }

                return true;
            }
        });


        profilePictureView = (RoundedImageView) rootView.findViewById(R.id.profilePicture);
        if (AppConstants.demoMode)
            profilePictureView.setImageResource(R.drawable.logo_demo_mode);

        displayBleDebugButton = (ImageButton) rootView.findViewById(R.id.displayBLEDebugContainer);
        bleDebugContainer = (RelativeLayout) rootView.findViewById(R.id.bleDebugContainer);
        closeBleDebugButton = (ImageButton) rootView.findViewById(R.id.closeBLEDebugViewButton);
        turnLedsOnButton = (Button) rootView.findViewById(R.id.turnLedsOnButton);
        turnLedsOffButton = (Button) rootView.findViewById(R.id.turnLedsOffButton);
        getSpectrumButton = (Button) rootView.findViewById(R.id.getSpectrumOffButton);
        startThermoButton = (Button) rootView.findViewById(R.id.startThermoButton);
        writeLedsValuesButton = (Button) rootView.findViewById(R.id.writeLedsValuesButton);
        readParamsValuesButton = (Button) rootView.findViewById(R.id.readParamsValuesButton);
        switchToHamamatsuButton = (Button) rootView.findViewById(R.id.switchToHamamatsuButton);
        switchTo280Button = (Button) rootView.findViewById(R.id.switchTo280Button);
        otaTestButton = (Button) rootView.findViewById(R.id.OTATest);
        messagesView = (TextView) rootView.findViewById(R.id.messages);
        bleScrollView = (ScrollView) rootView.findViewById(R.id.bleScrollView);
        goldStatusLabel = (TextView) rootView.findViewById(R.id.goldStatusLabel);
        // In demo mode the gold label is always shown.
        if (AppConstants.demoMode)
            goldStatusLabel.setVisibility(View.VISIBLE);

        displayBleDebugButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                // Opens the BLE debug panel; the close button below hides it again.
                if (gestureDetector.onTouchEvent(event)) {

                    bleDebugContainer.setVisibility(View.VISIBLE);
                }

                return true;
            }
        });


        closeBleDebugButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    bleDebugContainer.setVisibility(View.GONE);
                }

                return true;
            }
        });


        turnLedsOnButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // One led_management_on command per LED index: with AppConstants.ledCount of 4
                    // this sends four broadcasts with parameter_id "0" to "3".
                    for (int i = 0; i < AppConstants.ledCount; i++) {

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("parameter_id", i + "");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on", params, null, LOG_TAG);
                    }
                }

                return true;
            }
        });

        turnLedsOffButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // Same loop as the LED-on button, with the command led_management_off.
                    for (int i = 0; i < AppConstants.ledCount; i++) {

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("parameter_id", i + "");
                        NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_off", params, null, LOG_TAG);
                    }

                }

                return true;
            }
        });


        getSpectrumButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // The spectrum command has no parameters.
                    NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum", null, null, LOG_TAG);
                }

                return true;
            }
        });


        startThermoButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // Start thermostatation
                    final boolean isOn = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), AppConstants.THERMOSTATATION_ENABLED_DEFAULT);

                    final int targetTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), AppConstants.THERMOSTATATION_TEMPERATURE_DEFAULT);
                    final int thresholdTemperature = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), AppConstants.THERMOSTATATION_THRESHOLD_DEFAULT);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("enable", isOn ? "1" : "0");
                    params.put("target", targetTemperature + "");
                    params.put("threshold", thresholdTemperature + "");

                    NetworkCommUtils.broadcastNewCommand(getActivity(), "thermo_control", params, null, LOG_TAG);
                }

                return true;
            }
        });


        writeLedsValuesButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // One write_parameters command per parameter index, from 0 to
                    // BLEMessageDispatcherService.numberOfParameters - 1.
                    for (int i = 0; i < BLEMessageDispatcherService.numberOfParameters; i++) {

                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", i + "");

                        NetworkCommUtils.broadcastNewCommand(getActivity(), "write_parameters", params, null, LOG_TAG);
                    }

                }

                return true;
            }
        });


        readParamsValuesButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // Same loop as the write button, with the command read_parameters.
                    for (int i = 0; i < BLEMessageDispatcherService.numberOfParameters; i++) {

                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", i + "");

                        NetworkCommUtils.broadcastNewCommand(getActivity(), "read_parameters", params, null, LOG_TAG);
                    }

                }

                return true;
            }
        });


        switchToHamamatsuButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    HashMap<String, String> params = new HashMap<>();
                    // Both mode-switch buttons send the same command and differ only in
                    // parameter_id: this one sends "0", the next one "1".
                    params.put("parameter_id", "0");

                    NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", params, null, LOG_TAG);
                }

                return true;
            }
        });

        switchTo280Button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("parameter_id", "1");

                    NetworkCommUtils.broadcastNewCommand(getActivity(), "switch_between_hamamatsu_and_280", params, null, LOG_TAG);
                }

                return true;
            }
        });


        otaTestButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Drawable drawableDown = v.getBackground();
                        drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        Drawable drawableUp = v.getBackground();
                        drawableUp.clearColorFilter();

                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // Starts the OTA test through a local broadcast; the receiver registered for
                    // START_OTA_TEST does the work.
                    Intent intent = new Intent("START_OTA_TEST");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }

                return true;
            }
        });


        // Handle notification intent
        if (getArguments() != null) {

            // Every argument is logged, then a notification message in the arguments is shown with
            // the "not notified" prefix.
            Bundle args = getArguments();
            Log.d(instanceTag, "************** Logging extras...");
            for (String key : args.keySet()) {

                Log.d(instanceTag, "key : " + key + " , value = " + args.get(key));
            }
            Log.d(instanceTag, "************** End of extras logging");

            if (args.keySet().contains(AppConstants.NOTIFICATION_MESSAGE_EXTRA)) {

                String pendingNotificationMessage = args.getString(AppConstants.NOTIFICATION_MESSAGE_EXTRA);
                showNotificationAlert(pendingNotificationMessage, false);
            }

        }


        return rootView;
    }


    /**
     * Handles the picture picker result: only a matching request code with RESULT_OK and a data
     * URI is processed. Read permission is made persistable, the bitmap is loaded and measured as
     * a JPEG, and the URI is saved to the user row only when it is under
     * AppConstants.MAX_PROFILE_PICTURE_BYTES; otherwise the default icon and a toast are shown.
     * IOExceptions are only printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == pictureRequestCode && resultCode == Activity.RESULT_OK) {

            if (intent != null && intent.getData() != null) {

                Uri uri = intent.getData();
                try {

                    int takeFlags = intent.getFlags();
                    // The mask keeps only the read-grant bit of the returned flags, so a result
                    // granting read and write persists the read grant only.
                    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

                    // Converting to .jpeg just to count the number of bytes composing it
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    int bytes = stream.toByteArray().length;
                    if (bytes < AppConstants.MAX_PROFILE_PICTURE_BYTES) {

                        profilePictureView.setImageBitmap(bitmap);

                        String encodedImageUri = uri.toString();
                        // The URI text is what loadProfilePicture parses on later starts.
                        database.updateUserPicturePath(encodedImageUri);
                    }
                    else {
                        profilePictureView.setImageResource(R.drawable.ic_account_circle);
                        Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs only while a user is cached. It starts the database backup service, then, outside demo
     * mode, asks the server for the gold status when online, or shows the label from the saved
     * preference (default false) when offline.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (user != null) {

            AppConstants.startDbBackupService(user, getActivity().getApplicationContext());

            if (!AppConstants.demoMode) {

                if (NetworkCommUtils.connected) {

                    checkGoldStatus();
                }
                else {

                    // Setting is Gold status to offline mode
                    boolean offlineIsGold = preferences.getBoolean(getString(R.string.is_gold_enabled_shared_pref), false);
                    FileLogger.debug(instanceTag, "TEST_IS_GOLD offline and in Shared Pref is Gold = " + offlineIsGold);

                    if (offlineIsGold) {

                        setGoldLabelVisible(true);
                    } else {

                        setGoldLabelVisible(false);
                    }
                }

            }
        }
        else {

            FileLogger.debug(instanceTag, "TEST_DB_BACKUP_ON_MICROSERVICE : HomeFragment is not starting service SyncDbBackupWithMicroserviceService because logged in user is null");
        }

    }


    @Override
    public void onStart() {

        super.onStart();

        FileLogger.debug(instanceTag, "TEST_NEW_CALIBRATION : Resetting ConstantsAndUtils.currentAnalysis");
        // Clears the current analysis each time this screen starts, so the next analysis starts
        // with no value from an earlier one.
        AppConstants.currentAnalysis = "";

        if (!receiversRegistered) {

            // The six receivers are registered once per start and removed in onStop, so broadcasts
            // sent while stopped are missed; the statusCode replay below makes up for the
            // diagnostics ones.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(warmUpTimerReceiver, new IntentFilter("WARMUP_TIMER_UPDATE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(diagnosticsStatusReceiver, new IntentFilter("STATUS_UPDATE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bleLogoutReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeliveredReceiver, new IntentFilter("MESSAGE_DELIVERED"));

            // Notifications
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATION_ACTION));

            // Internet connectivity
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(internetStatusReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));

            receiversRegistered = true;
        }

        // Replays the last status code kept by BLEDiagnosticsService, so labels and the error gate
        // match any status that arrived while the fragment was stopped.
        handleDiagnosticsStatus(BLEDiagnosticsService.statusCode);

        if (profilePictureView != null)
            loadProfilePicture();

        if (!"".equals(AppConstants.pendingNotificationMessage)) {

            FileLogger.debug(instanceTag, "A notification has been received while HomeFragment was not available. Displaying the alert...");
            // Shows a notification that arrived while no receiver was registered, then clears it
            // so it appears only once.
            showNotificationAlert(AppConstants.pendingNotificationMessage, true);

            // Resetting pending notification message (already displayed)
            AppConstants.pendingNotificationMessage = "";
        }


        if (!AppConstants.demoMode) {

            // Displaying an informative message if the device has not been connected for a long time
            if (!NetworkCommUtils.connected) {

                // Holds -1 when no connection time was saved; otherwise it is reused for the
                // number of whole days since the last connection.
                long lastConnectedTimeMillis = -1;
                long now = System.currentTimeMillis();
                String lastConnectedTimeString = preferences.getString(getString(R.string.last_connected_date_time), "");

                if (!"".equals(lastConnectedTimeString)) {

                    lastConnectedTimeMillis = Long.parseLong(lastConnectedTimeString);
                    // Integer division counts whole days: 36 hours gives 1 and 20 hours gives 0.
                    long timeElapsedMillis = (now - lastConnectedTimeMillis) / 1000 / 60 / 60 / 24;
                    lastConnectedTimeMillis = timeElapsedMillis;
                }

                String message;

                // There are only two cases where we need to display a warning pop-up:
                // 1 - the device has never been connected yet
                // 2 - we haven't displayed this message for at least 1 day AND the device has not been connected for longer than the reminder period
                if (lastConnectedTimeMillis == -1) {

                    // Device not found, it has not been connected yet
                    message = getString(R.string.never_connected);

                } else {

                    // Strictly greater: with a reminder period of 7 days, 8 days offline shows the
                    // message and 7 does not.
                    if (lastConnectedTimeMillis > AppConstants.OFFLINE_REMINDER_DAYS) {

                        // 86400000 ms is 24 hours; -1 means the dialog has not been shown since
                        // the process started, because the static field starts at that value.
                        if (AppConstants.lastOfflineDialogMillis == -1 || (System.currentTimeMillis() - AppConstants.lastOfflineDialogMillis) > 86400000) {

                            message = getString(R.string.period_offline, lastConnectedTimeMillis == 0 ? 1 : lastConnectedTimeMillis);
                        } else {

                            message = "";
                        }

                    } else {

                        message = "";
                    }

                }


                if (!"".equals(message)) {


                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    dialog.setContentView(R.layout.please_connect_dialog);
                    // The dialog cannot be cancelled, so the OK button is the only way to close
                    // it.
                    dialog.setCancelable(false);

                    TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                    titleTextView.setText(message);

                    dialog.setCancelable(false);

                    Button btn = (Button) dialog.findViewById(R.id.okButton);
                    btn.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:

                                    Drawable drawableDown = v.getBackground();
                                    drawableDown.setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;

                                case MotionEvent.ACTION_UP:

                                case MotionEvent.ACTION_CANCEL: {

                                    Drawable drawableUp = v.getBackground();
                                    drawableUp.clearColorFilter();

                                    v.invalidate();
                                    break;
                                }
                            }

                            if (gestureDetector.onTouchEvent(event)) {

                                if (dialog.isShowing()) {

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                        FileLogger.error(instanceTag, "Error showing Dialog");
                                    }

                                }
                            }

                            return true;
                        }
                    });

                    dialog.show();

                    // Saving current time in SharedPref to avoid to execute this dialog before 24h
                    AppConstants.lastOfflineDialogMillis = System.currentTimeMillis();
                    String value = "" + System.currentTimeMillis();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), value);
                    editor.commit();
                }
            }

        }


        // A requested calibration check runs the whole ready path, including the
        // unfinished-analysis check and finishStartup; the flag is not cleared here.
        if (AppConstants.calibrationCheckRequested) {

            onDeviceReady();
        }

    }

    /**
     * Removes the six receivers if onStart registered them and clears the flag, so the next
     * onStart registers them again.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (receiversRegistered) {

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(warmUpTimerReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(diagnosticsStatusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bleLogoutReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeliveredReceiver);

            // Notifications
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);

            // Internet connectivity
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(internetStatusReceiver);

            receiversRegistered = false;

        }
    }

    /*************************************************************************************************
     * Warm Up Timer
     *************************************************************************************************/

    private BroadcastReceiver warmUpTimerReceiver = new BroadcastReceiver() {

        // A missing extra counts as 0. A positive value shows the countdown and, in simplified
        // mode, the skip button; zero or less hides the skip button and speaks the end of warm-up,
        // on every such update, with QUEUE_FLUSH cutting off any speech in progress. The text
        // shows minutes and seconds within the hour: 3725000 ms is 62 minutes, minus 60 for the
        // hour gives 2, and 3725 s minus 3720 gives 5, so "02:05".
        @Override
        public void onReceive(Context context, Intent intent) {

            warmUpRemainingMillis = intent.getLongExtra("WARMUP_TIMER_UPDATE_VALUE", 0);
            if (warmUpRemainingMillis > 0) {

                warmUpTitleView.setText(getString(R.string.warm_up_time));
                warmUpTimeView.setVisibility(View.VISIBLE);
                if (AppConstants.simplifiedMode)
                    skipWarmUpButton.setVisibility(View.VISIBLE);
            }
            else {
                if (AppConstants.simplifiedMode)
                    skipWarmUpButton.setVisibility(View.GONE);

                try {

                    textToSpeech.speak(getString(R.string.warm_up_over), TextToSpeech.QUEUE_FLUSH, null);
                }
                catch(Exception e) {

                    e.printStackTrace();
                }

            }
            warmUpTimeView.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(warmUpRemainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(warmUpRemainingMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(warmUpRemainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(warmUpRemainingMillis))
                    )
            );
        }
    };

    /*************************************************************************************************
     * BLE Diagnostics Status
     *************************************************************************************************/

    private BroadcastReceiver diagnosticsStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra gives -1, which clears the error state and otherwise changes
            // nothing.
            int status = intent.getIntExtra("status", -1);
            handleDiagnosticsStatus(status);
        }
    };

    /*************************************************************************************************
     * BLE received messages
     *************************************************************************************************/

    private BroadcastReceiver messageDeliveredReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra must be present, since appendBleMessage calls equals on the message type;
            // the empty address and message give the "<type> successful" line.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            appendBleMessage(messageType, "", "");
        }
    };


    /*************************************************************************************************
     * BLE device status
     *************************************************************************************************/

    private BroadcastReceiver bleLogoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A user log-out broadcast empties the device list and redraws it.
            bleDevicesAdapter.removeAllDevices();
            bleDevicesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns -1 before the adapter exists; otherwise the adapter's position for that address.
     */
    public int findDevicePosition(String address) {

        BleDevicesAdapter adapter = this.bleDevicesAdapter;
        if (adapter != null)
            return adapter.getPositionOf(address);
        return -1;
    }


    public int getDeviceSlot() {

        // Asks HomeActivity for the device slot.
        return ((HomeActivity)getActivity()).getDeviceSlot();
    }

    public void clearDeviceList() {

        bleDevicesAdapter.clearItems();
    }

    public long getWarmUpRemainingMillis() {

        // -1 not connected, 0 ready, positive the milliseconds of warm-up left.
        return warmUpRemainingMillis;
    }

    public void hideDebugButton() {

        displayBleDebugButton.setVisibility(View.GONE);
    }

    public void showStatusText(String message) {

        // The status label is bound in onCreateView, so this needs the view to exist.
        this.smartStatusView.setText(message);

    }


    /**
     * Same gate as the main tile, without the diagnostics error check: signed out, not connected
     * (-1) and warm-up running (above 0) each give a snackbar, and any other value opens the
     * source monitor.
     */
    public void openSourceMonitor() {

        if (database.isSessionTableEmpty()) {
            Snackbar bar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();
        }
        else if (warmUpRemainingMillis == -1) {
            Snackbar bar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();
        } else if (warmUpRemainingMillis > 0) {

            // Waiting for warm up to be finished
            Snackbar bar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();

        } else {

            ((HomeActivity)getActivity()).prepareToLeaveHome();
            Intent intent = new Intent(getActivity(), SourceMonitorActivity.class);
            // With CLEAR_TOP, if the activity is already in the task, the activities above it are
            // closed and that instance receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    /**
     * Same gate as openSourceMonitor, then opens the spectrum analyzer with the same intent flags.
     */
    public void openSpectrumAnalyzer() {

        if (database.isSessionTableEmpty()) {
            Snackbar bar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();
        }
        else if (warmUpRemainingMillis == -1) {
            Snackbar bar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();
        } else if (warmUpRemainingMillis > 0) {

            // Waiting for warm up to be finished
            Snackbar bar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();

        } else {

            ((HomeActivity)getActivity()).prepareToLeaveHome();
            Intent intent = new Intent(getActivity(), SpectrumAnalyzerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    /**
     * Same gate as openSourceMonitor; once past it, the unfinished results are loaded, and the
     * list screen opens only when there is at least one, otherwise a "no partial analysis"
     * snackbar is shown.
     */
    public void openUnfinishedAnalysis() {

        if (database.isSessionTableEmpty()) {
            Snackbar bar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();
        }
        else if (warmUpRemainingMillis == -1) {
            Snackbar bar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();
        } else if (warmUpRemainingMillis > 0) {

            // Waiting for warm up to be finished
            Snackbar bar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
            View sb_view = bar.getView();
            TextView textView = (TextView) sb_view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            bar.show();

        } else {

            // Check the existence of an unfinished experiment
            ArrayList<AnalysisHistoryRecordDescriptor> dbRecords = database.getUnfinishedResults();
            int records = dbRecords.size();

            if (records == 0) {

                FileLogger.debug(instanceTag, "No partial experiments have been found in the database");

                Snackbar bar = Snackbar.make(homePageContainer, R.string.no_partial_analysis, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) bar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                bar.show();
            }
            else {

                // Opening UnfinishedAnalysisListActivity
                ((HomeActivity)getActivity()).prepareToLeaveHome();
                Intent intent = new Intent(getActivity(), UnfinishedAnalysisListActivity.class);
                startActivity(intent);
            }

        }
    }
}
