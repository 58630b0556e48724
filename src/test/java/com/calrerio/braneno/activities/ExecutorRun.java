package com.calrerio.braneno.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.fragments.composer_blocks.photometer.InitializationFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadWhiteFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;

/**
 * Test helper: starts the demo device (BLEMessageDispatcherStubService, as HomeActivity does in
 * demo mode) and ExecutorActivity with a method's JSON the way ExperimentsListActivity starts it,
 * and lets time pass on the main looper while the background tasks run.
 */
public final class ExecutorRun {

    private ExecutorRun() {
    }

    /**
     * The demo device, behind the check-up: demo mode, the dark the check-up
     * (BLEDiagnosticsService) took with the LEDs off, and the stub service created as HomeActivity
     * starts it in demo mode. Its
     * onHandleIntent (which registers the NEW_COMMAND receivers, starts the queue poller on the main
     * looper and then waits until the service stops) runs on a worker thread, as an IntentService's.
     */
    public static IntentServiceController<BLEMessageDispatcherStubService> startDemoDevice() {
        // A fresh process: the one LocalBroadcastManager does not keep the receivers of a run of an
        // earlier test, nor is the board left busy (Robolectric resets the application, not statics).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        NetworkCommUtils.busy = false;
        AppConstants.demoMode = true;
        AppConstants.darkSpectrum = String.join(",", Collections.nCopies(256, "6650"));
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, BLEMessageDispatcherStubService.class);
        IntentServiceController<BLEMessageDispatcherStubService> device =
                Robolectric.buildIntentService(BLEMessageDispatcherStubService.class, start).create();
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(device.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, start)), "IntentService[BLEMessageDispatcherService]");
        worker.setDaemon(true);
        worker.start();
        passUntil(() -> ReflectionHelpers.<Boolean>getField(device.get(), "receiversRegistered"), 5000);
        return device;
    }

    /** The colour method of PredefinedExperiments.json (assets). */
    public static String predefinedJson(String id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("PredefinedExperiments.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (JsonElement e : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("experiments")) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                    return e.getAsJsonObject().get("json").getAsString();
                }
            }
        }
        return null;
    }

    /** The extras ExperimentsListActivity.runExperiment gives ExecutorActivity. */
    public static Intent executorIntent(String experimentJson, int categoryId, String name, String methodId, String analysisTypes) {
        Bundle p = new Bundle();
        p.putLong("userId", -1);
        p.putDouble("lat", 44.212120);
        p.putDouble("lgt", 10.321321);
        p.putString("subCategoryName", "TEST");
        p.putString("orderedBlocksAndParams", new Gson().toJson(AppConstants.parseOrderedBlocks(experimentJson)));
        p.putString("experimentJson", experimentJson);
        p.putInt("categoryId", categoryId);
        p.putString("experimentName", name);
        p.putLong("composerExperimentId", -1);
        p.putString("currentAnalysisTypes", analysisTypes);
        p.putString("experimentMethodId", methodId);
        p.putString("qrCodeContent", "");
        p.putString("bestBefore", "");
        p.putString("batch", "");
        p.putString("ref", "");
        p.putString("box", "");
        p.putString("numericalAnalysisJson", "{}");
        p.putString("analysisTitle", name);
        p.putBoolean("isRecovering", false);
        return new Intent(RuntimeEnvironment.getApplication(), ExecutorActivity.class).putExtras(p);
    }

    private static final List<ActivityController<ExecutorActivity>> opened = new ArrayList<>();

    /** Opens ExecutorActivity with the intent, as the system starts it. */
    public static ExecutorActivity open(Intent intent) {
        ActivityController<ExecutorActivity> controller = Robolectric.buildActivity(ExecutorActivity.class, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** Closes the opened runs as the system does when the app goes (stop, destroy). */
    public static void closeAll() {
        for (ActivityController<ExecutorActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        pass(100);
    }

    /**
     * Starts the method as the selection screen does and runs its initialization block (OK: the
     * reference is taken).
     */
    public static ExecutorActivity launch(String methodJson, String methodId, String analysisTypes) {
        ExecutorActivity activity = open(executorIntent(methodJson, 4, methodId, methodId, analysisTypes));
        ViewPager pager = activity.findViewById(R.id.pager);
        pass(500);
        tap(in(activity, InitializationFragment.class, R.id.okButton));
        assertTrue(passUntil(() -> pager.getCurrentItem() == 1, 5000));
        return activity;
    }

    /** launch, then the blank block (Next). */
    public static ExecutorActivity startRun(String methodJson, String methodId, String analysisTypes) {
        ExecutorActivity activity = launch(methodJson, methodId, analysisTypes);
        ViewPager pager = activity.findViewById(R.id.pager);
        tap(in(activity, ReadWhiteFragment.class, R.id.nextButton));
        assertTrue(passUntil(() -> pager.getCurrentItem() == 2, 5000));
        return activity;
    }

    /**
     * Plays the device in place of the stub: answers the spectrum commands in turn with the given
     * read values, a null one with the board error the dispatcher sends. Returns the command count.
     */
    public static AtomicInteger playDevice(Context context, String... spectra) {
        AtomicInteger commands = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent command) {
                String requestor = command.getStringExtra("NEW_COMMAND_REQUESTOR");
                String values = spectra[Math.min(commands.getAndIncrement(), spectra.length - 1)];
                Intent answer = new Intent("MESSAGE_DELIVERED").putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                if (values == null) {
                    answer.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR").putExtra("MESSAGE_TYPE_ERROR_COMMAND", "spectrum")
                            .putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                } else {
                    answer.putExtra("MESSAGE_TYPE_DELIVERED", "spectrum").putExtra("READ_VALUES", values);
                }
                LocalBroadcastManager.getInstance(c).sendBroadcast(answer);
            }
        }, new IntentFilter("NEW_COMMAND"));
        return commands;
    }

    /** A button of the cuvette optical path dialog that the colour samples block opens. */
    public static View opticalPathChoice(int button) {
        passUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(button) != null, 3000);
        return ShadowDialog.getLatestDialog().findViewById(button);
    }

    /** A method of the composer's form: the blocks in order, each {className, params}. */
    public static String method(String... classAndParams) {
        JsonArray blocks = new JsonArray();
        for (int i = 0; i < classAndParams.length; i += 2) {
            JsonObject block = new JsonObject();
            block.addProperty("id", "" + (i / 2 + 1));
            block.addProperty("className", classAndParams[i]);
            block.addProperty("params", classAndParams[i + 1]);
            block.addProperty("graphicalParams", "[]");
            block.addProperty("bgImageParams", "[]");
            block.addProperty("next", i + 2 < classAndParams.length ? "" + (i / 2 + 2) : "");
            blocks.add(block);
        }
        JsonObject method = new JsonObject();
        method.addProperty("method", "CUSTOM");
        method.add("blocks", blocks);
        return method.toString();
    }

    /** Confirms the alert on screen (its listener runs through the dialog's handler). */
    public static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
    }

    /** The view with this id inside the page or panel of the given block class. */
    public static <T extends View> T in(FragmentActivity activity, Class<?> block, int id) {
        Fragment f = find(activity.getSupportFragmentManager(), block);
        return f != null && f.getView() != null ? f.getView().findViewById(id) : null;
    }

    private static Fragment find(FragmentManager manager, Class<?> block) {
        for (Fragment f : manager.getFragments()) {
            if (block.isInstance(f) && f.getView() != null) {
                return f;
            }
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager(), block) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Picks the item from the popup menu on screen (an androidx PopupMenu's list window). */
    public static boolean clickMenuItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = findList(windows.get(w));
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Lets millis of looper time pass, giving the background tasks real time to run. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Passes time until the condition holds (at most maxMillis of looper time). */
    public static boolean passUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) {
            pass(100);
        }
        return condition.getAsBoolean();
    }

    /** A tap as the blocks' touch listeners with a gesture detector see it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
