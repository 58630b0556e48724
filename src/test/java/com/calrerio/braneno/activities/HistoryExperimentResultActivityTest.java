/*
 * Tests HistoryExperimentResultActivity: its value tables, renaming, PDF export and sharing, a
 * cloud upload that the licence service refuses, and adding samples to a composed session.
 * openResult reaches the screen the way a user would: it opens the history list, taps the row with
 * the given title and builds the detail activity from the intent that tap started. Tests that need
 * servers register and start them in the test and stop them, and reset the connection flag, in a
 * finally block. The class runs with Robolectric's native graphics mode, so canvas drawing is
 * carried out natively rather than shadowed.
 */
package com.calrerio.braneno.activities;

import static com.calrerio.braneno.StoredRuns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

import app.analysis.StepResult;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.db.MainDbDataSource;
import standins.LicenceService;
import standins.StandInServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryExperimentResultActivityTest {

    /**
     * Data source returned by signIn; tests store the results they open through it and read the
     * changes back.
     */
    private MainDbDataSource db;

    @Before
    public void setUp() {
        db = signIn();
    }

    /** The history list, then a tap on the row of the named result. */
    public static HistoryExperimentResultActivity openResult(String title) {
        // openResult is public and static so other tests can open a result screen the same way.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> false, 40);
        RecyclerView list = history.findViewById(R.id.analysisList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 800);
        // Every row whose title starts with the given text is tapped; titles begin with the user's
        // name, so a prefix is enough.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString().startsWith(title)) {
                tap(list.getChildAt(i));
            }
        }
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric records the start without performing it, so the detail activity is built
        // from that recorded intent and then idled.
        HistoryExperimentResultActivity result = Robolectric.buildActivity(HistoryExperimentResultActivity.class, detail).setup().get();
        idle();
        return result;
    }

    @Test
    public void resultShowsItsValuesRenamesAndExportsAPdf() throws Exception {
        long id = storeColourRun(db, "2026-03-05 10:15:00", "March check", "Cellar 2",
                new Object[][]{{"Pale ale", 72.4f, 3.1f, 28.6f, 0.36f}, {"Stout", 18.2f, 9.8f, 12.3f, 2.85f}});
        HistoryExperimentResultActivity result = openResult("March check");
        TextView name = result.findViewById(R.id.analysisNameTextView);
        // The name field shows the user's name alone, without method or sample count.
        assertEquals("March check", name.getText().toString());
        assertEquals("Date: 2026-03-05 10:15:00 Place: Cellar 2 Operator: ada  Samples: 2",
                ((TextView) result.findViewById(R.id.additionalInfoTextView)).getText().toString());
        // The colour table's text lists each sample's name followed by its values, row after row,
        // in stored order.
        assertTrue(texts(result.findViewById(R.id.colorTable)).contains("Pale ale\n0.36\n0.012\n9.0\n4.6\nStout\n2.85\n0.012\n71.3\n36.2"));
        assertTrue(texts(result.findViewById(R.id.cielabTable)).contains("Stout\n18.2\n9.8\n12.3\n15.73\n51.57"));

        tap(result.findViewById(R.id.renameButton));
        ((EditText) result.findViewById(R.id.renameEditText)).setText("March check, cellar 2");
        // The new name is shown at once and is also written to the stored record.
        tap(result.findViewById(R.id.confirmRenameButton));
        assertEquals("March check, cellar 2", name.getText().toString());
        assertEquals("March check, cellar 2", db.getResultById(id).getAnalysisNameProvidedByTheUser());

        tap(result.findViewById(R.id.exportPdfButton));
        // Export finishes when a dialog with a share button appears; the wait returns whether that
        // happened.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shareButton) != null));
        // The PDF is written into AppConstants.DOCUMENTS_DIR under AppConstants.pdfFileName with
        // ".pdf" added.
        File pdf = new File(AppConstants.DOCUMENTS_DIR, AppConstants.pdfFileName + ".pdf");
        // PDFBox on Android has to be initialised with a context before documents are loaded.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument document = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(document);
            // The PDF text starts with the method, the new name and the same info line as the
            // screen, so the rename reaches the export.
            assertTrue(text, text.startsWith("Color and CIELab\nMarch check, cellar 2\nDate: 2026-03-05 10:15:00 Place: Cellar 2 Operator: ada  Samples: 2"));
            assertEquals(2, document.getNumberOfPages());
        }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The PDF is shared as a FileProvider content URI built from the file name.
        assertEquals("content://com.calrerio.braneno.provider/external_files/Documents/" + pdf.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void cloudUploadIsRefusedWhileTheLicenceServiceRefuses() throws Exception {
        String date = "2026-03-06 16:40:00";
        // A numerical SO2 run whose display flags turn colour and CIELab off and numerical on.
        db.insertExperimentResult(run(SO2_GRAPH, SO2_KIT, date, "Total SO2", "TOTAL_SO2_BEER", "color:false|cielab:false|numerical:true",
                colourSteps(), "Cellar 2", "SO2 lot 7", 1, 1, numericalResults(date, "mg/l", new Object[][]{{"Lager", "12.5"}})));
        // The licence server is registered before StandIns.startAll() so it is among the servers
        // started.
        StandInServer licences = LicenceService.register();
        StandIns.startAll();
        // The static connection flag is forced on so the upload tries the network; the finally
        // block turns it off again.
        NetworkCommUtils.connected = true;
        try {
            HistoryExperimentResultActivity result = openResult("SO2 lot 7");
            tap(result.findViewById(R.id.cloudUploadButton));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The refusal ends as an AlertDialog with the generic microservice connection error,
            // and the wait reports whether it appeared.
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                    .equals(result.getString(R.string.generic_connection_to_microservice_error))));
            // The last request the licence server received is the one checked.
            StandInServer.Request asked = licences.received.get(licences.received.size() - 1);
            assertEquals("/lb", asked.path);
            // The request body is JSON whose "l" member is passed through
            // NetworkCommUtils.decryptString; the result contains the signed-in username.
            String query = NetworkCommUtils.decryptString(com.google.gson.JsonParser.parseString(asked.body).getAsJsonObject().get("l").getAsString());
            assertTrue(query, query.contains("ada"));
            // nothing is queued for the backup service
            assertEquals(0, db.getResultsPageSorted(0, "ALL", "DESC").get(0).getUpdateResultInDatabaseBackupMicroservice());
        } finally {
            // The flag is static and the servers would keep running, so both are reset even when
            // an assertion fails.
            NetworkCommUtils.connected = false;
            StandIns.stopAll();
        }
    }

    @Test
    public void editingAComposedSessionAddsThePickedSamples() throws Exception {
        // The Lager run's id is kept because the composed session's sample points back to it.
        long lager = storeColourRun(db, "2026-02-01 10:00:00", "Lager week", "Cellar A", new Object[][]{{"Lager 1", 74.1f, 3.5f, 26.2f, 0.33f}});
        storeColourRun(db, "2026-02-03 10:00:00", "Stout week", "Cellar B", new Object[][]{{"Stout 1", 18.2f, 9.8f, 12.3f, 2.85f}});
        // a session composed (as HistoryFilterFragment composes them) of Lager 1
        JsonObject sheet = JsonParser.parseString(colourResults("2026-02-05 09:00:00", new Object[][]{{"Lager 1", 74.1f, 3.5f, 26.2f, 0.33f}})).getAsJsonObject();
        // "results" holds the sample array as a string, so it is parsed again to edit the sample.
        JsonArray picked = JsonParser.parseString(sheet.get("results").getAsString()).getAsJsonArray();
        // session_id and original_sample_name tie the sample to the Lager run.
        picked.get(0).getAsJsonObject().addProperty("session_id", lager);
        picked.get(0).getAsJsonObject().addProperty("original_sample_name", "Lager 1");
        // The edited array is written back as a string, in the same form the composed session in
        // HistoryActivityTest stores.
        sheet.addProperty("results", picked.toString());
        // subList(3, 4) keeps only the step result at index 3, so the blend starts with one step
        // result.
        ArrayList<StepResult> steps = new ArrayList<>(colourSteps("Lager 1").subList(3, 4));
        AnalysisHistoryRecordDescriptor blend = run("{}", "", "2026-02-05 09:00:00", "Color and CIELab", "color", "color:true|cielab:true|numerical:false",
                steps, "", "Blend", 1, 3, sheet.toString());
        // is_custom is true here, as in the session HistoryActivityTest composes.
        blend.setComposerExperimentJson("{\"creationDate\":\"2026-02-05 09:00:00\",\"executionDate\":\"2026-02-05 09:00:00\",\"graph\":\"{}\",\"is_custom\":true}");
        long id = db.insertExperimentResult(blend);

        HistoryExperimentResultActivity result = openResult("Blend");
        tap(result.findViewById(R.id.editSessionButton));
        waitFor(() -> false, 20);
        RecyclerView sessions = result.findViewById(R.id.composerRecyclerView);
        // Two sessions are offered although three results are stored.
        assertEquals(2, laidOut(sessions).getAdapter().getItemCount());

        // the filter narrows the sessions to the one with the named sample
        tap(result.findViewById(R.id.filterButton));
        // The filter dialog is the latest one shown after the tap on the filter button.
        Dialog filter = ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.sampleNameEditText)).setText("Stout");
        filter.findViewById(R.id.okButton).performClick();
        waitFor(() -> false, 20);
        // The name "Stout" leaves one session, Stout week.
        assertEquals(1, laidOut(sessions).getAdapter().getItemCount());
        assertTrue(texts(sessions).contains("Stout week"));

        sampleRow(sessions, "Stout 1").performClick();
        // Saving appends the picked sample to the stored session.
        tap(result.findViewById(R.id.saveEditButton));
        // The results string is parsed twice, as in the composed record above.
        JsonArray results = JsonParser.parseString(JsonParser.parseString(db.getResultById(id).getFinalResults()).getAsJsonObject()
                .get("results").getAsString()).getAsJsonArray();
        // Stout 1 comes after the existing Lager 1 sample.
        assertEquals(2, results.size());
        assertEquals("Stout 1", results.get(1).getAsJsonObject().get("name").getAsString());
        // The step result of Stout 1 is added too, giving two.
        assertEquals(2, db.getResultById(id).getStepResults().size());
        assertTrue(texts(result.findViewById(R.id.cielabTable)).contains("Stout 1\n18.2\n9.8\n12.3"));
        // After saving, the edit panel is hidden and the CIELab table shows the added sample.
        assertEquals(View.GONE, result.findViewById(R.id.editSessionLayout).getVisibility());
    }

    /**
     * Same fixed 1280 by 800 layout as in HistoryActivityTest, plus idle() so work posted during
     * layout runs before the list is read.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 800);
        idle();
        return list;
    }

    /**
     * Searches each composer item's LABtableContainer for a row whose first cell holds the name,
     * and fails the test if none does.
     */
    private static TableRow sampleRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TableLayout table = list.getChildAt(i).findViewById(R.id.LABtableContainer);
            for (int r = 0; r < table.getChildCount(); r++) {
                if (name.equals(((TextView) ((TableRow) table.getChildAt(r)).getChildAt(0)).getText().toString())) {
                    return (TableRow) table.getChildAt(r);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }
}
