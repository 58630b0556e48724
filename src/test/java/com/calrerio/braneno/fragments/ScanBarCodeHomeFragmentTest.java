/*
 * Checks that Home stays on the bar-code scan fragment until a scanned code is accepted. A scan is
 * simulated by tapping the scan button, taking the scanner intent Robolectric recorded, and
 * answering it with a SCAN_RESULT extra. A rejected code shows the invalid-code dialog and leaves
 * the unlock preference unset. An accepted code swaps in HomeFragment and stores the flag. Neither
 * demo mode nor a login broadcast unlocks the screen, and teardown destroys Home so that its
 * receivers stop.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.analysis.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class ScanBarCodeHomeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file Home reads for its unlock flag.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    /**
     * Kept in a field so that teardown can destroy the activity the test built.
     */
    private ActivityController<HomeActivity> controller;

    /** Local broadcasts outlive a test: the home screen's receivers are stopped with it. */
    @After
    public void stopHome() {
        // Null when a test fails before building Home.
        if (controller != null)
            controller.pause().stop().destroy();
        // Reset because this static is set by neitherDemoModeNorASignInUnlocks and would otherwise
        // affect later tests in the same JVM.
        AppConstants.demoMode = false;
    }

    @Test
    public void homeStaysLockedUntilAListedCodeIsScanned() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Robolectric gives each test fresh preferences, so Home starts locked.
        assertTrue(shown(home) instanceof ScanBarCodeHomeFragment);

        // A code that is rejected: only the dialog appears, and the fragment stays.
        scan(home, "A1646A-999");
        assertEquals(app.getString(R.string.invalid_bar_code),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(shown(home) instanceof ScanBarCodeHomeFragment);
        // Defaults to false, so this holds whether the flag is missing or stored as false.
        assertFalse(prefs.getBoolean(app.getString(R.string.app_unlocked_shared_pref), false));

        // A code that is accepted: the fragment is replaced, and the flag is stored.
        scan(home, "D2519A-280-001");
        assertTrue(shown(home) instanceof HomeFragment);
        assertTrue(prefs.getBoolean(app.getString(R.string.app_unlocked_shared_pref), false));
    }

    @Test
    public void neitherDemoModeNorASignInUnlocks() {
        // Set before Home is built, so Home starts already in demo mode.
        AppConstants.demoMode = true;
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The broadcast a successful sign-in sends; LocalBroadcastManager delivers it on the main
        // looper, hence the idle below.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get()) instanceof ScanBarCodeHomeFragment);
        // No service was started in response to the broadcast.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static Object shown(HomeActivity home) {
        // The fragment currently placed in the container, or null if none.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the scan button and answers the scanner it opens with this code. */
    private static void scan(HomeActivity home, String code) {
        View button = home.findViewById(R.id.scanBarCodeButton);
        long now = SystemClock.uptimeMillis();
        // A real down and up touch pair, 50 ms apart, rather than performClick, because the button
        // reacts to touch events.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The scanner is started for a result; the recorded intent is also needed to return the
        // answer.
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // receiveResult matches this intent to its request code and delivers RESULT_OK with the
        // scanned text to onActivityResult.
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // Runs the dialog or fragment change that the result posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
