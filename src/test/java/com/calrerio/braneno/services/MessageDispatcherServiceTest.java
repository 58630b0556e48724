package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.analysis.NetworkCommUtils;
import ble.PhotometerPeer;
import standins.BoardSocket;

/** Board commands over the board's socket (the Wi-Fi path). */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherServiceTest {

    private DeviceHarness phone;

    @Before
    public void setUp() {
        phone = new DeviceHarness();
        phone.app.startService(new Intent(phone.app, MessageDispatcherService.class));
        // The condition never holds, so this runs the harness for its full limit of 1, giving the
        // started service its turn before any test broadcasts.
        phone.runUntil(() -> false, 1);
    }

    @After
    public void tearDown() {
        BoardSocket.stop();
        phone.tearDown();
    }

    private void askLed1() {
        HashMap<String, String> params = new HashMap<>();
        params.put("parameter_id", "0");
        NetworkCommUtils.broadcastNewCommand(phone.app, "read_parameters", params, null, "test");
    }

    @Test
    public void aCommandGoesOverTheSocketAndTheBoardsAnswerIsDelivered() throws Exception {
        BoardSocket.start(new PhotometerPeer("AA:BB:CC:00:00:01", "SA0001"));
        askLed1();
        NetworkCommUtils.broadcastNewCommand(phone.app, "spectrum", null, null, "test");
        assertTrue(phone.runUntil(() -> !phone.delivered("spectrum", "test").isEmpty(), 10));

        Intent read = phone.delivered("read_parameters", "test").get(0);
        // App parameter 0 comes back as board id 0x30, whose factory value is 500, stored by the
        // peer as hex 1F4.
        assertEquals(0x30, read.getIntExtra("parameter_id", -1));
        assertEquals("1F4", read.getStringExtra("parameter_value"));
        // One comma-separated value per pixel of the peer's 256-pixel spectrum.
        assertEquals(256, phone.delivered("spectrum", "test").get(0).getStringExtra("READ_VALUES").split(",").length);
    }

    @Test
    public void noBoardListeningGivesASocketError() {
        askLed1();
        assertTrue(phone.runUntil(() -> !phone.delivered("SOCKET_ERROR", "test").isEmpty(), 10));
    }
}
