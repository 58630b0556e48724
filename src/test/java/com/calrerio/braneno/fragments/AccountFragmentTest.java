/*
 * Opens AccountActivity through the Screens helpers and checks what it shows. Offline, with two
 * stored results, it shows the user's name, start date, session, sample and per-kit counts. A
 * country picked in the picker and confirmed is saved on the user, shown as a flag and queued in
 * preferences, and the terms link loads a page that exists in the app's assets. Online, against a
 * licence server that refuses, the licences table stays empty, an error line appears, and a
 * delete-all-data request ends in an error dialog. tearDown closes screens, drops the online flag
 * and stops all servers, in that order.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.AccountActivity;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import standins.LicenceService;
import standins.StandInServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @After
    public void tearDown() {
        Screens.closeAll();
        NetworkCommUtils.connected = false;
        StandIns.stopAll();
    }

    @Test
    public void accountShowsUserAndStatisticsAndSavesChosenCountry() {
        long userId = Screens.signIn("");
        // Two results of the same method, so the sessions line must read 2 and the per-kit line
        // "Total SO2: 2"; the earlier result's date is what the "user since" line shows.
        Screens.addResult(userId, "2024-02-03 09:30:00", "TOTAL_SO2_BEER", "TOTAL_SO2_BEER", "INITIALIZATION_BLOCK", "SAMPLE", "SAMPLE", "SAMPLE", "SAMPLE");
        Screens.addResult(userId, "2024-05-06 11:00:00", "TOTAL_SO2_BEER", "TOTAL_SO2_BEER", "SAMPLE", "SAMPLE");

        AccountActivity activity = Screens.open(AccountActivity.class);
        // The statistics are filled in after the screen opens, so the test polls until the since
        // line carries the year.
        Screens.waitUntil("statistics shown", () -> text(activity, R.id.userSinceTextView).contains("2024"));

        assertEquals("Ada Brewer", text(activity, R.id.welcomeTextView));
        // Each message argument is the field's actual text, so a failure shows what was displayed.
        assertTrue(text(activity, R.id.userSinceTextView), text(activity, R.id.userSinceTextView).contains("03 Feb 2024"));
        assertTrue(text(activity, R.id.sessionsNumberTextView), text(activity, R.id.sessionsNumberTextView).contains("2"));
        assertTrue(text(activity, R.id.analyzedSamplesNumberTextView), text(activity, R.id.analyzedSamplesNumberTextView).contains("3"));
        assertTrue(text(activity, R.id.eachKitSessionNumberContainer), text(activity, R.id.eachKitSessionNumberContainer).contains("Total SO2: 2"));

        Screens.tap(activity.findViewById(R.id.setCountryButton));
        Dialog countryDialog = ShadowDialog.getLatestDialog();
        ((CountryCodePicker) countryDialog.findViewById(R.id.ccp)).setCountryForNameCode("IT");
        Screens.tap(countryDialog.findViewById(R.id.okButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertEquals("IT", new MainDbDataSource(activity).getCurrentUser().getCountry());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userCountryImageView).getVisibility());
        // Offline, the change is also kept in preferences as JSON text holding the quoted country
        // code.
        assertTrue(Screens.prefs().getString(activity.getString(R.string.country_updated_while_offline_shared_pref), "").contains("\"IT\""));

        activity.findViewById(R.id.termsAndConditionsTextView).performClick();
        WebView terms = ShadowDialog.getLatestDialog().findViewById(R.id.termsAndConditionsWV1);
        String page = shadowOf(terms).getLastLoadedUrl();
        assertTrue(page, page.endsWith("General_Conditions_Smart_Analysis_EN.html"));
        // Removing that URL prefix maps the page onto src/main/assets, proving the linked file
        // ships with the app.
        assertTrue(new File("src/main/assets/" + page.substring("file:///android_asset/".length())).exists());
    }

    @Test
    public void onlineAccountShowsTheLicenceServiceRefusal() throws Exception {
        Screens.signIn("IT");
        // register().start() returns the running server, whose requests Screens.paths lists by
        // path.
        StandInServer licences = LicenceService.register().start();
        NetworkCommUtils.connected = true;

        AccountActivity activity = Screens.open(AccountActivity.class);
        Screens.waitUntil("licences asked", () -> Screens.paths(licences).contains("/lb"));
        Screens.waitUntil("refusal shown", () -> activity.findViewById(R.id.connectionToMicroserviceErrorTextView).getVisibility() == View.VISIBLE);
        // Opening the account screen online calls /gb, /gsr and /lb.
        assertTrue(Screens.paths(licences).containsAll(java.util.List.of("/gb", "/gsr", "/lb")));
        // A refused licence call must add no rows at all to the licences table.
        assertEquals(0, ((android.widget.TableLayout) activity.findViewById(R.id.licensesTL)).getChildCount());

        activity.findViewById(R.id.requestDeleteAllData).performClick();
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.okButton));
        // The confirm dialog is replaced by an AlertDialog only once the delete request has
        // failed.
        Screens.waitUntil("deletion refused", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(Screens.paths(licences).contains("/dd"));
        assertEquals(activity.getString(R.string.error_sending_delete_all_data_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static String text(AccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
