/*
 * Signs in through SignUpSignInActivity against local servers that StandIns starts before each
 * test and stops after it, with demo mode off and the app marked unlocked. Each test types
 * credentials and clicks sign in, then idles the main looper with waitFor until the outcome shows.
 * A good sign-in must store the user and session and send the session token on a GraphQL request.
 * A wrong password must store nothing, and an empty field must be refused before any request
 * reaches the server.
 */
package com.calrerio.braneno.fragments.users_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.activities.SignUpSignInActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.analysis.AppConstants;
import app.db.MainDbDataSource;
import standins.AuthService;
import standins.GraphQLApi;
import standins.StandIns;
import standins.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        AppConstants.demoMode = false;
        // commit rather than apply writes the flag synchronously, before any activity reads it.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.app_unlocked_shared_pref), true).commit();
        // Both handlers are registered before startAll.
        AuthService.register();
        GraphQLApi.register();
        StandIns.startAll();
    }

    @After
    public void stopServers() {
        StandIns.stopAll();
    }

    /**
     * Idles the main looper and sleeps 20 ms up to 1500 times (about 30 s), then idles once more
     * so work posted in the last pass runs. It returns whether or not the condition came true, so
     * callers check the result afterwards.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills and submits the form without waiting; each call builds a new screen.
     */
    private SignUpSignInActivity signIn(String username, String password) {
        SignUpSignInActivity screen = Robolectric.buildActivity(SignUpSignInActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.sign_in_username)).setText(username);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        return screen;
    }

    @Test
    public void knownUserSignsInFromHomeAndHomeGreetsHim() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(home).clickMenuItem(R.id.action_sign_in);
        // Robolectric records the started intent without opening the screen, so only its target
        // class is checked and signIn builds a screen of its own.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SignUpSignInActivity.class.getName(), opened.getComponent().getClassName());

        SignUpSignInActivity screen = signIn("mrossi", "rossi2024");
        waitFor(screen::isFinishing);

        MainDbDataSource db = new MainDbDataSource(app);
        User user = db.getCurrentUser();
        assertEquals("mrossi", user.getmUsername());
        assertEquals("u-1001", user.getmCloudUserId());
        Session session = db.getCurrentSession();
        boolean tokenUsed = false;
        // Scans every request the server on port 443 received for one to a /graphql path carrying
        // the stored session token as a Bearer header.
        for (StandInServer.Request request : StandIns.server(443, true).received) {
            tokenUsed |= request.path.startsWith("/graphql") && ("Bearer " + session.getToken()).equals(request.header("Authorization"));
        }
        assertTrue(tokenUsed);
        // Home must greet the signed-in user by full name.
        assertEquals("Mario Rossi", ((TextView) home.findViewById(R.id.welcomeTextView)).getText().toString());
        // Home is taken down through pause, stop and destroy, in that order.
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
        SignUpSignInActivity screen = signIn("mrossi", "wrong-password");
        // Waits until an AlertDialog is the latest dialog, the error shown for the rejected login.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.login_wrong_username_password), message.getText().toString());
        MainDbDataSource db = new MainDbDataSource(app);
        // A failed login leaves no session and no user row.
        assertTrue(db.isSessionTableEmpty());
        assertNull(db.getUserByUsername("mrossi"));
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        SignUpSignInActivity screen = signIn("mrossi", "");
        // No request is expected, so nothing can be waited for: a short sleep and one idle give a
        // request time to show if one were sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(((EditText) screen.findViewById(R.id.sign_in_password)).getError());
        assertTrue(StandIns.server(443, true).received.isEmpty());
    }
}
