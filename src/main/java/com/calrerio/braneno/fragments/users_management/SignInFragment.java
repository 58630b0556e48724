/*
 * Runs the sign-in screen. attemptLogin checks the fields, shows a progress dialog and builds a
 * UserLoginTask, whose constructor runs performLogin on a worker thread. That method posts the
 * credentials as a password grant, keeps the returned tokens in fields of the fragment, then sends
 * a GraphQL user query: AuthHeaderInterceptor signs its requests and LoginResponseCallback handles
 * the reply. A user already stored locally gets a session at once, while a new one passes through
 * UserSignUpTask and PostLoginTask, which store the user and session, load predefined experiments,
 * broadcast success and finish the activity. Errors end in one of three dialogs posted to the main
 * thread.
 */
package com.calrerio.braneno.fragments.users_management;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.db.MainDbDataSource;

import it.braneno.UserQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import com.apollographql.apollo.ApolloClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;

public class SignInFragment extends Fragment {

    private static String TAG = "SignInFragment";
    // UI references.
    private AutoCompleteTextView usernameView;
    private EditText passwordView;
    private View progressView;
    private View scrollView;
    /**
     * Non-null while a login attempt is running, so attemptLogin ignores repeated taps and editor
     * actions. performLogin resets it through the handler once its HTTP steps are done.
     */
    private UserLoginTask loginTask = null;
    MainDbDataSource database;
    SharedPreferences preferences;
    /**
     * Bound to the main looper, so runnables posted from the worker threads and callbacks below
     * run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created anew on each accepted attempt and dismissed by whichever path ends the attempt.
     */
    ProgressDialog progressDialog;
    UserSignUpTask signUpTask = null;
    /**
     * An empty string means no country was found. Both LoginResponseCallback and UserSignUpTask
     * test for that value.
     */
    String country = "";
    /**
     * accessToken and the four fields after it come from the OAuth reply in performLogin. They are
     * read later by the interceptor and by both places that build a Session.
     */
    String accessToken;
    int expiresIn;
    String tokenType;
    String scope;
    String refreshToken;

    public SignInFragment() {
    }

    /**
     * Works only on the UI thread, since it reads the views and creates the dialog. Every field
     * error is set before the decision, so an empty username and a short password are both flagged
     * at once.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        boolean cancel = false;

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_invalid_password));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sign in.
        } else {
            // Show a progress dialog and kick off a background task to
            // perform the user sign in attempt.
            progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(getString(R.string.please_long_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing())
                progressDialog.show();
            // Building the task starts the network work at once, and there is no separate execute
            // call.
            loginTask = new UserLoginTask(username, password);
        }
    }

    /**
     * Package-private so that LoginResponseCallback and LoginErrorRunnable can call it. Posting
     * through the handler lets callers on any thread use it.
     */
    final void showLoginError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The try also covers a dialog that was never created or is already detached, so
                // the alert is still shown.
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.login_error);
                dialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    /**
     * Shown only when performLogin cannot resolve the host. Other network failures use
     * showLoginError.
     */
    private void showConnectionError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.connection_error);
                dialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    /**
     * Reached when the OAuth endpoint answers with a status of 400 or above.
     */
    private void showWrongCredentials() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.login_wrong_username_password);
                dialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    public boolean isPasswordValid(String password) {
        // Needs at least five characters: "abcd" is rejected and "abcde" is accepted.
        return password.length() > 4;
    }

    /**
     * Accepts 5 to 15 characters. The first must be a lowercase letter and the last a lowercase
     * letter or digit. Between them come lowercase letters, digits, "_" or ".", with no doubled or
     * adjacent separators. For example, "john.doe1" passes, while "john..doe" and "1john" fail.
     */
    public boolean isUsernameValid(String username) {

        if (username.length() < 5 || username.length() > 15)
            return false;

        // Since the pattern is anchored at both ends, find only succeeds when the whole username
        // matches.
        Pattern patternNoSpecialChar = Pattern.compile("^[a-z]((?!_{2}|\\.{2}|_\\.|\\._)[a-z0-9_.])+[a-z0-9]$");
        if(!patternNoSpecialChar.matcher(username).find()) {
            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // preferences is read by UserSignUpTask and passed by LoginResponseCallback to
        // AppConstants.updateUserPreferences.
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        database = new MainDbDataSource(getContext());

        usernameView = (AutoCompleteTextView)v.findViewById(R.id.sign_in_username);
        // Both fields start flagged as required, and attemptLogin clears the flags before it
        // checks them again.
        usernameView.setError(getString(R.string.error_field_required));

        passwordView = (EditText)v.findViewById(R.id.sign_in_password);
        passwordView.setError(getString(R.string.error_field_required));
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the layout's custom login action and IME_NULL, which is sent for a hardware
                // Enter key, submit the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button signInButton = (Button)v.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        scrollView = v.findViewById(R.id.sign_in_scroll_view);
        progressView = v.findViewById(R.id.sign_in_progress);

        final Button forgottenPwdButton = (Button) v.findViewById(R.id.forgottenPwdButton);
        forgottenPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgottenPassword();
            }
        });

        return v;
    }

    /*
    Represents an asynchronous login/registration task used to authenticate the user.
     */
    public class UserLoginTask {

        private final String tag = "UserLoginTask";
        // Outer fragment, reached by the interceptor and the response callback.
        final SignInFragment signInFragment = SignInFragment.this;
        /**
         * Set by LoginResponseCallback to the local row for username, or to null when none exists.
         */
        User user;

        String username;
        String password;

        /**
         * The single-thread executor runs performLogin once. shutdown lets that queued run finish
         * and then releases the thread.
         */
        public UserLoginTask(String username, String password) {
            this.username = username;
            this.password = password;

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> performLogin());
            executor.shutdown();
        }

        /**
         * Writes the fragment's field, not a field of this task, so the next attemptLogin can
         * start a new task. It is always reached through the handler, so the field changes on the
         * UI thread.
         */
        private void clearLoginTask() {
            loginTask = null;
        }

        /**
         * Runs in two stages: an OAuth password grant posted over HttpURLConnection, then a
         * GraphQL user query for the same username. Every failure before the query is sent ends in
         * one of the three error dialogs.
         */
        private void performLogin() {
            FileLogger.debug(tag, "Trying to sign in the user...");

            // Prepare data intended for the server
            JsonObject jsonUser = new JsonObject();
            jsonUser.addProperty("username", username);
            jsonUser.addProperty("password", password);
            jsonUser.addProperty("grant_type", "password");
            jsonUser.addProperty("client_id", "app");

            HttpURLConnection conn = null;

            try {
                URL url = new URL("https://auth.labapp.example/oauth");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(NetworkCommUtils.maxTimeout);
                conn.setReadTimeout(NetworkCommUtils.maxTimeoutAlt);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");

                OutputStream os = conn.getOutputStream();
                os.write(jsonUser.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                int responseCode = conn.getResponseCode();
                FileLogger.debug(tag, "conn.getResponseCode() = " + responseCode);
                // Any status of 400 or above, server errors included, is reported as wrong
                // credentials.
                if (responseCode >= 400) {
                    FileLogger.error(tag, "ERROR: wrong data");
                    conn.disconnect();
                    showWrongCredentials();
                } else {
                    InputStream input = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));

                    String line;
                    StringBuffer responseOutput = new StringBuffer();
                    while ((line = br.readLine()) != null) {
                        responseOutput.append(line);
                        // Lines are joined with '\r', which JSON parsing accepts as whitespace.
                        responseOutput.append('\r');
                    }

                    br.close();
                    conn.disconnect();
                    if ("".equals(responseOutput.toString())) {
                        FileLogger.error(tag, "ERROR: empty response");
                        showLoginError();
                    } else {
                        // The response carries the tokens, so only its size is logged
                        FileLogger.debug(tag, "response length = " + responseOutput.length());
                        JsonParser parser = new JsonParser();
                        // A reply that is not a JSON object makes getAsJsonObject throw, which the
                        // generic catch turns into the login-error dialog.
                        JsonObject rootObject = parser.parse(responseOutput.toString()).getAsJsonObject();
                        if ( rootObject != null )
                        {
                            // A missing access_token, expires_in, token_type or refresh_token
                            // makes get return null. The call on it then throws and ends in the
                            // login error. Only scope has its own fallback.
                            accessToken = rootObject.get("access_token").getAsString();
                            // The value is read as a string and parsed, so 3600 or "3600" both
                            // give 3600, while 3600.5 throws NumberFormatException and ends in the
                            // login error.
                            expiresIn = Integer.parseInt(rootObject.get("expires_in").getAsString());
                            tokenType = rootObject.get("token_type").getAsString();
                            try {
                                scope = rootObject.get("scope").getAsString();
                            } catch (Exception e) {
                                // A missing or non-string scope is stored as the text "null".
                                scope = "null";
                            }
                            refreshToken = rootObject.get("refresh_token").getAsString();
                            FileLogger.debug(tag, "token received");
                            if (!"".equals(accessToken)) {
                                // Fetch the user's data from the GraphQL API
                                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                        .connectTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                                        .readTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                                        .writeTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS);

                                // The interceptor reads accessToken for every request the client
                                // sends.
                                builder.addInterceptor(new AuthHeaderInterceptor(this));
                                UserQuery userQuery = UserQuery.builder().username(username).build();
                                // enqueue returns at once, so clearLoginTask below can run while
                                // the query is still in flight. LoginResponseCallback takes over
                                // from there.
                                ApolloClient.builder().serverUrl("https://api.labapp.example/graphql/").okHttpClient(builder.build()).build()
                                        .query(userQuery).enqueue(new LoginResponseCallback(this));
                            }
                            else {
                                Log.e(tag, "Token is null");
                                showLoginError();
                            }
                        }
                    }
                }
            } catch (UnknownHostException unknownHostException) {
                showConnectionError();
            } catch (Exception e) {
                e.printStackTrace();
                showLoginError();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Runs after every outcome above, whether success, error dialog or exception.
            handler.post(() -> clearLoginTask());
        }
    }

    /*
	Represents an asynchronous signup task used to create a new user in the database.
	 */
    public class UserSignUpTask extends AsyncTask<Void, Void, Boolean> {

        private final String tag = "UserSignUpTask";
        User user;
        /**
         * The task keeps its own data source for the insert, while the reload after it uses the
         * fragment's data source.
         */
        MainDbDataSource database;

        public UserSignUpTask(User user) {
            super();
            database = new MainDbDataSource(getContext());
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileLogger.debug(tag, "Registering user in the db...");
            // A result of -1 is treated as a failed insert.
            long res = database.insertUser(user);
            if (res != -1) {
                FileLogger.debug(tag, "User registered successfully.");
                // Reloads the row by username, so that the session below takes the stored row's id
                // rather than the 0 the User was built with.
                user = SignInFragment.this.database.getUserByUsername(user.getmUsername());
                return true;
            }
            else {
                FileLogger.error(tag, "An error occurred while registering user in db!");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared before either branch, whatever the outcome.
            signUpTask = null;

            if (success) {
                Toast.makeText(getContext(), getString(R.string.registration_successful), Toast.LENGTH_SHORT).show();
                // When a country was found, the login-country preference is reset to an empty
                // string.
                if (!"".equals(country)) {
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    prefEditor.putString(getString(R.string.user_country_for_login_shared_pref), "");
                    prefEditor.commit();
                }

                Session session = new Session(user.getmId(), AppConstants.timestamp(), accessToken, expiresIn, tokenType, scope, refreshToken);
                SignInFragment.this.database.insertSession(session);
                // Building PostLoginTask starts its worker, which later dismisses the dialog and
                // finishes the activity.
                new PostLoginTask();
            } else {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(getActivity().getResources().getString(R.string.registration_error))
                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //nothing to do
                                    }
                                });
                AlertDialog alert11 = alertDialog.create();
                alert11.show();
            }
        }

        /**
         * This path only resets the field and dismisses the progress dialog, without showing any
         * dialog.
         */
        @Override
        protected void onCancelled() {
            signUpTask = null;
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class PostLoginTask {

        /**
         * Uses the same pattern as UserLoginTask: the constructor runs loadExperiments once on a
         * single-thread executor that then shuts down.
         */
        public PostLoginTask() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> loadExperiments());
            executor.shutdown();
        }

        /**
         * Loads predefined experiments for four category ids in turn, off the UI thread. A
         * JSONException stops the remaining categories but login still completes.
         */
        private void loadExperiments() {
            try {
                MainDbDataSource database = new MainDbDataSource(getContext());
                database.loadPredefinedExperimentsByCategory(2L);
                database.loadPredefinedExperimentsByCategory(3L);
                database.loadPredefinedExperimentsByCategory(4L);
                database.loadPredefinedExperimentsByCategory(5L);
            } catch (JSONException e) {
                e.printStackTrace();
                FileLogger.error(TAG, "JSON exception occurred while loading predefined experiments");
            }

            // completeLogin touches the dialog, the keyboard and the activity, so it is posted to
            // the main looper.
            handler.post(() -> completeLogin());
        }

        /**
         * Repeats the closing steps of LoginResponseCallback's existing-user branch for a newly
         * registered user.
         */
        private void completeLogin() {

            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            Intent localIntent = new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localIntent);

            getActivity().finish();
        }
    }

    /**
     * First tries to open the page in a browser component named by package. If that activity is
     * not found, a plain ACTION_VIEW intent for the same address is used instead.
     */
    private void openForgottenPassword() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // unflattenFromString splits "package/class" into the explicit component that
            // startActivity must find.
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.setData(Uri.parse("https://cloud.labapp.example/"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Chrome is not installed
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.labapp.example/"));
            startActivity(i);
        }
    }
}
