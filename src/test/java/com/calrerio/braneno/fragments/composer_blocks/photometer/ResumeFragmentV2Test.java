/*
 * Checks the summary page of a finished run and the PDF it exports, without reading any samples in
 * the test. Each test stores a run as unfinished and reopens ExecutorActivity as recovering on its
 * last block. It then swaps in the finished record and advances that block so the summary page is
 * added. Setup signs in and starts the demo device, and teardown destroys the device and turns
 * demo mode off. The exported PDF is read back with PDFBox, and its pictures are compared pixel by
 * pixel with the views on screen, which is why the class renders in native graphics mode.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import static com.calrerio.braneno.StoredRuns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.Gson;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import app.analysis.ResultSummaryViews;
import app.analysis.StepResult;

import app.analysis.AppConstants;
import app.db.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResumeFragmentV2Test {

    private ServiceController<BLEMessageDispatcherStubService> device;
    /**
     * Database from signIn, used to insert the partial record.
     */
    private MainDbDataSource db;

    @Before
    public void setUp() {
        db = signIn();
        device = demoDevice();
    }

    @After
    public void tearDown() {
        device.destroy();
        AppConstants.demoMode = false;
    }

    /**
     * The run resumed at its last block (as the unfinished list resumes it); the block ends as
     * the sample blocks end (their saveData hands the finished record to the activity and the
     * history, then goToNextStep), and ExecutorFragment appends the summary page.
     */
    private ExecutorActivity summaryOf(java.util.function.BiFunction<Integer, String, AnalysisHistoryRecordDescriptor> run, String finalResults, int lastStep) {
        // run gets 0 and empty results for the unfinished record, later 1 and the final results
        // for the finished one; both describe the same method.
        AnalysisHistoryRecordDescriptor partial = run.apply(0, "");
        // Inserted first so the record has an id, which AppConstants.lastRecordId then names for
        // code that reads the current record.
        partial.setId(db.insertExperimentResult(partial));
        AppConstants.lastRecordId = partial.getId();
        Bundle extras = new Bundle();
        // The extras match a resume: the record as JSON under its class name, with isRecovering
        // true.
        extras.putString("AnalysisHistoryRecordDescriptor", new Gson().toJson(partial));
        extras.putBoolean("isRecovering", true);
        ExecutorActivity executor = Robolectric.buildActivity(ExecutorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExecutorActivity.class).putExtras(extras)).setup().get();
        // The condition never holds, so this only lets the activity settle for the full budget of
        // 40.
        waitFor(() -> false, 40);
        ViewPager pager = executor.findViewById(R.id.pager);
        assertEquals(lastStep, pager.getCurrentItem());
        // The finished record takes the partial one's id, so the history update overwrites that
        // row rather than adding a run.
        AnalysisHistoryRecordDescriptor record = run.apply(1, finalResults);
        record.setId(partial.getId());
        // The finished record is handed to the activity and the history before goToNextStep, in
        // the same order the sample blocks use when they end.
        executor.setAnalysisRecord(record);
        new AnalysisHistoryManager(executor).updateAnalysisHistoryRecord(record);
        ((ExperimentBlockFragment) ((app.analysis.ExperimentPagerAdapter) pager.getAdapter()).getItem(lastStep)).goToNextStep(true);
        waitFor(() -> false, 20);
        return executor;
    }

    /** The report of the summary page: export, wait for the dialog, the file read back. */
    private static PDDocument export(View page) throws Exception {
        // The caller owns the returned document and must close it; the tests use
        // try-with-resources.
        tap(page.findViewById(R.id.exportPdfButton));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shareButton) != null));
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        return PDDocument.load(new File(AppConstants.DOCUMENTS_DIR, AppConstants.pdfFileName + ".pdf"));
    }

    /** The pictures drawn on the page, in drawing order. */
    private static List<PDImageXObject> pictures(PDPage page) throws Exception {
        List<PDImageXObject> images = new ArrayList<>();
        // Assumes every XObject on the page is an image.
        for (COSName name : page.getResources().getXObjectNames()) {
            images.add((PDImageXObject) page.getResources().getXObject(name));
        }
        return images;
    }

    /** The PDF picture is the view as drawn on the screen (JPEG aside), not a blank one. */
    private static void assertPictureOf(View view, PDImageXObject picture) throws Exception {
        // The reference bitmap comes from ResultSummaryViews.getBitmapFromView on the live view.
        Bitmap shown = ResultSummaryViews.getBitmapFromView((android.app.Activity) view.getContext(), view);
        Bitmap drawn = picture.getImage();
        assertEquals(shown.getWidth(), drawn.getWidth());
        assertEquals(shown.getHeight(), drawn.getHeight());
        // Every third pixel in each direction is sampled: a 300 x 150 view gives 100 x 50 = 5000
        // samples, each adding its red difference.
        long difference = 0, ink = 0, n = 0;
        for (int x = 0; x < shown.getWidth(); x += 3) {
            for (int y = 0; y < shown.getHeight(); y += 3, n++) {
                difference += Math.abs(Color.red(shown.getPixel(x, y)) - Color.red(drawn.getPixel(x, y)));
                ink += Color.red(shown.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        // An integer mean red difference below 12 tolerates JPEG loss, and more than 10 dark
        // samples (red under 128) rule out a blank picture.
        assertTrue(difference / n < 12);
        assertTrue(ink > 10);
    }

    @Test
    public void finishedColourRunShowsItsSamplesAndExportsThemToAPdf() throws Exception {
        String date = "2026-03-05 10:15:00";
        // Pale ale is read against a saved ΔE reference (in demo mode, the data source's demo one: "Ref wine", L 74.4 a 2.32 b 31.51)
        ArrayList<StepResult> steps = colourSteps("Pale ale", "Stout");
        // Only the step at index 3 gets a ΔE reference, so only the pale ale gets a row in the ΔE
        // table.
        steps.get(3).setRefForDeltaEId(1);
        ExecutorActivity executor = summaryOf((over, results) -> run(date, "Color and CIELab", "color", "color:true|cielab:true|numerical:false",
                        steps, "Cellar 2", "March check", over, 2, results),
                colourResults(date, new Object[][]{{"Pale ale", 72.4f, 3.1f, 28.6f, 0.36f}, {"Stout", 18.2f, 9.8f, 12.3f, 2.85f}}), 2);
        ResumeFragmentV2 summary = executor.getExecutorFragment().getResumeFragment();
        View page = summary.getView();
        assertEquals("March check", summary.analysisNameTextView.getText().toString());
        assertEquals("Date: 2026-03-05 10:15:00 Place: Cellar 2 Operator: ada  Samples: 2", summary.additionalInfoTextView.getText().toString());
        // colour: A430, A700, EBC, ASBC; CIELAB: L, a, b, chroma, hue
        assertTrue(texts(summary.tableContainerLLOuter).contains("Pale ale\n0.36\n0.012\n9.0\n4.6\nStout\n2.85\n0.012\n71.3\n36.2"));
        // Chroma is √(a² + b²): √(3.1² + 28.6²) ≈ 28.77, and for the stout √(9.8² + 12.3²) ≈
        // 15.73.
        assertTrue(texts(summary.tableContainerLLOuter2).contains("Pale ale\n72.4\n3.1\n28.6\n28.77\n83.65"));
        assertTrue(texts(summary.tableContainerLLOuter2).contains("Stout\n18.2\n9.8\n12.3\n15.73\n51.57"));
        // ΔL, Δa, Δb, ΔC, ΔE, ΔH against the reference
        String deltaE = texts(summary.tableContainerLLOuter3);
        // ΔL = 72.4 − 74.4 = −2.0, Δa = 0.78, Δb = −2.91, ΔC = 28.77 − 31.60 ≈ −2.83, ΔE = √(2.0²
        // + 0.78² + 2.91²) ≈ 3.62, ΔH = √(ΔE² − ΔL² − ΔC²) ≈ 1.04.
        assertTrue(deltaE, deltaE.contains("Pale ale\nRef wine\n-2.0\n0.78\n-2.91\n-2.83\n3.62\n1.04\n") && !deltaE.contains("Stout"));

        try (PDDocument pdf = export(page)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.startsWith("Color and CIELab\nMarch check\nDate: 2026-03-05 10:15:00 Place: Cellar 2 Operator: ada  Samples: 2"));
            // the tables are pictures of the summary's views; the CIELAB chart starts a new page
            assertEquals(2, pdf.getNumberOfPages());
            // The three pictures on page one must match the three table containers, in order.
            List<PDImageXObject> tables = pictures(pdf.getPage(0));
            assertEquals(3, tables.size());
            assertPictureOf(summary.tableContainerLLOuter, tables.get(0));
            assertPictureOf(summary.tableContainerLLOuter2, tables.get(1));
            assertPictureOf(summary.tableContainerLLOuter3, tables.get(2));
            assertEquals(1, pictures(pdf.getPage(1)).size());
        }

        // Share goes through a chooser wrapping ACTION_SEND, with the exported PDF's content URI
        // as EXTRA_STREAM.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.calrerio.braneno.provider/external_files/Documents/" + AppConstants.pdfFileName + ".pdf", uri.toString());
    }

    @Test
    public void numericalRunShowsAndExportsItsConcentrations() throws Exception {
        String date = "2026-03-06 16:40:00";
        // Here the run is resumed on page 1, and its summary follows that block.
        ExecutorActivity executor = summaryOf((over, results) -> run(SO2_GRAPH, SO2_KIT, date, "Total SO2", "TOTAL_SO2_BEER", "color:false|cielab:false|numerical:true",
                        colourSteps(), "Cellar 2", "SO2 lot 7", over, 1, results),
                numericalResults(date, "mg/l", new Object[][]{{"Lager", "12.5"}, {"Bock", "27.25"}}), 1);
        ResumeFragmentV2 summary = executor.getExecutorFragment().getResumeFragment();
        // Laid out by hand so the RecyclerView creates its rows before their texts are read.
        summary.rvReadSampleSampleList.measure(0, 0);
        summary.rvReadSampleSampleList.layout(0, 0, 480, 400);
        String rows = texts(summary.rvReadSampleSampleList);
        // Each row shows the value, the unit and the wavelength.
        assertTrue(rows, rows.contains("Lager\n12.5 mg/l (420.0 nm)\n") && rows.contains("Bock\n27.25 mg/l (420.0 nm)\n"));
        // With colour off, the colour table is hidden.
        assertEquals(View.GONE, summary.tableContainerLLOuter.getVisibility());

        try (PDDocument pdf = export(summary.getView())) {
            assertTrue(new PDFTextStripper().getText(pdf).startsWith("Total SO2\nSO2 lot 7\nDate: 2026-03-06 16:40:00"));
            assertEquals(1, pdf.getNumberOfPages());
            List<PDImageXObject> pictures = pictures(pdf.getPage(0));
            assertEquals(1, pictures.size());
            // The sample list is the only picture drawn.
            assertPictureOf(summary.rvReadSampleSampleList, pictures.get(0));
        }
    }

    @Test
    public void placeWithALineBreakIsExportedOnOneLine() throws Exception {
        String date = "2026-03-06 16:40:00";
        ExecutorActivity executor = summaryOf((over, results) -> run(SO2_GRAPH, SO2_KIT, date, "Total SO2", "TOTAL_SO2_BEER", "color:false|cielab:false|numerical:true",
                        colourSteps(), "Cellar 2", "SO2 lot 7", over, 1, results),
                numericalResults(date, "mg/l", new Object[][]{{"Lager", "12.5"}}).replace("Cellar 2", "Cellar 2\\nrack 3"), 1);

        try (PDDocument pdf = export(executor.getExecutorFragment().getResumeFragment().getView())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.startsWith("Total SO2\nSO2 lot 7\nDate: 2026-03-06 16:40:00 Place: Cellar 2 rack 3 Operator: ada"));
        }
    }
}
