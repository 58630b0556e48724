/*
 * Drives a colour method in ExecutorActivity through the ExecutorRun helpers against the demo stub
 * service, tapping each block's buttons and letting looper time pass, then checks the step
 * results, the saved record and its final-results JSON. Each test gets a fresh stub device from
 * the @Before method, and the @After method destroys it. Some tests destroy it early and use
 * playDevice so that the test itself answers the NEW_COMMAND broadcasts. The reading tests go
 * through helpers that must run in order: start the run, add and read each sample, then end.
 */
package com.calrerio.braneno.activities;

import static com.calrerio.braneno.activities.ExecutorRun.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.fragments.ExecutorLeftSectionFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadSampleFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadSampleSampleListFragment;
import com.calrerio.braneno.fragments.composer_blocks.photometer.ReadWhiteFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.SampleRecord;
import app.analysis.StepResult;
import app.db.MainDbDataSource;

/**
 * A colour method, started as the selection screen starts it, runs in ExecutorActivity
 * against the demo device (the stub service through its NEW_COMMAND/MESSAGE_DELIVERED wiring).
 */
@RunWith(RobolectricTestRunner.class)
public class ExecutorActivityTest {

    /**
     * Controller of the stub service that answers as the device, started fresh before each test so
     * that no receivers or busy flag carry over between tests.
     */
    private IntentServiceController<BLEMessageDispatcherStubService> device;
    private ExecutorActivity activity;
    private ViewPager pager;

    @Before
    public void demoDevice() {
        device = startDemoDevice();
    }

    @After
    public void stopDevice() {
        device.destroy();
    }

    /** Out of demo mode, with a signed-in user; the stub still answers as the device. */
    private void signIn() {
        // startDemoDevice switched demo mode on in @Before, so this must run after it; the stub's
        // receivers stay registered and keep answering.
        AppConstants.demoMode = false;
        MainDbDataSource db = new MainDbDataSource(RuntimeEnvironment.getApplication());
        // The returned user id ties the session below to this user.
        long user = db.insertUser(new User(0, "Ada", "L", "ada", "", "", "", "", "", "", "", "user", "1", "", "", ""));
        db.insertSession(new Session(user, "2026-01-01 10:00:00", "t", 3600, "Bearer", "", ""));
    }

    /** Starts the predefined colour method: reference, blank, then the 10 mm cuvette. */
    private void startColourRun() throws Exception {
        // startRun leaves the pager on page 2, the samples page, after the initialization and
        // blank blocks; opticalPathChoice then waits up to 3 s for the path dialog that page
        // opens.
        activity = startRun(predefinedJson("color"), "color", "color:true|cielab:true|numerical:false");
        pager = activity.findViewById(R.id.pager);
        tap(opticalPathChoice(R.id.button2));
    }

    /** Adds a sample (open-ended count: Read offers to add one) and reads it. */
    private void addAndRead(String name) {
        // With an open-ended count, the first Next asks whether to add a sample; the positive
        // button opens the name dialog, and only the second Next takes the reading.
        tap(in(activity, ReadSampleFragment.class, R.id.nextButton));
        yes();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.sampleNameEditText)).setText(name);
        tap(add.findViewById(R.id.okButton));
        pass(100);
        tap(in(activity, ReadSampleFragment.class, R.id.nextButton));
    }

    private void readSample(String name) {
        // The count before reading lets the wait below detect exactly one new step result; the
        // assertTrue fails the test if none arrives within 5000 ms of looper time.
        int results = activity.getStepResults().size();
        addAndRead(name);
        assertTrue(passUntil(() -> activity.getStepResults().size() == results + 1, 5000));
        // Extra time for the page to finish handling the result before the next tap.
        pass(200);
    }

    private void end() {
        // End asks for confirmation; the one second after it covers saving the record and
        // appending the summary page.
        tap(in(activity, ReadSampleFragment.class, R.id.endButton));
        yes();
        pass(1000);
    }

    @Test
    public void colourMethodReadsTwoSamplesAndStoresTheirColour() throws Exception {
        // Expected pages: 0 initialization, 1 blank, 2 samples, and 3 the appended summary.
        startColourRun();
        readSample("beer 1");
        readSample("beer 2");
        end();
        // after the last block the summary page is appended and shown
        assertEquals(3, pager.getCurrentItem());

        // lastRecordId identifies the record this run just saved.
        AnalysisHistoryRecordDescriptor record = new MainDbDataSource(activity).getResultById(AppConstants.lastRecordId);
        // dark, reference, blank and the two samples
        assertEquals(5, record.getStepResults().size());
        assertEquals("beer 2", record.getStepResults().get(4).getSampleName());
        // The "results" field holds a JSON array encoded as a string, so the final results are
        // parsed twice.
        JsonArray results = JsonParser.parseString(JsonParser.parseString(record.getFinalResults())
                .getAsJsonObject().get("results").getAsString()).getAsJsonArray();
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            JsonObject sample = results.get(i).getAsJsonObject();
            assertEquals("beer " + (i + 1), sample.get("name").getAsString());
            JsonObject color = sample.getAsJsonObject("color");
            JsonObject lab = sample.getAsJsonObject("cielab");
            float a430 = color.get("A430").getAsFloat();
            assertNotEquals(0f, a430, 0f);
            assertFalse(Float.isNaN(color.get("A700").getAsFloat()));
            assertEquals(25 * a430, color.get("ebc").getAsFloat(), 0.051f);
            assertEquals(12.7f * a430, color.get("asbc").getAsFloat(), 0.051f);
            float l = lab.get("L").getAsFloat(), a = lab.get("a").getAsFloat(), b = lab.get("b").getAsFloat();
            assertTrue(l >= 0 && l <= 100 && a != 0 && b != 0);
            // Chroma must equal hypot(a, b), and hue must equal Math.atan2(b, a), which is in
            // radians.
            assertEquals(Math.hypot(a, b), lab.get("chroma").getAsFloat(), 0.02);
            assertEquals(Math.atan2(b, a), lab.get("hue").getAsFloat(), 0.02);
        }
    }

    @Test
    public void sampleTooDarkForTheOpticalPathAsksForDilution() throws Exception {
        signIn();
        startColourRun();
        // The device now reads a dark beer: 1/300 of the reference light over the dark.
        device.destroy();
        // Index 1 holds the reference reading, with comma-separated per-channel values.
        String[] ref = activity.getStepResults().get(1).getReadValues().split(",");
        StringBuilder dark = new StringBuilder();
        for (String r : ref) {
            // Each channel keeps the 6650 dark from startDemoDevice plus a 300th of the reference
            // light above it. For example, a reference value of 9650 gives 6650 + 3000/300 = 6660.
            dark.append(dark.length() > 0 ? "," : "").append(Math.round(6650 + (Float.parseFloat(r) - 6650) / 300));
        }
        // With one spectrum given, playDevice answers every later command with it too.
        playDevice(activity, dark.toString());

        int results = activity.getStepResults().size();
        addAndRead("dark beer");
        pass(1000);

        Dialog dilute = ShadowDialog.getLatestDialog();
        assertTrue(dilute.isShowing());
        assertEquals(activity.getString(R.string.dilution_is_ncessary),
                ((TextView) dilute.findViewById(android.R.id.message)).getText().toString());
        // A reading that needs dilution must not add a step result.
        assertEquals(results, activity.getStepResults().size());
    }

    @Test
    public void deltaEReferenceIsSavedAndUsedForTheNextSamples() throws Exception {
        // Signed in (demo mode answers every saved reference with a fixed one)
        signIn();
        startColourRun();
        readSample("beer 1");
        // Row 0 of this list is "beer 1", the only sample read so far.
        RecyclerView rows = in(activity, ReadSampleSampleListFragment.class, R.id.rvReadSampleSampleList);
        tap(rows.getChildAt(0).findViewById(R.id.overflowMenu));
        // clickMenuItem returns false when no open popup holds the item.
        assertTrue(clickMenuItem(R.id.save_as_delta_e_ref));
        yes();
        Dialog description = ShadowDialog.getLatestDialog();
        ((EditText) description.findViewById(R.id.deltaERefDescription)).setText("house lager");
        description.findViewById(R.id.okButton).performClick();

        MainDbDataSource db = new MainDbDataSource(activity);
        ArrayList<SampleRecord> refs = db.getAllDeltaERefs();
        assertEquals(1, refs.size());
        assertEquals("beer 1", refs.get(0).getSampleName());
        assertEquals("house lager", refs.get(0).getDescription());

        // ΔE on, the saved reference chosen for the session's samples
        ((CompoundButton) in(activity, ExecutorLeftSectionFragment.class, R.id.switchDeltaEButton)).setChecked(true);
        pass(100);
        tap(in(activity, ExecutorLeftSectionFragment.class, R.id.chooseDeltaERefButton));
        // The result is not asserted; if the list never appears, the next line finds nothing.
        passUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.previouslyDefinedDeltaERefs) != null, 3000);
        RecyclerView saved = ShadowDialog.getLatestDialog().findViewById(R.id.previouslyDefinedDeltaERefs);
        // The RecyclerView in the dialog has no children until it is measured and laid out, so
        // getChildAt(0) would return null.
        saved.measure(0, 0);
        saved.layout(0, 0, 800, 800);
        tap(saved.getChildAt(0));
        yes();
        pass(1000);
        readSample("beer 2");

        // Indices 3 and 4 are "beer 1" and "beer 2" after the dark, reference and blank readings.
        // Both carry the reference, so the choice also applies to the sample read before it.
        long refId = refs.get(0).getSampleIdInDb();
        ArrayList<StepResult> stored = db.getResultById(AppConstants.lastRecordId).getStepResults();
        assertEquals(refId, stored.get(3).getRefForDeltaEId());
        assertEquals(refId, stored.get(4).getRefForDeltaEId());
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 800);
        // The first row is the sample that was saved as the reference, so it is compared with
        // itself and shows ΔE = 0.0.
        assertEquals("\u0394E = 0.0", ((TextView) rows.getChildAt(0).findViewById(R.id.deltaValuesTextView)).getText().toString());
    }

    @Test
    public void unfinishedColourRunIsRecoveredWhereItStopped() throws Exception {
        startColourRun();
        readSample("beer 1");
        // Pausing, stopping and destroying the activity mid-run leaves the record in the
        // unfinished list.
        closeAll();

        // The unfinished-analyses list hands the stored record on (UnfinishedAnalysisListFragment)
        AnalysisHistoryRecordDescriptor unfinished = new MainDbDataSource(activity).getUnfinishedResults().get(0);
        Intent recovery = new Intent(RuntimeEnvironment.getApplication(), ExecutorActivity.class)
                .putExtra("AnalysisHistoryRecordDescriptor", new Gson().toJson(unfinished))
                .putExtra("isRecovering", true);
        activity = open(recovery);
        pager = activity.findViewById(R.id.pager);
        pass(1000);
        // Recovery must reopen the run on the samples page.
        assertEquals(2, pager.getCurrentItem());
        // The dark, reference, blank and "beer 1" readings come back from the stored record.
        assertEquals(4, activity.getStepResults().size());
        readSample("beer 2");
        end();
        AnalysisHistoryRecordDescriptor record = new MainDbDataSource(activity).getResultById(AppConstants.lastRecordId);
        assertEquals("beer 2", record.getStepResults().get(4).getSampleName());
        assertEquals(2, JsonParser.parseString(JsonParser.parseString(record.getFinalResults())
                .getAsJsonObject().get("results").getAsString()).getAsJsonArray().size());
    }

    @Test
    public void resumedFixedCountColourRunListsEachSampleOnce() throws Exception {
        // Three blocks built by method(): initialization, blank, and a samples block fixed at 2
        // samples, so no add-sample dialog appears.
        activity = startRun(method("InitializationFragment", "[]", "ReadWhiteFragment", "[]", "ReadSampleRootFragment",
                "[{\"samplesNumber\":\"2\"},{\"undefinedSamplesNumber\":false}]"), "fixed", "color:true|cielab:false|numerical:false");
        tap(opticalPathChoice(R.id.button2));
        // With a fixed count, Next reads straight away; the wait below expects the fourth step
        // result (dark, reference, blank, first sample).
        tap(in(activity, ReadSampleFragment.class, R.id.nextButton));
        assertTrue(passUntil(() -> activity.getStepResults().size() == 4, 5000));
        pass(200);
        closeAll();

        AnalysisHistoryRecordDescriptor unfinished = new MainDbDataSource(activity).getUnfinishedResults().get(0);
        activity = open(new Intent(RuntimeEnvironment.getApplication(), ExecutorActivity.class)
                .putExtra("AnalysisHistoryRecordDescriptor", new Gson().toJson(unfinished))
                .putExtra("isRecovering", true));
        pass(1000);
        RecyclerView rows = in(activity, ReadSampleSampleListFragment.class, R.id.rvReadSampleSampleList);
        // The fixed count gives two rows, and recovery must not add rows for samples already
        // restored.
        assertEquals(2, rows.getAdapter().getItemCount());
        // One of the two samples has been read.
        assertEquals("1/2", ((TextView) in(activity, ExecutorLeftSectionFragment.class, R.id.samplesNumber)).getText().toString());
    }

    @Test
    public void boardErrorOnTheBlankSpectrumIsAskedAgain() throws Exception {
        // launch stops on page 1, the blank block, so the test's own device answers the blank
        // reading.
        activity = launch(predefinedJson("color"), "color", "color:true|cielab:true|numerical:false");
        pager = activity.findViewById(R.id.pager);
        device.destroy();
        // The reference values are reused as the expected blank spectrum.
        String white = activity.getStepResults().get(1).getReadValues();
        // The first command gets the board error (null), and every later one gets the white
        // values.
        AtomicInteger commands = playDevice(activity, null, white);

        tap(in(activity, ReadWhiteFragment.class, R.id.nextButton));
        assertTrue(passUntil(() -> pager.getCurrentItem() == 2, 3000));
        // Exactly two commands were sent: the one that failed and the single retry.
        assertEquals(2, commands.get());
        assertEquals(NetworkCommUtils.spectrumTypeBlank, activity.getStepResults().get(2).getX());
        assertEquals(white, activity.getStepResults().get(2).getReadValues());
    }
}
