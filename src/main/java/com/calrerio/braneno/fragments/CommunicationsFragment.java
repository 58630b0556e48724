/*
 * Builds the communications screen and switches between its content and an offline warning based
 * on NetworkCommUtils.connected. onCreateView wires the tutorial, documents and share buttons.
 * Each button tints while pressed, and the shared gestureDetector decides when a press counts as a
 * tap. Outside demo mode, onCreateView sets the first visibility and connectionState and then
 * starts a background loop. Once a second that loop posts a UI update to the main-thread handler,
 * until onStop clears monitoringInternet. The share flow reads a name and an email in a dialog,
 * encrypts a message built from the current user and stored preferences, and POSTs it as JSON. It
 * reports the outcome through toasts and alerts posted to the main thread.
 */
package com.calrerio.braneno.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.CommunicationsActivity;
import com.calrerio.braneno.model.User;
import com.google.gson.JsonObject;

import app.db.MainDbDataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SingleTapListener;

import org.apache.commons.codec.binary.Base64;

public class CommunicationsFragment extends Fragment
{
    /**
     * Shown together with offlineTVContainer while offline and hidden while online, always the
     * opposite of communicationsContainerRL.
     */
    private TextView offlineWarningTV;
    private int contentWidth;
    /**
     * Shared by all four button touch listeners; each one acts only when onTouchEvent returns
     * true. It is assigned near the end of onCreateView, after the listeners are attached, which
     * works because touches reach them only once the view is on screen.
     */
    private GestureDetector gestureDetector;
    /**
     * Bound to the main looper so the monitoring loop and the share task can post view changes,
     * toasts and dialogs onto the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds "online" or "offline" and lets the monitor react to transitions rather than to every
     * tick. It stays null in demo mode, but the monitor is never started in that mode, so the
     * equals calls never see null.
     */
    private String connectionState;

    /**Keeps the internet monitoring loop running while true*/
    private boolean monitoringInternet = true;
    /**
     * Wrapper around offlineWarningTV; its visibility is always set in the same step as the text
     * view's.
     */
    private LinearLayout offlineTVContainer;
    private RelativeLayout communicationsContainerRL;
    private RelativeLayout calreRioUserContainerRL;
    private LinearLayout userDNPhoneContainer;
    private LinearLayout userNotUsersContainer;

    /**
     * Supplies the current user for the share message; a new instance is created on every
     * onCreateView.
     */
    private MainDbDataSource dbDataSource;
    /**
     * Read only for the product serial that goes into the share message, with "" used when the key
     * is absent.
     */
    private SharedPreferences sharedPreferences;
    private Button videoTutorialButton;
    private Button docsButton;
    private TextView userDNPhoneTitle;
    private TextView userNotUsersTitle;

    /**
     * Loaded from assets once per onCreateView and applied in bold to the two section titles.
     */
    private Typeface robotoLightFont;
    private Button suggestToAFriendButton;


    /**
     * Runs on THREAD_POOL_EXECUTOR because the loop blocks its thread until onStop. The share task
     * uses plain execute(), which goes to the serial executor, so it is not queued behind this
     * loop.
     */
    private void startInternetMonitoring(){
        @SuppressLint("StaticFieldLeak")
        AsyncTask handlerThread = new AsyncTask(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Object[] params) {

                // The flag is checked once per pass, so after onStop clears it the loop ends
                // within about one sleep interval and onPostExecute then logs the end.
                while(monitoringInternet) {
                    try {
                        // An interrupt is only printed; the loop then goes on to post the update
                        // and check the flag again.
                        Thread.sleep(1000);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }

                    // Posted on every tick, so visibility is reapplied each second even with no
                    // change, while onDeviceOnline runs only on a transition.
                    handler.post(new Runnable() {
                        public void run() {


                            if (NetworkCommUtils.connected) {
                                offlineTVContainer.setVisibility(View.GONE);
                                offlineWarningTV.setVisibility(View.GONE);
                                communicationsContainerRL.setVisibility(View.VISIBLE);

                                // react only when the state changes to online
                                if (!connectionState.equals("online")) {
                                    connectionState = "online";
                                    // Example: with the state "offline" and connected true, the
                                    // state becomes "online" and onDeviceOnline runs once. On the
                                    // next tick equals("online") is true, so it is skipped.
                                    onDeviceOnline();
                                }

                            }else{
                                communicationsContainerRL.setVisibility(View.GONE);
                                offlineTVContainer.setVisibility(View.VISIBLE);
                                offlineWarningTV.setVisibility(View.VISIBLE);

                                // Going offline only records the new state and calls nothing, so a
                                // later reconnect is seen as a fresh transition.
                                if (!connectionState.equals("offline")) {
                                    connectionState = "offline";
                                }


                            }
                        }
                    });
                }

                // Reached only after monitoringInternet turns false; the null result is ignored by
                // onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Object o)
            {
                // Runs on the main thread once doInBackground returns, which marks when the loop
                // has actually stopped.
                FileLogger.debug("CommunicationsFragment", "Internet monitoring ended");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }






    /**
     * Called on the main thread by the monitor at each offline-to-online change. It is not called
     * when onCreateView already finds the device online, because connectionState starts as
     * "online" in that case.
     */
    private void onDeviceOnline(){

        // only reads the busy flag, nothing is done with it
        boolean isBusy = NetworkCommUtils.busy;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_communications, container, false);


        dbDataSource = new MainDbDataSource(getActivity().getApplicationContext());
        // The preference file name comes from a string resource, so it must match the file other
        // screens write the product serial into.
        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        offlineWarningTV = v.findViewById(R.id.offlineWarningTV);
        communicationsContainerRL = v.findViewById(R.id.communicationsContainerRL);
        offlineTVContainer = v.findViewById(R.id.offlineTVContainer);
        calreRioUserContainerRL = v.findViewById(R.id.CalreRioUserContainerRL);
        userNotUsersContainer = v.findViewById(R.id.userNotUsersContainer);

        userDNPhoneContainer = v.findViewById(R.id.userDNPhoneContainer);

        videoTutorialButton = v.findViewById(R.id.videoTutorialButton);
        docsButton = v.findViewById(R.id.docsButton);
        suggestToAFriendButton = v.findViewById(R.id.suggestToAFriendButton);

        userDNPhoneTitle = v.findViewById(R.id.userDNPhoneTitle);
        userNotUsersTitle = v.findViewById(R.id.userNotUsersTitle);

        robotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        userDNPhoneTitle.setTypeface(robotoLightFont, Typeface.BOLD);
        userNotUsersTitle.setTypeface(robotoLightFont, Typeface.BOLD);


        // The tint is added on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. The listener
        // returns true for every event so it keeps receiving the whole gesture and the button's
        // own click handling never runs.
        videoTutorialButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        Button b = (Button) view;

                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        Button b = (Button) view;

                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }

                }

                // Connectivity is checked at tap time: when online the tutorials activity starts,
                // otherwise an error alert appears and nothing is launched.
                if(gestureDetector.onTouchEvent(motionEvent)){
                    if(NetworkCommUtils.connected){

                        Intent videoTutorialIntent = new Intent(getContext(), com.calrerio.braneno.activities.VideoTutorialsActivity.class);
                        // CLEAR_TOP reuses an existing tutorials instance in the task and finishes
                        // any activities above it instead of stacking a new copy.
                        videoTutorialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(videoTutorialIntent);


                    }else{

                        //show the device not online dialog
                        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                        // The OK listener is empty because an AlertDialog button dismisses its
                        // dialog on its own.
                        build.setTitle(R.string.error)
                                .setMessage(R.string.device_not_online)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog dialog = build.create();
                        dialog.show();
                    }
                }


                return true;
            }
        });






        // A fresh share dialog, with its own fields and listeners, is built on each tap, so
        // nothing typed is kept between openings.
        suggestToAFriendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        Button b = (Button) view;

                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        Button b = (Button) view;

                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }

                }

                if(gestureDetector.onTouchEvent(motionEvent)){
                    //suggest to some friend
                    final Dialog shareDialog = new Dialog(getActivity());
                    shareDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    shareDialog.setContentView(R.layout.share_smart_analysis_dialog);
                    // Not cancelable, so Back and outside touches are ignored and only the OK and
                    // Cancel handlers close the dialog.
                    shareDialog.setCancelable(false);
                    final Button okButton = (Button)shareDialog.findViewById(R.id.okButton);
                    Button cancelButton = (Button)shareDialog.findViewById(R.id.cancelButton);
                    final EditText nameEditText = (EditText) shareDialog.findViewById(R.id.nameEditText);
                    final EditText emailEditText = (EditText) shareDialog.findViewById(R.id.emailEditText);
                    // setFilters replaces any filters the layout defined, so only the filter from
                    // createTextFilter applies to both fields.
                    nameEditText.setFilters(new InputFilter[]{AppConstants.createTextFilter()});
                    emailEditText.setFilters(new InputFilter[]{AppConstants.createTextFilter()});

                    // Uses the same press-tint and tap logic as the screen buttons.
                    okButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            switch(motionEvent.getAction()){
                                case MotionEvent.ACTION_DOWN:{
                                    Button b = (Button) view;

                                    b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    view.invalidate();
                                    break;
                                }

                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {

                                    Button b = (Button) view;

                                    b.getBackground().clearColorFilter();
                                    b.invalidate();
                                    break;
                                }

                            }


                            if(gestureDetector.onTouchEvent(motionEvent)){


                                    // In demo mode only a toast is shown, and no validation or
                                    // network work happens.
                                    if(AppConstants.demoMode){
                                        Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
                                    }else {

                                        if (NetworkCommUtils.connected) {

                                            ((CommunicationsActivity)getActivity()).hideSoftKeyboard(okButton);

                                            @SuppressLint("StaticFieldLeak")
                                            AsyncTask shareTask = new AsyncTask(){

                                                // Created in onPreExecute and dismissed in
                                                // onPostExecute, both on the main thread, so it
                                                // covers the whole background request.
                                                private ProgressDialog progressDialog;

                                                @Override
                                                protected void onPreExecute() {
                                                    // It is not cancelable, so the user waits until the
                                                    // task finishes.
                                                    progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                                                    progressDialog.setMessage(getString(R.string.please_wait));
                                                    progressDialog.setIndeterminate(true);
                                                    progressDialog.setCancelable(false);


                                                    // Any exception thrown while showing the progress
                                                    // dialog is printed instead of propagated, so the
                                                    // background work still runs.
                                                    try{
                                                        if (!progressDialog.isShowing())
                                                            progressDialog.show();

                                                        FileLogger.debug("CommunicationsFragment", "Showing dialog 1");
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                    }

                                                }


                                                @Override
                                                protected Object doInBackground(Object[] params) {
                                                    // The database and both EditText values are read on
                                                    // the worker thread while the share dialog stays
                                                    // open behind the progress dialog.
                                                    User u1 = dbDataSource.getCurrentUser();

                                                    // The current time in milliseconds, as a decimal
                                                    // string, is one of the inputs to buildShareMessage.
                                                    String timeStamp = System.currentTimeMillis() + "";
                                                    String name = nameEditText.getText().toString();
                                                    String email = emailEditText.getText().toString();

                                                    // The default locale's language code, such as "en",
                                                    // lets the message carry the user's language.
                                                    String language = Locale.getDefault().getLanguage();

                                                    // Both fields must be non-empty and the email must
                                                    // pass isValidEmail. For example, an empty name
                                                    // skips the request and posts the invalid-data
                                                    // toast.
                                                    if(!"".equals(name) && !"".equals(email) && AppConstants.isValidEmail(email)) {

                                                        String shareMessage = AppConstants.buildShareMessage(timeStamp, u1, sharedPreferences.getString(getActivity().getString(R.string.product_sn_shared_pref), ""), language, name, email);

                                                        try {
                                                            // The encrypted text is the value of the single key
                                                            // "r", giving a body of the form {"r":"..."} encoded
                                                            // as UTF-8.
                                                            String encryptedMessageString = NetworkCommUtils.encryptString(shareMessage);
                                                            JsonObject requestJson = new JsonObject();
                                                            requestJson.addProperty("r", encryptedMessageString);

                                                            byte[] requestBody = requestJson.toString().getBytes(StandardCharsets.UTF_8);

                                                            URL url = new URL("http://share.service.example:1341/r");
                                                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                                            // The connect and read timeouts come from
                                                            // NetworkCommUtils, so a stalled server ends in the
                                                            // catch block instead of hanging the task.
                                                            conn.setConnectTimeout(NetworkCommUtils.connectTimeout);
                                                            conn.setReadTimeout(NetworkCommUtils.setupTimeout);
                                                            conn.setRequestMethod("POST");
                                                            conn.setUseCaches(false);
                                                            conn.setDoInput(true);
                                                            conn.setDoOutput(true);
                                                            conn.setRequestProperty("Content-Type", "application/json");

                                                            String usernamePassword = "SHARE_USERNAME:SHARE_PASSWORD";

                                                            // HTTP Basic authentication sends the
                                                            // "user:password" string Base64-encoded after the
                                                            // word "Basic".
                                                            byte[] valueEncoded = Base64.encodeBase64(usernamePassword.getBytes());
                                                            conn.setRequestProperty("Authorization", "Basic " + new String(valueEncoded));


                                                            // The body is written before any response is read;
                                                            // getResponseMessage then completes the request and
                                                            // reads the status line.
                                                            OutputStream os = conn.getOutputStream();
                                                            os.write(requestBody);

                                                            final String responseMessage = conn.getResponseMessage();
                                                            final int responseCode = conn.getResponseCode();
                                                            // Only exactly 200 counts as success. Any other
                                                            // status, such as 201 or 422, takes the error
                                                            // branch.
                                                            if (responseCode == 200) {
                                                                // The body is read line by line with line breaks
                                                                // dropped, and it is only logged; the success toast
                                                                // does not depend on its content.
                                                                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                                                                String line;
                                                                StringBuffer response = new StringBuffer();
                                                                while ((line = reader.readLine()) != null) {
                                                                    response.append(line);
                                                                }
                                                                reader.close();

                                                                FileLogger.debug("CommunicationsFragment", "response = " + response.toString());

                                                                // A toast needs the main thread, so it is posted to
                                                                // the shared handler.
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(getContext(), getString(R.string.thanks_for_sharing), Toast.LENGTH_LONG).show();
                                                                    }
                                                                });

                                                                // The share dialog closes only on success; on any
                                                                // failure it stays open so the user can fix the
                                                                // input and press OK again.
                                                                try {
                                                                    if (shareDialog.isShowing())
                                                                        shareDialog.dismiss();
                                                                }catch(Exception e) {

                                                                    FileLogger.error("CommunicationsFragment", "An error occurred in dismissing the dialog");
                                                                }



                                                            } else {
                                                                /**
                                                                 * Write the response error
                                                                 */
                                                                Handler handler = new Handler(Looper.getMainLooper());
                                                                // With a 422 status the logged message becomes the
                                                                // invalid-email text. The alert itself always shows
                                                                // the generic microservice error, whatever the
                                                                // status.
                                                                handler.post(new Runnable() {
                                                                    public void run() {
                                                                        String message = responseMessage;
                                                                        if (responseCode == 422) {
                                                                            message = getString(R.string.error_invalid_email);
                                                                        }

                                                                        FileLogger.error("CommunicationsFragment", "TEST_LICENSES ERROR sharing the platform: " + responseCode + " : " + message);
                                                                        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                                                                        build.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                                                .setMessage(getString(R.string.generic_connection_to_microservice_error))
                                                                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                });
                                                                        AlertDialog alert11 = build.create();
                                                                        alert11.show();
                                                                    }
                                                                });

                                                            }

                                                        } catch (Exception e) {
                                                            // This catch covers encryption, connection setup,
                                                            // writing and reading. It logs the exception and
                                                            // posts the generic error alert, leaving the share
                                                            // dialog open.
                                                            e.printStackTrace();
                                                            FileLogger.error("CommunicationsFragment", "ERROR - " + e.getMessage());

                                                            /**
                                                             * Show an alert dialog to show that an error occurred while connecting to the
                                                             * microservice
                                                             */
                                                            Handler handler = new Handler(Looper.getMainLooper());
                                                            handler.post(new Runnable() {
                                                                public void run() {

                                                                    AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                                                                    build.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                                            .setMessage(getString(R.string.generic_connection_to_microservice_error))
                                                                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                }
                                                                            });
                                                                    AlertDialog alert11 = build.create();
                                                                    alert11.show();
                                                                }
                                                            });
                                                        }

                                                    }else{

                                                        // Invalid input produces only this toast; no request
                                                        // is made and the share dialog stays open.
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(getContext(), getString(R.string.sharing_invalid_data), Toast.LENGTH_LONG).show();
                                                            }
                                                        });


                                                    }
                                                    // Results reach the user only through posted
                                                    // Runnables, so the return value carries nothing.
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Object o)
                                                {
                                                    // Runs after every path, whether success, HTTP
                                                    // error, exception or invalid input, so the progress
                                                    // dialog always goes away.
                                                    try {
                                                        if(progressDialog.isShowing())
                                                            progressDialog.dismiss();

                                                        FileLogger.debug("CommunicationsFragment", "Showing dialog 1");
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };
                                            // Runs on the serial executor, so two quick OK taps
                                            // queue their requests one after the other instead of
                                            // running both at once.
                                            shareTask.execute();


                                        } else {

                                            //show the device not online dialog
                                            AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                                            // This alert appears when the device is offline at the
                                            // moment OK is tapped, before any background work
                                            // starts.
                                            build.setTitle(R.string.error)
                                                    .setMessage(R.string.device_not_online)
                                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                            AlertDialog dialog = build.create();
                                            dialog.show();
                                        }

                                    }


                            }
                            return true;
                        }
                    });

                    // Reacts to the first touch event, normally ACTION_DOWN, without the gesture
                    // detector, so Cancel closes the dialog at once without waiting for a full
                    // tap.
                    cancelButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            ((CommunicationsActivity) getActivity()).hideSoftKeyboard(cancelButton);

                            try {
                                if (shareDialog.isShowing())
                                    shareDialog.dismiss();
                            }catch (Exception e) {

                                FileLogger.error("CommunicationsFragment", "An error occurred in dismissing the dialog");
                            }
                            return true;
                        }
                    });

                    // Shown only after both button listeners are wired, so the first touch is
                    // already handled.
                    shareDialog.show();
                }


                return true;
            }
        });

        // Opens the documents screen on a tap without checking connectivity and without intent
        // flags.
        docsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        Button b = (Button) view;

                        b.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        Button b = (Button) view;

                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }

                }

                if(gestureDetector.onTouchEvent(motionEvent)){
                    Intent videoTutorialIntent = new Intent(getActivity(), com.calrerio.braneno.activities.DocDownloadsActivity.class);
                    startActivity(videoTutorialIntent);

                }
                return true;
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        contentWidth = displaymetrics.widthPixels - 700;

        // The listener passed here decides what counts as a tap for all four buttons.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());





            // In demo mode the content is always shown, connectionState stays null and no
            // monitoring loop runs.
            if(!AppConstants.demoMode){
                if (NetworkCommUtils.connected) {
                    FileLogger.error("CommunicationsFragment", "The device is connected to the internet");

                    // Starting with "online" means the monitor's first tick sees no transition and
                    // does not call onDeviceOnline.
                    connectionState = "online";

                    offlineTVContainer.setVisibility(View.GONE);
                    offlineWarningTV.setVisibility(View.GONE);
                    communicationsContainerRL.setVisibility(View.VISIBLE);



                }else{
                    FileLogger.error("CommunicationsFragment", "The device is not connected to the internet");


                    connectionState = "offline";

                    // The offline visibility and toast are posted, so they apply on a later
                    // main-loop pass after onCreateView returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            communicationsContainerRL.setVisibility(View.GONE);
                            offlineTVContainer.setVisibility(View.VISIBLE);
                            offlineWarningTV.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();

                        }
                    });

                }
                // The flag is reset because onStop may have cleared it before the view is created
                // again; each onCreateView starts a new loop.
                monitoringInternet = true;
                startInternetMonitoring();
            }else{
                offlineTVContainer.setVisibility(View.GONE);
                offlineWarningTV.setVisibility(View.GONE);
                communicationsContainerRL.setVisibility(View.VISIBLE);
            }

        return v;
    }


    @Override
    public void onStop() {
        super.onStop();

        // This makes the monitoring loop stop after its current sleep, so no visibility updates
        // run while the fragment is stopped until onCreateView starts a new loop.
        monitoringInternet = false;
    }
}
