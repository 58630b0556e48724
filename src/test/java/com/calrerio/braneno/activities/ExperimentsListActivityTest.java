/*
 * Runs the method-list screen for category 4 under Robolectric with a signed-in user. One test
 * loads the predefined methods through the options menu and confirmation, then checks 14 rows on
 * screen and in the database, and deletes a row through its overflow popup. The other test sends
 * an empty device-monitor broadcast and checks that the screen stays open with its battery text
 * unchanged.
 */
package com.calrerio.braneno.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.analysis.AppConstants;
import app.analysis.ComposerExperimentAdapter;
import app.db.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsListActivityTest {

    /**
     * JUnit builds a new instance for each test, so these fields are recreated per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainDbDataSource db = new MainDbDataSource(app);

    /** A signed-in user (the list is the user's) and no list left open by an earlier screen. */
    static void signIn(MainDbDataSource db) {
        AppConstants.demoMode = false;
        ComposerExperimentAdapter.setInstance(null);
        // The inserted row's id links the session to this user.
        long userId = db.insertUser(new User(0, "Mario", "Rossi", "mrossi", "", "mario.rossi@lab.example", "rossi2024",
                AppConstants.timestamp(), "", "", "u-1001", "user", "{}", "IT", "", ""));
        db.insertSession(new Session(userId, AppConstants.timestamp(), "token", 3600, "Bearer", "app", "refresh"));
    }

    @Before
    public void signedIn() {
        signIn(db);
    }

    @Test
    public void predefinedMethodsFillTheListAndDeletingOneRemovesItsRow() throws Exception {
        Intent beer = new Intent(app, ExperimentsListActivity.class).putExtra("categoryInternalId", 4);
        ExperimentsListActivity screen = Robolectric.buildActivity(ExperimentsListActivity.class, beer).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvComposerExperiments);
        // The list starts empty until the predefined methods are loaded.
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.action_load_predefined_experiments);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen and the database must both hold the 14 loaded methods.
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(14, db.countComposerExperiments(4));

        // The first row's name is captured before deletion so the loop at the end can check it is
        // gone.
        String deleted = ((TextView) list.getChildAt(0).findViewById(R.id.composerExperimentName)).getText().toString();
        list.getChildAt(0).findViewById(R.id.overflowMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup opened by the overflow button is the last window added, and its ListView holds
        // the menu entries.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        // Position 1, followed by the confirmation, deletes the row, as the drop to 13 below
        // shows.
        menu.performItemClick(menu.getChildAt(1), 1, menu.getItemIdAtPosition(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(13, db.countComposerExperiments(4));
        // Only the rows currently laid out are checked against the deleted name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.composerExperimentName);
            assertFalse(deleted.contentEquals(name.getText()));
        }
    }

    @Test
    public void anEmptyFirstBatteryAnswerKeepsTheScreenAndItsBatteryText() {
        Intent beer = new Intent(app, ExperimentsListActivity.class).putExtra("categoryInternalId", 4);
        ExperimentsListActivity screen = Robolectric.buildActivity(ExperimentsListActivity.class, beer).setup().get();
        TextView battery = screen.findViewById(R.id.batteryTV);
        String shown = battery.getText().toString();

        // The requestor and type mark this as a battery and temperature monitor answer, with both
        // the battery and content values empty.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("MESSAGE_DELIVERED")
                .putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor").putExtra("battery", "").putExtra("content", "")
                .putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", "DeviceBatteryAndTemperatureMonitoringService"));
        shadowOf(Looper.getMainLooper()).idle();

        // An empty value must neither close the screen nor change the shown text.
        assertFalse(screen.isFinishing());
        assertEquals(shown, battery.getText().toString());
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
