/*
 * Registers a new user from a form of username, first name, last name and email. Username and
 * email are checked locally first; then one GraphQL RegisterUserMutation is sent through Apollo on
 * an OkHttp client with the app's timeout. The response or failure is posted to the main-thread
 * handler, where onRegistrationDone clears the in-flight flag, closes the progress dialog and
 * either shows a toast and switches SignUpSignInActivity to the sign-in form or shows an error
 * dialog. The registering flag keeps a second request from starting while one is pending.
 */
package com.calrerio.braneno.fragments.users_management;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.SignUpSignInActivity;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;

import it.braneno.RegisterUserMutation;

import okhttp3.OkHttpClient;

/**
 * Registers a new user on the GraphQL API (RegisterUserMutation). On success the activity swaps
 * back to the sign-in form.
 */
public class SignUpFragment extends Fragment {

    private static final String TAG = "SignUpFragment";
    /** Role given to the users that register from the app. */
    private static final String DEFAULT_ROLE = "user";

    private EditText usernameView;
    private EditText firstNameView;
    private EditText lastNameView;
    private EditText emailView;
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so results from the network callbacks touch views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once validation passes and the request starts; cleared only in onRegistrationDone.
     */
    private boolean registering = false;

    public SignUpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);

        usernameView = v.findViewById(R.id.sign_up_username);
        firstNameView = v.findViewById(R.id.sign_up_first_name);
        lastNameView = v.findViewById(R.id.sign_up_last_name);
        emailView = v.findViewById(R.id.sign_up_email);

        Button signUpButton = v.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });

        return v;
    }

    private boolean isUsernameValid(String username) {
        // 5 to 15 characters inclusive, checked before the pattern.
        if (username.length() < 5 || username.length() > 15)
            return false;

        // Starts with a lowercase letter, ends with a lowercase letter or digit, with lowercase
        // letters, digits, "_" and "." between and no "__", "..", "_." or "._": "john.doe" passes,
        // "John_doe", "john__doe" and "john_" fail.
        Pattern patternNoSpecialChar = Pattern.compile("^[a-z]((?!_{2}|\\.{2}|_\\.|\\._)[a-z0-9_.])+[a-z0-9]$");
        return patternNoSpecialChar.matcher(username).find();
    }

    private void attemptSignUp() {
        // Taps while a request is pending are ignored.
        if (registering) {
            return;
        }

        // Earlier errors are cleared first; first and last name are never checked and may be
        // empty.
        usernameView.setError(null);
        emailView.setError(null);

        String username = usernameView.getText().toString().trim();
        String firstName = firstNameView.getText().toString().trim();
        String lastName = lastNameView.getText().toString().trim();
        String email = emailView.getText().toString().trim();

        boolean cancel = false;
        // Username and email are both checked before returning, so both errors can show together.
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isUsernameValid(username)) {
            usernameView.setError(getString(R.string.error_invalid_username));
            cancel = true;
        }
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailView.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }
        if (cancel) {
            return;
        }

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_long_wait));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog stays until onRegistrationDone closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        registering = true;

        FileLogger.debug(TAG, "Registering the user " + username + "...");
        // The same NetworkCommUtils.connectTimeout, in milliseconds, is used for connecting,
        // reading and writing.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(NetworkCommUtils.connectTimeout, TimeUnit.MILLISECONDS)
                .build();
        RegisterUserMutation mutation = RegisterUserMutation.builder()
                .username(username)
                .firstName(firstName)
                .lastName(lastName)
                .email(email)
                .role(DEFAULT_ROLE)
                .build();
        // A new client is built on every attempt; the role is always DEFAULT_ROLE.
        ApolloClient.builder().serverUrl("https://api.labapp.example/graphql/").okHttpClient(okHttpClient).build()
                .mutate(mutation).enqueue(new ApolloCall.Callback<RegisterUserMutation.RegisterUserData>() {
                    @Override
                    public void onResponse(Response<RegisterUserMutation.RegisterUserData> response) {
                        // Counts as registered only when data is present, insertUser is non-null
                        // and the response carries no GraphQL errors.
                        final boolean registered = response.getData() != null && response.getData().insertUser() != null
                                && !response.hasErrors();
                        FileLogger.debug(TAG, "Registration response: " + (registered ? "user registered" : "user not registered"));
                        // Apollo callbacks arrive off the main thread, so the UI work is posted to
                        // the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRegistrationDone(registered);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ApolloException e) {
                        FileLogger.error(TAG, "Registration failed: " + e.getMessage());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRegistrationDone(false);
                            }
                        });
                    }
                });
    }

    private void onRegistrationDone(boolean registered) {
        // Cleared first, so another attempt is possible whatever the outcome.
        registering = false;
        try {
            // Wrapped in try/catch so a dismiss on a dialog whose window is already gone does not
            // crash.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the fragment is no longer attached there is no activity to show a message in.
        if (getActivity() == null) {
            return;
        }
        if (registered) {
            Toast.makeText(getContext(), getString(R.string.registration_successful), Toast.LENGTH_SHORT).show();
            ((SignUpSignInActivity) getActivity()).showSignInFragment(null);
        } else {
            // The OK button only closes the dialog; the form keeps its input so the user can try
            // again.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.registration_error))
                    .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        }
    }
}
