package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.OrdersActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import standins.LicenceService;
import standins.OrdersService;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {

    @After
    public void tearDown() {
        // Screens close before the static flags are reset, so no running screen reads values that
        // are half restored.
        Screens.closeAll();
        NetworkCommUtils.connected = false;
        AppConstants.demoMode = false;
        // Clears any saved cart, so the next test starts with none.
        AppConstants.savedOrderItems = "";
        AppConstants.kitBoxCount = 0;
        StandIns.stopAll();
    }

    @Test
    public void shopAsksGoldAndLicencesAndClosesOnTheLicenceRefusal() throws Exception {
        Screens.signIn("IT");
        // Handlers are registered before startAll(), so both servers answer from their first
        // request.
        LicenceService.register();
        OrdersService.register();
        StandIns.startAll();
        // Set only after the servers are up, so the screen's first requests can reach them.
        NetworkCommUtils.connected = true;

        OrdersActivity activity = Screens.open(OrdersActivity.class);
        // Polls for at most 750 rounds of 20 ms; waitUntil then asserts the condition.
        Screens.waitUntil("refusal shown", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.generic_connection_to_microservice_error), shadowText(refusal));

        // containsAll ignores order and repeats; both paths only have to be among the requests
        // sent to port 1343.
        assertTrue(Screens.paths(StandIns.server(1343, false)).containsAll(java.util.List.of("/gvs", "/lb")));
        // Nothing reached port 1342, so the refusal stops the flow before that server is
        // contacted.
        assertTrue(StandIns.server(1342, false).received.isEmpty());
        // The default is true, so this passes only if false was actually stored.
        assertFalse(Screens.prefs().getBoolean(activity.getString(R.string.is_gold_enabled_shared_pref), true));

        // Confirming the refusal, then idling, lets the dismissal run its handler, which closes
        // the screen.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void demoShopListsTheCatalogueAndTotalsACartOfTwoWithVat() {
        Screens.signIn("IT");
        // Set before the screen opens, so the catalogue comes from demo data.
        AppConstants.demoMode = true;

        OrdersActivity activity = Screens.open(OrdersActivity.class);
        // Waits until the row tagged PIPETTE_1000 exists, which shows the catalogue has been
        // filled.
        Screens.waitUntil("catalogue listed", () -> activity.findViewById(R.id.accessoriesTL).findViewWithTag("PIPETTE_1000") != null);
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.accessoriesTL)).getChildCount());

        // Two pipettes and one cuvette; the VAT-included figure is 1.22 times the net total (185.0
        // × 1.22 = 225.7).
        add(activity, R.id.accessoriesTL, "PIPETTE_1000");
        add(activity, R.id.accessoriesTL, "PIPETTE_1000");
        add(activity, R.id.consumablesTL, "CUVETTE_1CM");
        Screens.tap(activity.findViewById(R.id.orderButton));

        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = shadowText(summary);
        assertTrue(text, text.contains("Total: EUR 185.0 (EUR 225.7 VAT included)"));
        // In demo mode, confirming the summary shows a toast instead of placing the order.
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(activity.getString(R.string.not_available_in_demo_mode), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds the quantity view by its item tag, then clicks the third child (index 2) of the row
     * that holds it.
     */
    private static void add(OrdersActivity activity, int table, String item) {
        View quantity = activity.findViewById(table).findViewWithTag(item);
        ((ViewGroup) quantity.getParent()).getChildAt(2).performClick();
    }

    /**
     * Reads the dialog's message through the platform message id, which AlertDialog uses for its
     * text.
     */
    private static String shadowText(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
