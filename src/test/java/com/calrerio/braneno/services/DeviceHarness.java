package com.calrerio.braneno.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import ble.PhotometerPeer;

/**
 * The phone around the app for the device tests: Bluetooth on and allowed, the board (stand-in)
 * switched on, the board services the app starts run as the system runs them (one instance each,
 * onStartCommand per start), time passing, and the local broadcasts the app sends recorded.
 */
public class DeviceHarness {

    private static final List<String> BOARD_SERVICES = Arrays.asList(BLEMessageDispatcherService.class.getName(),
            BLEDiagnosticsService.class.getName(), DeviceBatteryAndTemperatureMonitoringService.class.getName(),
            MessageDispatcherService.class.getName());

    public final Context app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
    private int startId = 0;
    public PhotometerPeer peer;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public DeviceHarness() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the manager is a process-wide singleton: a new one for this test's application (a phone has one)
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        for (String action : new String[]{"MESSAGE_DELIVERED", "STATUS_UPDATE_INTENT_FILTER", "START_USING_BLE", "BLE_INTENT_FILTER"})
            manager.registerReceiver(recorder, new IntentFilter(action));
        prefs().edit().putBoolean(app.getString(R.string.app_unlocked_shared_pref), true)
                .putInt(app.getString(R.string.warmup_shared_pref), 3).commit();
        MainDbDataSource db = new MainDbDataSource(app);
        long userId = db.insertUser(new User(0, "Ada", "Lovelace", "ada", "Lab", "ada@mail.example", "", "2026-01-01 10:00:00",
                "", "", "", "user", "{}", "IT", "", ""));
        db.insertSession(new Session(userId, "2026-01-01 10:00:00", "token", 3600, "Bearer", "", "refresh"));
    }

    public android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** The board, factory-new unless the test made one before (board()). */
    public PhotometerPeer switchOnBoard() {
        peer = (peer == null ? new PhotometerPeer("AA:BB:CC:00:00:01", "SA0001") : peer).switchOn();
        return peer;
    }

    /** A factory-new board, not switched on yet (a test may configure it first). */
    public PhotometerPeer board() {
        peer = new PhotometerPeer("AA:BB:CC:00:00:01", "SA0001");
        return peer;
    }

    /** Opens a screen as the app's launcher or another screen would (closed at the end). */
    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens the screen the app asked for last (startActivity). */
    public <T extends Activity> T openStarted(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent != null && screen.getName().equals(intent.getComponent().getClassName()));
        return open(screen, intent);
    }

    /** A finger's tap (down, then up) on the view, as the screens' gesture detectors expect. */
    public void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The board's dispatcher as HomeActivity runs it: started, the board found by its scan,
     * connected on request, until it says the board is ready for commands.
     */
    public PhotometerPeer connectDispatcher() {
        switchOnBoard();
        app.startService(new Intent(app, BLEMessageDispatcherService.class));
        assertTrue(runUntil(() -> !received("BLE_INTENT_FILTER", "BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND").isEmpty(), 10));
        Intent found = received("BLE_INTENT_FILTER", "BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND").get(0);
        Intent connect = new Intent("BLE_CONNECT_TO_DEVICE_INTENT_FILTER");
        connect.putExtra("BLE_INTENT_FILTER_DEVICE", (BluetoothDevice) found.getParcelableExtra("BLE_INTENT_FILTER_DEVICE"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(connect);
        awaitSubscriptions();
        return peer;
    }

    /** The home screen with the board connected from its device list (the check-up starts). */
    public HomeActivity connectFromHome() {
        switchOnBoard();
        HomeActivity home = open(HomeActivity.class, null);
        RecyclerView devices = home.findViewById(R.id.bleDiscoveredDevicesList);
        assertTrue(runUntil(() -> devices.getChildCount() == 1, 10));
        devices.getChildAt(0).performClick();
        awaitSubscriptions();
        return home;
    }

    /**
     * Until the app subscribed to all of the board's notifications (it says START_USING_BLE after
     * each). The app sleeps about a second per subscription, so time passes slower meanwhile: its
     * 20 s device-ready timeout stays far.
     */
    private void awaitSubscriptions() {
        int usual = speed;
        speed = 2;
        assertTrue(runUntil(() -> received("START_USING_BLE", null, null).size() == 7, 60));
        speed = usual;
    }

    /** The answers (MESSAGE_DELIVERED) of this type to this requestor. */
    public List<Intent> delivered(String type, String requestor) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received("MESSAGE_DELIVERED", "MESSAGE_TYPE_DELIVERED", type))
            if (requestor.equals(intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR")))
                found.add(intent);
        return found;
    }

    /** Starts the board services the app asked for since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    public void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!BOARD_SERVICES.contains(name))
                continue;
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                    running();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            lastStartIds.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        // a service that stopped itself after its last start is destroyed
        for (String name : new ArrayList<>(services.keySet())) {
            Service service = services.get(name).get();
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(name)) {
                services.remove(name).destroy();
                running();
            }
        }
    }

    /** What ActivityManager.getRunningServices tells the app. */
    private void running() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /**
     * How much faster than the wall clock the phone's time passes in runUntil: 10 by default; 1
     * where the app mixes its handlers' time with System.currentTimeMillis (the source monitor).
     */
    public int speed = 10;

    /** Lets time pass until done, at most maxSeconds. */
    public boolean runUntil(BooleanSupplier done, int maxSeconds) {
        long last = System.currentTimeMillis();
        for (long elapsed = 0, step; elapsed < maxSeconds * 1000L; elapsed += step) {
            startRequestedServices();
            if (done.getAsBoolean())
                return true;
            // at speed 1 the phone's clock follows the wall clock's own steps, however slow the machine
            long now = System.currentTimeMillis();
            step = speed == 1 ? Math.max(1, now - last) : 10 * speed;
            last = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return done.getAsBoolean();
    }

    /** The recorded broadcasts of this action whose extra has this value (null: any). */
    public List<Intent> received(String action, String extra, String value) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (action.equals(intent.getAction()) && (extra == null || value.equals(intent.getStringExtra(extra))))
                found.add(intent);
        }
        return found;
    }

    public List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : received("STATUS_UPDATE_INTENT_FILTER", null, null))
            statuses.add(intent.getIntExtra("status", 0));
        return statuses;
    }

    /** The board is switched off, the user disconnects and the app's screen and services stop. */
    public void tearDown() {
        if (peer != null)
            peer.switchOff();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("STOP_DIAGNOSTICS"));
        shadowOf(Looper.getMainLooper()).idle();
        // local broadcasts outlive a test: whatever registered receivers stops
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        NetworkCommUtils.busy = false;
    }
}
