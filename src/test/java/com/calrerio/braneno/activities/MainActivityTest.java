/*
 * Checks under Robolectric that launching MainActivity writes a 10-character id into the app's
 * private preferences, starts HomeActivity only once the main looper has run past two seconds, and
 * leaves that id unchanged on a second launch.
 */
package com.calrerio.braneno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calrerio.braneno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStoresAppIdOnceAndOpensHomeAfterTwoSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String key = context.getString(R.string.app_that_managed_leds);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The empty default makes a missing entry fail the length check instead of throwing.
        String appId = prefs.getString(key, "");
        assertEquals(10, appId.length());

        // 1900 ms of looper time is still short of the delay, so nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // 200 ms more brings the total to 2100 ms, past the two-second mark, so the home screen
        // must now be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // A second launch must reuse the stored id rather than write a new one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(appId, prefs.getString(key, ""));
    }
}
