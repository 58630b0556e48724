package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.analysis.AppConstants;
import app.analysis.CalibrationFunction;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import standins.AuthService;
import standins.GraphQLApi;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentCalibrationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MainDbDataSource db = new MainDbDataSource(app);
    private ActivityController<HomeActivity> home;

    @Before
    public void startServers() throws Exception {
        // Static fields outlive a single test in the same JVM, so each one this test depends on is
        // reset before every run.
        AppConstants.demoMode = false;
        // Zero clears any check time left by an earlier test in the same process.
        AppConstants.lastCalibrationCheckMillis = 0;
        // commit() writes synchronously, so the unlock flag is stored before Home is built; a
        // locked Home shows the bar-code scan fragment instead of HomeFragment.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.app_unlocked_shared_pref), true).commit();
        AuthService.register();
        GraphQLApi.register();
        StandIns.startAll();
    }

    @After
    public void stopServers() {
        // Home's receivers stay in the process-wide LocalBroadcastManager until it is destroyed
        home.pause().stop().destroy();
        // Resets the static network flag that deviceReadyForUserWithToken turns on, so it does not
        // leak into other tests.
        NetworkCommUtils.connected = false;
        StandIns.stopAll();
    }

    /** Signs mrossi in locally with a token valid for the given seconds; opens Home; the device gets ready. */
    private void deviceReadyForUserWithToken(int lifetimeSeconds) throws Exception {
        // The generated row id links the session below to this user.
        long userId = db.insertUser(new User(0, "Mario", "Rossi", "mrossi", "", "mario.rossi@lab.example", "rossi2024",
                AppConstants.timestamp(), "", "", "u-1001", "user", "{}", "IT", "", ""));
        JsonObject token = JsonParser.parseString(AuthService.issue("mrossi", lifetimeSeconds)).getAsJsonObject();
        db.insertSession(new Session(userId, AppConstants.timestamp(), token.get("access_token").getAsString(),
                lifetimeSeconds, "Bearer", "app", token.get("refresh_token").getAsString()));
        // setup() takes the activity through create, start, resume and visible, so its broadcast
        // receivers are registered before the status broadcast below.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Set only after Home is built and before the ready status, so the fetch triggered by that
        // status sees a connection.
        NetworkCommUtils.connected = true;
        // BLEDiagnosticsService reports the device ready (status 10)
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("STATUS_UPDATE_INTENT_FILTER").putExtra("status", 10));
        // Polls for at most 1500 rounds of 20 ms (about 30 s) and stops early once IBU reaches
        // version 2; the loop never fails by itself, since the assertions do that. It needs an IBU
        // row to exist, because a missing row comes back null.
        for (int i = 0; i < 1500 && db.getCalibrationFunction("IBU").getVersion() < 2; i++) {
            // idle() runs the work posted to the main thread, and the sleep gives background
            // network threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void deviceReadyFetchesCalibrationsIntoTheTable() throws Exception {
        // The seeded row is at version 1 with "0.4_1.0_0.0"; a successful fetch replaces it with
        // version 2 and "0.5_1.25_-0.01".
        db.insertCalibrationFunction(new CalibrationFunction("IBU", 1, "0.4_1.0_0.0", 2));
        deviceReadyForUserWithToken(3600);

        CalibrationFunction glucose = db.getCalibrationFunction("GLUCOSE");
        assertEquals(3, glucose.getVersion());
        assertEquals("0.0125_0.0031", glucose.getFunctionParameters());
        assertEquals(1, glucose.getFunctionGrade());
        assertEquals("0.5_1.25_-0.01", db.getCalibrationFunction("IBU").getFunctionParameters());
        // The fetched DRAFT entry must not be stored, so only the published functions reach the
        // table.
        assertNull(db.getCalibrationFunction("DRAFT"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheFetchRepeated() throws Exception {
        db.insertCalibrationFunction(new CalibrationFunction("IBU", 1, "0.4_1.0_0.0", 2));
        // A lifetime of zero seconds makes the stored token expired from the start.
        deviceReadyForUserWithToken(0);

        // Version 2 can only appear if the calibrations were fetched even though the original
        // token had expired.
        assertEquals(2, db.getCalibrationFunction("IBU").getVersion());
    }
}
