/*
 * Robolectric test of the user-details screen when the stored session's access token needs
 * refreshing. Setup turns demo mode off and marks the network connected, then starts the
 * AuthService and GraphQLApi test servers. The test seeds a local user and a session built from
 * tokens that AuthService issued for "mrossi". It edits the first and last names and taps update.
 * It then expects four things: HomeActivity is started, the GraphQL server and the local row both
 * hold the new names, and the session's access token differs from the seeded one.
 */
package com.calrerio.braneno.fragments.users_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.activities.UpdateUserDetailsActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import standins.AuthService;
import standins.GraphQLApi;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UpdateUserDetailsFragmentTest {

    /**
     * The same Application serves the database and shadowOf(app), which reports the activities the
     * screen starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        // These static flags stay set across tests in the process. For that reason stopServers
        // puts connected back to false.
        AppConstants.demoMode = false;
        NetworkCommUtils.connected = true;
        AuthService.register();
        GraphQLApi.register();
        StandIns.startAll();
    }

    @After
    public void stopServers() {
        NetworkCommUtils.connected = false;
        StandIns.stopAll();
    }

    @Test
    public void newNamesReachTheApiAndTheLocalRowAfterTheExpiredTokenIsRefreshed() throws Exception {
        MainDbDataSource db = new MainDbDataSource(app);
        long userId = db.insertUser(new User(0, "Mario", "Rossi", "mrossi", "", "mario.rossi@lab.example", "rossi2024",
                AppConstants.timestamp(), "", "", "u-1001", "user", "{}", "IT", "", ""));
        // issue returns a JSON string. Its access_token and refresh_token are stored as the
        // current session, with 0 in the slot where DeviceHarness uses 3600.
        JsonObject expired = JsonParser.parseString(AuthService.issue("mrossi", 0)).getAsJsonObject();
        db.insertSession(new Session(userId, AppConstants.timestamp(), expired.get("access_token").getAsString(), 0,
                "Bearer", "app", expired.get("refresh_token").getAsString()));

        UpdateUserDetailsActivity screen = Robolectric.buildActivity(UpdateUserDetailsActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.update_user_first_name)).setText("Marco");
        ((EditText) screen.findViewById(R.id.update_user_last_name)).setText("Rossini");
        // The button gets a raw touch pair 40 ms apart instead of performClick, so touch listeners
        // on it see a real tap.
        View button = screen.findViewById(R.id.update_user_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 5, 5, 0));

        // A one-element array lets the lambda keep the intent it found, because a local variable
        // captured by a lambda cannot be reassigned.
        Intent[] home = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is saved in home[0] on
        // the poll that finds it.
        SignInFragmentTest.waitFor(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        assertEquals("Rossini", GraphQLApi.user("mrossi").get("lastName").getAsString());
        User local = db.getCurrentUser();
        assertEquals("Marco", local.getmFirstName());
        assertEquals("Rossini", local.getmLastName());
        // A different access token in the local session shows the expired one was refreshed before
        // the update was sent.
        assertNotEquals(expired.get("access_token").getAsString(), db.getCurrentSession().getToken());
    }
}
