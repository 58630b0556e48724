/*
 * Robolectric tests that drive the sign-up form of SignUpSignInActivity against the AuthService
 * and GraphQLApi test servers. The servers are registered and started before each test and stopped
 * after it. Each test follows the same steps: open the form with show_sign_up_button, poll until
 * its submit button exists, fill the fields, and submit. It then checks both what the GraphQL
 * server stored and what the screen shows: a toast and a return to sign-in on success, or an alert
 * dialog with the form still open on refusal.
 */
package com.calrerio.braneno.fragments.users_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.SignUpSignInActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.AuthService;
import standins.GraphQLApi;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest {

    /**
     * Both servers are registered before startAll runs, and stopServers undoes this after each
     * test.
     */
    @Before
    public void startServers() throws Exception {
        AuthService.register();
        GraphQLApi.register();
        StandIns.startAll();
    }

    @After
    public void stopServers() {
        StandIns.stopAll();
    }

    @Test
    public void signingUpCreatesTheUserOnTheApi() throws Exception {
        SignUpSignInActivity screen = Robolectric.buildActivity(SignUpSignInActivity.class).setup().get();
        screen.findViewById(R.id.show_sign_up_button).performClick();
        // The sign-up form appears after the click rather than at once, so the test polls until
        // its button is in the view tree before typing into the fields.
        SignInFragmentTest.waitFor(() -> screen.findViewById(R.id.sign_up_button) != null);

        ((EditText) screen.findViewById(R.id.sign_up_username)).setText("nverdi");
        ((EditText) screen.findViewById(R.id.sign_up_first_name)).setText("Nadia");
        ((EditText) screen.findViewById(R.id.sign_up_last_name)).setText("Verdi");
        ((EditText) screen.findViewById(R.id.sign_up_email)).setText("nadia.verdi@lab.example");
        screen.findViewById(R.id.sign_up_button).performClick();
        // A successful registration is recognised when the screen goes back to the sign-in form
        // and sign_in_button appears.
        SignInFragmentTest.waitFor(() -> screen.findViewById(R.id.sign_in_button) != null);

        // This checks the server side: a user is stored under the typed username, and the last
        // name typed in the form, "Verdi", arrived with it.
        JsonObject created = GraphQLApi.user("nverdi");
        assertNotNull(created);
        assertEquals("Verdi", created.get("lastName").getAsString());
        // The latest toast's text must be the registration_successful string, which shows the
        // success path reached the UI as well as the API.
        assertEquals(screen.getString(R.string.registration_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenUsernameIsRefusedByTheApiAndTheFormStays() throws Exception {
        SignUpSignInActivity screen = Robolectric.buildActivity(SignUpSignInActivity.class).setup().get();
        screen.findViewById(R.id.show_sign_up_button).performClick();
        SignInFragmentTest.waitFor(() -> screen.findViewById(R.id.sign_up_button) != null);

        ((EditText) screen.findViewById(R.id.sign_up_username)).setText("mrossi");
        ((EditText) screen.findViewById(R.id.sign_up_email)).setText("other@lab.example");
        screen.findViewById(R.id.sign_up_button).performClick();
        // A refusal shows an AlertDialog, so the test waits for that rather than for a change of
        // form.
        SignInFragmentTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.registration_error), message.getText().toString());
        // The stored user still has its original email, so the refused request overwrote nothing.
        assertEquals("mario.rossi@lab.example", GraphQLApi.user("mrossi").get("email").getAsString());
        // The sign-up button is still present, which means the form stayed open for the user to
        // correct the input.
        assertNotNull(screen.findViewById(R.id.sign_up_button));
    }
}
