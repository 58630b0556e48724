/*
 * Covers CommunicationsActivity: filling the share dialog sends a suggestion that the share
 * service records with the friend's email and name and the username, followed by a thanks toast
 * and a closed dialog. The tutorials button starts VideoTutorialsActivity only when the app is
 * online, and that page loads AppConstants.videoTutorialsHtml as inline data. InfoActivity shows
 * the info_text string. tearDown clears the recorded suggestions as well as the online flag and
 * servers.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.CommunicationsActivity;
import com.calrerio.braneno.activities.InfoActivity;
import com.calrerio.braneno.activities.VideoTutorialsActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import standins.ShareService;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CommunicationsFragmentTest {

    @After
    public void tearDown() {
        Screens.closeAll();
        NetworkCommUtils.connected = false;
        // suggestions is a static list; clearing it keeps get(0) in a later test pointing at that
        // test's own request.
        ShareService.suggestions.clear();
        StandIns.stopAll();
    }

    @Test
    public void suggestionToAFriendReachesTheShareService() throws Exception {
        Screens.signIn("IT");
        ShareService.register();
        StandIns.startAll();
        // The flag is set only after the servers have started, so the first request has something
        // to reach.
        NetworkCommUtils.connected = true;
        CommunicationsActivity activity = Screens.open(CommunicationsActivity.class);

        Screens.tap(activity.findViewById(R.id.suggestToAFriendButton));
        Dialog share = ShadowDialog.getLatestDialog();
        ((EditText) share.findViewById(R.id.nameEditText)).setText("Bob");
        ((EditText) share.findViewById(R.id.emailEditText)).setText("bob@pub.example");
        Screens.tap(share.findViewById(R.id.okButton));

        // The thanks toast is shown only after the service has answered, so it marks when the
        // suggestion can be read.
        Screens.waitUntil("thanks shown", () -> activity.getString(R.string.thanks_for_sharing).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject suggestion = ShareService.suggestions.get(0);
        assertEquals("bob@pub.example", suggestion.get("friendEmail").getAsString());
        assertEquals("Bob", suggestion.get("friendName").getAsString());
        assertEquals("ada", suggestion.get("username").getAsString());
        // The share dialog closes after a successful send.
        assertTrue(!share.isShowing());
    }

    @Test
    public void tutorialsOpenOnlyOnlineAndShowTheirPage() {
        Screens.signIn("IT");
        CommunicationsActivity activity = Screens.open(CommunicationsActivity.class);
        Screens.tap(activity.findViewById(R.id.videoTutorialButton));
        // Offline, the tap must start nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        NetworkCommUtils.connected = true;
        Screens.tap(activity.findViewById(R.id.videoTutorialButton));
        Intent tutorials = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoTutorialsActivity.class.getName(), tutorials.getComponent().getClassName());

        VideoTutorialsActivity page = Screens.open(VideoTutorialsActivity.class, tutorials);
        WebView webView = page.findViewById(R.id.videoTutorialsWebView);
        // getLastLoadData holds what was passed to loadData, so this also shows that the page is
        // built from inline HTML and not from a URL.
        assertEquals(AppConstants.videoTutorialsHtml, shadowOf(webView).getLastLoadData().data);

        InfoActivity info = Screens.open(InfoActivity.class);
        assertEquals(activity.getString(R.string.info_text), ((android.widget.TextView) info.findViewById(R.id.infoText)).getText().toString());
    }
}
