/*
 * Robolectric tests of the board check-up started from HomeActivity, against a PhotometerPeer
 * driven through DeviceHarness. connectFromHome switches the board on, opens home, selects the
 * single discovered device and waits for the notification subscriptions. runUntil then advances
 * the phone's clock until an expected status broadcast has been recorded. The tests compare the
 * full ordered list of statuses and the state the board and screen are left in. One test ends
 * normally and disconnects through the device list's dialogs; the other weakens the lamp so the
 * check-up ends with a different final status.
 */
package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.analysis.AppConstants;
import ble.PhotometerPeer;

/** The device list (connect, disconnect) and the check-up against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BLEDiagnosticsServiceTest {

    /**
     * A new harness is created per test. Its tearDown switches the board off, destroys the screens
     * and services, and unregisters the broadcast recorder.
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

    @Test
    public void theDeviceListConnectsTheCheckUpRunsToReadyAndTheUserDisconnects() {
        HomeActivity home = phone.connectFromHome();
        PhotometerPeer board = phone.peer;
        // This allows at most 120 s of phone time, which at the harness's default speed of 10
        // passes about ten times faster than the wall clock.
        assertTrue(phone.runUntil(() -> phone.statuses().contains(10), 120));

        // The exact list is compared, so a skipped, repeated or reordered step fails the test.
        assertEquals(Arrays.asList(0, 1, 2, 5, 7, 8, 9, 10), phone.statuses());
        assertEquals(12, board.ledsOn());
        // The board's host firmware version ends up in the static AppConstants.fwHostVersion.
        assertEquals("3.1.0", AppConstants.fwHostVersion);
        // LEDs off, then on: the board keeps when and by which app (parameters 54..56)
        assertEquals(phone.prefs().getString(home.getString(R.string.app_that_managed_leds), ""), board.parameter(0xFF));

        RecyclerView devices = home.findViewById(R.id.bleDiscoveredDevicesList);
        // Tapping the connected device opens a dialog, and its negative button is pressed first.
        devices.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the next dialog be shown before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The disconnection is confirmed by a BLE_DISCONNECTED_FROM_DEVICE broadcast within 5 s of
        // phone time.
        assertTrue(phone.runUntil(() -> !phone.received("BLE_INTENT_FILTER", "BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER").isEmpty(), 5));
        assertEquals(home.getString(R.string.not_connected_to_smart), ((TextView) home.findViewById(R.id.smartStatus)).getText().toString());
    }

    @Test
    public void aWeakReferenceSpectrumEndsTheCheckUpWithProblems() {
        HomeActivity home = phone.connectFromHome();
        // With efficiency 0.05 the check-up runs the same first seven steps but ends at -4 instead
        // of 10.
        phone.peer.setLampEfficiency(0.05);
        assertTrue(phone.runUntil(() -> phone.statuses().contains(-4), 120));

        assertEquals(Arrays.asList(0, 1, 2, 5, 7, 8, 9, -4), phone.statuses());
        assertEquals(home.getString(R.string.ready_with_problems), ((TextView) home.findViewById(R.id.warmUpTimeTitle)).getText().toString());
    }
}
