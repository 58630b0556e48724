/*
 * Robolectric test that the board's battery and temperature readings appear on HomeActivity's
 * toolbar, and that changes to them are saved as reports waiting for upload.
 * NetworkCommUtils.connected is set true for the test and false afterwards. The test first sets
 * the readings on the PhotometerPeer and waits for the text views to update. It then changes the
 * battery and waits for the monitor service to read the board on its own.
 */
package com.calrerio.braneno.services;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.ReportEntry;
import app.db.MainDbDataSource;

/** The board's battery and temperatures on the toolbar, and their threshold reports. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBatteryAndTemperatureMonitoringServiceTest {

    private DeviceHarness phone;

    @Before
    public void setUp() {
        phone = new DeviceHarness();
        NetworkCommUtils.connected = true;
    }

    @After
    public void tearDown() {
        NetworkCommUtils.connected = false;
        phone.tearDown();
    }

    @Test
    public void theBoardsReadingsReachTheToolbarAndChangesBecomeReports() {
        HomeActivity home = phone.connectFromHome();
        TextView temperature1 = home.findViewById(R.id.temperatureSensor1TV);
        TextView battery = home.findViewById(R.id.batteryTV);
        // In the assertion below, temperature 2612 shows as "26.12" and battery 411 as "90%".
        phone.peer.setTemperatures(2612, 2950);
        phone.peer.setBattery(411);
        assertTrue(phone.runUntil(() -> "26.12".contentEquals(temperature1.getText()) && "90%".contentEquals(battery.getText()), 5));

        // the monitor asks the board itself, at its interval
        phone.peer.setBattery(366);
        // The answer addressed to the monitor's own serviceName shows the service polled the board
        // itself. Up to 120 s of phone time are allowed for its interval.
        assertTrue(phone.runUntil(() -> !phone.delivered("device_monitor", DeviceBatteryAndTemperatureMonitoringService.serviceName).isEmpty(), 120));
        // Battery 366 shows as "40%".
        assertTrue(phone.runUntil(() -> "40%".contentEquals(battery.getText()), 5));
        Set<String> types = new HashSet<>();
        // Only reports not yet uploaded are read, and both a THERMO_REPORT and a DEVICE_REPORT
        // must be among them.
        for (ReportEntry report : new MainDbDataSource(phone.app).getReportsNotUploaded())
            types.add(report.getType());
        assertTrue(types.contains(AppConstants.THERMO_REPORT) && types.contains(AppConstants.DEVICE_REPORT));
    }
}
