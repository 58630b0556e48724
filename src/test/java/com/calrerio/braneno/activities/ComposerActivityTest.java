/*
 * Drives the composer from the beer method list. The add button starts ComposerActivity, whose
 * WebView loads the bundled page and, once told the page has finished, loads a javascript: start
 * call. The test then plays the page's part by calling the registered Android bridge. A save
 * stores the method in the database and in the composer adapter, and a save with run starts
 * ExecutorActivity with that method and finishes the composer.
 */
package com.calrerio.braneno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ComposerWebViewFragment;
import com.calrerio.braneno.model.ComposerExperiment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analysis.ComposerExperimentAdapter;
import app.db.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
public class ComposerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the page's "save" / "run" buttons send through the "Android" bridge (on the bridge's thread). */
    private static void pagePressesSave(ComposerWebViewFragment.JsBridge bridge, String json, boolean run) throws Exception {
        // The bridge is called from a separate thread, as a WebView's JavaScript calls are; join
        // waits for it, and idling the main looper then runs whatever it posted to the UI thread.
        Thread bridgeThread = new Thread(() -> bridge.savePressed(json, "Nitrates", run, "color:false|cielab:false|numerical:true", "NITRATES_BEER"));
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewMethodIsSavedFromThePageAndRunInTheExecutor() throws Exception {
        MainDbDataSource db = new MainDbDataSource(app);
        ExperimentsListActivityTest.signIn(db);
        Intent beer = new Intent(app, ExperimentsListActivity.class).putExtra("categoryInternalId", 4);
        ExperimentsListActivity list = Robolectric.buildActivity(ExperimentsListActivity.class, beer).setup().get();
        list.findViewById(R.id.addButton).performClick();
        Intent compose = shadowOf(app).getNextStartedActivity();
        ComposerActivity composer = Robolectric.buildActivity(ComposerActivity.class, compose).setup().get();

        WebView page = composer.findViewById(R.id.composerWebView);
        assertEquals("file:///android_asset/htdocs/index.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView runs no page, so onPageFinished is called by hand; the fragment
        // answers by loading the javascript: URL that starts the page's block parsing.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/htdocs/index.html");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:startJSONParsingFromAndroid('true', 'photometerBlocksInfo.json'"));
        ComposerWebViewFragment.JsBridge bridge = (ComposerWebViewFragment.JsBridge) shadowOf(page).getJavascriptInterface("Android");

        String json = "{\"method\":\"NITRATES_BEER\",\"blocks\":["
                + "{\"id\":\"1\",\"className\":\"InitializationFragment\",\"params\":\"[]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"2\"},"
                + "{\"id\":\"2\",\"className\":\"NumericalAnalysisRootFragment\",\"params\":\"[{\\\"lambda\\\":\\\"420\\\"}]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"\"}]}";
        // With run false the method is only saved, and the saved record becomes the first item of
        // the shared ComposerExperimentAdapter.
        pagePressesSave(bridge, json, false);

        ComposerExperiment saved = db.getComposerExperimentByMethodId("NITRATES_BEER");
        assertEquals("Nitrates", saved.getExperimentName());
        assertEquals(json, saved.getmComposerExperiment());
        assertEquals(saved.getmId(), ComposerExperimentAdapter.getInstance().getExperiments().get(0).getmId());

        pagePressesSave(bridge, json, true);
        // The start can come from posted work, so nextStarted polls for it instead of reading it
        // once.
        Intent run = AnalysisCategoryActivityTest.nextStarted(app);
        assertEquals(ExecutorActivity.class.getName(), run.getComponent().getClassName());
        // The executor receives the graph JSON, the stored record's id and the method id, and the
        // composer finishes itself after starting it.
        assertEquals(json, run.getStringExtra("experimentJson"));
        assertEquals(saved.getmId(), run.getLongExtra("composerExperimentId", -1));
        assertEquals("NITRATES_BEER", run.getStringExtra("experimentMethodId"));
        assertTrue(composer.isFinishing());
    }
}
