/*
 * Stores unfinished colour runs in the database, opens UnfinishedAnalysisListActivity, and checks
 * that a listed run resumes in ExecutorActivity on its saved pager page and that deleting one row,
 * then all rows, updates both the list and the database. Each test gets a fresh sign-in and a demo
 * BLE service controller in setUp; tearDown destroys that service and clears the static demo flag
 * so later tests run outside demo mode.
 */
package com.calrerio.braneno.activities;

import static com.calrerio.braneno.StoredRuns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.ExecutorFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.db.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
public class UnfinishedAnalysisListActivityTest {

    private MainDbDataSource db;
    /**
     * Controller for the demo BLE dispatcher service; it must be destroyed after every test.
     */
    private ServiceController<BLEMessageDispatcherStubService> device;

    @Before
    public void setUp() {
        db = signIn();
        device = demoDevice();
    }

    @After
    public void tearDown() {
        device.destroy();
        app.analysis.AppConstants.demoMode = false;
    }

    /**
     * Also stores the opened screen in list; measuring and laying out at 480 by 800 makes the
     * RecyclerView bind its rows, without which getChildAt returns null.
     */
    private RecyclerView showList() {
        list = Robolectric.buildActivity(UnfinishedAnalysisListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.unfinishedAnalysisListRV);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /**
     * Only valid after showList has run in the current test.
     */
    private UnfinishedAnalysisListActivity list;

    /**
     * Saves a colour and CIELab run for the given date and name whose progress stops at the given
     * step.
     */
    private long storePartial(String date, String name, int step) {
        return db.insertExperimentResult(run(date, "Color and CIELab", "color", "color:true|cielab:true|numerical:false",
                colourSteps(), "Cellar 2", name, 0, step, ""));
    }

    @Test
    public void listedRunResumesAtItsSavedStep() {
        storePartial("2026-03-01 09:00:00", "Morning batch", 1);
        RecyclerView rows = showList();
        assertTrue(texts(rows).contains("Morning batch"));

        // Tapping a row asks for confirmation before resuming.
        tap(rows.getChildAt(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start is polled for rather than asserted right after the click.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent resume = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExecutorActivity.class.getName(), resume.getComponent().getClassName());
        // The isRecovering extra is what tells the executor to restore a saved run instead of
        // starting a new one.
        assertTrue(resume.getBooleanExtra("isRecovering", false));

        ExecutorActivity executor = Robolectric.buildActivity(ExecutorActivity.class, resume).setup().get();
        idle();
        ViewPager pager = executor.findViewById(R.id.pager);
        // The run was saved at step 1, so the pager must open on page 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void deletingOneRemovesItsRowAndDeleteAllEmptiesTheList() throws Exception {
        storePartial("2026-03-01 09:00:00", "Morning batch", 1);
        storePartial("2026-03-02 09:00:00", "Evening batch", 2);
        RecyclerView rows = showList();
        assertEquals(2, rows.getAdapter().getItemCount());

        // Row 0 is the later-dated run, as the assertions below show: deleting it leaves only the
        // earlier one.
        tap(rows.getChildAt(0).findViewById(R.id.overflowMenu));
        clickPopupItem(list.getString(R.string.history_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second layout makes the RecyclerView rebind after the deletion so that texts reads the
        // current rows.
        rows.layout(0, 0, 480, 800);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, db.countUnfinishedResults());
        assertTrue(texts(rows).contains("Morning batch"));
        assertFalse(texts(rows).contains("Evening batch"));

        shadowOf(list).clickMenuItem(R.id.delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.countUnfinishedResults());
        // Once every unfinished run is deleted the screen closes itself.
        assertTrue(list.isFinishing());
    }
}
