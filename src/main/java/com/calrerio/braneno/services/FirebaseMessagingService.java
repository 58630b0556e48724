/*
 * Handles incoming push messages. When the data payload's action entry equals the notify action,
 * the message text is rebroadcast inside the app and also kept in a static field; everything else
 * is only logged. A refreshed token is logged and passed to a method with an empty body.
 */
package com.calrerio.braneno.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Handles an incoming push message
     *
     * @param remoteMessage the remote message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "************** Received message from: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "************** Message data payload: " + remoteMessage.getData());

            Map<String, String> actionsMap = remoteMessage.getData();
            // A payload without the action key, or with any other action value, skips the
            // rebroadcast. Calling equals on the constant means a null action value fails the test
            // instead of throwing.
            if (actionsMap.containsKey(AppConstants.PUSH_ACTION_KEY) && AppConstants.PUSH_ACTION_NOTIFY.equals(actionsMap.get(AppConstants.PUSH_ACTION_KEY))) {

                // This can be null if the payload has no message entry; the null is still
                // broadcast and stored.
                String message = actionsMap.get(AppConstants.NOTIFICATION_MESSAGE_EXTRA);

                // broadcast the message locally
                Intent intent = new Intent(AppConstants.NOTIFICATION_ACTION);
                intent.putExtra(AppConstants.NOTIFICATION_MESSAGE_EXTRA, message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // Kept in a static field so code that was not registered for the broadcast at this
                // moment can read the message later.
                AppConstants.pendingNotificationMessage = message;
            }
        }

        // The notification part is checked separately from the data payload, so a message can take
        // both branches.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "************** Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else {
            Log.d("MyFirebaseMsgService", "************** Message does not contain any Notification Body");
        }
    }

    /**
     * Does nothing with the refreshed token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Called when the messaging token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        // The method called here has an empty body, so the token goes nowhere after being logged.
        sendRegistrationToServer(token);
    }
}
