/*
 * Drives whole analysis runs in ExecutorActivity under Robolectric and checks what the kinetics,
 * math, graph, note, timer and summary blocks show, store and export. A demo device is started
 * before each test and destroyed after it. Each test builds a method from block name and JSON
 * config pairs and starts the run. It then clicks through the pages, waiting each time for the
 * ViewPager index to reach the next block. Pages follow the block list from 0, and a finished run
 * sits one page past its last block: the note run's four blocks end on page 4. Runs left midway
 * are reopened through the unfinished analyses list by leaveAndResume, and assertRunIsOver checks
 * the stored record once a run ends.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import static com.calrerio.braneno.activities.ExecutorRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.activities.UnfinishedAnalysisListActivity;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.JsonParser;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AppConstants;
import app.analysis.ExperimentPagerAdapter;
import app.db.MainDbDataSource;

/** Kinetics, graph, math, note and timer blocks run in ExecutorActivity (demo device). */
@RunWith(RobolectricTestRunner.class)
public class PhotometerBlocksTest {

    /**
     * Held only so stopDevice can destroy it after each test.
     */
    private IntentServiceController<BLEMessageDispatcherStubService> device;

    @Before
    public void demoDevice() {
        device = startDemoDevice();
    }

    @After
    public void stopDevice() {
        device.destroy();
    }

    @Test
    public void temporalReadingTakesNSpectraAndWritesItsFile() throws Exception {
        ExecutorActivity activity = startKinetics();
        ((EditText) in(activity, TemporalReadingFragment.class, R.id.timeIntervalEditText)).setText("5");
        ((EditText) in(activity, TemporalReadingFragment.class, R.id.totalDurationET)).setText("10");
        ((EditText) in(activity, TemporalReadingFragment.class, R.id.lambdaEditText)).setText("420");
        tap(in(activity, TemporalReadingFragment.class, R.id.okButtonTemporalReading));
        // N = 10 / 5 + 1 = 3 spectra, at 0, 5 and 10 s
        assertTrue(passUntil(() -> activity.getStepResults().size() == 6, 15000));
        // Passing another second and counting again shows that no fourth spectrum follows once the
        // duration is over.
        pass(1000);
        assertEquals(6, activity.getStepResults().size());

        // The file sits in a folder named after the activity's fragment title, under the app
        // folder.
        File file = new File(AppConstants.storageRootPath + AppConstants.appFolderPath + activity.getFragmentTitle(), "temporal_1.txt");
        List<String> lines = Files.readAllLines(file.toPath());
        // One header line with the wavelength, then one value per spectrum: 1 + 3 = 4 lines.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("Lambda = 4"));
        for (String value : lines.subList(1, 4)) {
            // the demo device reads the blank again: absorbance 0
            assertEquals(0f, Float.parseFloat(value), 1e-6f);
        }
        // Once the readings end, the block asks whether to end monitoring, and the latest dialog
        // must carry that text before the end button is tapped.
        assertEquals(activity.getString(R.string.dialog_end_monitoring),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tap(in(activity, TemporalReadingFragment.class, R.id.endButtonTemporalReading));
        yes();
        // With three blocks, confirming the end lands on page 3, one past the temporal block.
        assertTrue(passUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem() == 3, 3000));
        assertRunIsOver(activity);
    }

    @Test
    public void temporalReadingRefusesAnIntervalLongerThanTheDuration() throws Exception {
        ExecutorActivity activity = startKinetics();
        ((EditText) in(activity, TemporalReadingFragment.class, R.id.timeIntervalEditText)).setText("10");
        ((EditText) in(activity, TemporalReadingFragment.class, R.id.totalDurationET)).setText("5");
        tap(in(activity, TemporalReadingFragment.class, R.id.okButtonTemporalReading));
        pass(2000);
        // The two seconds passed first would let a reading start if the block accepted the values;
        // instead the number error formatted with AppConstants.minTimeValue is shown.
        assertEquals(activity.getString(R.string.dialog_error_number, AppConstants.minTimeValue),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Still 3: no spectrum was taken, so the count is the one the block opened with.
        assertEquals(3, activity.getStepResults().size());
    }

    private static ExecutorActivity startKinetics() {
        // Initialization, blank reading and the temporal block preset to 420 nm, so the temporal
        // block is page 2 and the finished run sits on page 3.
        ExecutorActivity activity = startRun(method("InitializationFragment", "[]", "ReadWhiteFragment", "[]",
                "TemporalReadingRootFragment", "[{\"lambda\":\"420\"}]"), "kinetics", "time:true|color:true|cielab:false|numerical:false");
        pass(500);
        return activity;
    }

    @Test
    public void mathBlockComputesLeftMinusRightOfTheChosenSamples() throws Exception {
        // Graph is page 3 and math page 4, so leaving math reaches page 5.
        ExecutorActivity activity = readTwoSamplesThen("math", "GraphFragment", "[]", "MathRootFragment", "[{\"operation\":\"subtract\"}]");
        ViewPager pager = activity.findViewById(R.id.pager);
        pass(1000);
        LineChart graph = in(activity, GraphFragment.class, R.id.lineChart);
        // One data set per sample read; the first serves as the left operand and the second as the
        // right in the checks below.
        assertEquals(2, graph.getData().getDataSets().size());
        LineDataSet left = (LineDataSet) graph.getData().getDataSets().get(0);
        LineDataSet right = (LineDataSet) graph.getData().getDataSets().get(1);
        in(activity, GraphFragment.class, R.id.endButton).performClick();
        assertTrue(passUntil(() -> pager.getCurrentItem() == 4, 5000));
        pass(1000);

        // Collected recursively, since the boxes can sit inside nested row views.
        List<CheckBox> leftBoxes = checkBoxes(in(activity, MathFragment.class, R.id.leftOperandsList));
        List<CheckBox> rightBoxes = checkBoxes(in(activity, MathFragment.class, R.id.rightOperandsList));
        // one to one needs as many left operands as right ones
        leftBoxes.get(0).setChecked(true);
        leftBoxes.get(1).setChecked(true);
        rightBoxes.get(1).setChecked(true);
        // Checked so far are left boxes 0 and 1 against right box 1, i.e. 2 against 1, which must
        // be refused with the operand count error.
        in(activity, MathFragment.class, R.id.mathComputeButton).performClick();
        assertEquals(activity.getString(R.string.wrong_number_of_operands),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Unchecking the second left box leaves one against one (first sample left, second sample
        // right), so the same click now computes.
        leftBoxes.get(1).setChecked(false);
        in(activity, MathFragment.class, R.id.mathComputeButton).performClick();
        pass(500);

        // The result must keep the left curve's point count and x values, and each y must equal
        // left y minus right y at the same index.
        LineDataSet result = (LineDataSet) ((LineChart) in(activity, MathResultsFragment.class, R.id.chart)).getData().getDataSets().get(0);
        assertEquals(left.getEntryCount(), result.getEntryCount());
        for (int i = 0; i < result.getEntryCount(); i++) {
            assertEquals(left.getEntryForIndex(i).getX(), result.getEntryForIndex(i).getX(), 1e-3f);
            assertEquals(left.getEntryForIndex(i).getY() - right.getEntryForIndex(i).getY(), result.getEntryForIndex(i).getY(), 1e-4f);
        }
        in(activity, MathFragment.class, R.id.mathExitButton).performClick();
        // Math was the last of five blocks, so leaving it moves to page 5.
        assertTrue(passUntil(() -> pager.getCurrentItem() == 5, 3000));
    }

    @Test
    public void noteIsShownAndHandedOnThenTheTimerEndsTheRun() throws Exception {
        // Initialization, blank, note and a timer of 5: pages 0 to 3, with the finished run on
        // page 4.
        ExecutorActivity activity = startRun(method("InitializationFragment", "[]", "ReadWhiteFragment", "[]",
                "NoteFragment", "[{\"note\":\"Add 2 drops of reagent\"},{\"image\":\"none\"}]",
                "TimerFragment", "[{\"timer\":\"5\"}]"), "note", "color:true|cielab:false|numerical:false");
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Add 2 drops of reagent", ((TextView) in(activity, NoteFragment.class, R.id.noteValue)).getText().toString());
        in(activity, NoteFragment.class, R.id.noteOkButton).performClick();
        assertTrue(passUntil(() -> pager.getCurrentItem() == 3, 2000));
        // Handing the note on saves progress: the record's backup state JSON now holds currentStep
        // 3, the timer page.
        String state = new MainDbDataSource(activity).getResultById(AppConstants.lastRecordId).getAnalysisStepsStateForBackup();
        assertEquals(3, JsonParser.parseString(state).getAsJsonObject().getAsJsonObject("state").get("currentStep").getAsInt());

        // The timer must hold page 3 for at least 4 s and move on within the next 2 s, bracketing
        // its 5 s.
        pass(4000);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(passUntil(() -> pager.getCurrentItem() == 4, 2000));
        assertRunIsOver(activity);
    }

    @Test
    public void aNoteWhosePictureIsMissingIsStillShownAndHandedOn() throws Exception {
        // Same method, but the note names a picture file that does not exist; the text must still
        // show and the OK button still lead to page 3.
        ExecutorActivity activity = startRun(method("InitializationFragment", "[]", "ReadWhiteFragment", "[]",
                "NoteFragment", "[{\"note\":\"Add 2 drops of reagent\"},{\"image\":\"no_such_picture.png\"}]",
                "TimerFragment", "[{\"timer\":\"5\"}]"), "note", "color:true|cielab:false|numerical:false");
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Add 2 drops of reagent", ((TextView) in(activity, NoteFragment.class, R.id.noteValue)).getText().toString());
        in(activity, NoteFragment.class, R.id.noteOkButton).performClick();
        assertTrue(passUntil(() -> pager.getCurrentItem() == 3, 2000));
    }

    /**
     * A run shown at its summary page is stored as over, so it is not offered as unfinished, and
     * at the place its start screen passed.
     */
    private static void assertRunIsOver(ExecutorActivity activity) {
        // Reads the record AppConstants.lastRecordId points at, the run just ended.
        MainDbDataSource db = new MainDbDataSource(activity);
        assertEquals(1, db.getResultById(AppConstants.lastRecordId).getAnalysisIsOver());
        assertEquals(10.321321, db.getResultById(AppConstants.lastRecordId).getLocationLon(), 1e-9);
        // Nothing is left as unfinished, so the unfinished analyses list would have no row for
        // this run.
        assertEquals(0, db.countUnfinishedResults());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void summaryBlockShowsAndExportsTheSamplesReadBeforeIt() throws Exception {
        // Here the summary is itself the block after the samples, on page 3.
        ExecutorActivity activity = readTwoSamplesThen("summary", "ResumeFragment", "[]");
        ViewPager pager = activity.findViewById(R.id.pager);
        ResumeFragment summary = (ResumeFragment) ((ExperimentPagerAdapter) pager.getAdapter()).getItem(3);
        assertTrue(summary.additionalInfoTextView.getText().toString().endsWith("Samples: 2"));
        // The colour table has three children for the two samples read.
        assertEquals(3, ((TableLayout) summary.tableContainerLLOuter.findViewById(R.id.colorTable)).getChildCount());

        // The share button appears only in the dialog shown after export, so waiting for it orders
        // the file read after the write.
        tap(summary.getView().findViewById(R.id.exportPdfButton));
        assertTrue(passUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shareButton) != null, 5000));
        // PDFBox for Android needs its resource loader initialised before a document is parsed.
        PDFBoxResourceLoader.init(activity);
        try (PDDocument pdf = PDDocument.load(new File(AppConstants.DOCUMENTS_DIR, AppConstants.pdfFileName + ".pdf"))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Samples: 2"));
            // The first page must carry at least one picture XObject besides its text.
            assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    /** A run left at its note block and resumed ends with the samples read before it. */
    @Test
    public void aRunResumedAtItsNoteKeepsItsSamplesToTheSummary() throws Exception {
        // Stops on the graph page, and ending the graph moves to the note on page 4 before the run
        // is left.
        ExecutorActivity activity = readTwoSamplesThenNoteAndTimer();
        pass(1000);
        in(activity, GraphFragment.class, R.id.endButton).performClick();
        assertTrue(passUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem() == 4, 5000));
        // The resumed activity is a new one, so the samples it reports at the end come from what
        // the run stored.
        ExecutorActivity resumed = leaveAndResume(activity);
        ViewPager pager = resumed.findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());
        in(resumed, NoteFragment.class, R.id.noteOkButton).performClick();
        // Note is page 4 and timer page 5, so after the timer's 5 the run reaches page 6.
        assertTrue(passUntil(() -> pager.getCurrentItem() == 6, 8000));
        ResumeFragment summary = (ResumeFragment) ((ExperimentPagerAdapter) pager.getAdapter()).getItem(6);
        assertTrue(summary.additionalInfoTextView.getText().toString().endsWith("Samples: 2"));
        // The stored final results must include the second sample too.
        assertTrue(new MainDbDataSource(resumed).getResultById(AppConstants.lastRecordId).getFinalResults().contains("Sample 2"));
    }

    /** A run left at its graph block opens on the graph of its samples and goes on to its end. */
    @Test
    public void aRunResumedAtItsGraphShowsItsSamplesAndGoesOn() throws Exception {
        // Left straight away on the graph page 3 and resumed there.
        ExecutorActivity resumed = leaveAndResume(readTwoSamplesThenNoteAndTimer());
        ViewPager pager = resumed.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        // The chart fills in after the activity opens, so its data is awaited before the data sets
        // are counted.
        assertTrue(passUntil(() -> ((LineChart) in(resumed, GraphFragment.class, R.id.lineChart)).getData() != null, 3000));
        assertEquals(2, ((LineChart) in(resumed, GraphFragment.class, R.id.lineChart)).getData().getDataSets().size());
        in(resumed, GraphFragment.class, R.id.endButton).performClick();
        assertTrue(passUntil(() -> pager.getCurrentItem() == 4, 5000));
        in(resumed, NoteFragment.class, R.id.noteOkButton).performClick();
        assertTrue(passUntil(() -> pager.getCurrentItem() == 6, 8000));
        assertRunIsOver(resumed);
    }

    private static ExecutorActivity readTwoSamplesThenNoteAndTimer() {
        return readTwoSamplesThen("resumed", "GraphFragment", "[]",
                "NoteFragment", "[{\"note\":\"Add 2 drops\"},{\"image\":\"none\"}]", "TimerFragment", "[{\"timer\":\"5\"}]");
    }

    /** Leaves the run with the toolbar's Up, then taps it in Unfinished analyses and confirms. */
    private static ExecutorActivity leaveAndResume(ExecutorActivity activity) {
        // Up leaves the run unfinished, so the list below has it to offer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        closeAll();
        // The list activity is built and its RecyclerView measured and laid out by hand at 480 x
        // 800, because rows exist as children only after a layout pass; row 0 is then tapped.
        RecyclerView rows = Robolectric.buildActivity(UnfinishedAnalysisListActivity.class).setup().get().findViewById(R.id.unfinishedAnalysisListRV);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        tap(rows.getChildAt(0));
        yes();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Resuming starts ExecutorActivity by intent, so the test waits for that intent and builds
        // the activity from it.
        assertTrue(passUntil(() -> app.peekNextStartedActivity() != null, 5000));
        ExecutorActivity resumed = open(app.getNextStartedActivity());
        pass(1000);
        return resumed;
    }

    /** A method that reads two colour samples (10 mm cuvette), then the given blocks; it stops at the first of them. */
    private static ExecutorActivity readTwoSamplesThen(String methodId, String... blocksAfter) {
        // Pairs of block name and JSON configuration; the sample block asks for a fixed count of
        // 2.
        String[] blocks = {"InitializationFragment", "[]", "ReadWhiteFragment", "[]",
                "ReadSampleRootFragment", "[{\"samplesNumber\":\"2\"},{\"undefinedSamplesNumber\":false}]"};
        // The given blocks are appended after the three pairs, so the first of them becomes page
        // 3.
        ExecutorActivity activity = startRun(method(java.util.stream.Stream.concat(java.util.Arrays.stream(blocks),
                java.util.Arrays.stream(blocksAfter)).toArray(String[]::new)), methodId, "color:true|cielab:false|numerical:false");
        ViewPager pager = activity.findViewById(R.id.pager);
        tap(opticalPathChoice(R.id.button2));
        // One Next per sample, with 1.5 s after each for the demo device's reading.
        for (int i = 0; i < 2; i++) {
            tap(in(activity, ReadSampleFragment.class, R.id.nextButton));
            pass(1500);
        }
        assertTrue(passUntil(() -> pager.getCurrentItem() == 3, 5000));
        return activity;
    }

    /**
     * Depth-first: a check box is returned alone, a view group yields its children's boxes in
     * child order, and any other view yields an empty list.
     */
    private static List<CheckBox> checkBoxes(android.view.View view) {
        List<CheckBox> boxes = new ArrayList<>();
        if (view instanceof CheckBox) {
            boxes.add((CheckBox) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                boxes.addAll(checkBoxes(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return boxes;
    }
}
