/*
 * Checks that each of Home's three tiles and two menu items starts its own screen. Screens signs
 * in a user with the app unlocked and opens Home. After each tap, the test reads the next intent
 * that Robolectric recorded as started. Teardown closes every screen Screens opened.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.AccountActivity;
import com.calrerio.braneno.activities.CommunicationsActivity;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.activities.InfoActivity;
import com.calrerio.braneno.activities.OrdersActivity;
import com.calrerio.braneno.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    @After
    public void tearDown() {
        // Goes offline, destroys the opened screens and idles for about 1.2 s, so their loops end
        // before the next test.
        Screens.closeAll();
    }

    @Test
    public void homeTilesAndMenuOpenShopAccountCommunicationsSettingsAndInfo() {
        // Also stores the unlock flag; without it Home would show the scan fragment, and these
        // tiles would not be present.
        Screens.signIn("IT");
        HomeActivity home = Screens.open(HomeActivity.class);

        // Sends a touch down and up and then idles, because the tiles react to touch events rather
        // than performClick.
        Screens.tap(home.findViewById(R.id.storeContainer));
        assertEquals(OrdersActivity.class.getName(), next(home));
        Screens.tap(home.findViewById(R.id.accountContainer));
        assertEquals(AccountActivity.class.getName(), next(home));
        Screens.tap(home.findViewById(R.id.communicationsContainer));
        assertEquals(CommunicationsActivity.class.getName(), next(home));
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next(home));
        shadowOf(home).clickMenuItem(R.id.action_info);
        assertEquals(InfoActivity.class.getName(), next(home));
    }

    /**
     * Robolectric removes each started intent as it is read, so every call sees only the screen
     * started by the preceding tap; if nothing was started, getComponent() fails on null.
     */
    private static String next(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }
}
