/*
 * Handles the server's answer to the user-update mutation that the fragment enqueues. When the
 * answer carries an updated user, the callback logs its fields, copies them into a local User and
 * starts the fragment's UserUpdateTask to save it. It then dismisses the progress dialog and posts
 * a confirmation toast. A null response or a null user leads to an error alert. A response without
 * data, or a transport failure, gets one token refresh and resend through refreshTokenAndUpdate;
 * the fragment's retryAttempted flag turns any later failure into an error alert. All alerts and
 * toasts are posted through the fragment's main-looper handler.
 */
package com.calrerio.braneno.fragments.users_management;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.calrerio.braneno.R;
import com.calrerio.braneno.model.User;

import app.analysis.FileLogger;

import it.braneno.UpdateUserMutation;

/**
 * A new instance is created for every mutation call; it keeps the original arguments so that a
 * retry can resend exactly the same update.
 */
class UpdateUserCallback extends ApolloCall.Callback<UpdateUserMutation.Data> {

    /**
     * Uses the same tag text as the fragment, so log lines from both sides of the update share one
     * filter.
     */
    private final String TAG = "UpdateUserDetailsFrag";

    /**
     * Package-private access to the fragment gives this callback its handler, retryAttempted flag,
     * userUpdateTask slot and refreshTokenAndUpdate.
     */
    final UpdateUserDetailsFragment fragment;
    /**
     * The progress dialog opened by startUpdate; it is passed on to the refresh so the same dialog
     * is reused during a retry.
     */
    final ProgressDialog dialog;
    /**
     * The username and the two names below are read only when a retry must resend the mutation.
     */
    final String username;
    final String firstName;
    final String lastName;

    UpdateUserCallback(UpdateUserDetailsFragment fragment, ProgressDialog dialog, String username,
                       String firstName, String lastName) {
        super();

        this.fragment = fragment;
        this.dialog = dialog;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public void onResponse(final Response<UpdateUserMutation.Data> response) {
        // With a null response there is nothing to inspect, so no retry is offered: the dialog is
        // closed and only an error alert is shown.
        if(response == null){
            FileLogger.error(TAG, "ERROR: empty response");

            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Apollo calls back on its own thread: the dialog is shown from the main thread.
            fragment.handler.post(new Runnable() {
            @Override
            public void run() {
            AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(fragment.getActivity().getResources().getString(R.string.update_user_on_cloud_error))
                    .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).create();

            alertDialog.show();
            }
            });

            return;
        }

        // A response with no data is handled in the else branch below as an expired session; here
        // the returned user is checked instead.
        if(response.data() != null) {
            UpdateUserMutation.UpdateUser user = response.data().updateUser();

            if (user != null) {
                final StringBuffer sb = new StringBuffer();
                sb.append("\n").append("- REGISTERED USER INFO:");
                sb.append("\n").append("----- id: ").append(user.id());
                sb.append("\n").append("----- first name: ").append(user.firstName());
                sb.append("\n").append("----- last name: ").append(user.lastName());
                sb.append("\n").append("----- username: ").append(user.username());
                sb.append("\n").append("----- email: ").append(user.email());
                sb.append("\n").append("----- role: ").append(user.role());
                sb.append("\n");
                Log.d(TAG, sb.toString());

                // Only the id, first and last name, email and role from the server are filled in.
                // The leading number is 0 and every other string argument is empty.
                User currentUser = new User(0, user.firstName(), user.lastName(),
                        "", "", user.email(), "",
                        "", "", "", user.id(), user.role(), "",
                        "", "", "");

                // Storing the task in the fragment makes startUpdate ignore new taps until the
                // task's onPostExecute or onCancelled clears the field again.
                fragment.userUpdateTask = fragment.new UserUpdateTask(currentUser);
                fragment.userUpdateTask.execute((Void) null);

                // The dialog is closed here, before the database write ends; UserUpdateTask checks
                // isShowing, so its own dismiss is skipped.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.update_user_on_cloud),
                                Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                // A null user in a non-null data block gets no retry, only the generic error
                // alert.
                Log.e(TAG, "Returned user is null");

                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(fragment.getActivity())
                                .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(fragment.getActivity().getResources().getString(R.string.update_user_on_cloud_error))
                                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_ok), null)
                                .create().show();
                    }
                });
            }

            // Hide loading screen
            if (dialog.isShowing()) {
                // On the success path the dialog was already dismissed above, so the isShowing
                // check skips this; on the null-user path this is where it closes.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Here the retry waits for the user: the refresh starts only when OK is tapped in the
            // alert posted below.
            Log.e(TAG, "ERROR: empty body response, token has expired");

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Build alert dialog message with errors
            final String message = fragment.getString(R.string.updload_to_cloud_error_session_expired);

            fragment.handler.post(new Runnable() {
            @Override
            public void run() {
            AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(message)
                    .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // First OK within this update: the flag is set before the refresh, so
                            // the resend it triggers cannot start a second refresh.
                            // refreshTokenAndUpdate shows the dialog again.
                            if(!fragment.retryAttempted){
                                fragment.retryAttempted = true;

                                // Data refresh
                                fragment.refreshTokenAndUpdate(dialog, username, firstName, lastName);
                            } else{
                                // A refresh was already tried for this update, so the dialog is
                                // closed and only the generic error alert remains.
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity())
                                        .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(fragment.getActivity().getResources().getString(R.string.update_user_on_cloud_error))
                                        .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                return;
                                            }
                                        }).create();

                                alertDialog.show();
                            }
                        }
                    }).create();

            alertDialog.show();
            }
            });
        }
    }

    @Override
    public void onFailure(final ApolloException e) {
        // Unlike the no-data branch, a failure retries at once without asking the user; the flag
        // is read and set on the main thread inside the posted runnable.
        FileLogger.error(TAG, "ERROR: " + e.getMessage());

        fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                if(!fragment.retryAttempted) {
                    fragment.retryAttempted = true;

                    // Data refresh
                    fragment.refreshTokenAndUpdate(dialog, username, firstName, lastName);
                } else {
                    // Second failure within the same update: close the progress dialog and report
                    // the error instead of refreshing again.
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Build alert dialog message with errors
                    AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity())
                            .setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(fragment.getActivity().getResources().getString(R.string.update_user_on_cloud_error))
                            .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            }).create();

                    alertDialog.show();
                }
            }
        });
    }

}
