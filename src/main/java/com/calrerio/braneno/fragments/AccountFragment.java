/*
 * Shows the signed-in user's account screen. It covers the profile name and picture, the country
 * flag, result statistics from the local database, and the licenses and paid services fetched from
 * a remote licenses service. It also shows the terms and conditions and offers a request to delete
 * all user data. onCreateView binds every view and listener, posts the statistics work to the main
 * thread and, when online, starts a chain of background requests: backup status, then smart ring
 * status, then licenses, then gold status. Each request sends an encrypted payload built from the
 * username over HTTP POST with Basic authentication. Results come back through a shared
 * main-thread Handler, and the licensesLoaded, backupLoaded and smartRingLoaded flags let
 * showServices run once all three have arrived, while a polling task watches connectivity every
 * second until onStop and restarts the chain when the device comes back online.
 */
package com.calrerio.braneno.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.SingleTapListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.codec.binary.Base64;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.DocDownloadsActivity;
import com.calrerio.braneno.activities.OrdersActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;
import com.makeramen.roundedimageview.RoundedImageView;

import app.db.MainDbDataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state is split between view references bound once in onCreateView and flags
 * shared by background tasks and main-thread runnables. Most view changes coming from background
 * tasks are posted through handler, since Android views may only be changed on the main thread.
 */
public class AccountFragment extends Fragment {

    /**
     * Blocking progress dialog shown while the delete-all-data request is in flight. It is not
     * cancelable, so it stays up until one of the result branches dismisses it.
     */
    private ProgressDialog deleteDataDialog;
    /**
     * Blocking progress dialog shown by the statistics task in onCreateView. It is dismissed by
     * showLicenses, by the offline path, or by any failure branch of the request chain.
     */
    private ProgressDialog loadingDialog;
    /**
     * Local database access created in onCreateView. It serves the result counts, the current
     * session and user, the profile picture path and country updates.
     */
    private MainDbDataSource dataSource;
    private TextView welcomeView;
    private TextView goldStatusLabel;
    private RoundedImageView profileImage;
    private TextView userSinceView;
    private TextView sessionsNumberView;
    private TextView analyzedSamplesView;
    private TextView uploadsNumberView;
    private TextView eachKitSessionView;
    private TextView eachSampleSessionView;
    private TextView licensesNotRetrievedView;
    private TextView countryView;
    private TextView termsAndConditionsView;
    private TextView deleteAllDataView;
    private TextView toggleDetailsView;
    private LinearLayout offlineContainer;
    private ImageView countryFlagView;
    private ImageButton setCountryButton;
    private FloatingActionButton downloadsButton;
    private TextView connectionErrorView;
    /**
     * Current user, read once in onCreateView. Its username keys every request to the licenses
     * service, while some click handlers re-read the user from the database instead of using this
     * field.
     */
    private User user;
    /**
     * Request code handed to the document picker; onActivityResult ignores results that carry any
     * other code.
     */
    private int requestCode = 1;
    /**
     * Parses the JSON text that the status endpoints embed as a string value inside their
     * decrypted response.
     */
    private Gson gson = new Gson();
    /**
     * Set by showLicenses: true when the filtered missing-licenses map is empty, false otherwise.
     */
    private boolean noLicenses = false;
    /**
     * Shared by the custom touch listeners to turn a raw touch stream into a tap decision. It is
     * created near the end of onCreateView, after the listeners are registered but before any
     * touch can reach them.
     */
    private GestureDetector gestureDetector;
    /**
     * Light font loaded from assets in onCreateView and applied to the rows, headers and service
     * entries that are built in code.
     */
    private Typeface typeface;
    /**
     * Loop condition of startInternetMonitoring; onStop sets it false so the polling loop ends
     * after its current one-second sleep.
     */
    private boolean internetMonitoring = true;
    /**
     * Half of the screen width less 40 pixels, computed in onCreateView.
     */
    private int columnWidth;
    /**
     * Number of table columns a license header row spans; also the divisor used for columnWidth.
     */
    private int columnSpan = 2;
    /**
     * Main-thread handler. Background tasks post their UI work through it, and
     * setGoldStatusVisible relies on it so that it can be called from doInBackground.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These three flags each become true on the main thread when their request succeeds. Whichever
     * arrives last finds all three set and calls showServices, so the services panel is built once
     * every status is known.
     */
    private boolean licensesLoaded = false;
    private boolean backupLoaded = false;
    private boolean smartRingLoaded = false;
    private TableLayout licensesTable;
    private TableLayout missingLicensesTable;
    private LinearLayout cloudExpirationLayout;
    private SharedPreferences preferences;
    /**
     * Last connectivity state seen, held as the text online or offline. It is first set by the
     * statistics runnable in onCreateView, and the monitoring loop compares against it to detect
     * the change to online that triggers refreshConnectionState.
     */
    private String connectionStatus;
    /**
     * Backup service state and its displayed expiration in dd-MM-yyyy form. They are written by
     * retrieveBackupStatus, or forced by demo mode, and read by showServices.
     */
    private boolean backupEnabled = false;
    private String backupExpiration = "";
    /**
     * Written by retrieveSmartRingStatus from the active flag of the WINE entry.
     */
    private boolean smartRingEnabled = false;
    private String smartRingExpiration = "";
    private String selectedCountry = "";
    /**
     * Predefined kit list parsed from an asset. It stays null when the asset cannot be parsed, in
     * which case the per-kit statistics and method-name lookups are skipped.
     */
    private JSONArray experiments = null;
    private boolean pendingLoad = false;
    /**
     * Guards against a second header row when showLicenses runs again. refreshConnectionState
     * resets both flags at the same time as it clears the tables.
     */
    private boolean licensesHeaderAdded = false;
    private boolean missingHeaderAdded = false;
    /**
     * Display pattern for the first-result date: two-digit day, short month name and four-digit
     * year.
     */
    private String dateFormat = "dd MMM yyyy";

    /**
     * Click handler for the profile picture, attached only outside demo mode when a session
     * exists. It builds a themed popup menu whose items depend on whether a picture path is
     * stored.
     */
    private View.OnClickListener profilePictureMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View anchor) {
            // The wrapper applies the overflow popup style to this menu without changing the
            // activity theme.
            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
            final PopupMenu popup = new PopupMenu(ctw, anchor);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    // Edit opens the system document picker for images. The persistable-permission
                    // flag lets onActivityResult keep read access to the chosen URI, so the
                    // picture can be reloaded on later visits.
                    if (itemId == R.id.edit) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intent.setType("image/*");
                        // The picker result arrives in onActivityResult under requestCode.
                        startActivityForResult(Intent.createChooser(intent, AccountFragment.this.getString(R.string.select_profile_picture)), requestCode);
                        return true;
                    } else if (itemId == R.id.remove) {
                        // Remove asks for confirmation first; the No button only closes the
                        // dialog.
                        AlertDialog.Builder removeProfilePictureDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                        removeProfilePictureDialog.setMessage(R.string.confirm_remove_profile_picture).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // An empty path is the marker for no picture: onCreateView and
                                // this menu both test for the empty string.
                                dataSource.updateUserPicturePath("");
                                profileImage.setImageResource(R.drawable.ic_account_circle);
                            }
                        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        Dialog dialog = removeProfilePictureDialog.create();
                        // The background is set after create because the dialog window only exists
                        // once the dialog is built.
                        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        dialog.show();
                        return true;
                    } else {
                        // Any other item is consumed without action.
                        return true;
                    }
                }
            });
            // Inflate the menu from xml
            popup.inflate(R.menu.profile_picture_popup_menu);
            // Adapt the menu items to the current profile picture
            MenuItem removeProfilePicture = popup.getMenu().findItem(R.id.remove);
            MenuItem editProfilePicture = popup.getMenu().findItem(R.id.edit);
            // With no stored picture, Remove is hidden and Edit is relabeled as a first selection.
            // Otherwise both items are shown and Edit keeps its edit label.
            if (dataSource.getProfileImagePath().equals("")) {
                removeProfilePicture.setVisible(false);
                editProfilePicture.setTitle(getString(R.string.select_profile_picture));
            } else {
                removeProfilePicture.setVisible(true);
                editProfilePicture.setTitle(getString(R.string.edit));
            }
            popup.show();
        }
    };

    /**
     * Builds the whole screen and returns the inflated root. Preferences, the data source and the
     * user are set up first because the listeners and tasks below read them. The statistics task
     * starts last, so its posted work finds every view already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View toReturn = inflater.inflate(R.layout.fragment_account, container, false);

        // Named preference file used for the license lists, the gold, backup and smart ring flags,
        // and the board serial.
        preferences = getActivity().getSharedPreferences(
                getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        dataSource = new MainDbDataSource(getActivity().getApplicationContext());
        user = dataSource.getCurrentUser();

        // Kit definitions come from an asset. A read or parse failure only prints the stack trace
        // and leaves experiments null.
        String experimentsStr = AppConstants.readAssetFile(getActivity(), "PredefinedExperiments.json");
        try {
            JSONObject jsonObject = new JSONObject(experimentsStr);
            experiments = jsonObject.getJSONArray("experiments");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both dialogs are created here but only shown later. setCancelable(false) means the back
        // key cannot hide them, so every path that shows one must dismiss it.
        deleteDataDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        deleteDataDialog.setMessage(getString(R.string.please_wait));
        deleteDataDialog.setIndeterminate(true);
        deleteDataDialog.setCancelable(false);

        loadingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        loadingDialog.setMessage(getString(R.string.please_wait));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);

        welcomeView = (TextView) toReturn.findViewById(R.id.welcomeTextView);
        profileImage = (RoundedImageView) toReturn.findViewById(R.id.profilePicture);
        userSinceView = (TextView) toReturn.findViewById(R.id.userSinceTextView);
        sessionsNumberView = (TextView) toReturn.findViewById(R.id.sessionsNumberTextView);
        analyzedSamplesView = (TextView) toReturn.findViewById(R.id.analyzedSamplesNumberTextView);
        uploadsNumberView = (TextView) toReturn.findViewById(R.id.uploadsNumberTextView);
        eachKitSessionView = (TextView) toReturn.findViewById(R.id.eachKitSessionNumberContainer);
        eachSampleSessionView = (TextView) toReturn.findViewById(R.id.eachSampleSessionNumberContainer);
        licensesNotRetrievedView = (TextView) toReturn.findViewById(R.id.licensesNotRetrieved);
        countryView = (TextView) toReturn.findViewById(R.id.countryTV);
        termsAndConditionsView = (TextView) toReturn.findViewById(R.id.termsAndConditionsTextView);
        deleteAllDataView = (TextView) toReturn.findViewById(R.id.requestDeleteAllData);
        toggleDetailsView = (TextView) toReturn.findViewById(R.id.toggleDetailsTextView);
        offlineContainer = (LinearLayout) toReturn.findViewById(R.id.offlineTVContainer);
        countryFlagView = (ImageView) toReturn.findViewById(R.id.userCountryImageView);
        setCountryButton = (ImageButton) toReturn.findViewById(R.id.setCountryButton);
        downloadsButton = (FloatingActionButton) toReturn.findViewById(R.id.downloadsSectionButton);
        cloudExpirationLayout = (LinearLayout) toReturn.findViewById(R.id.cloudExpirationLL);
        connectionErrorView = (TextView) toReturn.findViewById(R.id.connectionToMicroserviceErrorTextView);
        goldStatusLabel = (TextView) toReturn.findViewById(R.id.goldStatusLabel);

        // In demo mode the gold badge is shown at once, without any service call.
        if (AppConstants.demoMode) {
            goldStatusLabel.setVisibility(View.VISIBLE);
        }

        // Opens a read-only terms view. Unlike the delete request, it is available in demo mode
        // and offline.
        termsAndConditionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditions();
            }
        });

        // Three outcomes: a toast in demo mode, a confirmation dialog when NetworkCommUtils
        // reports a connection, and a not-online toast otherwise. The connection flag is read at
        // click time, not when the screen was built.
        deleteAllDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If demo mode is active
                if (AppConstants.demoMode) {
                    Toast.makeText(getActivity(),
                            R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
                } else if (NetworkCommUtils.connected) {
                    // A plain Dialog with a custom layout. It is not cancelable, so only its two
                    // buttons close it.
                    final Dialog confirmDeleteAllDataDialog = new Dialog(getActivity());
                    confirmDeleteAllDataDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    confirmDeleteAllDataDialog.setContentView(R.layout.confirm_request_delete_all_data_dialog);
                    confirmDeleteAllDataDialog.setCancelable(false);

                    final Button okButton = (Button) confirmDeleteAllDataDialog.findViewById(R.id.okButton);
                    Button cancelButton = (Button) confirmDeleteAllDataDialog.findViewById(R.id.cancelButton);

                    // OK uses a touch listener instead of a click listener so it can tint the
                    // button while it is pressed. Returning true consumes every event, so the tap
                    // test below is the only trigger and a click listener would never fire.
                    okButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // If pressed
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Button v2 = (Button) v;
                                    v2.getBackground().clearColorFilter();
                                    v2.invalidate();
                                    break;
                            }

                            // Detect if it was a single tap and not a swipe
                            if (gestureDetector.onTouchEvent(event)) {
                                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected void onPreExecute() {
                                        // Runs on the main thread and swaps the confirmation
                                        // dialog for the blocking progress dialog before the
                                        // network work begins. A failure to dismiss a window that
                                        // is already gone is logged and ignored.
                                        try {
                                            confirmDeleteAllDataDialog.dismiss();
                                            deleteDataDialog.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileLogger.error("AccountFragment", "Error dismissing Dialog");
                                        }
                                    }

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        // The payload identifies the user and the device: the user
                                        // fields, a fixed kind, the app version, the device
                                        // language code, and the board serial from preferences
                                        // (empty when none was stored).
                                        String locale = Locale.getDefault().getLanguage();
                                        JsonObject objectToEncrypt = new JsonObject();
                                        objectToEncrypt.addProperty("username", user.getmUsername());
                                        objectToEncrypt.addProperty("userFirstName", user.getmFirstName());
                                        objectToEncrypt.addProperty("userLastName", user.getmLastName());
                                        objectToEncrypt.addProperty("userEmail", user.getmEmail());
                                        objectToEncrypt.addProperty("userCountry", user.getCountry());
                                        objectToEncrypt.addProperty("kind", "BEER");
                                        objectToEncrypt.addProperty("appVersion", AppConstants.appVersion);
                                        objectToEncrypt.addProperty("userLanguage", locale);
                                        objectToEncrypt.addProperty("boardSerial", preferences.getString(getActivity()
                                                .getString(R.string.product_sn_shared_pref), ""));

                                        // The JSON is encrypted as a whole and sent as the single
                                        // property dd of an outer JSON object.
                                        String jsonStr = objectToEncrypt.toString();

                                        try {
                                            String encryptedStr = NetworkCommUtils.encryptString(jsonStr);
                                            JsonObject finalEncryptedObject = new JsonObject();
                                            finalEncryptedObject.addProperty("dd", encryptedStr);
                                            String finalEncryptedStr = finalEncryptedObject.toString();
                                            // UTF-8 is named explicitly, so the body bytes do not
                                            // depend on the platform charset.
                                            byte[] postData = finalEncryptedStr.getBytes(StandardCharsets.UTF_8);

                                            URL url = new URL("http://licenses.example:1343/dd");
                                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                                            // Connect and read timeouts come from
                                            // NetworkCommUtils; a timeout surfaces as an exception
                                            // caught below.
                                            connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                                            connection.setReadTimeout(NetworkCommUtils.setupTimeout);

                                            // Output must be enabled to send a POST body, and
                                            // caching is off so each request reaches the server.
                                            connection.setRequestMethod("POST");
                                            connection.setUseCaches(false);
                                            connection.setDoInput(true);
                                            connection.setDoOutput(true);
                                            connection.setRequestProperty("Content-Type", "application/json");

                                            // HTTP Basic authentication: the fixed user:password
                                            // string in the code is Base64 encoded and prefixed
                                            // with Basic.
                                            String userpass = "LICENSES_USERNAME:LICENSES_PASSWORD";
                                            byte[] encodedBytes = Base64.encodeBase64(userpass.getBytes());
                                            String authorizationHeader = "Basic " + new String(encodedBytes);

                                            connection.setRequestProperty("Authorization", authorizationHeader);

                                            // Send the encrypted payload
                                            OutputStream os = connection.getOutputStream();
                                            os.write(postData);
                                            // Reading the response message and code completes the
                                            // exchange. They are held in locals so the runnables
                                            // posted below can capture them.
                                            String responseMessage = connection.getResponseMessage();
                                            int statusCode = connection.getResponseCode();
                                            FileLogger.debug("AccountFragment", "responseCode = " + statusCode);
                                            // If success, read the response
                                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                                BufferedReader in = new BufferedReader(
                                                        new InputStreamReader(connection.getInputStream()));
                                                StringBuffer response = new StringBuffer();
                                                String inputLine;
                                                while ((inputLine = in.readLine()) != null) {
                                                    response.append(inputLine);
                                                }
                                                in.close();

                                                try {
                                                    deleteDataDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FileLogger.error("AccountFragment", "Error dismissing Dialog");
                                                }

                                                // The success dialog is posted because
                                                // doInBackground runs off the main thread, and
                                                // dialogs must be created on it.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                                                        confirmDialog.setMessage(R.string.ok_sending_delete_all_data_message);
                                                        confirmDialog.setPositiveButton(AccountFragment.this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                            }
                                                        });
                                                        confirmDialog.create().show();
                                                    }
                                                });

                                                // The raw response text goes to the log only.
                                                FileLogger.debug("AccountFragment", "Sent request to delete all" +
                                                        " data to the licenses microservice (response = " + response.toString() + ")");


                                            }
                                            // If an error occurred, log it and return the error.
                                            else {
                                                // Any non-200 answer is reported on the main thread.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            deleteDataDialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FileLogger.error("AccountFragment", "Error dismissing Dialog");
                                                        }

                                                        String error;

                                                        // A 422 status is logged with the generic error
                                                        // string; any other code is logged with the server's
                                                        // response message. The user sees the same error
                                                        // dialog in both cases.
                                                        if (statusCode == 422)
                                                            error = getString(R.string.error);
                                                        else
                                                            error = responseMessage;

                                                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                                                        confirmDialog.setMessage(R.string.error_sending_delete_all_data_message);
                                                        confirmDialog.setPositiveButton(AccountFragment.this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                            }
                                                        });
                                                        confirmDialog.create().show();

                                                        FileLogger.error("AccountFragment", "ERROR sending request to delete all" +
                                                                " data to the licenses microservice: " + statusCode + " : " + error);
                                                    }
                                                });
                                            }
                                            // General error
                                        } catch (Exception e) {
                                            // Every exception ends here, including timeouts and
                                            // encryption failures. The progress dialog is closed
                                            // and the same error dialog is shown on the main
                                            // thread.
                                            e.printStackTrace();

                                            FileLogger.error("AccountFragment", "ERROR sending request to delete all data" +
                                                    " to the user on the licenses microservice: " + e.getMessage());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        deleteDataDialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FileLogger.error("AccountFragment", "Error dismissing Dialog");
                                                    }

                                                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                                                    confirmDialog.setMessage(R.string.error_sending_delete_all_data_message);
                                                    confirmDialog.setPositiveButton(AccountFragment.this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    });
                                                    confirmDialog.create().show();
                                                }
                                            });

                                            FileLogger.error("AccountFragment", "ERROR sending request to delete all data" +
                                                    " to the licenses microservice");
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {

                                    }
                                };

                                // execute() runs on AsyncTask's serial executor.
                                task.execute();
                            }
                            return true;
                        }
                    });

                    // Same press tint and tap test as OK; a tap only dismisses the confirmation
                    // dialog.
                    cancelButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // If pressed
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Button v2 = (Button) v;
                                    v2.getBackground().clearColorFilter();
                                    v2.invalidate();
                                    break;
                            }

                            // Detect if it was a single tap and not a swipe
                            if (gestureDetector.onTouchEvent(event)) {
                                try {
                                    confirmDeleteAllDataDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FileLogger.error("AccountFragment", "Error dismissing Dialog");
                                }
                            }
                            return true;
                        }
                    });

                    confirmDeleteAllDataDialog.show();
                }
                // If the internet connection is not active
                else {
                    Toast.makeText(getActivity(),
                            R.string.device_not_online, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Demo mode shows a fixed logo and the user's name. The picture click listener is never
        // attached in this mode, so the picture cannot be changed.
        if (AppConstants.demoMode) {
            profileImage.setImageResource(R.drawable.logo_demo_mode);
            welcomeView.setText(dataSource.getCurrentUser().getmFirstName() + " "
                    + dataSource.getCurrentUser().getmLastName());
        }

        // Shows or hides the five statistics views. Each view flips on its own and the label
        // follows analyzedSamplesView alone, so the views stay in step only while they all share
        // one visibility.
        toggleDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyzedSamplesView.getVisibility() == View.VISIBLE) {
                    toggleDetailsView.setText(R.string.show_details);
                    analyzedSamplesView.setVisibility(View.GONE);
                } else {
                    toggleDetailsView.setText(R.string.hide_details);
                    analyzedSamplesView.setVisibility(View.VISIBLE);
                }

                if (eachSampleSessionView.getVisibility() == View.VISIBLE)
                    eachSampleSessionView.setVisibility(View.GONE);
                else
                    eachSampleSessionView.setVisibility(View.VISIBLE);

                if (sessionsNumberView.getVisibility() == View.VISIBLE)
                    sessionsNumberView.setVisibility(View.GONE);
                else
                    sessionsNumberView.setVisibility(View.VISIBLE);

                if (eachKitSessionView.getVisibility() == View.VISIBLE)
                    eachKitSessionView.setVisibility(View.GONE);
                else
                    eachKitSessionView.setVisibility(View.VISIBLE);

                if (uploadsNumberView.getVisibility() == View.VISIBLE)
                    uploadsNumberView.setVisibility(View.GONE);
                else
                    uploadsNumberView.setVisibility(View.VISIBLE);
            }
        });

        // Opens the downloads screen on a tap. Like the dialog buttons, it consumes every touch
        // and relies on the gesture detector to decide what is a tap.
        downloadsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If pressed
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((FloatingActionButton) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        FloatingActionButton v2 = (FloatingActionButton) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                }

                // Detect if it was a single tap and not a swipe
                if (gestureDetector.onTouchEvent(event)) {
                    Intent intent = new Intent(getActivity(), DocDownloadsActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        // The flag and the set-country button both open the country dialog. The current user is
        // re-read from the database on each click, so a country saved earlier on this screen is
        // preselected.
        countryFlagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = dataSource.getCurrentSession();
                User user = dataSource.getUserById(session.getmUserId());
                String countryNameCode = user.getCountry();

                showCountryDialog(countryNameCode);
            }
        });

        setCountryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = dataSource.getCurrentSession();
                User user = dataSource.getUserById(session.getmUserId());
                String countryNameCode = user.getCountry();

                showCountryDialog(countryNameCode);
            }
        });

        // The local user shadows the field and is used only to pick the initial flag. An empty
        // country code shows the set-country button; otherwise the flag is shown, and a failed
        // flag lookup is printed while the flag view stays visible.
        Session session = dataSource.getCurrentSession();
        User user = dataSource.getUserById(session.getmUserId());
        String countryNameCode = user.getCountry();

        if (!"".equals(countryNameCode)) {
            setCountryButton.setVisibility(View.GONE);
            countryFlagView.setVisibility(View.VISIBLE);
            try {
                countryFlagView.setImageResource(AppConstants.getFlagResource(countryNameCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setCountryButton.setVisibility(View.VISIBLE);
            countryFlagView.setVisibility(View.GONE);
        }

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        // Outside demo mode, an empty session table shows the not-logged-in text and disables the
        // picture menu. Otherwise the screen shows the name and tries to load the stored picture.
        if (!AppConstants.demoMode) {
            if (dataSource.isSessionTableEmpty()) {
                profileImage.setImageResource(R.drawable.ic_account_circle);
                profileImage.setOnClickListener(null);

                welcomeView.setText(getResources().getString(R.string.not_logged_in));
            } else {
                welcomeView.setText(dataSource.getCurrentUser().getmFirstName() + " "
                        + dataSource.getCurrentUser().getmLastName());

                // The stored value is a content URI string saved by onActivityResult. The read
                // permission it needs was persisted when the picture was selected.
                String fileUri = dataSource.getProfileImagePath();

                if (!"".equals(fileUri)) {
                    Uri uri = Uri.parse(fileUri);

                    Bitmap bitmap = null;
                    try {
                        // The bitmap is re-encoded as JPEG at quality 100 only to measure its size
                        // against MAX_PROFILE_PICTURE_BYTES. The comparison is strict, so a size
                        // equal to the limit is rejected: the default icon is shown and a toast
                        // explains why.
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] imageInByte = stream.toByteArray();

                        if (imageInByte.length < AppConstants.MAX_PROFILE_PICTURE_BYTES)
                            profileImage.setImageBitmap(bitmap);
                        else {
                            profileImage.setImageResource(R.drawable.ic_account_circle);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AccountFragment.this.getContext(),
                                            R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any load failure, such as a revoked permission or a deleted file, falls
                        // back to the default icon.
                        e.printStackTrace();
                        profileImage.setImageResource(R.drawable.ic_account_circle);
                    }
                } else
                    profileImage.setImageResource(R.drawable.ic_account_circle);

                // The picture menu is attached whether or not a picture loaded, so the user can
                // still pick one.
                profileImage.setOnClickListener(profilePictureMenuListener);
            }
        }

        // Created after the touch listeners above, but touches only arrive once the view is on
        // screen, and by then it is set.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Example: a screen 1080 pixels wide gives (1080 - 40) / 2 = 520 pixels per column;
        // integer division drops any remainder.
        columnWidth = (metrics.widthPixels - 40) / columnSpan;

        licensesTable = (TableLayout) toReturn.findViewById(R.id.licensesTL);
        missingLicensesTable = (TableLayout) toReturn.findViewById(R.id.missingLicensesTL);

        // Loads statistics and licenses. onPreExecute shows the loading dialog, while
        // doInBackground does no work itself and posts one runnable to the main thread, so the
        // database counts and all view updates below run on the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                // The isShowing check avoids showing the dialog twice. A failure to show it, for
                // instance while the activity is finishing, is printed and ignored.
                if (!loadingDialog.isShowing()) {
                    try {
                        loadingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... objects) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // numbers holds two counts: index 0 is logged as samples and index 1 as
                        // sessions. firstRecordDate is empty when there are no results.
                        int[] numbers = dataSource.getResultCounts();
                        String firstRecordDate = dataSource.getFirstResultDate();
                        int pendingUploads = dataSource.countCloudResults();

                        // If demo mode is active
                        if (AppConstants.demoMode) {
                            numbers[0] = 397;
                            numbers[1] = 67;
                            showServices();
                            firstRecordDate = "2022-03-18 14:51:34";
                        }

                        // The stored timestamp pattern yyyy-MM-dd HH:mm:ss is reformatted with
                        // dateFormat. If it does not parse, the stored text is shown unchanged.
                        if (!"".equals(firstRecordDate)) {
                            SimpleDateFormat sdf;
                            try {
                                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dateStr = sdf.parse(firstRecordDate);
                                firstRecordDate = new SimpleDateFormat(dateFormat).format(dateStr);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        FileLogger.debug("AccountFragment", "Number of sessions: " + numbers[1]
                                + ", number of samples " + numbers[0] + ", uploads = " + pendingUploads);

                        // With no results, the since-date shows a dash.
                        if (!"".equals(firstRecordDate))
                            userSinceView.setText(getString(R.string.user_since, firstRecordDate));
                        else
                            userSinceView.setText(getString(R.string.user_since, "-"));

                        String sampleText;

                        // Singular wording is used only for exactly one: a count of 1 takes the
                        // singular string, while 0 or 2 take the plural.
                        if (numbers[0] == 1)
                            sampleText = getString(R.string.sample_text);
                        else
                            sampleText = getString(R.string.samples_text);

                        analyzedSamplesView.setText(getString(R.string.num_analyzed_samples, numbers[0], sampleText));

                        String sessionText;

                        if (numbers[1] == 1)
                            sessionText = getString(R.string.text_session);
                        else
                            sessionText = getString(R.string.text_sessions);

                        sessionsNumberView.setText(getString(R.string.completed_sessions, numbers[1],
                                sessionText));

                        String uploadSessionText;
                        // The pending uploads count follows the same singular-for-one rule, using
                        // the session wording.
                        if (pendingUploads == 1)
                            uploadSessionText = getString(R.string.text_session);
                        else
                            uploadSessionText = getString(R.string.text_sessions);

                        uploadsNumberView.setText(getString(R.string.uploads_number, pendingUploads,
                                uploadSessionText));

                        // Fills the per-kit breakdown views. That method posts its own updates,
                        // which run after this runnable finishes.
                        showSessionsPerKit();

                        // If demo mode is NOT active
                        if (!AppConstants.demoMode) {
                            // If the internet connection is active
                            if (NetworkCommUtils.connected) {
                                // Online: the offline banner and the not-retrieved text are hidden
                                // and the request chain starts. The loading dialog stays up until
                                // showLicenses or a failure branch dismisses it.
                                FileLogger.error("AccountFragment", "The device is connected to the internet");
                                connectionStatus = "online";

                                offlineContainer.setVisibility(View.GONE);
                                licensesNotRetrievedView.setVisibility(View.GONE);

                                retrieveBackupStatus();
                            }
                            // If the app is offline
                            else {
                                FileLogger.error("AccountFragment", "The device is not connected to the internet");

                                connectionStatus = "offline";
                                // Posted again even though this code already runs on the main
                                // thread, so these changes run after the current runnable
                                // completes.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Offline layout: the license tables, the services panel
                                        // and the delete link are hidden, and the not-retrieved
                                        // text is shown instead.
                                        offlineContainer.setVisibility(View.VISIBLE);
                                        licensesTable.setVisibility(View.GONE);
                                        missingLicensesTable.setVisibility(View.GONE);
                                        cloudExpirationLayout.setVisibility(View.GONE);
                                        deleteAllDataView.setVisibility(View.GONE);
                                        licensesNotRetrievedView.setVisibility(View.VISIBLE);

                                        // Gold active check
                                        boolean isGoldActive = preferences.getBoolean(
                                                getString(R.string.is_gold_enabled_shared_pref), false);
                                        FileLogger.debug("AccountFragment",
                                                "TEST_IS_GOLD offline and in Shared Pref is Gold = " + isGoldActive);
                                        // The badge follows the last gold value saved by
                                        // retrieveGoldStatus, or false if none was ever saved,
                                        // since no request can be made offline.
                                        if (isGoldActive) {
                                            setGoldStatusVisible(true);
                                        } else {
                                            setGoldStatusVisible(false);
                                        }

                                        if (loadingDialog.isShowing()) {
                                            try {
                                                loadingDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        Toast.makeText(getActivity(), R.string.device_not_online,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // If the app is in demo mode
                        else {
                            // Demo mode parses a fixed response in the same shape as the licenses
                            // endpoint: two arrays of entries with an id, a name and a kind.
                            String availableLicenses = "{\"availableLicenses\": [{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"},{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"},{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"},{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"},{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"},{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"},{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidit\u00e0 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"},{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"},{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"},{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}], \"missingLicenses\": [], \"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}";

                            FileLogger.debug("AccountFragment", "TEST_LICENSES User licenses = " + availableLicenses);

                            JsonObject jo = new JsonParser().parse(availableLicenses).getAsJsonObject();
                            JsonArray availableLicensesArray = jo.get("availableLicenses").getAsJsonArray();
                            JsonArray missingLicensesArray = jo.get("missingLicenses").getAsJsonArray();

                            JsonObject jo2;
                            JsonObject jo3;
                            String licenseId;
                            String licenseName;
                            String licenseKind;

                            String sortedUserLicensesIds = "";
                            String sortedUserLicensesNames = "";

                            HashMap<String, String> availableLicensesMap = new HashMap<>();
                            HashMap<String, String> missingLicensesMap = new HashMap<>();

                            // Only entries whose kind is all or beer, in any letter case, are
                            // kept. A repeated id overwrites the earlier name in the map but
                            // appears twice in the id list.
                            for (int i = 0; i < availableLicensesArray.size(); i++) {
                                jo2 = availableLicensesArray.get(i).getAsJsonObject();
                                licenseId = jo2.getAsJsonPrimitive("license_id").getAsString();
                                licenseName = jo2.getAsJsonPrimitive("license_name").getAsString();
                                licenseKind = jo2.getAsJsonPrimitive("license_kind").getAsString();

                                if ("all".equalsIgnoreCase(licenseKind)
                                        || "beer".equalsIgnoreCase(licenseKind)) {
                                    sortedUserLicensesIds += licenseId + ",";
                                    availableLicensesMap.put(licenseId, licenseName);
                                }
                            }

                            for (int i = 0; i < missingLicensesArray.size(); i++) {
                                jo3 = missingLicensesArray.get(i).getAsJsonObject();
                                licenseId = jo3.getAsJsonPrimitive("license_id").getAsString();
                                licenseName = jo3.getAsJsonPrimitive("license_name").getAsString();
                                licenseKind = jo3.getAsJsonPrimitive("license_kind").getAsString();

                                if ("all".equalsIgnoreCase(licenseKind)
                                        || "beer".equalsIgnoreCase(licenseKind)) {
                                    sortedUserLicensesNames += licenseId + ",";
                                    missingLicensesMap.put(licenseId, licenseName);
                                }
                            }

                            // Drops the trailing comma: for example A,B, becomes A,B. An empty
                            // list stays empty.
                            if (!"".equals(sortedUserLicensesIds))
                                sortedUserLicensesIds = sortedUserLicensesIds.substring(0, sortedUserLicensesIds.length() - 1);

                            if (!"".equals(sortedUserLicensesNames))
                                sortedUserLicensesNames = sortedUserLicensesNames.substring(0, sortedUserLicensesNames.length() - 1);

                            FileLogger.debug("AccountFragment", "TEST_LICENSES User has licenses " + sortedUserLicensesIds);
                            FileLogger.debug("AccountFragment", "TEST_LICENSES User misses licenses " + sortedUserLicensesNames);

                            SharedPreferences.Editor editor = preferences.edit();

                            // Each preference value is a small JSON text holding the check time in
                            // milliseconds and the comma-separated ids. The missing list also
                            // stores ids, not names.
                            String str = "{\"last_check\":\"" + System.currentTimeMillis()
                                    + "\", \"licenses\":\"" + sortedUserLicensesIds + "\"}";

                            editor.putString(getString(R.string.available_user_licenses_shared_pref),
                                    str);

                            str = "{\"last_check\":\"" + System.currentTimeMillis()
                                    + "\", \"licenses\":\"" + sortedUserLicensesNames + "\"}";

                            editor.putString(getString(R.string.missing_user_licenses_shared_pref),
                                    str);

                            // commit writes synchronously, so both lists are saved before
                            // showLicenses and retrieveGoldStatus run.
                            editor.commit();

                            showLicenses(availableLicensesMap, missingLicensesMap);

                            // The gold status is requested from the service even in demo mode.
                            retrieveGoldStatus();
                        }
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FileLogger.debug("AccountFragment", "Internet monitoring ended");
            }
        };

        // The thread pool keeps this task, and the monitoring loop below, off the serial executor
        // that the request chain uses through execute(). A loop running on the serial executor
        // would hold up every later serial task.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // If demo mode is NOT active
        if (!AppConstants.demoMode) {
            // Polling runs only outside demo mode; onStop ends it.
            internetMonitoring = true;

            startInternetMonitoring();
        }

        return toReturn;
    }

    /**
     * Build the dialog to select the country and shows it.
     *
     * @param countryNameCode - The name code of the country.
     */
    public void showCountryDialog(String countryNameCode) {
        // If demo mode is NOT active
        if (!AppConstants.demoMode) {
            // Does nothing in demo mode. The dialog is not cancelable, so only Cancel or a
            // confirmed OK closes it.
            final Dialog countryDialog = new Dialog(getActivity());
            countryDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            countryDialog.setContentView(R.layout.country_selector_dialog);
            countryDialog.setCancelable(false);

            final CountryCodePicker picker = (CountryCodePicker) countryDialog.findViewById(R.id.ccp);

            // With a known code the picker starts on that country; with an empty code it keeps the
            // picker's own default.
            if (!"".equals(countryNameCode)) {
                picker.setDefaultCountryUsingNameCode(countryNameCode);
                picker.resetToDefaultCountry();
            }

            // Selection changes are only logged; nothing is saved until OK is confirmed.
            picker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    FileLogger.debug("AccountFragment", "selectedCountryNameCode = " + picker.getSelectedCountryNameCode()
                            + " ; selectedCountryName = " + picker.getSelectedCountryName()
                            + " ; selectedCountryFlag = " + picker.getSelectedCountryFlagResourceId());
                }
            });

            Button cancelButton = (Button) countryDialog.findViewById(R.id.cancelButton);

            // Cancel uses the same press tint and tap test as the other custom buttons and only
            // dismisses the dialog.
            cancelButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // If pressed
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button v2 = (Button) v;
                            v2.getBackground().clearColorFilter();
                            v2.invalidate();
                            break;
                    }

                    // Detect if it was a single tap and not a swipe
                    if (gestureDetector.onTouchEvent(event)) {
                        try {
                            countryDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error("AccountFragment", "Error dismissing Dialog");
                        }
                    }
                    return true;
                }
            });

            Button okButton = (Button) countryDialog.findViewById(R.id.okButton);

            okButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // If pressed
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button v2 = (Button) v;
                            v2.getBackground().clearColorFilter();
                            v2.invalidate();
                            break;
                    }

                    // Detect if it was a single tap and not a swipe
                    if (gestureDetector.onTouchEvent(event)) {
                        // OK asks for confirmation naming the selected country. No leaves the
                        // country dialog open.
                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                        confirmDialog.setTitle(getActivity().getResources()
                                .getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.confirm_country, picker.getSelectedCountryName()))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String selectedCountryNameCode = picker.getSelectedCountryNameCode();
                                                FileLogger.debug("AccountFragment", "selectedCountryNameCode = " + selectedCountryNameCode
                                                        + " ; selectedCountryName = " + picker.getSelectedCountryName()
                                                        + " ; selectedCountryFlag = " + picker.getSelectedCountryFlagResourceId());

                                                // The user is re-read from the database and updated
                                                // there. updateUserCountry on the data source
                                                // returns -1 on failure, and only a successful
                                                // update is passed on to the licenses service.
                                                Session session = dataSource.getCurrentSession();
                                                User user = dataSource.getUserById(session.getmUserId());
                                                user.setCountry(selectedCountryNameCode);

                                                long numberOfRowsAffected = dataSource.updateUserCountry(user, session.getmUserId());

                                                if (numberOfRowsAffected != -1) {
                                                    FileLogger.debug("AccountFragment", "User updated successfully.");

                                                    updateUserCountry(selectedCountryNameCode);
                                                } else
                                                    FileLogger.error("AccountFragment", "An error occurred while updating user in db!");

                                                // The flag is updated whether or not the database
                                                // write succeeded. A flag lookup failure is printed
                                                // and leaves the views as they were.
                                                try {
                                                    countryFlagView.setImageResource(AppConstants.getFlagResource(selectedCountryNameCode));
                                                    setCountryButton.setVisibility(View.GONE);
                                                    countryFlagView.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    countryDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FileLogger.error("AccountFragment", "Error dismissing Dialog");
                                                }
                                            }
                                        })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), null)
                                .create().show();
                    }
                    return true;
                }
            });

            countryDialog.show();
        }
    }

    /**
     * Handles the document picker result. Only the request started by the picture menu with
     * RESULT_OK is processed, and a missing intent or URI leaves everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            Uri uri = null;
            if (resultData != null && resultData.getData() != null) {
                uri = resultData.getData();

                Bitmap bitmap = null;
                try {
                    // Masks the returned flags down to the read bit, so only read access is
                    // persisted. This keeps the URI readable after restarts, which onCreateView
                    // needs to reload the picture.
                    int takeFlags = resultData.getFlags();
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Same size test as in onCreateView. The path is saved only when the JPEG
                    // re-encoding is under the limit, so an oversized picture shows the default
                    // icon and is never stored.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageInByte = stream.toByteArray();

                    if (imageInByte.length < AppConstants.MAX_PROFILE_PICTURE_BYTES) {
                        profileImage.setImageBitmap(bitmap);
                        String uriAsString = uri.toString();
                        dataSource.updateUserPicturePath(uriAsString);
                    } else {
                        profileImage.setImageResource(R.drawable.ic_account_circle);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AccountFragment.this.getContext(),
                                        R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stopping the fragment ends the connectivity polling loop. Only a new onCreateView starts it
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        internetMonitoring = false;
    }

    /**
     * Appends one owned license to licensesTable as a single-cell row. The last row gets the
     * rounded-corner background so the table closes visually. Width and height are fixed pixel
     * values; long names are shortened in the middle, and the full name is kept as a tooltip.
     */
    private void addLicenseRow(final String licenseName, boolean lastRow) {
        TableRow tr = new TableRow(getActivity());
        int backgroundId;

        if (lastRow) {
            backgroundId = R.drawable.border_rectangle_doc_full_row_rounded_corners;
        } else {
            backgroundId = R.drawable.border_rectangle_doc_full_row;
        }

        TextView licenseNotAvailableView = new TextView(getActivity());
        licenseNotAvailableView.setWidth(800);
        licenseNotAvailableView.setHeight(70);
        licenseNotAvailableView.setGravity(Gravity.CENTER_VERTICAL);
        licenseNotAvailableView.setTextColor(Color.parseColor("#6e8285"));
        licenseNotAvailableView.setTextSize(20);
        licenseNotAvailableView.setText(licenseName);
        licenseNotAvailableView.setBackgroundResource(backgroundId);
        licenseNotAvailableView.setMaxLines(1);
        licenseNotAvailableView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        licenseNotAvailableView.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(licenseNotAvailableView, licenseName);
        licenseNotAvailableView.setTypeface(typeface);
        tr.addView(licenseNotAvailableView);

        licensesTable.addView(tr);
    }

    /**
     * Builds the same row as addLicenseRow for missingLicensesTable, with a buy icon at the left.
     * Tapping the icon opens the orders screen; taps elsewhere on the row do nothing.
     */
    private void addMissingLicenseRow(final String licenseName, boolean lastRow) {
        TableRow tr = new TableRow(getActivity());
        int backgroundId;

        if (lastRow) {
            backgroundId = R.drawable.border_rectangle_doc_full_row_rounded_corners;
        } else {
            backgroundId = R.drawable.border_rectangle_doc_full_row;
        }

        TextView licenseNotAvailableView = new TextView(getActivity());
        licenseNotAvailableView.setWidth(800);
        licenseNotAvailableView.setHeight(70);
        licenseNotAvailableView.setGravity(Gravity.CENTER_VERTICAL);
        licenseNotAvailableView.setTextColor(Color.parseColor("#6e8285"));
        licenseNotAvailableView.setTextSize(20);
        licenseNotAvailableView.setText(licenseName);
        licenseNotAvailableView.setBackgroundResource(backgroundId);
        licenseNotAvailableView.setMaxLines(1);
        licenseNotAvailableView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        licenseNotAvailableView.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(licenseNotAvailableView, licenseName);
        licenseNotAvailableView.setTypeface(typeface);
        licenseNotAvailableView.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_buy_grey), null, null, null);
        licenseNotAvailableView.setCompoundDrawablePadding(10);
        licenseNotAvailableView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release counts as on the icon when its raw x is no further right than the
                // view's left edge plus its total left padding, which includes the icon and its
                // gap. Example: a view at x 40 with 10 px padding, a 48 px icon and a 10 px gap
                // accepts raw x up to 108.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int[] start_location = new int[2];
                    licenseNotAvailableView.getLocationOnScreen(start_location);
                    // Open the orders only when the buy icon on the left is touched
                    if (event.getRawX() <= start_location[0] + licenseNotAvailableView.getTotalPaddingLeft()) {
                        Intent intent = new Intent(getActivity(), OrdersActivity.class);
                        startActivity(intent);
                    }
                }
                // Every touch is consumed, so the row's own click handling never runs.
                return true;
            }
        });
        tr.addView(licenseNotAvailableView);

        missingLicensesTable.addView(tr);
    }

    /**
     * Rebuilds the services panel from scratch: a title row, a cloud entry and, when the backup
     * feature is on, a backup entry. removeAllViews comes first so repeated calls do not stack
     * entries. Both entries take their state from backupEnabled and backupExpiration.
     */
    private void showServices() {
        // Demo mode forces the backup state on with a fixed expiration before anything is drawn.
        if (AppConstants.demoMode) {
            backupExpiration = "14-04-2025";
            smartRingExpiration = "14-04-2025";
            backupEnabled = true;
        }

        cloudExpirationLayout.removeAllViews();

        // Title row of the panel, styled like the license table headers.
        TextView cloudTitleRow = new TextView(getActivity());
        cloudTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        cloudTitleRow.setCompoundDrawablePadding(10);
        cloudTitleRow.setTextColor(Color.parseColor("#6e8285"));
        cloudTitleRow.setTextSize(32);
        cloudTitleRow.setText(getString(R.string.services));
        cloudTitleRow.setPadding(12, 0, 10, 0);
        cloudTitleRow.setTypeface(typeface, Typeface.BOLD);
        cloudTitleRow.setHeight(90);
        cloudTitleRow.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);

        // Inflated without a parent, so layout params are set explicitly to fill the width.
        View cloudInflatedView = getActivity().getLayoutInflater().inflate(R.layout.services_table_element, null);
        cloudInflatedView.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        cloudInflatedView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        TextView cloudTitleView = (TextView) cloudInflatedView.findViewById(R.id.titleTextView);
        cloudTitleView.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_cloud), null, null, null);
        cloudTitleView.setCompoundDrawablePadding(10);
        cloudTitleView.setTypeface(typeface);
        TextView cloudDescriptionTextView = (TextView) cloudInflatedView.findViewById(R.id.subTitleTextView);
        cloudDescriptionTextView.setTypeface(typeface);
        SwitchCompat cloudSwitch = (SwitchCompat) cloudInflatedView.findViewById(R.id.serviceSwitch);
        // The switch is display-only: the listener consumes every touch, so touching never changes
        // its checked state. On release, a checked switch explains how to cancel, and an unchecked
        // one offers to open the orders screen.
        cloudSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (cloudSwitch.isChecked()) {
                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                        confirmDialog.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.try_to_cancel_service))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else {
                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                        confirmDialog.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(getActivity(), OrdersActivity.class);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
                return true;
            }
        });

        // Active: the description shows the validity date. Inactive: the description is hidden and
        // the title gets a not-active suffix.
        if (backupEnabled) {
            cloudDescriptionTextView.setText(getString(R.string.service_validity, backupExpiration));
            cloudDescriptionTextView.setVisibility(View.VISIBLE);
            cloudTitleView.setText(getString(R.string.cloud_validity_title));
            cloudSwitch.setChecked(true);
        } else {
            cloudDescriptionTextView.setVisibility(View.GONE);
            cloudTitleView.setText(getString(R.string.cloud_validity_title) + " "
                    + getString(R.string.not_active));
            cloudSwitch.setChecked(false);
        }

        cloudExpirationLayout.addView(cloudTitleRow);
        cloudExpirationLayout.addView(cloudInflatedView);

        // When the backup entry is shown it is the last row and takes the rounded bottom;
        // otherwise the cloud row takes it.
        if (AppConstants.backupFeatureEnabled) {
            View backupInflatedView = getActivity().getLayoutInflater().inflate(R.layout.services_table_element, null);
            backupInflatedView.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            backupInflatedView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextView backupTitleTextView = (TextView) backupInflatedView.findViewById(R.id.titleTextView);
            backupTitleTextView.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_settings_backup_restore_grey), null, null, null);
            backupTitleTextView.setCompoundDrawablePadding(10);
            backupTitleTextView.setTypeface(typeface);
            TextView backupDescriptionTextView = (TextView) backupInflatedView.findViewById(R.id.subTitleTextView);
            backupDescriptionTextView.setTypeface(typeface);
            SwitchCompat backupSwitch = (SwitchCompat) backupInflatedView.findViewById(R.id.serviceSwitch);
            backupSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (backupSwitch.isChecked()) {
                            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                            confirmDialog.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.try_to_cancel_service))
                                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else {
                            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                            confirmDialog.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)))
                                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(getActivity(), OrdersActivity.class);
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    }
                    return true;
                }
            });
            String acceptedConditions = user.getAcceptedConditions();

            // Demo mode shows the backup entry as active with the demo expiration, ignoring
            // accepted conditions.
            if (AppConstants.demoMode) {
                backupDescriptionTextView.setText(getString(R.string.service_validity, backupExpiration));
                backupDescriptionTextView.setVisibility(View.VISIBLE);
                backupTitleTextView.setText(getString(R.string.db_backup));
                backupSwitch.setChecked(true);
            } else {
                // An empty object, or this exact text with only the two personal-data flags, means
                // newer conditions are still pending. The switch then stays unchecked with a
                // notice title. The match is on the exact text, including spacing.
                if ("{}".equals(acceptedConditions)
                        || "{\"personal_data_usage\":true, \"personal_data_profiling\":true}".equals(acceptedConditions)) {
                    FileLogger.debug("AccountFragment", "TEST_DB_BACKUP_ON_MICROSERVICE: New conditions not accepted yet");
                    backupTitleTextView.setText(getString(R.string.new_conditions_not_accepted));
                } else {
                    if (backupEnabled) {
                        backupDescriptionTextView.setText(getString(R.string.service_validity, backupExpiration));
                        backupDescriptionTextView.setVisibility(View.VISIBLE);
                        backupTitleTextView.setText(getString(R.string.db_backup));
                        backupSwitch.setChecked(true);
                    } else {
                        backupDescriptionTextView.setVisibility(View.GONE);
                        backupTitleTextView.setText(getString(R.string.db_backup) + " "
                                + getString(R.string.not_active));
                        backupSwitch.setChecked(false);
                    }
                }
            }

            cloudExpirationLayout.addView(backupInflatedView);
        } else {
            cloudInflatedView.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
        }
        // The panel is hidden by the offline paths; this call shows it again.
        cloudExpirationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the gold badge. It posts to handler, so background tasks may call it.
     */
    private void setGoldStatusVisible(final boolean status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status) {
                    goldStatusLabel.setVisibility(View.VISIBLE);
                } else {
                    goldStatusLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Build the "Terms and Conditions" dialog and shows it.
     */
    private void showTermsAndConditions() {
        // Sizes are fractions of the display: the dialog content takes 90% of the width, and the
        // web view 88% of the width and 70% of the height. Example for a 1080 by 1920 display:
        // 972, 950 and 1344 pixels, truncated to int.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        final Dialog termsAndConditionsDialog = new Dialog(getActivity());
        termsAndConditionsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        termsAndConditionsDialog.setContentView(R.layout.terms_and_conditions_dialog_2);
        termsAndConditionsDialog.setCancelable(false);

        LinearLayout termsAndConditionsLayout = (LinearLayout) termsAndConditionsDialog.findViewById(R.id.termsAndConditionsRL);
        // params and layoutParams are the same object returned by getLayoutParams, so the width
        // and the margins both land on it before setLayoutParams applies them.
        ViewGroup.LayoutParams params = termsAndConditionsLayout.getLayoutParams();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) termsAndConditionsLayout.getLayoutParams();
        int leftMargin = 6;
        int topMargin = 12;
        int rightMargin = 6;
        int bottomMargin = 6;
        params.width = (int) (0.9 * width);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        termsAndConditionsLayout.setLayoutParams(params);

        final WebView mWebView = termsAndConditionsDialog.findViewById(R.id.termsAndConditionsWV1);
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Returning true from both overrides means the web view neither follows link clicks nor
        // handles key events itself, so it stays on the loaded asset page.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return true;
            }
        });

        String htmlUrlGeneral;
        String htmlUrlA;
        String htmlUrlB;

        Locale current = Locale.getDefault();
        String locale = current.getLanguage();

        // An Italian device language picks the Italian asset pages; any other language gets the
        // English ones.
        if (!"it".equals(locale)) {
            htmlUrlGeneral = "file:///android_asset/terms_and_conditions/General_Conditions_Smart_Analysis_EN.html";
            htmlUrlA = "file:///android_asset/terms_and_conditions/Annex_A_EN.html";
            htmlUrlB = "file:///android_asset/terms_and_conditions/Annex_B_EN.html";
        }
        // Italian version
        else {
            htmlUrlGeneral = "file:///android_asset/terms_and_conditions/Condizioni_generali_Smart_Analysis_IT.html";
            htmlUrlA = "file:///android_asset/terms_and_conditions/Allegato_A_IT.html";
            htmlUrlB = "file:///android_asset/terms_and_conditions/Allegato_B_IT.html";
        }

        final String htmlUrlGeneralCopy = htmlUrlGeneral;
        final String htmlUrlACopy = htmlUrlA;
        final String htmlUrlBCopy = htmlUrlB;

        // The general conditions page is loaded first, matching the first tab button.
        mWebView.loadUrl(htmlUrlGeneral);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
        params2.width = (int) (0.88 * width);
        params2.height = (int) (0.7 * height);
        mWebView.setLayoutParams(params2);

        // The checkbox area and the refuse button serve an acceptance flow. Here they are hidden,
        // and the accept button becomes a plain OK that only closes the dialog.
        LinearLayout subLayout = (LinearLayout) termsAndConditionsDialog.findViewById(R.id.termsAndConditionsCheckboxesContainer);
        subLayout.setVisibility(View.GONE);

        final Button b1 = (Button) termsAndConditionsDialog.findViewById(R.id.button1);
        final Button b2 = (Button) termsAndConditionsDialog.findViewById(R.id.button2);
        final Button b3 = (Button) termsAndConditionsDialog.findViewById(R.id.button3);

        b1.setText(getString(R.string.general_conditions));
        b2.setText(getString(R.string.attachment) + " A");
        b3.setText(getString(R.string.attachment) + " B");

        // Each tab button loads its page and highlights itself with the green border while
        // resetting the other two.
        View.OnClickListener b1Listener = new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                mWebView.loadUrl(htmlUrlGeneralCopy);
                b1.setBackgroundResource(R.drawable.round_border_button_green_thin);
                b2.setBackgroundResource(R.drawable.round_border_button_thin);
                b3.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        };

        b1.setOnClickListener(b1Listener);

        b2.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                mWebView.loadUrl(htmlUrlACopy);
                b1.setBackgroundResource(R.drawable.round_border_button_thin);
                b2.setBackgroundResource(R.drawable.round_border_button_green_thin);
                b3.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                mWebView.loadUrl(htmlUrlBCopy);
                b1.setBackgroundResource(R.drawable.round_border_button_thin);
                b2.setBackgroundResource(R.drawable.round_border_button_thin);
                b3.setBackgroundResource(R.drawable.round_border_button_green_thin);
            }
        });

        Button button1 = (Button) termsAndConditionsDialog.findViewById(R.id.acceptButton);
        Button button2 = (Button) termsAndConditionsDialog.findViewById(R.id.refuseButton);

        button1.setText(R.string.dialog_ok);

        button2.setVisibility(View.GONE);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAndConditionsDialog.dismiss();
            }
        });

        termsAndConditionsDialog.show();
    }

    /**
     * Called to retrieve the user backup service status from the licenses microservice.
     */
    private void retrieveBackupStatus() {
        // First link of the request chain. The background part posts the encrypted username and
        // reads the backup status; onPostExecute then starts retrieveSmartRingStatus whatever the
        // outcome.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... objects) {
                JsonObject objectToEncrypt = new JsonObject();
                objectToEncrypt.addProperty("username", user.getmUsername());

                String jsonStr = objectToEncrypt.toString();

                try {
                    // The request body is one JSON object whose only property, u, holds the
                    // encrypted JSON with the username.
                    String encryptedStr = NetworkCommUtils.encryptString(jsonStr);
                    JsonObject finalEncryptedObject = new JsonObject();
                    finalEncryptedObject.addProperty("u", encryptedStr);
                    String finalEncryptedStr = finalEncryptedObject.toString();
                    byte[] postData = finalEncryptedStr.getBytes(StandardCharsets.UTF_8);

                    URL url = new URL("http://licenses.example:1343/gb");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    connection.setReadTimeout(NetworkCommUtils.setupTimeout);

                    connection.setRequestMethod("POST");
                    // Starts false, so any path that finds no BEER entry reports the backup as
                    // inactive.
                    boolean backupActive = false;
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    String userpass = "LICENSES_USERNAME:LICENSES_PASSWORD";
                    byte[] encodedBytes = Base64.encodeBase64(userpass.getBytes());
                    String authorizationHeader = "Basic " + new String(encodedBytes);

                    connection.setRequestProperty("Authorization", authorizationHeader);

                    // Send the encrypted payload
                    OutputStream os = connection.getOutputStream();
                    os.write(postData);
                    String responseMessage = connection.getResponseMessage();
                    int statusCode = connection.getResponseCode();
                    // If success, read the response
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // Hides any earlier connection error once the service answers with 200.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionErrorView.setVisibility(View.GONE);
                            }
                        });

                        // The body is read line by line and joined without line breaks before
                        // decryption.
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        StringBuffer response = new StringBuffer();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        // Decrypt response
                        String decryptedStr = NetworkCommUtils.decryptString(response.toString());
                        // Retrieve the backup service status
                        FileLogger.debug("AccountFragment", "TEST_DB_BACKUP_STATUS Backup status = " + decryptedStr);

                        // The decrypted body is a JSON array. The backup_status field of its first
                        // element is itself JSON text, so it is parsed a second time; its backup
                        // array holds entries with a kind, an active flag and a date in
                        // milliseconds.
                        JsonObject jo = new JsonParser().parse(decryptedStr).getAsJsonArray().get(0).getAsJsonObject();
                        JsonObject jo2 = gson.fromJson(jo.get("backup_status").getAsString(),
                                JsonObject.class);

                        JsonArray jArray = jo2.get("backup").getAsJsonArray();
                        String kind;
                        String active;
                        long date;

                        for (int i = 0; i < jArray.size(); i++) {
                            jo = jArray.get(i).getAsJsonObject();
                            kind = jo.getAsJsonPrimitive("kind").getAsString();
                            active = jo.getAsJsonPrimitive("active").getAsString();
                            date = jo.getAsJsonPrimitive("date").getAsLong();

                            FileLogger.debug("AccountFragment", "TEST_DB_BACKUP_STATUS kind = " + kind
                                    + " ; active = " + active + " ; date = " + date);

                            // The first entry of kind BEER, in any letter case, decides, and the
                            // loop stops there. With no such entry, backupActive stays false.
                            if (kind.equalsIgnoreCase("BEER")) {
                                backupActive = Boolean.parseBoolean(active);

                                if (backupActive) {
                                    if (backupActive) {
                                        // Move the expiration date to its next anniversary
                                        Calendar c = Calendar.getInstance();
                                        // Formatting and then parsing with dd-MM-yyyy drops the
                                        // time of day, so the date becomes local midnight.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                        String expirationDate = sdf.format(date);
                                        long today = new Date().getTime();
                                        c.setTime(new Date());
                                        int year = c.get(Calendar.YEAR);
                                        c.setTime(sdf.parse(expirationDate));
                                        int yearOfDate = c.get(Calendar.YEAR);
                                        int differenceInYears;
                                        // Moves the date into the current year, then one year
                                        // further if that day is already past. Example: a date two
                                        // years back lands on the same day this year; if that day
                                        // has gone by, it becomes the same day next year.
                                        differenceInYears = year - yearOfDate;
                                        c.add(Calendar.YEAR, differenceInYears);
                                        if (c.getTime().compareTo(new Date(today)) < 0) {
                                            c.add(Calendar.YEAR, 1);
                                        }
                                        // The resulting anniversary is stored as dd-MM-yyyy text
                                        // for showServices.
                                        backupExpiration = sdf.format(c.getTime());
                                    } else {
                                        backupExpiration = "";
                                    }
                                }
                                break;
                            }
                        }

                        // Written on the background thread and read by showServices on the main
                        // thread.
                        backupEnabled = backupActive;

                        FileLogger.debug("AccountFragment", "TEST_DB_BACKUP_ON_MICROSERVICE user db " +
                                "backup status. Backup service enabled (user bought the service): " + backupEnabled);

                        // Marks backup as loaded on the main thread. Only a 200 response reaches
                        // this point, so a failed request never sets the flag.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    backupLoaded = true;

                                    if (licensesLoaded && backupLoaded && smartRingLoaded) {
                                        showServices();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Notify the change in status using the BACKUP_IS_ACTIVE flag
                        Intent intent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                        // Other components can react to the new state through the local broadcast.
                        // The same flag is saved in preferences, where it can be read without a
                        // connection.
                        intent.putExtra("BACKUP_IS_ACTIVE", backupActive);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putBoolean(AccountFragment.this.getString(R.string.backup_enabled_shared_pref),
                                backupActive);

                        // commit writes synchronously before the backup service is started for the
                        // current user.
                        editor.commit();

                        AppConstants.startDbBackupService(user, getActivity().getApplicationContext());
                    }
                    // If an error occurred, log it and return the error.
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String error;

                                // Failure: logs the status (422 mapped to the generic error
                                // string), dismisses the loading dialog and shows the connection
                                // error text.
                                if (statusCode == 422)
                                    error = AccountFragment.this.getString(R.string.error);
                                else
                                    error = responseMessage;

                                FileLogger.error("AccountFragment", "TEST_LICENSES ERROR retrieving the user db backup status" +
                                        ": " + statusCode + " : " + error);

                                if (loadingDialog.isShowing()) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                connectionErrorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // the connection to the microservice could not be established
                catch (SocketTimeoutException e) {
                    // A timeout additionally shows a dialog whose Close button finishes the
                    // hosting activity.
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            AlertDialog.Builder timeOutBuilder = new AlertDialog.Builder(AccountFragment.this.getActivity());
                            timeOutBuilder.setTitle(AccountFragment.this.getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.connection_timeout))
                                    .setPositiveButton(AccountFragment.this.getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            AccountFragment.this.getActivity().finish();
                                        }
                                    }).create().show();

                            connectionErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // General error
                catch (Exception e) {
                    // Any other failure, including decryption or JSON errors, dismisses the
                    // loading dialog and shows the connection error text but keeps the screen
                    // open.
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_LICENSES ERROR retrieving the user db backup status: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            connectionErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Starts the next request from the main thread once this one has finished, so the
                // requests run one after another.
                retrieveSmartRingStatus();
            }
        };

        task.execute();
    }

    /**
     * Called to retrieve the user smart ring service status from the licenses microservice.
     */
    private void retrieveSmartRingStatus() {
        // Second link: same request and response handling as retrieveBackupStatus, but for the
        // smart ring field, using the entry of kind WINE. onPostExecute starts
        // retrieveUserLicenses whatever the outcome.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... objects) {
                JsonObject objectToEncrypt = new JsonObject();
                objectToEncrypt.addProperty("username", user.getmUsername());

                String jsonStr = objectToEncrypt.toString();

                try {
                    String encryptedStr = NetworkCommUtils.encryptString(jsonStr);
                    JsonObject finalEncryptedObject = new JsonObject();
                    finalEncryptedObject.addProperty("u", encryptedStr);
                    String finalEncryptedStr = finalEncryptedObject.toString();
                    byte[] postData = finalEncryptedStr.getBytes(StandardCharsets.UTF_8);

                    URL url = new URL("http://licenses.example:1343/gsr");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    connection.setReadTimeout(NetworkCommUtils.setupTimeout);

                    connection.setRequestMethod("POST");
                    boolean smartRingExpired = false;
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    String userpass = "LICENSES_USERNAME:LICENSES_PASSWORD";
                    byte[] encodedBytes = Base64.encodeBase64(userpass.getBytes());
                    String authorizationHeader = "Basic " + new String(encodedBytes);

                    connection.setRequestProperty("Authorization", authorizationHeader);

                    // Send the encrypted payload
                    OutputStream os = connection.getOutputStream();
                    os.write(postData);
                    String responseMessage = connection.getResponseMessage();
                    int statusCode = connection.getResponseCode();
                    // If success, read the response
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionErrorView.setVisibility(View.GONE);
                            }
                        });

                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        StringBuffer response = new StringBuffer();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        // Decrypt response
                        String decryptedStr = NetworkCommUtils.decryptString(response.toString());
                        // Retrieve the smart ring service status
                        FileLogger.debug("AccountFragment", "TEST_SMART_RING Smart ring service status = "
                                + decryptedStr);

                        // Same two-step parse: the first array element's smart_ring_status is JSON
                        // text holding a smart_ring array.
                        JsonObject jo = new JsonParser().parse(decryptedStr).getAsJsonArray().get(0).getAsJsonObject();
                        JsonObject jo2 = gson.fromJson(jo.get("smart_ring_status").getAsString(),
                                JsonObject.class);

                        JsonArray jArray = jo2.get("smart_ring").getAsJsonArray();
                        String kind;
                        String active;
                        long date;

                        for (int i = 0; i < jArray.size(); i++) {
                            jo = jArray.get(i).getAsJsonObject();
                            kind = jo.getAsJsonPrimitive("kind").getAsString();
                            active = jo.getAsJsonPrimitive("active").getAsString();
                            date = jo.getAsJsonPrimitive("date").getAsLong();

                            FileLogger.debug("AccountFragment", "TEST_SMART_RING kind = " + kind
                                    + " ; active = " + active + " ; date = " + date);

                            if (kind.equalsIgnoreCase("WINE")) {
                                // smartRingExpired holds the entry's active flag. When it is true,
                                // an expiration anniversary is computed the same way as for
                                // backup.
                                smartRingExpired = Boolean.parseBoolean(active);

                                if (smartRingExpired) {
                                    if (smartRingExpired) {
                                        // Move the expiration date to its next anniversary
                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                        String expirationDate = sdf.format(date);
                                        long today = new Date().getTime();
                                        c.setTime(new Date());
                                        int year = c.get(Calendar.YEAR);
                                        c.setTime(sdf.parse(expirationDate));
                                        int yearOfDate = c.get(Calendar.YEAR);
                                        int differenceInYears;
                                        differenceInYears = year - yearOfDate;
                                        c.add(Calendar.YEAR, differenceInYears);
                                        if (c.getTime().compareTo(new Date(today)) < 0) {
                                            c.add(Calendar.YEAR, 1);
                                        }
                                        smartRingExpiration = sdf.format(c.getTime());
                                    } else {
                                        smartRingExpiration = "";
                                    }
                                }
                                break;
                            }
                        }

                        // Kept for the rest of the screen; the broadcast and the preference below
                        // carry the same value.
                        smartRingEnabled = smartRingExpired;

                        FileLogger.debug("AccountFragment", "TEST_SMART_RING user smart ring test status. " +
                                "Smart ring service enabled (user bought the service): " + smartRingEnabled);

                        // Same gate as for backup: only a successful response marks smart ring as
                        // loaded.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    smartRingLoaded = true;

                                    if (licensesLoaded && backupLoaded && smartRingLoaded) {
                                        showServices();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Notify the change in status using the SMART_RING_IS_ACTIVE flag
                        Intent intent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                        intent.putExtra("SMART_RING_IS_ACTIVE", smartRingExpired);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putBoolean(AccountFragment.this.getString(R.string.smart_ring_enabled_shared_pref),
                                smartRingExpired);

                        editor.commit();
                    }
                    // If an error occurred, log it and return the error.
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String error;

                                // Failure handling mirrors retrieveBackupStatus: log, dismiss the
                                // loading dialog, show the connection error text.
                                if (statusCode == 422)
                                    error = AccountFragment.this.getString(R.string.error);
                                else
                                    error = responseMessage;

                                FileLogger.error("AccountFragment", "TEST_SMART_RING ERROR retrieving the user smart ring service status" +
                                        ": " + statusCode + " : " + error);

                                if (loadingDialog.isShowing()) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                connectionErrorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // the connection to the microservice could not be established
                catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_SMART_RING ERROR Socket timeout: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            AlertDialog.Builder timeOutBuilder = new AlertDialog.Builder(AccountFragment.this.getActivity());
                            timeOutBuilder.setTitle(AccountFragment.this.getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.connection_timeout))
                                    .setPositiveButton(AccountFragment.this.getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            AccountFragment.this.getActivity().finish();
                                        }
                                    }).create().show();

                            connectionErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // General error
                catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_SMART_RING ERROR retrieving the user smart ring service status: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            connectionErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                retrieveUserLicenses();
            }
        };

        task.execute();
    }

    /**
     * Called to retrieve the licenses that the user has for this version of the app from the
     * licenses micro-service.
     */
    private void retrieveUserLicenses() {
        // Third link. The request body comes from AppConstants.buildLicensesRequest and is sent
        // encrypted as property l. On success, the licenses are filtered, saved and drawn, and
        // retrieveGoldStatus is started; on any failure the chain stops here.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... objects) {
                String jsonStr = AppConstants.buildLicensesRequest(user.getmUsername());

                try {
                    String encryptedStr = NetworkCommUtils.encryptString(jsonStr);
                    JsonObject finalEncryptedObject = new JsonObject();
                    finalEncryptedObject.addProperty("l", encryptedStr);
                    String finalEncryptedStr = finalEncryptedObject.toString();
                    byte[] postData = finalEncryptedStr.getBytes(StandardCharsets.UTF_8);

                    URL url = new URL("http://licenses.example:1343/lb");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    connection.setReadTimeout(NetworkCommUtils.setupTimeout);

                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    String userpass = "LICENSES_USERNAME:LICENSES_PASSWORD";
                    byte[] encodedBytes = Base64.encodeBase64(userpass.getBytes());
                    String authorizationHeader = "Basic " + new String(encodedBytes);

                    connection.setRequestProperty("Authorization", authorizationHeader);

                    // Send the encrypted payload
                    OutputStream os = connection.getOutputStream();
                    os.write(postData);
                    String responseMessage = connection.getResponseMessage();
                    int statusCode = connection.getResponseCode();
                    // If success, read the response
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionErrorView.setVisibility(View.GONE);
                            }
                        });

                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        StringBuffer response = new StringBuffer();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        // Decrypt response
                        String decryptedStr = NetworkCommUtils.decryptString(response.toString());
                        // Retrieve the available and missing licenses
                        FileLogger.debug("AccountFragment", "TEST_LICENSES User licenses = " + decryptedStr);

                        // Unlike the status endpoints, this response decrypts to a JSON object
                        // holding availableLicenses and missingLicenses arrays.
                        JsonObject jo = new JsonParser().parse(decryptedStr).getAsJsonObject();
                        JsonArray availableLicensesArray = jo.get("availableLicenses").getAsJsonArray();
                        JsonArray missingLicensesArray = jo.get("missingLicenses").getAsJsonArray();

                        JsonObject jo2;
                        JsonObject jo3;
                        String licenseId;
                        String licenseName;
                        String licenseKind;

                        String sortedUserLicensesIds = "";
                        String sortedUserLicensesNames = "";

                        HashMap<String, String> availableLicensesMap = new HashMap<>();
                        HashMap<String, String> missingLicensesMap = new HashMap<>();

                        for (int i = 0; i < availableLicensesArray.size(); i++) {
                            jo2 = availableLicensesArray.get(i).getAsJsonObject();
                            licenseId = jo2.getAsJsonPrimitive("license_id").getAsString();
                            licenseName = jo2.getAsJsonPrimitive("license_name").getAsString();
                            licenseKind = jo2.getAsJsonPrimitive("license_kind").getAsString();

                            // Keeps only the kinds all and beer, in any letter case, as in the
                            // demo branch.
                            if ("all".equalsIgnoreCase(licenseKind)
                                    || "beer".equalsIgnoreCase(licenseKind)) {
                                sortedUserLicensesIds += licenseId + ",";
                                availableLicensesMap.put(licenseId, licenseName);
                            }
                        }

                        for (int i = 0; i < missingLicensesArray.size(); i++) {
                            jo3 = missingLicensesArray.get(i).getAsJsonObject();
                            licenseId = jo3.getAsJsonPrimitive("license_id").getAsString();
                            licenseName = jo3.getAsJsonPrimitive("license_name").getAsString();
                            licenseKind = jo3.getAsJsonPrimitive("license_kind").getAsString();

                            if ("all".equalsIgnoreCase(licenseKind)
                                    || "beer".equalsIgnoreCase(licenseKind)) {
                                sortedUserLicensesNames += licenseId + ",";
                                missingLicensesMap.put(licenseId, licenseName);
                            }
                        }

                        // Same trailing-comma trim as in the demo branch.
                        if (!"".equals(sortedUserLicensesIds))
                            sortedUserLicensesIds = sortedUserLicensesIds.substring(0, sortedUserLicensesIds.length() - 1);

                        if (!"".equals(sortedUserLicensesNames))
                            sortedUserLicensesNames = sortedUserLicensesNames.substring(0, sortedUserLicensesNames.length() - 1);

                        FileLogger.debug("AccountFragment", "TEST_LICENSES User has licenses " + sortedUserLicensesIds);
                        FileLogger.debug("AccountFragment", "TEST_LICENSES User misses licenses " + sortedUserLicensesNames);

                        SharedPreferences.Editor editor = preferences.edit();

                        String str = "{\"last_check\":\"" + System.currentTimeMillis()
                                + "\", \"licenses\":\"" + sortedUserLicensesIds + "\"}";

                        editor.putString(AccountFragment.this.getString(R.string.available_user_licenses_shared_pref),
                                str);

                        str = "{\"last_check\":\"" + System.currentTimeMillis()
                                + "\", \"licenses\":\"" + sortedUserLicensesNames + "\"}";

                        editor.putString(AccountFragment.this.getString(R.string.missing_user_licenses_shared_pref),
                                str);

                        editor.commit();

                        // showLicenses posts its work to the main thread and sets licensesLoaded
                        // there, which can trigger showServices.
                        showLicenses(availableLicensesMap, missingLicensesMap);

                        // The gold request starts only after a successful licenses response.
                        retrieveGoldStatus();
                    }
                    // If an error occurred, log it and return the error.
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String error;

                                if (statusCode == 422)
                                    error = AccountFragment.this.getString(R.string.error);
                                else
                                    error = responseMessage;

                                FileLogger.error("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses" +
                                        ": " + statusCode + " : " + error);

                                if (loadingDialog.isShowing()) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                connectionErrorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // the connection to the microservice could not be established
                catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The timeout dialog here is inside a try, so a failure to show it,
                            // for instance when the activity is gone, is only printed.
                            try {
                                AlertDialog.Builder timeOutBuilder = new AlertDialog.Builder(AccountFragment.this.getActivity());
                                timeOutBuilder.setTitle(AccountFragment.this.getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getString(R.string.connection_timeout))
                                        .setPositiveButton(AccountFragment.this.getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                AccountFragment.this.getActivity().finish();
                                            }
                                        }).create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            connectionErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // General error
                catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            connectionErrorView.setVisibility(View.VISIBLE);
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

    /**
     * Called to retrieve the user Is Gold status from the licenses microservice.
     */
    private void retrieveGoldStatus() {
        // Last link, also run in demo mode. It reads the gold status like the other status
        // requests, picking the entry of kind GOLD, then broadcasts it, saves it and shows or
        // hides the badge. Failures are only logged, so the badge and the saved value stay as they
        // were.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... objects) {
                JsonObject objectToEncrypt = new JsonObject();
                objectToEncrypt.addProperty("username", user.getmUsername());

                String jsonStr = objectToEncrypt.toString();

                try {
                    String encryptedStr = NetworkCommUtils.encryptString(jsonStr);
                    JsonObject finalEncryptedObject = new JsonObject();
                    finalEncryptedObject.addProperty("u", encryptedStr);
                    String finalEncryptedStr = finalEncryptedObject.toString();
                    byte[] postData = finalEncryptedStr.getBytes(StandardCharsets.UTF_8);

                    URL url = new URL("http://licenses.example:1343/gvs");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                    connection.setReadTimeout(NetworkCommUtils.setupTimeout);

                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");

                    String userpass = "LICENSES_USERNAME:LICENSES_PASSWORD";
                    byte[] encodedBytes = Base64.encodeBase64(userpass.getBytes());
                    String authorizationHeader = "Basic " + new String(encodedBytes);

                    connection.setRequestProperty("Authorization", authorizationHeader);

                    // Send the encrypted payload
                    OutputStream os = connection.getOutputStream();
                    os.write(postData);
                    String responseMessage = connection.getResponseMessage();
                    int statusCode = connection.getResponseCode();
                    // If success, read the response
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                        StringBuffer response = new StringBuffer();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        // Decrypt response
                        String decryptedStr = NetworkCommUtils.decryptString(response.toString());
                        // Retrieve the Is Gold status
                        FileLogger.debug("AccountFragment", "TEST_IS_GOLD Is Gold status = "
                                + decryptedStr);

                        // Same two-step parse: the first element's vip_status is JSON text holding
                        // a vip array.
                        JsonObject jo = new JsonParser().parse(decryptedStr).getAsJsonArray().get(0).getAsJsonObject();
                        JsonObject jo2 = gson.fromJson(jo.get("vip_status").getAsString(),
                                JsonObject.class);

                        JsonArray jArray = jo2.get("vip").getAsJsonArray();
                        String kind;
                        // Starts false, so a response without a GOLD entry hides the badge and
                        // saves false.
                        boolean status = false;
                        String active;
                        long date;

                        for (int i = 0; i < jArray.size(); i++) {
                            jo = jArray.get(i).getAsJsonObject();
                            kind = jo.getAsJsonPrimitive("kind").getAsString();
                            active = jo.getAsJsonPrimitive("active").getAsString();
                            date = jo.getAsJsonPrimitive("date").getAsLong();

                            FileLogger.debug("AccountFragment", "TEST_IS_GOLD kind = " + kind
                                    + " ; active = " + active + " ; date = " + date);

                            if (kind.equalsIgnoreCase("GOLD")) {
                                status = Boolean.parseBoolean(active);

                                if (status) {
                                    if (status) {
                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                        String expirationDate = sdf.format(date);
                                        long today = new Date().getTime();
                                        c.setTime(new Date());
                                        int year = c.get(Calendar.YEAR);
                                        c.setTime(sdf.parse(expirationDate));
                                        int yearOfDate = c.get(Calendar.YEAR);
                                        int differenceInYears;
                                        differenceInYears = year - yearOfDate;
                                        c.add(Calendar.YEAR, differenceInYears);
                                        if (c.getTime().compareTo(new Date(today)) < 0) {
                                            c.add(Calendar.YEAR, 1);
                                        }
                                        sdf.format(c.getTime());
                                    }
                                }
                                break;
                            }
                        }

                        FileLogger.debug("AccountFragment", "TEST_IS_GOLD Is Gold status: " + status);

                        // Notify the change in status using the IS_GOLD_IS_ACTIVE flag
                        Intent intent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                        // The broadcast, the preference and the badge all use the same status. The
                        // badge goes through setGoldStatusVisible because this code runs in
                        // doInBackground.
                        intent.putExtra("IS_GOLD_IS_ACTIVE", status);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putBoolean(AccountFragment.this.getString(R.string.is_gold_enabled_shared_pref),
                                status);

                        editor.commit();

                        if (status) {
                            setGoldStatusVisible(true);
                        } else {
                            setGoldStatusVisible(false);
                        }
                    }
                    // If an error occurred, log it and return the error.
                    else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String error;

                                // No dialog or error text is shown when the gold request fails.
                                if (statusCode == 422)
                                    error = AccountFragment.this.getString(R.string.error);
                                else
                                    error = responseMessage;

                                FileLogger.error("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status" +
                                        ": " + statusCode + " : " + error);
                            }
                        });
                    }
                }
                // the connection to the microservice could not be established
                catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_IS_GOLD ERROR Socket timeout: " + e.getMessage());
                }
                // General error
                catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.error("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        };

        task.execute();
    }

    /**
     * Method used to update the Country in the licenses micro-service.
     *
     * @param selectedCountry - The new Country to set.
     */
    private void updateUserCountry(String selectedCountry) {
        // Online: sends the username and the new country, encrypted as property uc, and only logs
        // the reply. Offline: stores the same JSON, unencrypted, in preferences under the
        // country-updated-while-offline key.
        if (NetworkCommUtils.connected) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Void doInBackground(Void... objects) {
                    JsonObject objectToEncrypt = new JsonObject();
                    objectToEncrypt.addProperty("username", user.getmUsername());
                    // selectedCountry here is the parameter, which shadows the field of the same
                    // name.
                    objectToEncrypt.addProperty("userCountry", selectedCountry);

                    String jsonStr = objectToEncrypt.toString();

                    try {
                        String encryptedStr = NetworkCommUtils.encryptString(jsonStr);
                        JsonObject finalEncryptedObject = new JsonObject();
                        finalEncryptedObject.addProperty("uc", encryptedStr);
                        String finalEncryptedStr = finalEncryptedObject.toString();
                        byte[] postData = finalEncryptedStr.getBytes(StandardCharsets.UTF_8);

                        URL url = new URL("http://licenses.example:1343/uc");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        connection.setConnectTimeout(NetworkCommUtils.connectTimeout);
                        connection.setReadTimeout(NetworkCommUtils.setupTimeout);

                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");

                        String userpass = "LICENSES_USERNAME:LICENSES_PASSWORD";
                        byte[] encodedBytes = Base64.encodeBase64(userpass.getBytes());
                        String authorizationHeader = "Basic " + new String(encodedBytes);

                        connection.setRequestProperty("Authorization", authorizationHeader);

                        // Send the encrypted payload
                        OutputStream os = connection.getOutputStream();
                        os.write(postData);
                        String responseMessage = connection.getResponseMessage();
                        int statusCode = connection.getResponseCode();
                        // If success, read the response
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                            StringBuffer response = new StringBuffer();
                            String inputLine;
                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            in.close();

                            // The reply is logged, not parsed.
                            FileLogger.debug("AccountFragment", "TEST_LICENSES User country updated = " + response.toString());
                        }
                        // If an error occurred, log it and return the error.
                        else
                            FileLogger.error("AccountFragment", "TEST_LICENSES ERROR updating user country = " + statusCode + " " + responseMessage);
                    }
                    // the connection to the microservice could not be established
                    catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        FileLogger.error("AccountFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
                        // A timeout shows a dialog whose Close button finishes the hosting
                        // activity.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                AlertDialog.Builder timeOutBuilder = new AlertDialog.Builder(AccountFragment.this.getActivity());
                                timeOutBuilder.setTitle(AccountFragment.this.getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getString(R.string.connection_timeout))
                                        .setPositiveButton(AccountFragment.this.getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                AccountFragment.this.getActivity().finish();
                                            }
                                        }).create().show();
                            }
                        });
                    }
                    // General error
                    catch (Exception e) {
                        e.printStackTrace();
                        FileLogger.error("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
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
        } else {
            JsonObject objectToEncrypt = new JsonObject();
            objectToEncrypt.addProperty("username", user.getmUsername());
            objectToEncrypt.addProperty("userCountry", selectedCountry);

            String jsonStr = objectToEncrypt.toString();

            // commit writes at once; the stored text holds username and userCountry.
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(getString(R.string.country_updated_while_offline_shared_pref),
                    jsonStr);

            editor.commit();
        }
    }

    /**
     * Finds the kit with the given id in experiments and returns its methodName. It falls back to
     * the id itself when experiments is null, when no kit matches, or on a JSON error. methodName
     * is read before the id test, so a kit missing that field ends the search with the fallback.
     */
    private String getKitMethodName(String kitId) {
        try {
            if (experiments != null) {
                for (int i = 0; i < experiments.length(); i++) {
                    JSONObject kit = experiments.getJSONObject(i);
                    String methodName = kit.getString("methodName");

                    if (kitId.equals(kit.getString("id")))
                        return methodName;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return kitId;
    }

    /**
     * Retrieves the number of sessions and samples for each kit and shows them.
     */
    private void showSessionsPerKit() {
        // Builds two parallel reports with one line per kit that has at least one session.
        // tempReport holds session counts for eachKitSessionView and report holds sample counts
        // for eachSampleSessionView; a newline is added only between entries.
        int sessionsNumber;
        int samplesNumber;
        String report = "";
        String experimentName;
        String experimentId;
        String tempReport = "";
        int tempSessionsNumber;
        int tempSamplesNumber;

        try {
            if (experiments != null) {
                for (int i = 0; i < experiments.length(); i++) {
                    JSONObject kit = experiments.getJSONObject(i);
                    experimentId = kit.getString("id");

                    // Sessions per experiment (kit)
                    sessionsNumber = dataSource.countResultsByKitType(experimentId);
                    // samplesNumber counts the step results recorded for the same kit id.
                    samplesNumber = dataSource.countStepResultsByMethod(experimentId);

                    // Kits with no sessions are left out of both reports, even when they have
                    // samples.
                    if (sessionsNumber > 0) {
                        experimentName = getKitMethodName(experimentId);

                        if (!"".equals(tempReport))
                            tempReport += "\n";

                        // Each line is the list_item string wrapping name, colon and count. For
                        // example, a kit with 3 sessions and 7 samples adds a line with 3 to the
                        // session report and a line with 7 to the sample report.
                        tempReport += getString(R.string.list_item, experimentName
                                + ": " + sessionsNumber);

                        if (!"".equals(report))
                            report += "\n";

                        report += getString(R.string.list_item, experimentName + ": " + samplesNumber);
                    }

                    FileLogger.debug("AccountFragment", "Number of Sessions for kit " + experimentId + " = " + sessionsNumber);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sessions per Beer color
        tempSessionsNumber = dataSource.countColorResults();

        // Color analysis lines come after the kits. The session line depends on countColorResults
        // and the sample line on countStepResults, each only when above zero, so the two reports
        // can differ in length.
        if (tempSessionsNumber > 0) {
            if (!"".equals(tempReport))
                tempReport += "\n";

            tempReport += getString(R.string.list_item, getString(R.string.color_analysis_name)
                    + ": " + tempSessionsNumber);
        }

        tempSamplesNumber = dataSource.countStepResults();

        if (tempSamplesNumber > 0) {
            if (!"".equals(report))
                report += "\n";

            report += getString(R.string.list_item, getString(R.string.color_analysis_name)
                    + ": " + tempSamplesNumber);
        }

        // A view is updated only when its report has text, so an empty report leaves the layout's
        // text in place. The updates are posted, so they run after the caller's current
        // main-thread work.
        if (!"".equals(tempReport)) {
            final String tempReportCopy = tempReport;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eachKitSessionView.setText(tempReportCopy);
                }
            });
        }

        if (!"".equals(report)) {
            final String samplesNumberReport = report;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eachSampleSessionView.setText(samplesNumberReport);
                }
            });
        }
    }

    /**
     * Draws the missing, then the owned license tables on the main thread, marks licensesLoaded,
     * and builds the services panel if backup and smart ring have also arrived. It also closes the
     * loading dialog and reveals the delete-data link, which makes it the normal end of the
     * loading sequence.
     */
    private void showLicenses(HashMap<String, String> availableLicensesMap, HashMap<String, String> missingLicensesMap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int count = 0;

                // noLicenses follows the missing map only: true when it is empty.
                int licensesListSize = missingLicensesMap.size();

                if (licensesListSize > 0) {
                    noLicenses = false;

                    if (!missingHeaderAdded) {
                        addMissingLicensesHeader();
                        missingHeaderAdded = true;
                    }

                    String licenseIdInitials;
                    boolean lastRowPaint = false;

                    // HashMap iteration order is unspecified, so rows do not follow the server's
                    // order. Only the final entry gets the rounded last-row background: with three
                    // entries, counts 0 and 1 give false and count 2 gives true.
                    for (Map.Entry entry : missingLicensesMap.entrySet()) {
                        // The displayed label comes from AppConstants.getLicenseDisplayName, given
                        // the id and the server name.
                        licenseIdInitials = AppConstants.getLicenseDisplayName(getActivity(), (String) entry.getKey(), (String) entry.getValue());

                        if (count < (licensesListSize - 1))
                            lastRowPaint = false;
                        else
                            lastRowPaint = true;

                        addMissingLicenseRow(licenseIdInitials, lastRowPaint);

                        count++;
                    }
                } else
                    noLicenses = true;


                count = 0;
                licensesListSize = availableLicensesMap.size();

                // Owned licenses follow the same header-once and last-row rules.
                if (licensesListSize > 0) {
                    if (!licensesHeaderAdded) {
                        addLicensesHeader();
                        licensesHeaderAdded = true;
                    }

                    String licenseIdInitials;
                    boolean lastRowPaint = false;

                    for (Map.Entry entry : availableLicensesMap.entrySet()) {
                        licenseIdInitials = AppConstants.getLicenseDisplayName(getActivity(), (String) entry.getKey(), (String) entry.getValue());

                        if (count < (licensesListSize - 1))
                            lastRowPaint = false;
                        else
                            lastRowPaint = true;

                        addLicenseRow(licenseIdInitials, lastRowPaint);

                        count++;
                    }
                }

                // Set even when both maps are empty, so an empty licenses answer still counts as
                // loaded.
                licensesLoaded = true;

                if (licensesLoaded && backupLoaded && smartRingLoaded) {
                    showServices();
                }

                if (loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The delete-data link appears only once licenses are drawn; the offline paths
                // hide it again.
                deleteAllDataView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds the title row for owned licenses, spanning columnSpan columns and followed by an empty
     * row, then makes the table visible. It also hides the licenses-not-retrieved text.
     * licensesHeaderAdded makes this run once per table fill.
     */
    private void addLicensesHeader() {
        licensesNotRetrievedView.setVisibility(View.GONE);

        TableRow tr = new TableRow(getActivity());
        LinearLayout row = new LinearLayout(getActivity());

        // The header height is fixed at 90 pixels, and the gravity centers it vertically.
        final TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, 90);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.span = columnSpan;

        row.setPadding(0, 6, 0, 6);
        row.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        row.setLayoutParams(params);

        TextView letterHeader1 = new TextView(getActivity());
        letterHeader1.setGravity(Gravity.CENTER_VERTICAL);
        letterHeader1.setCompoundDrawablePadding(10);
        letterHeader1.setTextColor(Color.parseColor("#6e8285"));
        letterHeader1.setTextSize(32);
        letterHeader1.setText(getString(R.string.your_licenses));
        letterHeader1.setPadding(12, 0, 10, 0);
        letterHeader1.setTypeface(typeface, Typeface.BOLD);
        letterHeader1.setHeight(90);
        row.addView(letterHeader1);
        tr.addView(row);

        TableRow tr2 = new TableRow(getActivity());
        licensesTable.addView(tr);
        licensesTable.addView(tr2);
        licensesTable.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the same header for the missing-licenses table, guarded by missingHeaderAdded.
     */
    private void addMissingLicensesHeader() {
        licensesNotRetrievedView.setVisibility(View.GONE);

        TableRow tr = new TableRow(getActivity());
        LinearLayout row = new LinearLayout(getActivity());

        final TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, 90);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.span = columnSpan;

        row.setPadding(0, 6, 0, 6);
        row.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        row.setLayoutParams(params);

        TextView letterHeader1 = new TextView(getActivity());
        letterHeader1.setGravity(Gravity.CENTER_VERTICAL);
        letterHeader1.setCompoundDrawablePadding(10);
        letterHeader1.setTextColor(Color.parseColor("#6e8285"));
        letterHeader1.setTextSize(32);
        letterHeader1.setText(getString(R.string.missing_licenses));
        letterHeader1.setPadding(12, 0, 10, 0);
        letterHeader1.setTypeface(typeface, Typeface.BOLD);
        letterHeader1.setHeight(90);
        row.addView(letterHeader1);
        tr.addView(row);

        TableRow tr2 = new TableRow(getActivity());
        missingLicensesTable.addView(tr);
        missingLicensesTable.addView(tr2);
        missingLicensesTable.setVisibility(View.VISIBLE);
    }

    /**
     * Polls NetworkCommUtils.connected once a second while internetMonitoring is true and handles
     * each sample on the main thread. Only a change to online triggers refreshConnectionState;
     * going offline only shows the banner and records the state.
     */
    private void startInternetMonitoring() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... objects) {
                // The flag is checked before each sleep, so after onStop the loop can post one
                // more sample before it ends.
                while (internetMonitoring) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Each sample is posted, so the view checks and the connectionStatus
                    // comparison run on the main thread, the same thread that sets
                    // connectionStatus.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The device is connected to the internet
                            if (NetworkCommUtils.connected) {
                                offlineContainer.setVisibility(View.GONE);
                                // Only a change to online triggers a refresh, so staying online
                                // causes no repeated requests.
                                if (!connectionStatus.equals("online")) {
                                    connectionStatus = "online";

                                    refreshConnectionState();
                                }
                            }
                            // If the app is offline
                            else {
                                // The try guards a view update that may run while the screen is
                                // going away, since polling continues until onStop.
                                try {
                                    offlineContainer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!connectionStatus.equals("offline")) {
                                    connectionStatus = "offline";
                                }
                            }
                        }
                    });
                } // while

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FileLogger.debug("AccountFragment", "Internet monitoring ended");
            }
        };

        // Runs on the thread pool because the loop holds its thread for as long as monitoring
        // lasts.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called when the monitor sees the device come back online. It clears both license tables and
     * their header flags so showLicenses can redraw them, then restarts the chain at
     * retrieveBackupStatus. The three loaded flags keep their values, so after a first full load
     * each later successful status calls showServices again.
     */
    private void refreshConnectionState() {
        if (NetworkCommUtils.connected) {
            licensesTable.removeAllViews();
            licensesHeaderAdded = false;
            missingLicensesTable.removeAllViews();
            missingHeaderAdded = false;

            retrieveBackupStatus();
        } else {
            // Same offline layout as the one set up in onCreateView.
            deleteAllDataView.setVisibility(View.GONE);
            licensesTable.setVisibility(View.GONE);
            missingLicensesTable.setVisibility(View.GONE);
            cloudExpirationLayout.setVisibility(View.GONE);
            licensesNotRetrievedView.setVisibility(View.VISIBLE);
        }
    }
}
