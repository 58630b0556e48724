package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.activities.SpectrumAnalyzerActivity;
import com.calrerio.braneno.services.DeviceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ble.PhotometerPeer;

/** The analyzer's settings read and write the board's parameters (board stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentForSpectrumAnalyzerTest {

    /**
     * Recreated before every test, so no board state or screen carries over between tests.
     */
    private DeviceHarness phone;

    @Before
    public void setUp() {
        phone = new DeviceHarness();
    }

    @After
    public void tearDown() {
        phone.tearDown();
    }

    /**
     * The analyzer opens with no intent, and the menu item shows the settings. runUntil with a
     * condition that never holds simply runs the harness to its limit of 1, giving the fragment
     * time to appear; its result is ignored.
     */
    private SpectrumAnalyzerActivity openSettings() {
        SpectrumAnalyzerActivity analyzer = phone.open(SpectrumAnalyzerActivity.class, null);
        shadowOf(analyzer).clickMenuItem(R.id.show_settings);
        phone.runUntil(() -> false, 1);
        return analyzer;
    }

    private String text(SpectrumAnalyzerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void readingFillsTheFieldsWithTheBoardsValuesAndAChangedOneIsWritten() {
        // The board is connected before the screen opens, so the read finds it ready.
        PhotometerPeer board = phone.connectDispatcher();
        SpectrumAnalyzerActivity screen = openSettings();
        screen.findViewById(R.id.readParamsOnTheBoard).performClick();
        // The read button is disabled while the read runs; its return to enabled marks the end of
        // the read, and runUntil reports whether that happened within the limit of 120.
        assertTrue(phone.runUntil(() -> screen.findViewById(R.id.readParamsOnTheBoard).isEnabled(), 120));
        assertEquals("SA0001", text(screen, R.id.productSNEditText));
        assertEquals("HSSA0001", text(screen, R.id.sensorSNEditText));
        assertEquals("AA:BB:CC:00:00:01", text(screen, R.id.bleMacEditText));
        assertEquals("3.1.0", text(screen, R.id.currentInstalledFwVersionEditText));
        assertEquals("10", text(screen, R.id.pingIntervalEditText));
        assertEquals("500", text(screen, R.id.tVLed1));

        EditText exposition = screen.findViewById(R.id.expositionEditText);
        exposition.setText("400");
        // The Done action is what makes the field's editor listener accept the typed value;
        // setText alone does not.
        exposition.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Button write = screen.findViewById(R.id.writeParamsOnTheBoard);
        write.performClick();
        assertTrue(phone.runUntil(write::isEnabled, 120));
        assertEquals("190", board.parameter(0x20));
        assertEquals("SA0001", board.parameter(17));
    }

    @Test
    public void thermostatMonitoringEndsTheWaitWithTheBoardsTemperatures() {
        HomeActivity home = phone.connectFromHome();
        // Waits for status 10, the device-ready status, before the analyzer is opened from Home's
        // menu.
        assertTrue(phone.runUntil(() -> phone.statuses().contains(10), 120));
        shadowOf(home).clickMenuItem(R.id.action_spectrum_analyzer);
        // Takes the activity that the menu click started and runs it through the harness.
        SpectrumAnalyzerActivity screen = phone.openStarted(SpectrumAnalyzerActivity.class);
        shadowOf(screen).clickMenuItem(R.id.show_settings);
        phone.runUntil(() -> false, 1);
        Button monitoring = screen.findViewById(R.id.requestThermostationMonitoringToTheBoard);
        // Two rounds with different readings, so the second round shows the fields refresh. For
        // example, 2650 gives 2650 / 100 = 26 and 2650 % 100 = 50, so "26.50". Both remainders
        // here have two digits, so the plain concatenation matches.
        for (int[] t : new int[][]{{2650, 3012}, {2711, 3145}}) {
            phone.peer.setTemperatures(t[0], t[1]);
            monitoring.performClick();
            // The button is re-enabled once monitoring ends, and the wait dialog should be
            // dismissed by then.
            assertTrue(phone.runUntil(monitoring::isEnabled, 60));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(t[0] / 100 + "." + t[0] % 100, text(screen, R.id.temperatureSensor1TV));
            assertEquals(t[1] / 100 + "." + t[1] % 100, text(screen, R.id.temperatureSensor2TV));
        }
    }

    /** An LED-on the board's socket failed is sent again for that LED alone. */
    @Test
    public void aFailedLedOnIsSentAgainForThatLedOnly() {
        openSettings();
        // Registered after the screen opens, so only commands sent in answer to the error
        // broadcast are collected.
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("NEW_COMMAND"));
        HashMap<String, String> failed = new HashMap<>();
        // The failed command's own parameters; the re-send must carry this same map.
        failed.put("parameter_id", "3");
        // as NetworkCommUtils reports a command the socket got no answer to
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent("MESSAGE_DELIVERED")
                .putExtra("MESSAGE_TYPE_DELIVERED", "COMMUNICATION_ERROR").putExtra("COMMUNICATION_ERROR_COMMAND", "led_management_on")
                .putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS", failed)
                .putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR", "SettingsFragmentForSpectrumAnalyzer"));
        // Runs the harness to its limit so the broadcast and any re-send are delivered.
        phone.runUntil(() -> false, 1);

        // Exactly one command, so no other LED was sent again.
        assertEquals(1, sent.size());
        assertEquals("led_management_on", sent.get(0).getStringExtra("NEW_COMMAND_TYPE"));
        assertEquals(failed, sent.get(0).getSerializableExtra("NEW_COMMAND_PARAMS"));
    }

    @Test
    public void anExpositionOutOfItsBoundsIsRefused() {
        SpectrumAnalyzerActivity screen = openSettings();
        EditText exposition = screen.findViewById(R.id.expositionEditText);
        // 5000 is above the upper bound of 2000.
        exposition.setText("5000");
        exposition.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The toast text is built from the same resource, filled with the 100 and 2000 bounds.
        assertEquals(screen.getString(R.string.exposition_limits_wrong, 100f, 2000f), ShadowToast.getTextOfLatestToast());
        // The fallback of 250 makes this pass whether the preference was never written or still
        // holds 250; in either case 5000 was not stored.
        assertEquals(250f, phone.prefs().getFloat(screen.getString(R.string.exposition_shared_pref), 250f), 0f);
    }
}
