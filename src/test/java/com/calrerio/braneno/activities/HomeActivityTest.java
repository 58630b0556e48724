/*
 * Tests HomeActivity: its launch from MainActivity, the demo device's connection and check-up
 * status sequence, the screen each tile and menu item opens, and sign-out followed by another
 * user's sign-in. Before each test the app is marked unlocked, and a user with a session is
 * stored. After each test the activity is taken through pause, stop and destroy, the started
 * services are destroyed, and static flags and servers are reset, since local broadcast receivers
 * and static state survive between tests. Robolectric only records service starts, so start()
 * finds the recorded request and runs the service through a ServiceController. waitFor and idle
 * move the main looper's clock while short real sleeps give worker threads time.
 */
package com.calrerio.braneno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.fragments.HomeFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.calrerio.braneno.services.BLEDiagnosticsService;
import com.calrerio.braneno.services.BLEMessageDispatcherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.StepResult;
import app.db.MainDbDataSource;
import standins.AuthService;
import standins.GraphQLApi;
import standins.StandIns;
import standins.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The Robolectric application, used for preferences, broadcasts and the queues of started
     * activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service run by start(), so teardown can destroy each of them.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Set only by open(); teardown stops the activity when a test opened one.
     */
    private ActivityController<HomeActivity> home;
    private MainDbDataSource db;

    @Before
    public void signedInAndUnlocked() {
        // commit() writes synchronously, so the activity sees these preferences as soon as it is
        // built.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.app_unlocked_shared_pref), true)
                .putInt(app.getString(R.string.warmup_shared_pref), 3).commit();
        db = new MainDbDataSource(app);
        // insertUser returns the new user's row id, which the session below is tied to.
        long userId = db.insertUser(new User(0, "Ada", "Lovelace", "ada", "Lab", "ada@mail.example", "", "2026-01-01 10:00:00",
                "", "", "cloud-7", "admin", "1", "IT", "uuid-1", ""));
        db.insertSession(new Session(userId, "2026-01-01 10:00:00", "tok-123", 3600, "Bearer", "read", "ref-456"));
    }

    /** Local broadcasts outlive a test: whatever registered receivers is stopped. */
    @After
    public void stopHomeAndServices() {
        // Tests that never call open() leave home null.
        if (home != null)
            home.pause().stop().destroy();
        for (ServiceController<?> service : services)
            service.destroy();
        AppConstants.demoMode = false;
        NetworkCommUtils.connected = false;
        StandIns.stopAll();
    }

    @Test
    public void launchOpensHomeWithItsDashboardAndStartsTheDispatcher() {
        // The Bluetooth permissions are granted before MainActivity runs, so HomeActivity goes on
        // to start the dispatcher service.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's delayed work runs in two seconds of looper time and then starts
        // HomeActivity, which is built from that recorded intent.
        idle(2000);
        HomeActivity home = open(shadowOf(app).getNextStartedActivity());

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals("Ada Lovelace", text(home, R.id.welcomeTextView));
        nextService(BLEMessageDispatcherService.class); // the Bluetooth permissions are granted
    }

    @Test
    public void demoDeviceConnectsAndItsCheckUpReportsEachStepToHome() throws Exception {
        // Demo mode is set before Home opens so the stub dispatcher is used; teardown clears it.
        AppConstants.demoMode = true;
        List<Integer> statuses = new ArrayList<>();
        // Collects every status the check-up broadcasts, or -1 when an intent has no "status"
        // extra.
        BroadcastReceiver checkUp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        };
        // The receiver is registered before Home opens so no early status is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(checkUp, new IntentFilter("STATUS_UPDATE_INTENT_FILTER"));
        HomeActivity home = open(new Intent(app, HomeActivity.class));

        BLEMessageDispatcherStubService stub = start(BLEMessageDispatcherStubService.class);
        // receiversRegistered is private, so it is read by reflection to know when the stub's
        // receivers are in place.
        Field registered = BLEMessageDispatcherStubService.class.getDeclaredField("receiversRegistered");
        registered.setAccessible(true);
        // With a step of 0 the loop gives the stub's threads real time without moving the looper's
        // clock.
        waitFor(() -> field(registered, stub), 0);
        // Two seconds of looper time let the stub connect and report its readings to Home.
        idle(2000);
        assertEquals(app.getString(R.string.connected_to_smart), text(home, R.id.smartStatus));
        assertEquals("25.00", text(home, R.id.temperatureSensor1TV));

        start(BLEDiagnosticsService.class);
        // Steps of 100 ms of looper time until status 10 has been received.
        waitFor(() -> statuses.contains(10), 100);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(checkUp);
        // The whole sequence must match, so a missing, extra or reordered status fails.
        assertEquals(Arrays.asList(0, 1, 2, 5, 7, 8, 9, 10), statuses);
        assertEquals(app.getString(R.string.ready), text(home, R.id.warmUpTimeTitle));
        // The check-up stores a reference spectrum in AppConstants.referenceSpectrum as
        // comma-separated values.
        assertTrue(AppConstants.referenceSpectrum.startsWith("6996,7007,"));
        waitFor(() -> db.getReportsNotUploaded() != null, 0); // the ready device's device/app/analysis reports
    }

    @Test
    public void eachTileOpensItsScreen() {
        // One result finished (1) and one not (0), both owned by the signed-in user.
        db.insertExperimentResult(result(1));
        db.insertExperimentResult(result(0));
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        // A warm-up timer update with a value of 0 is sent and handled before any tile is tapped.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER").putExtra("WARMUP_TIMER_UPDATE_VALUE", 0L));
        idle(0);

        // tiles and screens are parallel arrays: the tile at index i must start the activity at
        // index i.
        int[] tiles = {R.id.mainSection, R.id.archiveContainer, R.id.storeContainer, R.id.accountContainer, R.id.communicationsContainer};
        Class<?>[] screens = {SelectAnalysisBetweenListOrQRActivity.class, HistoryActivity.class, OrdersActivity.class, AccountActivity.class, CommunicationsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(home.findViewById(tiles[i]));
            // Each read consumes one recorded start, so each tap's intent is checked in turn.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        int[] menu = {R.id.action_unfinished_analyses, R.id.action_spectrum_analyzer, R.id.action_source_monitor};
        Class<?>[] tools = {UnfinishedAnalysisListActivity.class, SpectrumAnalyzerActivity.class, SourceMonitorActivity.class};
        for (int i = 0; i < menu.length; i++) {
            // Menu items are clicked through the shadow, which runs the activity's menu handler
            // without opening the toolbar.
            shadowOf(home).clickMenuItem(menu[i]);
            assertEquals(tools[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aSignedOutUserMakesWayForTheNextOne() throws Exception {
        // Both servers are registered before StandIns.startAll() starts them; teardown stops them.
        AuthService.register();
        GraphQLApi.register();
        StandIns.startAll();
        // The last calibration check time is reset to 0 before Home opens.
        AppConstants.lastCalibrationCheckMillis = 0;
        db.deleteSession(); // first launch: nobody has signed in yet
        HomeActivity home = open(new Intent(app, HomeActivity.class));
        signIn(home, "mrossi", "rossi2024");
        assertEquals("Mario Rossi", text(home, R.id.welcomeTextView));
        // The first user's token, later compared with the second user's.
        String firstToken = db.getCurrentSession().getToken();
        // A device found while the first user is signed in should be cleared from the list on
        // sign-out.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BLE_INTENT_FILTER")
                .putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND")
                .putExtra("BLE_INTENT_FILTER_DEVICE", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")));
        idle(0);
        RecyclerView devices = home.findViewById(R.id.bleDiscoveredDevicesList);
        assertEquals(1, devices.getAdapter().getItemCount());

        // Sign-out empties the session table, shows the not-logged-in text, clears the devices
        // list and swaps the sign-in and sign-out menu items.
        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        idle(0);
        assertTrue(db.isSessionTableEmpty());
        assertEquals(app.getString(R.string.not_logged_in), text(home, R.id.welcomeTextView));
        assertEquals(0, devices.getAdapter().getItemCount());
        Menu menu = ((Toolbar) home.findViewById(R.id.my_awesome_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.action_sign_out).isVisible());

        signIn(home, "gbianchi", "bianchi24");
        assertEquals("Giulia Bianchi", text(home, R.id.welcomeTextView));
        // The device gets ready: the calibrations are fetched with the signed-in user's token
        NetworkCommUtils.connected = true;
        // Status 10, the same value the demo check-up ends with, is what makes Home fetch the
        // calibrations.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("STATUS_UPDATE_INTENT_FILTER").putExtra("status", 10));
        List<StandInServer.Request> api = StandIns.server(80, false).received;
        // A step of 0 lets the request reach the server on its own thread without moving the
        // looper's clock.
        waitFor(() -> !api.isEmpty(), 0);
        String secondToken = db.getCurrentSession().getToken();
        assertEquals("gbianchi", db.getCurrentUser().getmUsername());
        assertNotEquals(firstToken, secondToken);
        // The request carries the second user's new token, not the first user's.
        assertEquals("Bearer " + secondToken, api.get(0).header("Authorization"));
    }

    /** Opens Sign in from Home's menu and signs the user in through the sign-in stand-in. */
    private void signIn(HomeActivity home, String username, String password) throws InterruptedException {
        // Sign in from the menu starts SignUpSignInActivity, which is built from the recorded
        // intent.
        shadowOf(home).clickMenuItem(R.id.action_sign_in);
        SignUpSignInActivity screen = Robolectric.buildActivity(SignUpSignInActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.sign_in_username)).setText(username);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        // Polls at most 1500 times with 20 ms sleeps, about 30 seconds, until the sign-in screen
        // finishes.
        for (int i = 0; i < 1500 && !screen.isFinishing(); i++) {
            idle(0);
            Thread.sleep(20);
        }
        // A last idle delivers to Home whatever the finished sign-in left posted.
        idle(0);
    }

    private HomeActivity open(Intent intent) {
        // The controller is kept in the field so teardown can stop this activity.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return home.get();
    }

    /**
     * A descriptor with one step result, owned by the current session's user; analysisIsOver is
     * the only value that changes between calls.
     */
    private AnalysisHistoryRecordDescriptor result(int analysisIsOver) {
        ArrayList<StepResult> steps = new ArrayList<>();
        steps.add(new StepResult("Ref", "1.0,2.0", "wine A", "b1", "ReadSampleFragment", "", "", 10f, "1", "S1",
                -1, 0, "", "", "", "", 0, 0));
        return new AnalysisHistoryRecordDescriptor("2026-01-02 11:00:00", db.getCurrentSession().getmUserId(), 1, steps,
                "Colour", "{}", 3, "color:true", 430f, "M-1", -1, "cellar", 45.0, 9.0, "kit", "b", "r", "x", "2027-01-01",
                2, "0.1,0.2", "mg/L", 0f, 5f, analysisIsOver, "folder", "", "My run", "", "qr", "", "{\"results\":\"ok\"}", 0, 0,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 1, "", 0);
    }

    /** Takes the start request HomeActivity made for this service and runs the service as Android would. */
    private <T extends Service> T start(Class<T> serviceClass) {
        // create() and then startCommand(0, 1) run the service with the intent HomeActivity asked
        // for, with flags 0 and start id 1.
        ServiceController<T> service = Robolectric.buildService(serviceClass, nextService(serviceClass)).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    private Intent nextService(Class<?> serviceClass) {
        // Intents of other services are taken off the queue and dropped until one for the
        // requested class is found.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        // Fails the test if no start request for the class was recorded.
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    /** Lets the services' worker threads run and the main looper's clock advance until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long stepMillis) throws InterruptedException {
        // At most 3000 rounds, each advancing the clock by stepMillis and sleeping 1 ms; with a
        // step of 100 that is up to 300 seconds of looper time.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle(stepMillis);
            Thread.sleep(1);
        }
        // The final check fails the test if the condition still does not hold after the last
        // round.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean field(Field field, Object owner) {
        try {
            // IllegalAccessException is checked, so it is rethrown as an AssertionError so the
            // method can be used inside a BooleanSupplier.
            return field.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock and runs every task due up to the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later, both at (1, 1) inside the view, go through the
        // view's own touch handling, as a real tap does.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
