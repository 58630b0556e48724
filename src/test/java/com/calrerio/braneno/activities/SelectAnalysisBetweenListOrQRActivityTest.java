/*
 * Drives SelectAnalysisBetweenListOrQRActivity through its scan path: scan taps the main section,
 * checks that CustomScannerActivity was launched, and hands the screen a scanned string as that
 * launch's OK result, then dialogMessage reads the text of the dialog the screen shows in reply.
 * One test feeds a code with too few fields; the other signs in, adds a composer method saved
 * under DEFAULT, brings a licence server online and expects the licence warning, whose OK button
 * closes the screen. The @After method resets the shared online flag and stops every server after
 * each test.
 */
package com.calrerio.braneno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.ComposerExperiment;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import standins.LicenceService;
import standins.StandIns;
import standins.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SelectAnalysisBetweenListOrQRActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void offline() {
        // connected is a static flag, so without this reset the next test in the same JVM would
        // start online.
        NetworkCommUtils.connected = false;
        StandIns.stopAll();
    }

    /** Taps "scan", and the scanner (CustomScannerActivity) answers with the code it read. */
    private SelectAnalysisBetweenListOrQRActivity scan(SelectAnalysisBetweenListOrQRActivity screen, String code) throws Exception {
        AnalysisCategoryActivityTest.tap(screen.findViewById(R.id.mainSection));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also drains the queue, so later assertions in a test see only
        // activities started after the scan.
        assertEquals(CustomScannerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The for-result record carries the request code that receiveResult needs to route the
        // answer back to the screen.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Intents.Scan.RESULT is the ZXing extra key that holds the scanned text.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        // Idling lets the screen handle the result and show its dialog before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String dialogMessage() {
        // android.R.id.message is the platform id of an AlertDialog's message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void aKitCodeWithTooFewFieldsIsRefused() throws Exception {
        SelectAnalysisBetweenListOrQRActivity screen = Robolectric.buildActivity(SelectAnalysisBetweenListOrQRActivity.class).setup().get();
        // Four pipe-separated fields; the accepted-format code in the other test has eight.
        scan(screen, "CalreRioSmartAnalysis|TOTAL_SO2_BEER|SO2 totale|2099-12-31 23:59:59");

        assertEquals(screen.getString(R.string.wrong_qr_code), dialogMessage());
    }

    @Test
    public void aKitWhoseLicenceIsMissingIsRefused() throws Exception {
        MainDbDataSource db = new MainDbDataSource(app);
        ExperimentsListActivityTest.signIn(db);
        db.loadPredefinedExperimentsByCategory(4);
        // a method the composer saved under the program name DEFAULT
        db.insertComposerExperiment(new ComposerExperiment("Own SO2", -1L, 1, "", "", db.getComposerExperimentByMethodId("TOTAL_SO2_BEER").getmComposerExperiment(),
                "birra_list", "", "", 4, "color:false|cielab:false|numerical:true", 0, "DEFAULT"));
        // The returned server records each request it gets in received, which the wait loop below
        // reads.
        StandInServer licences = LicenceService.register();
        StandIns.startAll();
        NetworkCommUtils.connected = true;

        SelectAnalysisBetweenListOrQRActivity screen = Robolectric.buildActivity(SelectAnalysisBetweenListOrQRActivity.class).setup().get();
        // Polls at most 1500 times with 20 ms sleeps, about 30 seconds, until two requests have
        // arrived; idling on each pass lets main-thread callbacks from the network work run.
        for (int i = 0; i < 1500 && licences.received.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The first request the screen sends at start is to /lb.
        assertEquals("/lb", licences.received.get(0).path);
        // a kit whose method field reads DEFAULT is checked like any other kit
        scan(screen, "CalreRioSmartAnalysis|DEFAULT|SO2 totale|2099-12-31 23:59:59|17P170005990000|DP-11111|jdsfgiuy|"
                + "{\"flow_id\":\"total_so2_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"20\",\"up_th\":\"30\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"-0.0000022579\",\"0.0056101\",\"0.0176\"]}");

        assertEquals(screen.getString(R.string.connect_to_get_licenses), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the warning closes the screen, and since scan already drained the scanner
        // launch, no other activity may have been started.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
