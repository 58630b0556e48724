/*
 * Robolectric test that a push data message with action "notify" is shown as a dialog on the open
 * HomeActivity, while a message with another action is ignored. The app_unlocked preference is
 * saved before the home screen is built. The service is created directly and onMessageReceived is
 * called with hand-built RemoteMessages. After each message the main looper is idled, and the
 * latest dialog is compared with the one shown earlier.
 */
package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    @Test
    public void notifyPushIsShownOnHome() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so it is in place when HomeActivity is built
        // on the next line.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean(app.getString(R.string.app_unlocked_shared_pref), true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // onMessageReceived is called directly on the created service, without going through
        // Firebase delivery.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();

        // a data message with another action is not forwarded
        Dialog before = ShadowDialog.getLatestDialog();
        // With action "open", the latest dialog must remain the same object, which proves nothing
        // was shown.
        service.onMessageReceived(new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("action", "open").addData("message", "Ignored").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowDialog.getLatestDialog());

        service.onMessageReceived(new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("action", "notify").addData("message", "New calibrations available").build());
        // The forwarded message is shown through tasks on the main looper, so it is idled before
        // the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(before, shown);
        // The dialog text is the message prefixed with "[Notified by MyFirebaseMessagingService]
        // ".
        assertEquals("[Notified by MyFirebaseMessagingService] New calibrations available",
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }
}
