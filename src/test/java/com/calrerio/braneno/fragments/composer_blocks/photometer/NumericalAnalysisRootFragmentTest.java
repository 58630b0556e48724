/*
 * Runs the photometer numerical-analysis block in ExecutorActivity the way a user would, with
 * BLEMessageDispatcherStubService answering every reading. setUp starts the service, asks it for a
 * "checkup" spectrum until a reply arrives and stores that reply in AppConstants.darkSpectrum;
 * tearDown destroys the service and clears that static field. Each test gets launch extras from
 * kit, or from the kit list or scanner, then calls start to pass initialization, choose serial or
 * parallel and name the samples, and calls drive to confirm prompts and tap through the pages.
 * Assertions read the result rows, results.txt and the records in MainDbDataSource. pass, tap and
 * idle move the main looper's clock forward, so timers fire without real waiting.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.StoredRuns;
import com.calrerio.braneno.activities.CustomScannerActivity;
import com.calrerio.braneno.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.ComposerExperiment;
import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AnalysisCatalog;
import app.analysis.AppConstants;
import app.analysis.CalibrationFunction;
import app.analysis.CalibrationSample;
import app.analysis.NetworkCommUtils;
import app.analysis.NumericalDataSetListAdapter;
import app.db.MainDbDataSource;

/**
 * A Total SO2 kit run (Initialization → NumericalAnalysisRoot) in ExecutorActivity, with the
 * demo device (BLEMessageDispatcherStubService) answering the REF, A1 and A2 spectra.
 */
@RunWith(RobolectricTestRunner.class)
public class NumericalAnalysisRootFragmentTest {

    /**
     * The application context, set in setUp and used for preferences, broadcasts and the database.
     */
    private Context context;
    /**
     * The running demo service; destroyed in tearDown.
     */
    private ServiceController<BLEMessageDispatcherStubService> device;
    /**
     * Replaced by start and by the recovery test; find and leaveAsNextIsTapped always act on the
     * latest one.
     */
    private ActivityController<ExecutorActivity> executor;

    @Before
    public void setUp() {
        AppConstants.demoMode = true;
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is already stored before the service and
        // activities are built.
        prefs().edit().putBoolean("app_unlocked", true).commit();
        // The demo device, as HomeActivity starts it; its worker thread registers the receivers.
        device = Robolectric.buildService(BLEMessageDispatcherStubService.class,
                new Intent(context, BLEMessageDispatcherStubService.class)).create().startCommand(0, 1);
        // The check-up's dark, as BLEDiagnosticsService keeps it from the device's answer.
        final String[] dark = {null};
        // Registered for every MESSAGE_DELIVERED broadcast, but only replies requested as
        // "checkup" are kept.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // dark is a one-element array because an anonymous class can capture only
                // effectively final locals, so it cannot assign a plain String local.
                if ("checkup".equals(i.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR"))) dark[0] = i.getStringExtra("READ_VALUES");
            }
        }, new IntentFilter("MESSAGE_DELIVERED"));
        // At most 10 requests, each followed by 3000 ms of looper time; the loop stops at the
        // first reply. If none arrives, darkSpectrum is set to null.
        for (int i = 0; i < 10 && dark[0] == null; i++) {
            NetworkCommUtils.broadcastNewCommand(context, "spectrum", null, null, "checkup");
            pass(3000);
        }
        AppConstants.darkSpectrum = dark[0];
    }

    @After
    public void tearDown() {
        // Both the service and the static dark spectrum are reset so that neither carries into the
        // next test.
        device.destroy();
        AppConstants.darkSpectrum = "";
    }

    /** Serial, two samples, the kit's calibration line (QR "calib", version -1: this run only). */
    @Test
    public void serialRunOfTwoSamplesGivesConcentrationsFromTheSpectraAndTheKitLine() throws Exception {
        // The last two calibration values, 0.01 and -0.2, are the slope and offset used in the
        // expected formula below.
        NumericalAnalysisRootFragment root = start(kit("[\"-1\",\"1\",\"0.01\",\"-0.2\"]"), true, "Beer 1", "Beer 2");
        drive(root);

        // The demo device answers every reading with the same spectrum: A1 = A2 at 420 nm, ΔA = 0,
        // so each sample is (0 - q) / m = 20.0 mg/l.
        List<String> expected = new ArrayList<>();
        // Each sample must have exactly one A1 and one A2 reading, and their mean difference must
        // be zero.
        for (CalibrationSample sample : root.getCalibrationSamples()) {
            assertEquals(1, sample.getA1Values().size());
            assertEquals(1, sample.getA2Values().size());
            assertEquals(0f, sample.getAMean(), 1e-6);
            // The expected text uses the app's own convertToMgPerL, so the formatting matches: (0
            // + 0.2) / 0.01 = 20 gives "20.0 mg/l".
            expected.add(AppConstants.convertToMgPerL((sample.getAMean() + 0.2f) / 0.01f) + " mg/l");
        }
        // Guards against two empty lists comparing equal if no samples were found.
        assertEquals(2, expected.size());
        assertEquals(expected, resultRows(root));

        // Ending the run writes results.txt and the database record; the 3000 ms pass lets that
        // work finish.
        tap(current(root).getView().findViewById(R.id.endButton));
        pass(3000);
        String results = new String(Files.readAllBytes(new File(AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.EXPERIMENT_FOLDER, "results.txt").toPath()));
        // The file content is the assertion message, so a failure prints what was actually
        // written.
        assertTrue(results, results.contains("Beer 2 (1); A1 = 0.0; A1_corrected = 0.0; A2 = 0.0; A2_corrected = 0.0; A2 - A1 = 0.0\nlambda = 420.0\nResult: x = (0.0 - -0.2 / 0.01) : x = 20.0"));
        MainDbDataSource db = new MainDbDataSource(context);
        assertEquals(1, db.countCompletedResults());
        String saved = db.getResultById(executor.get().getAnalysisRecord().getId()).getFinalResults();
        // The sample JSON is stored inside another JSON string, so its quotes appear
        // backslash-escaped in the saved text.
        assertTrue(saved, saved.contains("{\\\"name\\\":\\\"Beer 2\\\",\\\"numerical\\\":{\\\"value\\\":\\\"20.0\\\",\\\"unit\\\":\\\"mg/l\\\""));
    }

    /** Results saved and then saved again as the run ends keep each sample once. */
    @Test
    public void savingTheResultsAgainKeepsEachSampleOnce() throws Exception {
        NumericalAnalysisRootFragment root = start(kit("[\"-1\",\"1\",\"0.01\",\"-0.2\"]"), true, "Beer 1", "Beer 2");
        drive(root);
        // An explicit save before the end button, so the end of the run saves a second time.
        child(root, NumericalAnalysisStep8Fragment.class).saveData();
        // Real time, not looper time, passes between the two saves.
        Thread.sleep(1100);
        tap(current(root).getView().findViewById(R.id.endButton));
        pass(3000);
        String saved = new MainDbDataSource(context).getResultById(executor.get().getAnalysisRecord().getId()).getFinalResults();
        // A split limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of times "Beer 2" occurs, even when the text ends with it.
        assertEquals(saved, 1, saved.split("Beer 2", -1).length - 1);
    }

    /**
     * Parallel, three samples; table_calibration holds a newer (version 2) parabola for the kit than
     * the QR's version 1 line, so the parabola is used: 0.0004·x² + 0.002·x - 0.3 = ΔA.
     */
    @Test
    public void parallelRunOfThreeSamplesUsesTheNewerStoredCalibration() throws Exception {
        // Parallel runs are allowed only while this preference is on.
        prefs().edit().putBoolean(context.getString(R.string.enable_parallel_analysis_shared_pref), true).commit();
        // The stored function has version 2 and coefficients 4.0E-4, 0.002 and -0.3, joined by
        // underscores in the same order as the parabola above.
        new MainDbDataSource(context).insertCalibrationFunction(new CalibrationFunction("TOTAL_SO2_BEER", 2, "4.0E-4_0.002_-0.3", 2));
        // The QR's calibration starts with version 1, lower than the stored 2; false asks for a
        // parallel run.
        NumericalAnalysisRootFragment root = start(kit("[\"1\",\"1\",\"0.01\",\"-0.2\"]"), false, "Beer 1", "Beer 2", "Beer 3");
        drive(root);

        assertEquals(3, root.getCalibrationSamples().size());
        for (CalibrationSample sample : root.getCalibrationSamples()) {
            assertEquals(1, sample.getA2Values().size());
            assertEquals(0f, sample.getAMean(), 1e-6);
        }
        // Roots of 0.0004·x² + 0.002·x - 0.3 = 0: 25 and -30; the non-negative one is kept.
        assertEquals(java.util.Arrays.asList("25.0 mg/l", "25.0 mg/l", "25.0 mg/l"), resultRows(root));
        // After the results page is reached, the executor must report step index 2.
        assertEquals(2, executor.get().getStepIndex());
    }

    /** A serial run's waits go on while the app is in the background: it is sent away as each wait starts, and the run ends. */
    @Test
    public void serialWaitsGoOnWhileTheAppIsAway() throws Exception {
        NumericalAnalysisRootFragment root = start(kit("[\"-1\",\"1\",\"0.01\",\"-0.2\"]"), true, "Beer 1");
        // the serial waits start as pages 4 and 7 show
        for (int page : new int[]{3, 6}) {
            drive(root, page);
            leaveAsNextIsTapped(current(root).getView().findViewById(R.id.nextButton));
        }
        // With no stop page, drive then runs to the results page.
        drive(root);
        assertEquals(java.util.Collections.singletonList("20.0 mg/l"), resultRows(root));
    }

    /** A dataset row bound again for a sample with no readings shows none of the earlier sample's. */
    @Test
    public void aDatasetRowReusedForASampleWithoutReadingsShowsNone() {
        // Only Beer 1 gets a sample, and it has one corrected A1 value.
        CalibrationSample read = new CalibrationSample("Beer 1", 420f, "sample");
        read.getCorrectedA1Values().add(0.5f);
        // Two names but only one sample, so position 1 has no readings to show.
        NumericalDataSetListAdapter adapter = new NumericalDataSetListAdapter(context, new ArrayList<>(java.util.Arrays.asList("Beer 1", "Beer 2")),
                new ArrayList<>(java.util.Collections.singletonList(read)), null);
        NumericalDataSetListAdapter.DataSetViewHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        // Binding position 1 into the same holder copies how RecyclerView reuses a row that was
        // bound earlier.
        adapter.onBindViewHolder(row, 1);
        // An empty text shows that nothing is left over from Beer 1's 0.5.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.absorbanceTextView)).getText().toString());
    }

    /**
     * From the methods list (no kit): the block's thresholds (20-30 mg/l) and a line typed when the
     * results ask for it. A dilution of 2 doubles both the value and the thresholds: 80 > 60.
     */
    @Test
    public void aReadingAboveTheDilutedUpperThresholdIsFlagged() throws Exception {
        // The kit extras are reused, but the QR fields are then blanked and the JSON emptied, as
        // for a method picked without a kit.
        Intent intent = kit("[]");
        Bundle extras = intent.getExtras();
        for (String key : new String[]{"qrCodeContent", "bestBefore", "batch", "ref", "box"}) extras.putString(key, "");
        extras.putString("numericalAnalysisJson", "{}");
        // replaceExtras writes the edited bundle back onto the intent before the run starts.
        NumericalAnalysisRootFragment root = start(intent.replaceExtras(extras), true, "Beer 1");
        // Stop on page 3, where the dilution editor can be tapped.
        drive(root, 3);
        tap(executor.get().findViewById(R.id.editDilutionFactor));
        Dialog dilution = ShadowDialog.getLatestDialog();
        ((TextView) dilution.findViewById(R.id.dilutionFactorEditText)).setText("2");
        tap(dilution.findViewById(R.id.okButton));
        drive(root);

        // Child 0 and child 1 take the line's two numbers, and child 2 confirms them. With ΔA = 0:
        // (0 + 0.4) / 0.01 = 40, times the dilution of 2 gives 80, which is above the upper
        // threshold 30 × 2 = 60.
        ViewGroup line = ShadowDialog.getLatestDialog().findViewById(R.id.calibrationEquationParameters);
        ((TextView) line.getChildAt(0)).setText("0.01");
        ((TextView) line.getChildAt(1)).setText("-0.4");
        line.getChildAt(2).performClick();
        // Runs the work the confirm click posted before the result page is read.
        idle();

        TextView value = current(root).getView().findViewById(R.id.sampleValueTextView);
        assertEquals("Above 60.0", value.getText().toString());
        assertEquals(android.graphics.Color.RED, value.getCurrentTextColor());
        assertEquals("D = 2", ((TextView) current(root).getView().findViewById(R.id.dilutionFactorTextView)).getText().toString());
    }

    /** A run closed after the first A1 reading reopens from experiments_results at that step and ends. */
    @Test
    public void aSavedPartialRunIsRecoveredAtItsStep() throws Exception {
        NumericalAnalysisRootFragment root = start(kit("[\"-1\",\"1\",\"0.01\",\"-0.2\"]"), true, "Beer 1", "Beer 2");
        // Page 5 is reached after Beer 1's first A1 reading.
        drive(root, 5);
        // Closes the activity through its whole lifecycle, so only what it stored can bring the
        // run back.
        executor.pause().stop().destroy();

        // As UnfinishedAnalysisListFragment opens it.
        List<AnalysisHistoryRecordDescriptor> unfinished = new MainDbDataSource(context).getUnfinishedResultsPage(0);
        // Exactly one unfinished record, on page 0 of the list.
        assertEquals(1, unfinished.size());
        Bundle b = new Bundle();
        b.putString("AnalysisHistoryRecordDescriptor", new Gson().toJson(unfinished.get(0)));
        b.putBoolean("isRecovering", true);
        executor = Robolectric.buildActivity(ExecutorActivity.class, new Intent(context, ExecutorActivity.class).putExtras(b)).setup();
        pass(2000);
        // The root fragment of the new executor; the one from before was destroyed with its
        // activity.
        root = find(NumericalAnalysisRootFragment.class);

        // The pager is back on page 5, where the run was closed.
        assertEquals(5, ((ViewPager) root.getView().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(current(root) instanceof NumericalAnalysisStep5Fragment);
        // The header shows the first of two samples, by name.
        assertEquals("1/2", ((TextView) executor.get().findViewById(R.id.samplesNumber)).getText().toString());
        assertEquals("Beer 1", ((TextView) executor.get().findViewById(R.id.sampleName)).getText().toString());

        drive(root);
        // Beer 1's A1, read before the run was closed, pairs with its A2 read after.
        assertEquals(1, root.getCalibrationSamples().get(0).getA1Values().size());
        // Both samples end at 20.0 mg/l, just as in an uninterrupted run.
        assertEquals(java.util.Arrays.asList("20.0 mg/l", "20.0 mg/l"), resultRows(root));
    }

    /**
     * In demo mode, a kit picked from the list opens its confirmation and runs to its result;
     * from a confirmation, "scan again" opens the scanner and the kit scanned replaces the first.
     */
    @Test
    public void kitsFromTheDemoListOrScannedAgainRunToTheirResults() throws Exception {
        MainDbDataSource db = StoredRuns.signIn();
        db.loadPredefinedExperiments();
        AppConstants.demoMode = true;
        // the kits' licences, as the licence check stores those the user holds
        prefs().edit().putString(context.getString(R.string.available_user_licenses_shared_pref),
                "{\"last_check\":\"0\", \"licenses\":\"CALCIUM_BEER,SULPHATE_BEER,CHLORIDES_BEER\"}").commit();

        // Picking Calcium opens its confirmation screen.
        SelectAnalysisBetweenListOrQRActivity screen = pickFromTheList(context.getString(R.string.calcium_analysis_title));
        tap(screen.findViewById(R.id.nextButton));
        pass(1000);
        // The intent started by "next" is checked for its method id and then run to the result.
        runToTheResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "CALCIUM_BEER", "Below 15.0");

        screen = pickFromTheList(context.getString(R.string.l_sulphate_analysis_title));
        // The Sulphate range is shown before the rescan, so the later range check proves the kit
        // was replaced.
        assertEquals("10.0-250.0 mg/l", ((TextView) screen.findViewById(R.id.range)).getText().toString());
        tap(screen.findViewById(R.id.rescanQRButton));
        // Rescan starts CustomScannerActivity for a result.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CustomScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The Chlorides QR text comes from AnalysisCatalog, keyed by its title.
        String chlorides = new AnalysisCatalog(context).getAnalyses().get(context.getString(R.string.l_chlorides_analysis_title));
        // The scan is returned as the zxing RESULT extra with RESULT_OK.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, chlorides));
        pass(500);
        assertEquals("5.0-500.0 mg/l", ((TextView) screen.findViewById(R.id.range)).getText().toString());
        tap(screen.findViewById(R.id.nextButton));
        pass(1000);
        runToTheResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "CHLORIDES_BEER", "Above 500.0");
    }

    private SelectAnalysisBetweenListOrQRActivity pickFromTheList(String kit) {
        SelectAnalysisBetweenListOrQRActivity screen = Robolectric.buildActivity(SelectAnalysisBetweenListOrQRActivity.class).setup().get();
        pass(500);
        tap(screen.findViewById(R.id.chooseManually));
        RecyclerView kits = ShadowDialog.getLatestDialog().findViewById(R.id.kits);
        // RecyclerView creates its rows only in a layout pass, so without measuring and laying out
        // here getChildCount would be zero; a 4000-pixel height lets many rows be bound.
        kits.measure(0, 0);
        kits.layout(0, 0, 480, 4000);
        // Every row whose title matches is tapped; if none matches, nothing is tapped and the
        // caller's next step fails.
        for (int i = 0; i < kits.getChildCount(); i++) {
            if (kit.equals(((TextView) kits.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString())) {
                tap(kits.getChildAt(i));
            }
        }
        pass(500);
        return screen;
    }

    private void runToTheResult(Intent run, String method, String outOfRange) {
        // Fails before the run starts if the started intent is for another method.
        assertEquals(method, run.getStringExtra("experimentMethodId"));
        NumericalAnalysisRootFragment root = start(run, true, "Water 1");
        drive(root);
        // the demo device reads ΔA = 0: out of the kit's range
        assertEquals(java.util.Arrays.asList(outOfRange), resultRows(root));
    }

    // ---- the run, as a user drives it ----

    private android.content.SharedPreferences prefs() {
        // The app's preference file, read and written by the tests and by the app under test.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** The extras ConfirmAnalysisOfReadQRCodeFragment gives ExecutorActivity for a scanned Total SO2 kit. */
    private Intent kit(String calib) throws Exception {
        MainDbDataSource db = new MainDbDataSource(context);
        // Loads the predefined experiments so that TOTAL_SO2_BEER can be looked up.
        db.loadPredefinedExperiments();
        ComposerExperiment method = db.getComposerExperimentByMethodId("TOTAL_SO2_BEER");
        // calib is pasted in as raw text, so it must be a valid JSON array; thresholds 20 and 30
        // mg/l.
        String json = "{\"flow_id\":\"total_so2_1\",\"low_th\":\"20\",\"up_th\":\"30\",\"unit\":\"mg/l\",\"tim1\":\"30\",\"tim2\":\"180\",\"calib\":" + calib + "}";
        Bundle b = new Bundle();
        b.putLong("userId", -1);
        b.putDouble("lat", 44.21212);
        b.putDouble("lgt", 10.321321);
        b.putString("subCategoryName", "TEST");
        // The method's composer JSON is parsed into its ordered blocks and then serialized back
        // with Gson.
        b.putString("orderedBlocksAndParams", new Gson().toJson(AppConstants.parseOrderedBlocks(method.getmComposerExperiment())));
        b.putString("experimentJson", method.getmComposerExperiment());
        b.putInt("categoryId", (int) method.getmExperimentTypeId());
        b.putString("experimentName", method.getExperimentName());
        b.putLong("composerExperimentId", method.getmId());
        b.putString("currentAnalysisTypes", method.getCurrentAnalysisTypes());
        b.putString("experimentMethodId", method.getExperimentMethodId());
        // Pipe-separated QR text that ends with the same JSON; its fields are repeated below as
        // separate extras.
        b.putString("qrCodeContent", "SA|TOTAL_SO2_BEER|P01|2099-12-31 23:59:59|LOT7|REF1|BOX0001|" + json);
        b.putString("bestBefore", "2099-12-31 23:59:59");
        b.putString("batch", "LOT7");
        b.putString("ref", "REF1");
        b.putString("box", "BOX0001");
        b.putString("numericalAnalysisJson", json);
        b.putString("analysisTitle", "Total SO2");
        b.putBoolean("isRecovering", false);
        return new Intent(context, ExecutorActivity.class).putExtras(b);
    }

    /** Opens the run, passes the initialization block, picks serial or parallel and names the samples. */
    private NumericalAnalysisRootFragment start(Intent intent, boolean serial, String... names) {
        // setup takes the activity through create, start and resume; the 2000 ms pass lets its
        // first work run.
        executor = Robolectric.buildActivity(ExecutorActivity.class, intent).setup();
        pass(2000);
        Fragment init = find(InitializationFragment.class);
        tap(init.getView().findViewById(R.id.okButton));
        // Skipping the timer avoids waiting out the initialization countdown.
        tap(init.getView().findViewById(R.id.skipTimerButton));
        pass(500);
        NumericalAnalysisRootFragment root = find(NumericalAnalysisRootFragment.class);
        View chooser = root.getView().findViewById(serial ? R.id.serialButton : R.id.parallelButton);
        // The serial or parallel choice is tapped only when its button is shown; otherwise the run
        // goes on without it.
        if (chooser.isShown()) {
            tap(chooser);
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.okButton));
        }
        tap(child(root, NumericalAnalysisStep0Fragment.class).getView().findViewById(R.id.nextButton));
        View step1 = child(root, NumericalAnalysisStep1Fragment.class).getView();
        // The counter is taken to start at one sample for serial and two for parallel, so the plus
        // button is tapped one or two times fewer than there are names; for example, three names
        // in parallel means one tap.
        for (int i = serial ? 1 : 2; i < names.length; i++) tap(step1.findViewById(R.id.plusButtonKitAnalysis));
        tap(step1.findViewById(R.id.okButtonKitAnalysis));
        // One naming dialog opens for each sample, the next one after the previous OK.
        for (String name : names) {
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.sampleNameEditText)).setText(name);
            tap(d.findViewById(R.id.okButton));
        }
        return root;
    }

    /** Confirms the prompts, taps "next"/"read" and lets the timers run until the last results page. */
    private void drive(NumericalAnalysisRootFragment root) {
        drive(root, -1);
    }

    /** The same, stopping on the given page once no prompt is open. */
    private void drive(NumericalAnalysisRootFragment root, int stopPage) {
        // At most 300 rounds; each round clicks something or passes 1000 ms, and if neither end
        // condition is met the AssertionError below is thrown.
        for (int i = 0; i < 300; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            boolean dialog = d != null && d.isShowing();
            Fragment cur = current(root);
            int page = ((ViewPager) root.getView().findViewById(R.id.pager)).getCurrentItem();
            View next = cur.getView() == null ? null : cur.getView().findViewById(R.id.nextButton);
            View read = cur.getView() == null ? null : cur.getView().findViewById(R.id.readButton);
            // A showing AlertDialog is always confirmed with its positive button before anything
            // else is tried.
            if (dialog && d instanceof AlertDialog) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            } else if (cur instanceof NumericalAnalysisStep8Fragment && !next.isShown() || page == stopPage && !dialog) {
                return;
            } else if (!dialog && next != null && next.isShown() && next.isEnabled()) {
                tap(next);
            } else if (!dialog && read != null && read.isShown() && read.isEnabled()) {
                tap(read);
            } else {
                // Nothing to tap: 1000 ms of looper time lets timers and readings go on.
                pass(1000);
            }
        }
        throw new AssertionError("the run did not reach page " + stopPage);
    }

    /**
     * Returns the last child fragment whose user-visible hint is true (the ViewPager's adapter
     * sets it for the page shown), or null if none is.
     */
    private Fragment current(NumericalAnalysisRootFragment root) {
        Fragment cur = null;
        for (Fragment f : root.getChildFragmentManager().getFragments()) if (f.getUserVisibleHint()) cur = f;
        return cur;
    }

    private List<String> resultRows(NumericalAnalysisRootFragment root) {
        List<String> rows = new ArrayList<>();
        // Texts of every sampleValueTextView on the results page, in view order.
        collect(child(root, NumericalAnalysisStep8Fragment.class).getView(), R.id.sampleValueTextView, rows);
        return rows;
    }

    /**
     * Walks the tree depth-first, a parent before its children, so rows come out in layout order.
     */
    private static void collect(View v, int id, List<String> texts) {
        if (v.getId() == id) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, texts);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T find(Class<T> type) {
        // Returns the first matching top-level fragment of the current executor, or null.
        for (Fragment f : executor.get().getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Searches only the parent's direct children, not deeper levels.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    /** A tap as the blocks' gesture detectors see it (apart enough from the next one not to be a double tap). */
    private static void tap(View view) {
        // The down and up events are 50 ms apart at the same point, and 400 ms of looper time then
        // runs what they posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A tap, with the app sent to the background before the looper runs again, and brought back. */
    private void leaveAsNextIsTapped(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // View.onTouchEvent posts the click instead of running it, so stopping the activity here
        // makes the click, and the wait it starts, run while the app is in the background.
        executor.pause().stop();
        pass(1000);
        // Brings the activity back through restart, start and resume.
        executor.restart().start().resume();
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets looper time pass while the device's worker and the AsyncTasks run. */
    private static void pass(long ms) {
        // Steps of 50 ms, rounded up: 1100 gives 22 steps and 1120 gives 23; 0 runs none. Each 2
        // ms sleep gives background threads real time.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
