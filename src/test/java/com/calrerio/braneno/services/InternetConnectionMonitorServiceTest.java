/*
 * Robolectric tests of InternetConnectionMonitorService's reaction to network changes. Internet
 * reachability is controlled by a local ServerSocket whose host and port are written into
 * AppConstants' probe fields. Setup clears the LocalBroadcastManager singleton and stores a
 * signed-in user and session. It opens the probe socket and runs the service's onHandleIntent on
 * its own thread, then keeps the ConnectivityManager network callback the service registers. The
 * tests call that callback directly. They then check NetworkCommUtils.connected, the offline view
 * of OrdersActivity, the shared preferences written after licence requests to LicenceService, and
 * the backup service started in response. Teardown destroys the service, closes the probe and
 * stops the test servers.
 */
package com.calrerio.braneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.OrdersActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import standins.LicenceService;
import standins.StandInServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionMonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * While this socket listens, the service's probe connects and the network counts as having
     * internet. Closing it makes the probe fail.
     */
    private ServerSocket probe;
    private IntentServiceController<InternetConnectionMonitorService> monitor;
    /**
     * This callback is the one the service registered, so the tests drive onAvailable and onLost
     * by hand.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Before
    public void signInAndStartMonitor() throws Exception {
        // screens of earlier tests stay registered on the LocalBroadcastManager singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainDbDataSource db = new MainDbDataSource(app);
        long userId = db.insertUser(new User(0, "Ada", "Lovelace", "ada", "Lab", "ada@mail.example", "", "2026-01-01 10:00:00",
                "", "", "cloud-7", "admin", "1", "IT", "", ""));
        // The service starts with this user and session already in the database.
        db.insertSession(new Session(userId, "2026-01-01 10:00:00", "tok-123", 3600, "Bearer", "read", "ref-456"));
        // the connectivity probe points at a port of this machine
        probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Port 0 in the line above asks for any free port. The chosen host and port go into static
        // AppConstants fields, which is where the probe is configured.
        AppConstants.internetProbeHost = "127.0.0.1";
        AppConstants.internetProbePort = probe.getLocalPort();
        // the service's start: on its worker thread it registers the network callback, then stays
        monitor = Robolectric.buildIntentService(InternetConnectionMonitorService.class).create();
        // onHandleIntent registers the callback and then stays running, so calling it on the test
        // thread would block setup.
        new Thread(() -> monitor.get().onHandleIntent(new Intent(app, InternetConnectionMonitorService.class))).start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback is registered on the worker thread, so setup polls until it appears.
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        networkCallback = shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    @After
    public void stop() throws Exception {
        monitor.destroy();
        probe.close();
        StandIns.stopAll();
    }

    @Test
    public void goingOfflineAndOnlineFlipsConnectedStateAndTheShopOfflineView() throws Exception {
        Network network = ShadowNetwork.newInstance(1);
        // The socket is closed before onAvailable, so a network is present but the probe fails.
        probe.close(); // a network without internet
        networkCallback.onAvailable(network);
        // This is asserted right after onAvailable with no wait, so the flag must already be false
        // when the callback returns.
        assertFalse(NetworkCommUtils.connected);
        OrdersActivity shop = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        View offlineView = shop.findViewById(R.id.offlineTVContainer);
        waitFor(() -> offlineView.getVisibility() == View.VISIBLE);

        // The socket is reopened on the same port because AppConstants still points the probe at
        // it.
        probe = new ServerSocket(AppConstants.internetProbePort, 50, InetAddress.getByName("127.0.0.1"));
        networkCallback.onAvailable(network);
        assertTrue(NetworkCommUtils.connected);
        waitFor(() -> offlineView.getVisibility() == View.GONE);

        // After onLost the flag drops and the offline view returns.
        networkCallback.onLost(network);
        assertFalse(NetworkCommUtils.connected);
        waitFor(() -> offlineView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void licenceRefusalLeavesLicencesEmptyAndBackupOff() throws Exception {
        // LicenceService is registered only in this test. stop() stops it with the other servers.
        StandInServer licences = LicenceService.register();
        StandIns.startAll();
        networkCallback.onAvailable(ShadowNetwork.newInstance(1));
        // licences, smart ring and backup status are asked, and the backup service is started
        waitFor(() -> paths(licences).containsAll(List.of("/lb", "/gsr", "/gb")));
        // The backup service's start intent is taken from the queue so it can be run by hand
        // below.
        Intent backup = waitForStartedService(SyncDbBackupWithMicroserviceService2.class);

        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // After the refusal, both licence preferences stay empty and backup stays off. The
        // last-connected time is still recorded.
        assertEquals("", prefs.getString(app.getString(R.string.available_user_licenses_shared_pref), ""));
        assertEquals("", prefs.getString(app.getString(R.string.missing_user_licenses_shared_pref), ""));
        assertFalse(prefs.getBoolean(app.getString(R.string.backup_enabled_shared_pref), false));
        assertNotEquals("", prefs.getString(app.getString(R.string.last_connected_date_time), ""));

        // the backup service cannot get the user's backup uuid either: nothing is backed up
        Robolectric.buildIntentService(SyncDbBackupWithMicroserviceService2.class, backup).create().handleIntent();
        // The backup service requested /gt, and the user's uuid is still empty afterwards.
        assertTrue(paths(licences).contains("/gt"));
        assertEquals("", new MainDbDataSource(app).getCurrentUser().getUuid());
    }

    /**
     * The server's threads add requests to received, so the list is copied while holding its lock.
     */
    private static List<String> paths(StandInServer server) {
        synchronized (server.received) {
            return server.received.stream().map(r -> r.path).collect(Collectors.toList());
        }
    }

    /**
     * Started services that do not match are removed from the queue and dropped. The loop stops
     * draining once a match is found.
     */
    private Intent waitForStartedService(Class<?> service) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent started;
            while (found[0] == null && (started = shadowOf(app).getNextStartedService()) != null) {
                if (service.getName().equals(started.getComponent().getClassName())) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * This tries up to 300 rounds of idling the main looper and sleeping 50 ms, about 15 s, then
     * asserts. Idling runs the tasks that worker threads posted to the main thread.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
