package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

import app.analysis.NetworkCommUtils;
import app.db.DbManager;
import app.db.MainDbDataSource;
import standins.StandInServer;

/** What the account, shop and documents tests share: a signed-in user, taps, waits. */
final class Screens {

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts an activity as Android does (created, started, resumed, visible). */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /** Goes offline and closes the opened screens; their monitor loops end (after their last 1 s tick). */
    static void closeAll() {
        NetworkCommUtils.connected = false;
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // a screen that finished itself
            }
        }
        opened.clear();
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end) {
            idle();
            pause();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** A user signed in (a session row), with the app already unlocked. */
    static long signIn(String country) {
        prefs().edit().putBoolean(context().getString(R.string.app_unlocked_shared_pref), true).commit();
        MainDbDataSource db = new MainDbDataSource(context());
        long id = db.insertUser(new User(0, "Ada", "Brewer", "ada", "Brewery", "ada@brewery.example", "pw",
                "2024-01-01 10:00:00", "", "", "", "user", "{}", country, "", ""));
        db.insertSession(new Session(id, "2024-01-01 10:00:00", "token", 3600, "Bearer", "", "refresh"));
        return id;
    }

    /** A finished analysis of the user: kit, method and its step results' block types. */
    static void addResult(long userId, String createdAt, String kit, String method, String... blockTypes) {
        StringBuilder steps = new StringBuilder("[");
        for (String type : blockTypes) steps.append(steps.length() > 1 ? "," : "").append("{\"blockType\":\"").append(type).append("\"}");
        ContentValues row = new ContentValues();
        row.put("user_id", userId);
        row.put("created_at", createdAt);
        row.put("analysis_type", method);
        row.put("kit_type", kit);
        row.put("experimentMethodId", method);
        row.put("step_results", steps.append("]").toString());
        row.put("current_analysis_types", "numerical:true");
        row.put("analysis_is_over", 1);
        row.put("cloud_results_id", "");
        SQLiteDatabase db = DbManager.getInstance(context()).open();
        try (Cursor columns = db.rawQuery("PRAGMA table_info(experiments_results)", null)) {
            while (columns.moveToNext()) {
                if (columns.getInt(3) == 1 && !row.containsKey(columns.getString(1))) row.put(columns.getString(1), "");
            }
        }
        db.insertOrThrow("experiments_results", null, row);
    }

    /** The paths a stand-in server was asked for, in order. */
    static List<String> paths(StandInServer server) {
        List<String> paths = new ArrayList<>();
        synchronized (server.received) {
            for (StandInServer.Request request : server.received) paths.add(request.path);
        }
        return paths;
    }

    /** A finger's tap (down, then up) on the view, as the screens' touch listeners expect. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network and background work), at most 15 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            idle();
            pause();
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
