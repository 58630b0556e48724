/*
 * Checks, under Robolectric, that turning on the colour-mode-only switch in the settings screen
 * hides the first temperature field of an account screen opened afterwards, and that settings
 * shows the switch still on when opened again.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.AccountActivity;
import com.calrerio.braneno.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, including one whose assertion threw, so the
        // Screens.closeAll call is not skipped on failure.
        Screens.closeAll();
    }

    @Test
    public void colourModeOnlySetInSettingsIsReadBackByTheOtherScreens() {
        Screens.signIn("IT");
        AccountActivity before = Screens.open(AccountActivity.class);
        // Baseline with the switch still off; without it the later GONE check could pass for a
        // reason unrelated to the setting.
        assertEquals(View.VISIBLE, before.findViewById(R.id.temperatureSensor1TV).getVisibility());

        SettingsActivity settings = Screens.open(SettingsActivity.class);
        CompoundButton colourModeOnly = settings.findViewById(R.id.colorModeOnlySwitch);
        colourModeOnly.performClick();
        assertTrue(colourModeOnly.isChecked());

        // A new AccountActivity is opened after the click, so the GONE check shows the setting is
        // read by a screen built after the change.
        AccountActivity after = Screens.open(AccountActivity.class);
        assertEquals(View.GONE, after.findViewById(R.id.temperatureSensor1TV).getVisibility());
        // A fresh SettingsActivity must also show the switch on, so its state outlives the
        // instance that was clicked.
        assertTrue(Screens.open(SettingsActivity.class).<CompoundButton>findViewById(R.id.colorModeOnlySwitch).isChecked());
    }
}
