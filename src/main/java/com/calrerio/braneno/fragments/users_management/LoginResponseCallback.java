/*
 * Handles the reply to the GraphQL user query started by UserLoginTask.performLogin, reading and
 * writing that task's fields and its fragment's state. A reply with exactly one user either opens
 * a session for a matching local user, or builds a new User and hands it to UserSignUpTask to
 * register. A failure, a null response, null data, a null list or any other count of users ends in
 * the fragment's login-error dialog.
 */
package com.calrerio.braneno.fragments.users_management;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.apollographql.apollo.exception.ApolloException;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import com.apollographql.apollo.ApolloCall;

import app.analysis.AppConstants;

import it.braneno.UserQuery;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apollographql.apollo.api.Response;

class LoginResponseCallback extends ApolloCall.Callback<UserQuery.Data> {

    final SignInFragment.UserLoginTask loginTask;

    LoginResponseCallback(SignInFragment.UserLoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onFailure(ApolloException e) {
        Log.e("UserLoginTask", e.getMessage(), e);

        // onFailure posts through the fragment's main-looper handler. showLoginError posts once
        // more itself, so the dialog appears after both hops.
        loginTask.signInFragment.handler.post(new LoginErrorRunnable(this));
    }

    @Override
    public void onResponse(Response<UserQuery.Data> response) {
        // The nested checks run from the outside in, and each null level has its own log line
        // before the same login-error dialog.
        if (response != null) {
            if (response.data() != null) {
                StringBuffer userInfo = new StringBuffer();

                if ( response.data().users() != null ) {
                    // Any list size other than one, an empty list included, goes to the else
                    // branch below.
                    if (response.data().users().size() == 1) {
                        UserQuery.UserItem user = response.data().users().get(0);
                        userInfo.append("\n- USER INFO:");
                        userInfo.append("\n----- id: " + user.id());
                        userInfo.append("\n----- first name: " + user.firstName());
                        userInfo.append("\n----- last name: " + user.lastName());
                        userInfo.append("\n----- username: " + user.username());
                        userInfo.append("\n----- email: " + user.email());
                        userInfo.append("\n----- role: " + user.role());
                        userInfo.append("\n");

                        // Look up the user in the local database
                        loginTask.user = loginTask.signInFragment.database.getUserByUsername(loginTask.username);
                        // A non-null row means this username already exists locally. The session
                        // is then built from that row's id and the five token fields that
                        // performLogin stored on the fragment.
                        if (loginTask.user != null) {
                            Session session = new Session(loginTask.user.getmId(), AppConstants.timestamp(), loginTask.signInFragment.accessToken, loginTask.signInFragment.expiresIn, loginTask.signInFragment.tokenType, loginTask.signInFragment.scope, loginTask.signInFragment.refreshToken);
                            loginTask.signInFragment.database.insertSession(session);

                            // The country found for the username is also kept on the fragment for
                            // UserSignUpTask. An empty result leaves the stored user as it is.
                            // Otherwise the row is written only when the value differs, for
                            // example a stored "IT" against a fetched "FR".
                            loginTask.signInFragment.country = AppConstants.fetchCountry(loginTask.username);
                            if (!"".equals(loginTask.signInFragment.country)) {
                                if (!loginTask.user.getCountry().equals(loginTask.signInFragment.country)) {
                                    loginTask.user.setCountry(loginTask.signInFragment.country);
                                    loginTask.signInFragment.database.updateUserCountry(loginTask.user, session.getmUserId());
                                }
                            }

                            // Preferences are refreshed only after the session row is inserted.
                            AppConstants.updateUserPreferences(loginTask.signInFragment.database, loginTask.signInFragment.preferences, loginTask.signInFragment.getActivity());

                            // The dismiss is wrapped so that a failure here cannot stop the
                            // broadcast and finish below.
                            try {
                                if (loginTask.signInFragment.progressDialog.isShowing())
                                    loginTask.signInFragment.progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            InputMethodManager imm = (InputMethodManager) loginTask.signInFragment.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Toggles the soft keyboard's visibility before the activity closes.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                            // Receivers registered locally for this action learn that the login
                            // succeeded before the hosting activity is finished.
                            Intent localIntent = new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER");
                            LocalBroadcastManager.getInstance(loginTask.signInFragment.getActivity()).sendBroadcast(localIntent);

                            loginTask.signInFragment.getActivity().finish();
                        } else {
                            // An unknown user is registered locally using the typed username and
                            // password and the server's id, role, names and email. The id field
                            // starts at 0, and the "{}" and empty strings fill the remaining
                            // fields.
                            String selectedShift = AppConstants.getSelectedShift();
                            loginTask.signInFragment.country = AppConstants.fetchCountry(loginTask.username);

                            long userId = 0;
                            User newUser = new User(userId, user.firstName(), user.lastName(), loginTask.username, "", user.email(), loginTask.password, AppConstants.timestamp(), selectedShift, "", user.id(), user.role(), "{}", loginTask.signInFragment.country, "", "");

                            // The task is kept in the fragment's signUpTask field. Its
                            // onPostExecute clears that field, then stores the session and runs
                            // PostLoginTask.
                            loginTask.signInFragment.signUpTask = loginTask.signInFragment.new UserSignUpTask(newUser);
                            loginTask.signInFragment.signUpTask.execute((Void) null);
                        }
                    } else {
                        Log.e("UserLoginTask", "ERROR: more than 1 user returned");
                        loginTask.signInFragment.showLoginError();
                    }
                } else {
                    loginTask.signInFragment.showLoginError();
                }

                // The text is logged whatever the outcome, and it stays empty unless exactly one
                // user was returned.
                Log.d("UserLoginTask", userInfo.toString());
            } else {
                Log.e("UserLoginTask", "ERROR: empty body response");
                loginTask.signInFragment.showLoginError();
            }
        } else {
            Log.e("UserLoginTask", "ERROR: empty response");
            loginTask.signInFragment.showLoginError();
        }
    }
}
