/*
 * Robolectric tests of board commands sent through NetworkCommUtils.broadcastNewCommand. Each
 * command passes through BLEMessageDispatcherService to the PhotometerPeer, and its answer comes
 * back as a MESSAGE_DELIVERED broadcast. DeviceHarness.connectDispatcher starts the service,
 * connects to the board it found, and waits until all subscriptions are done.
 * DeviceHarness.delivered then filters the recorded answers by message type and by requestor
 * "test". One test reads a parameter and a spectrum; the other drops an answer to check that the
 * request is resent.
 */
package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.analysis.NetworkCommUtils;
import ble.PhotometerPeer;

/** Board commands (NEW_COMMAND) through the BLE dispatcher to the board stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BLEMessageDispatcherServiceTest {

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
     * Every command is sent with requestor "test", which is the value delivered() filters on. A
     * null parameterId sends null instead of the params map.
     */
    private void ask(String type, String parameterId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("parameter_id", parameterId);
        NetworkCommUtils.broadcastNewCommand(phone.app, type, parameterId == null ? null : params, null, "test");
    }

    @Test
    public void aParameterReadAndASpectrumComeBackWithTheBoardsValues() {
        phone.connectDispatcher();
        ask("read_parameters", "23");
        ask("spectrum", null);
        // The test waits only for the spectrum's answer and then reads the parameter answer
        // directly.
        assertTrue(phone.runUntil(() -> phone.delivered("spectrum", "test").size() == 1, 30));

        Intent read = phone.delivered("read_parameters", "test").get(0);
        assertEquals(0x20, read.getIntExtra("parameter_id", -1));
        assertEquals("FA", read.getStringExtra("parameter_value"));
        String[] values = phone.delivered("spectrum", "test").get(0).getStringExtra("READ_VALUES").split(",");
        // The spectrum comes back as one string of comma-separated counts, 256 of them.
        assertEquals(256, values.length);
        for (String value : values) {
            // the LEDs are off: the board's dark, about 300 counts
            assertTrue(value, Integer.parseInt(value) > 280 && Integer.parseInt(value) < 320);
        }
    }

    @Test
    public void aLostAnswerIsAskedForAgainWithTheSameTransactionAfterTheTimeout() {
        PhotometerPeer board = phone.connectDispatcher();
        // The board drops its next answer, so the first request gets no reply.
        board.loseNextAnswers(1);
        ask("read_parameters", "0");
        // No answer arrives in the first 5 s of phone time. The second run continues the same
        // clock for up to 10 more seconds, by which time the resent request has been answered.
        assertFalse(phone.runUntil(() -> !phone.delivered("read_parameters", "test").isEmpty(), 5));
        assertTrue(phone.runUntil(() -> !phone.delivered("read_parameters", "test").isEmpty(), 10));

        assertEquals("1F4", phone.delivered("read_parameters", "test").get(0).getStringExtra("parameter_value"));
        List<String> frames = new ArrayList<>(board.received);
        // The board received exactly two frames, and they are equal, so the resend reused the
        // first request's transaction.
        assertEquals(2, frames.size());
        assertEquals(frames.get(0), frames.get(1));
    }
}
