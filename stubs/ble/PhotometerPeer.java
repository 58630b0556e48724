// Stand-in written for this project: the S.A. photometer, the BLE device the app drives (the
// device itself is not rebuilt). Under Robolectric's Bluetooth shadows it advertises a name with
// AppConstants.bleDeviceNamePrefix to the phone's LE scans (ShadowBluetoothAdapter), takes the
// GATT connections opened to it (ShadowBluetoothDevice's connection interceptor), exposes the
// board's GATT services (generic access, device information, SSP data in/out, status, firmware;
// ShadowBluetoothGatt's discoverable services) and answers like the board: the notification
// subscriptions (CCCD writes), every command frame written to data in (aa21) with a notification
// on data out (aa22) carrying the frame's transaction id, the ping echo, and status notifications
// (ASCII) when its temperatures, humidity or battery change; a read of a temperature gets a
// big-endian short. Answers are computed from the board's state:
// its stored parameters (read and written by id), its LED levels and thermostat as commanded, and
// a spectrum made from the LEDs that are on, the exposition and the gain asked for.
// The radio is one thread: GATT callbacks reach the app from it, as they come from a binder thread
// on a phone. The shadows are reached by reflection: stubs/ is compiled with the app, without
// Robolectric. The socket stand-in (standins.BoardSocket) uses the same board (answer(frame)).
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PhotometerPeer {

    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    static final String SSP = "4ab38b48-7074-4279-8912-941e256bcbd3";
    static final String STATUS = "d9356541-1163-4587-aa2e-d580df9f75e3";
    static final String FIRMWARE = "8001e6e3-1e61-4e36-be8d-2f2a08f251cf";
    static final int LEDS = 12, PIXELS = 256;

    /** The command frames written to data in (and to the socket), in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The board's parameters by device id, as stored: the 10-character fields the app writes. */
    private final Map<Integer, String> parameters = new TreeMap<>();
    private final int[] ledLevels = new int[LEDS];
    private int thermostatEnabled, thermostatTarget, thermostatThreshold, sensor;
    /** How much light the lamps give for their PWM level (1 = new lamps). */
    private double lampEfficiency = 1;
    private int answersToLose = 0;

    private final String address, name;
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<String> subscribed = Collections.synchronizedSet(new java.util.HashSet<String>());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "photometer-radio");
        t.setDaemon(true);
        return t;
    });
    private BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback client;
    private Handler advertiser;
    private boolean on;

    /** A board with its factory parameters; serial is the product serial number. */
    public PhotometerPeer(String address, String serial) {
        this.address = address;
        this.name = "S.A. " + serial;
        for (int i = 0; i < 11; i++) store(0x30 + i, String.format("%10X", 500));
        store(0x3F, String.format("%10X", 500));
        double[] lambdas = {3.140535950e+2, 2.683446321, -1.085274073e-3, -7.935290856e-6, 9.547198353e-9, 1.091626111e-11};
        for (int i = 0; i < lambdas.length; i++) storeSplit(1 + 2 * i, "" + lambdas[i]);
        store(0x20, String.format("%10X", 250));
        storeSplit(15, "HS" + serial);
        storeSplit(17, serial);
        storeSplit(19, address);
        storeSplit(21, "AA:BB:CC:00:00:02");
        store(0x3C, "A");
        store(0x3D, "");
        store(0x3E, "");
        store(0x17, "1");
        store(0x18, "2");
        store(0x19, "1.0");
        store(0x1A, "3.1.0");
        for (int id = 0x40; id <= 0x4B; id++) store(id, "");
        for (int id = 0xFB; id <= 0xFF; id++) store(id, "");
        buildGatt();
    }

    private void store(int id, String value) {
        parameters.put(id, String.format("%10s", value));
    }

    private void storeSplit(int id, String value) {
        store(id, value.length() >= 10 ? value.substring(0, 10) : value);
        store(id + 1, value.length() >= 10 ? value.substring(10) : "");
    }

    // ---------------------------------------------------------------------------------------
    // The board: one answer per command frame

    /**
     * The board's answer to one command frame "<Xtt.fields>" (tt: the transaction id, echoed);
     * a spectrum is answered whole, "<Stt.v,v,...>" (hex values). Null for a frame the board
     * does not understand (it stays silent).
     */
    public synchronized String answer(String frame) {
        received.add(frame);
        if (frame.length() < 6 || frame.charAt(0) != '<' || frame.charAt(4) != '.' || !frame.endsWith(">")) return null;
        String tt = frame.substring(2, 4);
        String[] f = frame.substring(5, frame.length() - 1).split(",");
        try {
            switch (frame.charAt(1)) {
                case 'L':
                    ledLevels[Integer.parseInt(f[1], 16)] = Integer.parseInt(f[2], 16);
                    return "<L" + tt + ">";
                case 'T':
                    thermostatEnabled = Integer.parseInt(f[0], 16);
                    thermostatTarget = Integer.parseInt(f[1], 16);
                    thermostatThreshold = Integer.parseInt(f[2], 16);
                    return "<T" + tt + ">";
                case 'W': {
                    int id = Integer.parseInt(f[0], 16);
                    String value = frame.substring(8, frame.length() - 1);
                    parameters.put(id, value);
                    return "<W" + tt + "." + f[0] + "," + value + ">";
                }
                case 'R': {
                    int id = Integer.parseInt(f[0], 16);
                    String value = parameters.containsKey(id) ? parameters.get(id) : String.format("%10s", "");
                    return "<R" + tt + "." + String.format("%02X", id) + "," + value + ">";
                }
                case 'A':
                    sensor = Integer.parseInt(f[0], 16);
                    return "<A" + tt + "." + f[0] + ">";
                case 'S':
                    return "<S" + tt + "." + spectrum(Integer.parseInt(f[1], 16), Integer.parseInt(f[2], 16)) + ">";
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 256 pixels (hex): the dark (rising with the core temperature) plus each LED that is on, a
     * peak around its own pixel, in proportion to its level, the exposition (250 = 1) and the
     * gain (00 = high, 01 = half).
     */
    private String spectrum(int exposition, int gain) {
        double scale = exposition / 250.0 * (gain == 0 ? 1 : 0.5) * lampEfficiency;
        double dark = 300 + 4 * (Integer.parseInt(coreTemperature) / 100.0 - 25);
        StringBuilder values = new StringBuilder();
        for (int p = 0; p < PIXELS; p++) {
            double v = dark + 10 * Math.sin(p / 16.0);
            for (int led = 0; led < LEDS; led++) {
                double d = (p - (10 + 21 * led)) / 8.0;
                v += 2 * ledLevels[led] * Math.exp(-d * d / 2) * scale;
            }
            values.append(p == 0 ? "" : ",").append(String.format("%04X", (int) Math.min(0xFFFF, Math.max(0, v))));
        }
        return values.toString();
    }

    /** The stored value of a parameter (device id), without its padding. */
    public synchronized String parameter(int deviceId) {
        return parameters.containsKey(deviceId) ? parameters.get(deviceId).trim() : null;
    }

    /** Sets a stored parameter (device id), as the factory or a service technician does. */
    public synchronized void configure(int deviceId, String value) {
        store(deviceId, value);
    }

    /** Number of LEDs now on. */
    public synchronized int ledsOn() {
        int n = 0;
        for (int level : ledLevels) if (level > 0) n++;
        return n;
    }

    /** Worn lamps give less light for the same level. */
    public synchronized void setLampEfficiency(double efficiency) {
        lampEfficiency = efficiency;
    }

    /** The radio loses the next answers on data out (the app waits for them in vain). */
    public synchronized void loseNextAnswers(int count) {
        answersToLose = count;
    }

    // ---------------------------------------------------------------------------------------
    // Sensors: readable, and notified to a subscribed app when they change

    private String coreTemperature = "2537", internalTemperature = "2812", humidity = "45", battery = "400";

    /** Temperatures in hundredths of a degree, e.g. 2537 = 25.37. */
    public void setTemperatures(int core, int internal) {
        coreTemperature = "" + core;
        internalTemperature = "" + internal;
        notifyClient("0000aa01", coreTemperature);
        notifyClient("0000aa03", internalTemperature);
    }

    public void setHumidity(int percent) {
        humidity = "" + percent;
        notifyClient("0000aa02", humidity);
    }

    /** Battery reading in hundredths of a volt (330 empty, 420 full). */
    public void setBattery(int reading) {
        battery = "" + reading;
        notifyClient("0000aa04", battery);
    }

    // ---------------------------------------------------------------------------------------
    // GATT

    private BluetoothGattCharacteristic add(BluetoothGattService service, String shortUuid, int properties, String value) {
        String uuid = shortUuid.length() == 8 ? shortUuid + "-0000-1000-8000-00805f9b34fb" : shortUuid;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value.getBytes(StandardCharsets.US_ASCII));
        service.addCharacteristic(c);
        characteristics.put(shortUuid, c);
        return c;
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    private void buildGatt() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = read | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService access = service("00001800-0000-1000-8000-00805f9b34fb");
        add(access, "00002a00", read, name);
        add(access, "00002a01", read, "\0\0");
        BluetoothGattService info = service("0000180a-0000-1000-8000-00805f9b34fb");
        add(info, "00002a29", read, "S.A. Instruments");
        add(info, "00002a24", read, "SA-12");
        BluetoothGattService ssp = service(SSP);
        add(ssp, "0000aa21", write, "");
        add(ssp, "0000aa22", notify, "");
        BluetoothGattService status = service(STATUS);
        add(status, "0000aa01", notify, coreTemperature);
        add(status, "0000aa02", notify, humidity);
        add(status, "0000aa03", notify, internalTemperature);
        add(status, "0000aa04", notify, battery);
        add(status, "0000aa05", write, "0");
        add(status, "0000aa06", notify, "0");
        BluetoothGattService firmware = service(FIRMWARE);
        add(firmware, "0000aa10", read, address + "|AA:BB:CC:00:00:02");
        add(firmware, "0000aa11", read, "3.1.0");
        add(firmware, "0000aa12", read, "2.0.4");
        add(firmware, "0000aa13", read, "1.7.2");
        add(firmware, "0000aa14", read | write, "0");
        add(firmware, "0000aa15", notify, "0");
        add(firmware, "0000aa16", read | write, "0");
    }

    /** Sets a characteristic's value; a subscribed, connected app gets the notification. */
    private void notifyClient(final String shortUuid, final String value) {
        onRadio(0, () -> {
            BluetoothGattCharacteristic c = characteristics.get(shortUuid);
            c.setValue(value.getBytes(StandardCharsets.US_ASCII));
            if (client != null && subscribed.contains(shortUuid)) {
                try {
                    client.onCharacteristicChanged(gatt, c);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** A command frame written to data in: the answer goes out on data out, the spectrum in chunks of two values. */
    private void onDataIn(String frame) {
        String answer = answer(frame);
        if (answer == null) return;
        synchronized (this) {
            if (answersToLose > 0) {
                answersToLose--;
                return;
            }
        }
        if (answer.charAt(1) == 'S') {
            String tt = answer.substring(2, 4);
            String[] values = answer.substring(5, answer.length() - 1).split(",");
            int chunks = values.length / 2;
            for (int i = 0; i < chunks; i++)
                notifyClient("0000aa22", String.format("<%02X%02XS%s.%s,%s>", chunks - 1, i, tt, values[2 * i], values[2 * i + 1]));
        } else {
            notifyClient("0000aa22", answer);
        }
    }

    /** The app's side of the link: every GATT callback reaches it from the radio thread. */
    private class Link extends BluetoothGattCallback {

        private void deliver(Runnable callback) {
            onRadio(0, callback);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != 2) {
                subscribed.clear();
                if (g == gatt) client = null;
                startAdvertising();
            }
            final BluetoothGattCallback app = appCallback(g);
            onRadio(100, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            final BluetoothGattCallback app = appCallback(g);
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            final BluetoothGattCallback app = appCallback(g);
            final String uuid = c.getUuid().toString().substring(0, 8);
            deliver(() -> {
                // the board answers a read of a temperature with a big-endian short (2537 = 25.37 degrees)
                if (uuid.equals("0000aa01") || uuid.equals("0000aa03")) {
                    int t = Integer.parseInt(uuid.equals("0000aa01") ? coreTemperature : internalTemperature);
                    c.setValue(new byte[]{(byte) (t >> 8), (byte) t});
                }
                app.onCharacteristicRead(g, c, c.getValue(), status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final String value = new String(c.getValue(), StandardCharsets.US_ASCII);
            final BluetoothGattCallback app = appCallback(g);
            deliver(() -> app.onCharacteristicWrite(g, c, status));
            String uuid = c.getUuid().toString().substring(0, 8);
            // the board takes some milliseconds to answer
            if (uuid.equals("0000aa21"))
                onRadio(30, () -> onDataIn(value));
            else if (uuid.equals("0000aa05"))
                notifyClient("0000aa06", value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                subscribed.add(d.getCharacteristic().getUuid().toString().substring(0, 8));
            final BluetoothGattCallback app = appCallback(g);
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }
    }

    /** Runs on the radio thread after delayMillis; a board switched off does nothing. */
    private void onRadio(long delayMillis, Runnable work) {
        if (radio.isShutdown()) return;
        try {
            radio.schedule(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // switched off meanwhile
        }
    }

    private final Map<BluetoothGatt, BluetoothGattCallback> appCallbacks = Collections.synchronizedMap(new HashMap<BluetoothGatt, BluetoothGattCallback>());

    private BluetoothGattCallback appCallback(BluetoothGatt g) {
        return appCallbacks.get(g);
    }

    // ---------------------------------------------------------------------------------------
    // Power and advertising (Robolectric's shadows, by reflection)

    /** The device, as the phone's Bluetooth knows it. */
    public BluetoothDevice device() {
        return device;
    }

    /** Switches the board on: it advertises until a phone connects. */
    public PhotometerPeer switchOn() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        call(shadow(device), "setName", name);
        try {
            Class<?> interceptor = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            Object hook = Proxy.newProxyInstance(interceptor.getClassLoader(), new Class<?>[]{interceptor}, (proxy, method, args) -> {
                if (method.getName().equals("onNewGattConnection")) accept((BluetoothGatt) args[0]);
                return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0] : null;
            });
            call(shadow(device), "setGattConnectionInterceptor", hook);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the photometer peer runs under Robolectric", e);
        }
        on = true;
        advertiser = new Handler(Looper.getMainLooper());
        startAdvertising();
        return this;
    }

    /** A phone opened a GATT connection: the board serves it and accepts it after 200 ms. */
    private void accept(final BluetoothGatt g) {
        Object shadowGatt = shadow(g);
        appCallbacks.put(g, (BluetoothGattCallback) call(shadowGatt, "getGattCallback"));
        call(shadowGatt, "setGattCallback", new Link());
        for (BluetoothGattService s : services) {
            call(shadowGatt, "addDiscoverableService", s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    call(shadowGatt, "allowCharacteristicNotification", c);
        }
        gatt = g;
        client = appCallbacks.get(g);
        onRadio(200, () -> call(shadowGatt, "notifyConnection", address));
    }

    private void startAdvertising() {
        if (advertiser == null) return;
        advertiser.post(new Runnable() {
            @Override
            public void run() {
                if (!on || client != null) return;
                Object adapter = shadow(BluetoothAdapter.getDefaultAdapter());
                @SuppressWarnings("unchecked")
                Set<BluetoothAdapter.LeScanCallback> scans = (Set<BluetoothAdapter.LeScanCallback>) call(adapter, "getLeScanCallbacks");
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(scans))
                    scan.onLeScan(device, -60, name.getBytes(StandardCharsets.US_ASCII));
                advertiser.postDelayed(this, 500);
            }
        });
    }

    /** Switches the board off: no more advertising, the radio stops (after what it is doing). */
    public void switchOff() {
        on = false;
        radio.shutdownNow();
        try {
            radio.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object shadow(Object real) {
        try {
            return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Object target, String method, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(method, e);
                    }
                }
            }
        }
        throw new IllegalStateException("no " + method);
    }
}
