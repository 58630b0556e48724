/*
 * Lets the signed-in user edit their first and last name, prefilled from the local database, and
 * sends the change to a GraphQL server. A recognized tap, when NetworkCommUtils.connected is set,
 * opens a non-cancelable progress dialog. It then enqueues UpdateUserMutation on an Apollo client
 * whose OkHttp interceptor attaches the stored session token. UpdateUserCallback handles the
 * answer: on success it runs UserUpdateTask, which writes the returned user to the local database
 * and then opens HomeActivity. On failure the callback calls refreshTokenAndUpdate, which logs in
 * again with the stored credentials, saves the new token and resends. The handler, retryAttempted
 * and userUpdateTask are package-private so the callback can use them, and the progress dialog
 * object is passed along the whole chain.
 */
package com.calrerio.braneno.fragments.users_management;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.apollographql.apollo.ApolloClient;
import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SingleTapListener;
import app.db.MainDbDataSource;

import it.braneno.UpdateUserMutation;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class UpdateUserDetailsFragment extends Fragment {
    private final String TAG = "UpdateUserDetailsFrag";

    private View rootView;
    private Button updateButton;

    private EditText firstNameInput;
    private EditText lastNameInput;

    private GestureDetector gestureDetector;

    private MainDbDataSource dbHelper;

    /**
     * Bound to the main looper so that AsyncTask bodies and Apollo callbacks, which run off the
     * main thread, can post toasts and alert dialogs.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset to false by startUpdate and set to true just before the single token refresh allowed
     * per update; UpdateUserCallback reads and sets it.
     */
    boolean retryAttempted = false;
    /**
     * Created anew by each accepted tap; UserUpdateTask dismisses whatever dialog this field holds
     * at that time.
     */
    private ProgressDialog progressDialog;

    public UpdateUserDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_user_data, container, false);

        //Initialize single tap listener
        gestureDetector = new GestureDetector(this.getActivity(), new SingleTapListener());

        // Source of the current user, the current session and its token, and target of the token
        // and user updates below.
        dbHelper = new MainDbDataSource(this.getContext());

        updateButton = rootView.findViewById(R.id.update_user_button);

        // Returns true for every event, so the button's own click handling never runs; a tap is
        // recognized only through the GestureDetector check below.
        updateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    // Pressed tint on touch down, cleared on up or cancel, so the button shows
                    // feedback although it never gets a normal click.
                    case MotionEvent.ACTION_DOWN:
                        ((Button)v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button)v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // The name fields are read when a tap happens. Their views are assigned further
                // down in this method, but a tap can only arrive after the method has returned.
                if (gestureDetector.onTouchEvent(event)) {
                    String firstName = firstNameInput.getText().toString();
                    String lastName = lastNameInput.getText().toString();

                    // Offline taps send nothing; the toast is posted through the main handler.
                    if (NetworkCommUtils.connected) {
                        // The username is not editable and always comes from the locally stored
                        // current user.
                        startUpdate(dbHelper.getCurrentUser().getmUsername(), firstName, lastName);
                    } else {
                        FileLogger.error(TAG, "The device is not connected to the internet");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.upload_error_device_not_online, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                return true;
            }
        });

        firstNameInput = rootView.findViewById(R.id.update_user_first_name);
        lastNameInput = rootView.findViewById(R.id.update_user_last_name);

        // Prefills both fields from a separate MainDbDataSource instance rather than dbHelper.
        User currentUser = new MainDbDataSource(getContext()).getCurrentUser();
        firstNameInput.setText(currentUser.getmFirstName());
        lastNameInput.setText(currentUser.getmLastName());

        return rootView;
    }

    /**
     * While a local write from an earlier success is still pending, userUpdateTask is non-null and
     * the tap is ignored.
     */
    private void startUpdate(final String username, final String firstName, final String lastName) {
        if (userUpdateTask != null) {
            return;
        }

        // Non-cancelable, so the back button cannot close it; only the callback, UserUpdateTask or
        // the refresh path dismisses it.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

        // Each new update is allowed one token refresh of its own.
        retryAttempted = false;
        // Moves the client setup and enqueue off the main thread; enqueue itself is asynchronous,
        // so this task ends quickly and its hooks are empty.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                sendUpdateToCloud(progressDialog, username, firstName, lastName);

                return null;
            }

            @Override
            protected void onPostExecute(final Void voids) {

            }
        }.execute();
    }

    /**
     * Builds new OkHttp and Apollo clients on every call and reads the session each time, so a
     * resend after refreshTokenAndUpdate uses the newly saved token.
     */
    private void sendUpdateToCloud(final ProgressDialog progressDialog, final String username, final String firstName, final String lastName){
        final Session session = dbHelper.getCurrentSession();

        // The same value from NetworkCommUtils serves as connect, read and write timeout, in
        // milliseconds.
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS);

        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Every request through this client gets the JSON content type and the current
                // session token as a Bearer authorization header; method and body are kept.
                Request.Builder requestBuilder = original.newBuilder()
                        .addHeader("Content-Type", "application/json; charset=UTF-8")
                        .addHeader("Authorization", "Bearer " + session.getToken())
                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }

        });

        // Create UpdateUserMutation
        UpdateUserMutation updateUserMutation = UpdateUserMutation.
                builder().
                username(username).
                firstName(firstName).
                lastName(lastName).
                build();

        // Create ApolloClient
        ApolloClient apolloClient = ApolloClient.
                builder().
                serverUrl("https://api.service.example/graphql/").
                okHttpClient(okHttpClient.build()).
                build();

        // Asynchronous; the answer arrives in a new UpdateUserCallback that holds the same
        // arguments so it can resend them after a refresh.
        apolloClient.mutate(updateUserMutation).
                enqueue(new UpdateUserCallback(this, progressDialog, username, firstName, lastName));
    }

    /**
     * Non-null from the moment UpdateUserCallback starts a local write until that task finishes or
     * is cancelled.
     */
    UpdateUserDetailsFragment.UserUpdateTask userUpdateTask = null;
    /**
     * A non-static inner class, so it uses the fragment's dbHelper, progressDialog and
     * userUpdateTask directly.
     */
    public class UserUpdateTask extends AsyncTask<Void, Void, Boolean> {
        private final String TAG = "UserUpdateTask";

        User user;

        public UserUpdateTask(User user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileLogger.debug(TAG, "Registering user in the db...");
            // The row is chosen by the current session's user id; the check below treats -1 as a
            // failed write.
            long userRow = dbHelper.updateUser(this.user, dbHelper.getCurrentSession().getmUserId());

            if (userRow != -1) {
                FileLogger.debug(TAG, "User updated successfully.");
                return true;
            } else {
                FileLogger.error(TAG, "An error occurred while updating user in db!");
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before anything else, so later taps are accepted again whatever the result.
            userUpdateTask = null;

            if (success) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // NEW_TASK with CLEAR_TOP reuses an existing HomeActivity in the task and removes
                // the activities above it.
                Intent homeActivity = new Intent(getContext(), HomeActivity.class);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeActivity);
            } else {
                // A failed local write only closes the dialog; the error appears only in the log,
                // not to the user.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled write also frees the slot and closes the dialog, the same as a finished
            // one.
            userUpdateTask = null;

            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to refresh the session tokens and retry.
     */
    final void refreshTokenAndUpdate(final ProgressDialog progressDialog, final String username, final String firstName, final String lastName){
        // The dialog may already be closed, for example by the callback's no-data branch before
        // its alert, so it is shown again for the refresh.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Runs on a background thread because HttpURLConnection blocks while connecting and
        // reading.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Session session = dbHelper.getCurrentSession();
                User currentUser = dbHelper.getCurrentUser();

                // A password-grant login body built from the username and password stored for the
                // current user.
                JsonObject jsonParam = new JsonObject();
                jsonParam.addProperty("username", currentUser.getmUsername());
                jsonParam.addProperty("password", currentUser.getmPassword());
                jsonParam.addProperty("grant_type", "password");
                jsonParam.addProperty("client_id", "app");

                try{
                    URL url = new URL("https://auth.service.example/oauth");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect and read use two different timeout values from NetworkCommUtils.
                    conn.setConnectTimeout(NetworkCommUtils.maxTimeout);
                    conn.setReadTimeout(NetworkCommUtils.maxTimeoutAlt);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");

                    OutputStream os = conn.getOutputStream();
                    // The JSON text is sent as UTF-8 bytes, matching the declared charset.
                    byte[] input = jsonParam.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                    os.close();

                    FileLogger.debug(TAG, "conn.getResponseCode() = " + conn.getResponseCode());
                    // Any status of 400 or above is taken as rejected credentials: the wrong user
                    // or changed password warning is shown and nothing is resent.
                    if(conn.getResponseCode() >= 400){
                        FileLogger.error(TAG, "ERROR: wrong data");
                        conn.disconnect();

                        try{
                            progressDialog.dismiss();
                        } catch(Exception e){
                            e.printStackTrace();
                        }

                        try{
                            // Data refresh failed
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.login_wrong_user_changed_password);
                                    builder.setTitle(R.string.warning);
                                    builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error showing AlertDialog.");
                        }

                        return null;
                    }

                    InputStream is = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer stringBuffer = new StringBuffer();
                    // Each line is followed by a carriage return; JSON parsing treats it as
                    // whitespace, so it does not change the parsed object.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuffer.append(line);
                        stringBuffer.append('\r');
                    }

                    bufferedReader.close();
                    conn.disconnect();

                    final String jsonResponse = stringBuffer.toString();
                    // An empty body is turned into an IOException so the outer catch shows the
                    // generic error.
                    if("".equals(jsonResponse)){
                        throw new IOException("Empty token response");
                    }
                    FileLogger.debug(TAG, "Token response received");

                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(jsonResponse).getAsJsonObject();
                    if (jsonObject == null) {
                        return null;
                    }

                    String token, scope, type;
                    int seconds;

                    // access_token, expires_in, token_type and refresh_token are required; a
                    // missing one throws and ends in the outer catch. expires_in is parsed as an
                    // int from its string form.
                    try {
                        token = jsonObject.get("access_token").getAsString();
                        seconds = Integer.parseInt(jsonObject.get("expires_in").getAsString());
                        type = jsonObject.get("token_type").getAsString();
                        scope = "null";
                        // scope is optional; when it is absent or unreadable, the stored value
                        // stays the text "null".
                        try {
                            scope = jsonObject.get("scope").getAsString();
                        } catch (Exception e){}
                        String refreshToken = jsonObject.get("refresh_token").getAsString();

                        // Saved before the resend, because sendUpdateToCloud reads the session
                        // again and uses this token.
                        dbHelper.updateSessionToken(session.getmId(), token, seconds, type, scope, refreshToken);

                        // Data refresh completed: try to resend data
                        sendUpdateToCloud(progressDialog, username, firstName, lastName);
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Rethrown so that the outer catch closes the dialog and shows the error
                        // alert.
                        throw e;
                    }
                } catch(Exception e){
                    // Any failure in the login exchange closes the dialog and posts the generic
                    // update error; the update is not resent.
                    e.printStackTrace();

                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getActivity().getResources().getString(R.string.update_user_on_cloud_error))
                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    }).create();

                            alertDialog.show();
                        }
                    });

                    return null;
                }

                // Reached after a successful resend; that resend's callback is now responsible for
                // the dialog.
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void voids) {
            }

        }.execute();
    }

}
