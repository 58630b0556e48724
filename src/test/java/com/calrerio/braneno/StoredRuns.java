/*
 * Builds test fixtures around MainDbDataSource. signIn resets static app flags, points external
 * storage at STORAGE_ROOT, marks the app unlocked and stores a user with a session. run builds an
 * AnalysisHistoryRecordDescriptor owned by that session's user, from step results and a
 * final-results JSON that colourResults or numericalResults produce through finalResults, and
 * storeColourRun chains these and inserts the row, so signIn has to come first. The remaining
 * helpers drive the UI under Robolectric: taps, looper idling and bounded waits, a demo device
 * service on a worker thread, and view and popup lookups.
 */
package com.calrerio.braneno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.analysis.StepResult;
import app.db.MainDbDataSource;

/**
 * Test helper (not a test): a signed-in user behind the unlock, and analyses stored the way the
 * colour (ReadSampleFragment) and numerical (NumericalAnalysisStep8Fragment) blocks store them.
 */
public final class StoredRuns {

    /**
     * Three blocks chained through next, the empty next of the last block ending the graph; each
     * block's params is itself a JSON array written as an escaped string.
     */
    public static final String COLOUR_GRAPH = "{\"method\":\"COLOR\",\"blocks\":["
            + "{\"id\":\"1\",\"className\":\"InitializationFragment\",\"params\":\"[]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"2\"},"
            + "{\"id\":\"2\",\"className\":\"ReadWhiteFragment\",\"params\":\"[]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"3\"},"
            + "{\"id\":\"3\",\"className\":\"ReadSampleRootFragment\",\"params\":\"[{\\\"samplesNumber\\\":\\\"0\\\"},{\\\"undefinedSamplesNumber\\\":true}]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"\"}]}";

    /**
     * Fields are separated by '|' and the last field is a JSON object, which run's kit overload
     * cuts out after the last '|', so that JSON must contain no '|'.
     */
    public static final String SO2_KIT = "CalreRioSmartAnalysis|TOTAL_SO2_BEER|SO2 totale|2024-09-30 23:59:59|17P170005990000|DP-11111|jdsfgiuy|{\"flow_id\":\"total_so2_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"20\",\"up_th\":\"30\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"-0.0000022579\",\"0.0056101\",\"0.0176\"]}";

    /**
     * Same shape as COLOUR_GRAPH, but with a numerical block whose params carry lambda, timers,
     * unit and thresholds as string values.
     */
    public static final String SO2_GRAPH = "{\"method\":\"TOTAL_SO2_BEER\",\"blocks\":["
            + "{\"id\":\"1\",\"className\":\"InitializationFragment\",\"params\":\"[]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"2\"},"
            + "{\"id\":\"2\",\"className\":\"NumericalAnalysisRootFragment\",\"params\":\"[{\\\"lambda\\\":\\\"420\\\"},{\\\"timer1\\\":\\\"30\\\"},{\\\"timer2\\\":\\\"180\\\"},{\\\"measureUnit\\\":\\\"mg/l\\\"},{\\\"threshold1\\\":\\\"20\\\"},{\\\"threshold2\\\":\\\"30\\\"}]\",\"graphicalParams\":\"[]\",\"bgImageParams\":\"[]\",\"next\":\"\"}]}";

    /** ada signed in, the app unlocked (not in demo mode: that has its own user, -1). */
    public static MainDbDataSource signIn() {
        // Clears static AppConstants flags that demoDevice or an earlier test may have left set.
        app.analysis.AppConstants.demoMode = false;
        app.analysis.AppConstants.colorOnly = false;
        app.analysis.AppConstants.selectedSampleIdentities.clear();
        // the device's storage stays where the app's paths (built once) point
        new java.io.File(app.analysis.AppConstants.STORAGE_ROOT).mkdirs();
        // The directory is created first, so the root handed to Robolectric as external storage
        // already exists.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(app.analysis.AppConstants.STORAGE_ROOT));
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the unlock flag is in place before any activity built
        // afterwards reads the preferences.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.app_unlocked_shared_pref), true).commit();
        // The session's user id is the one insertUser returned, which is how run later finds the
        // owner through getCurrentSession.
        MainDbDataSource db = new MainDbDataSource(context);
        long userId = db.insertUser(new User(0, "Ada", "Lovelace", "ada", "Lab", "ada@mail.example", "pw", "2026-01-01 10:00:00",
                "", "", "cloud-7", "admin", "1", "IT", "uuid-1", ""));
        db.insertSession(new Session(userId, "2026-01-01 10:00:00", "tok-123", 3600, "Bearer", "read", "ref-456"));
        return db;
    }

    /** Sample names with L, a, b, A430 (chroma and hue follow from a, b). */
    public static String colourResults(String date, Object[][] samples) {
        StringBuilder results = new StringBuilder("[");
        for (Object[] s : samples) {
            // Each row is name, L, a, b, A430, and the last four must be Float objects because the
            // casts reject Double or Integer; chroma is sqrt(a*a + b*b) and hue is atan2(b, a) in
            // radians, both rounded to two decimals, so a = 3, b = 4 gives chroma 5.0 and hue
            // 0.93.
            float l = (Float) s[1], a = (Float) s[2], b = (Float) s[3], a430 = (Float) s[4];
            float chroma = Math.round(Math.sqrt(a * a + b * b) * 100) / 100f;
            float hue = Math.round(Math.atan2(b, a) * 100) / 100f;
            // A separator is added only once the builder holds more than the opening bracket, so
            // the first object gets none.
            if (results.length() > 1) results.append(", ");
            // ebc and asbc are derived from A430 with one decimal: for A430 = 0.5, ebc is
            // round(125)/10 = 12.5 and asbc is round(63.5)/10 = 6.4.
            results.append("{\"name\": \"").append(s[0]).append("\", \"color\": { \"A430\": \"").append(a430)
                    .append("\", \"A700\": \"0.012\", \"ebc\": \"").append(Math.round(250 * a430) / 10f)
                    .append("\", \"asbc\": \"").append(Math.round(127 * a430) / 10f).append("\"}, \"cielab\": { \"chroma\": \"")
                    .append(chroma).append("\", \"hue\": \"").append(hue).append("\", \"L\": \"").append(l)
                    .append("\", \"a\": \"").append(a).append("\", \"b\": \"").append(b).append("\"}, \"tags\": [], \"date\": \"")
                    .append(date).append("\"}");
        }
        // The array text is passed to finalResults as a string, so it ends up as an escaped string
        // value inside the outer object, not as a nested array.
        return finalResults(date, "\"color\", \"cielab\"", results.append("]").toString());
    }

    /** Sample names with concentration value and unit, as the numerical block stores them. */
    public static String numericalResults(String date, String unit, Object[][] samples) {
        StringBuilder results = new StringBuilder("[");
        for (Object[] s : samples) {
            // Same separator rule as colourResults; s[1] is appended through its string form, so
            // any value type works, and lambda is always 420.0.
            if (results.length() > 1) results.append(",");
            results.append("{\"name\":\"").append(s[0]).append("\",\"numerical\":{\"value\":\"").append(s[1])
                    .append("\",\"unit\":\"").append(unit).append("\",\"lambda\":\"420.0\"},\"tags\":[],\"date\":\"").append(date).append("\"}");
        }
        return finalResults(date, "\"numerical\"", results.append("]").toString());
    }

    private static String finalResults(String date, String types, String results) {
        // Every field except date, types and results is fixed; Gson escapes each value, and types
        // keeps the quotes its caller embedded, such as the two quoted names colourResults passes.
        JsonObject o = new JsonObject();
        o.addProperty("name", "Cellar check");
        o.addProperty("place", "Cellar 2");
        o.addProperty("date", date);
        o.addProperty("operator", "ada");
        o.addProperty("kind", "BEER");
        o.addProperty("types", types);
        o.addProperty("location", "lat: 44.5, lon: 10.9");
        o.addProperty("kit", "type: \"\", batch: \"\", box: \"\", bestBefore: \"" + date + "\"");
        o.addProperty("calibration", "type: \"\", params: []");
        o.addProperty("thresholds", "upperThreshold: 0.0, lowerThreshold: 0.0");
        o.addProperty("results", results);
        return o.toString();
    }

    /** The step results of a colour run: dark and reference (initialization), blank (white block), one reading per sample. */
    public static ArrayList<StepResult> colourSteps(String... sampleNames) {
        ArrayList<StepResult> steps = new ArrayList<>();
        // Dark and Ref carry block id 1 and Blank carries id 2, then each sample adds a step with
        // block id 3 and sample id "ID-" plus its name, matching the ids in COLOUR_GRAPH; three
        // names give six steps.
        steps.add(new StepResult("Dark", "10,11,12", null, "1", "INITIALIZATION_BLOCK", "", "", -1, "", "", -1, 0, "", "", "", "", -1, -1));
        steps.add(new StepResult("Ref", "900,910,920", null, "1", "INITIALIZATION_BLOCK", "", "", -1, "", "", -1, 0, "", "", "", "", -1, -1));
        steps.add(new StepResult("Blank", "880,890,900", null, "2", "READ_WHITE_BLOCK", "", "", -1, "", "", -1, 0, "", "", "", "", -1, -1));
        for (int i = 0; i < sampleNames.length; i++) {
            steps.add(new StepResult("Sample", "400,500,600", sampleNames[i], "3", "READ_SAMPLE_BLOCK", "", "", 10f, "", "ID-" + sampleNames[i],
                    -1, 0, "", "", "", "", -1, -1));
        }
        return steps;
    }

    /** A run as the blocks store it; over = 1 once finished, state.currentStep for a partial run. */
    public static AnalysisHistoryRecordDescriptor run(String date, String method, String methodId, String types, ArrayList<StepResult> steps,
                                                      String location, String userName, int over, int currentStep, String finalResults) {
        // Delegates with COLOUR_GRAPH and an empty kit text, so the stored kit JSON becomes {}.
        return run(COLOUR_GRAPH, "", date, method, methodId, types, steps, location, userName, over, currentStep, finalResults);
    }

    /** kitQr: the text of the kit's QR code ("" without a kit); its last field is the kit's numerical analysis JSON. */
    public static AnalysisHistoryRecordDescriptor run(String graph, String kitQr, String date, String method, String methodId, String types, ArrayList<StepResult> steps,
                                                      String location, String userName, int over, int currentStep, String finalResults) {
        JsonObject meta = new JsonObject();
        meta.addProperty("creationDate", date);
        meta.addProperty("executionDate", date);
        meta.addProperty("graph", graph);
        // currentStep is embedded as a bare number in the state JSON.
        String state = "{\"state\":{\"currentStep\":" + currentStep + "}}";
        // The owner is the current session's user, read through a new data source on the
        // application context, so a session must already be stored, as signIn does.
        long userId = new MainDbDataSource(RuntimeEnvironment.getApplication()).getCurrentSession().getmUserId();
        // The date is also passed with every non-digit removed, so 2026-01-02 11:00:00 becomes
        // 20260102110000; for SO2_KIT the kit JSON passed is the flow object after the last '|'.
        return new AnalysisHistoryRecordDescriptor(date, userId, 4, steps, method, meta.toString(), 1, types, 0f, methodId, -1,
                location, 44.5, 10.9, "", "", "", "", "", 0, "", "", 0f, 0f, over, date.replaceAll("[^0-9]", ""), state, userName,
                "".equals(kitQr) ? "{}" : kitQr.substring(kitQr.lastIndexOf('|') + 1), kitQr, "", finalResults, 0, 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0, "", 0);
    }

    /** A finished colour run of the named samples stored for the signed-in user; returns its id. */
    public static long storeColourRun(MainDbDataSource db, String date, String userName, String location, Object[][] samples) {
        String[] names = new String[samples.length];
        for (int i = 0; i < samples.length; i++) names[i] = (String) samples[i][0];
        // Stored as finished (over = 1) at step 3, with the colour and CIELab types on and
        // numerical off.
        return db.insertExperimentResult(run(date, "Color and CIELab", "color", "color:true|cielab:true|numerical:false",
                colourSteps(names), location, userName, 1, 3, colourResults(date, samples)));
    }

    /** A tap as the app's touch listeners read it (DOWN, then UP), apart from the last one (no double tap). */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        // The UP comes 50 ms after the DOWN at the same point, and idling afterwards runs the
        // click work the listeners posted.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(up);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets looper time pass (50 ms steps) while background tasks run, until done holds or 30 s have gone by. */
    public static boolean waitFor(java.util.function.BooleanSupplier done) {
        // Polls one step at a time so done is checked after every 50 ms looper advance, and stops
        // after 30 s of wall-clock time; the result is done's value at the end, which is false on
        // timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!waitFor(done, 1) && System.currentTimeMillis() < end) { }
        return done.getAsBoolean();
    }

    public static boolean waitFor(java.util.function.BooleanSupplier done, int steps) {
        // Each step sleeps 5 ms of real time, giving background threads a chance to run, then
        // advances the main looper by 50 ms, so 60 steps are 3 s of looper time; an interrupt ends
        // the wait with false.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    /**
     * The demo device (BLEMessageDispatcherStubService in demo mode, as Home starts it): its
     * worker (onHandleIntent, which waits until the service stops) runs on its own thread, as
     * the IntentService's would; destroy the service after.
     */
    public static org.robolectric.android.controller.ServiceController<BLEMessageDispatcherStubService> demoDevice() {
        // Demo mode is switched on before the service is created; signIn switches it off again.
        app.analysis.AppConstants.demoMode = true;
        final android.content.Intent start = new android.content.Intent(RuntimeEnvironment.getApplication(), BLEMessageDispatcherStubService.class);
        final org.robolectric.android.controller.ServiceController<BLEMessageDispatcherStubService> device =
                org.robolectric.Robolectric.buildService(BLEMessageDispatcherStubService.class, start).create();
        // onHandleIntent is invoked by reflection with the start intent; because the thread is a
        // daemon, a worker still blocked in it cannot keep the JVM alive.
        Thread worker = new Thread(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(device.get(), "onHandleIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, start)));
        worker.setDaemon(true);
        worker.start();
        // The condition never holds, so this always spends the full 60 steps (3 s of looper time)
        // while the worker starts up.
        waitFor(() -> false, 60);
        return device;
    }

    /** Chooses the item titled title in the popup menu on screen (a list in its own window). */
    @SuppressWarnings("unchecked")
    public static void clickPopupItem(String title) throws Exception {
        // WindowManagerGlobal's mViews holds the root view of every window, popups included, and
        // the list is scanned from its end backwards.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.util.List<View> roots = (java.util.List<View>) org.robolectric.util.ReflectionHelpers.getField(windows, "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            // Only the first ListView found in each window is checked; its adapter items are cast
            // to MenuItem and matched on title, and performItemClick gets no view and the position
            // as id.
            android.widget.ListView list = find(roots.get(i), android.widget.ListView.class);
            for (int p = 0; list != null && p < list.getAdapter().getCount(); p++) {
                if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(p)).getTitle()))) {
                    list.performItemClick(null, p, p);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, parent before children, and returns the first match or null; the
        // start view itself counts as a match.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Every visible text under view, joined by new lines. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Each TextView, subclasses such as Button included, adds its text and a line break in
        // depth-first order; an empty one adds just the break.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * No instances are made, since every member is static.
     */
    private StoredRuns() {
    }
}
