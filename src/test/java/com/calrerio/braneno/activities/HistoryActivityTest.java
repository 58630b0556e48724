/*
 * Tests the history screen under Robolectric: stored colour runs are listed a page at a time,
 * sorted by location, narrowed by the compose-mode filter dialog, and composed into a new session;
 * exported CSV files are shared and mailed; and a result is deleted from its detail screen. Each
 * test stores runs in the database returned by signIn and opens HistoryActivity. It then lays the
 * RecyclerView out at a fixed size so rows exist as children, and reads the rows' text views. Two
 * static AppConstants values are reset after every test because static state outlives a single
 * activity.
 */
package com.calrerio.braneno.activities;

import static com.calrerio.braneno.StoredRuns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AppConstants;
import app.analysis.SampleRecord;
import app.db.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Data source returned by signIn; tests write runs into it before opening the screen and read
     * counts and records back from it afterwards.
     */
    private MainDbDataSource db;
    /**
     * Set by openHistory so tests can reach the activity's other views (sort header, composer
     * buttons, exported section) after the helper has returned only the list.
     */
    private HistoryActivity history;

    @Before
    public void setUp() {
        db = signIn();
    }

    /**
     * AppConstants.colorOnly and selectedSampleIdentities are static, so without this reset a
     * value left by one test would still be set when the next test's activity starts.
     */
    @After
    public void tearDown() {
        AppConstants.colorOnly = false;
        AppConstants.selectedSampleIdentities.clear();
    }

    private RecyclerView openHistory() {
        // setup() takes the activity through create, start and resume, so the adapter has been
        // attached before the list is read.
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> false, 40);
        // RecyclerView creates and binds row views only during a layout pass, so the list is
        // measured and laid out here; without it getChildCount would be zero.
        return laidOut(history.findViewById(R.id.analysisList));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Exact 1280 by 800 specs give the list a fixed size whatever the test display is, so the
        // number of rows that become children is the same on every run.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 800);
        return list;
    }

    /** The titles of the rows (name, method and sample count), in list order. */
    private static List<String> titles(RecyclerView list) {
        // Rows without a titleTextView fall back to analysisNameTextView; in compose mode that
        // yields the bare session name, such as "Run 4", instead of the name with method and
        // sample count.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            titles.add(title != null ? title.getText().toString() : ((TextView) list.getChildAt(i).findViewById(R.id.analysisNameTextView)).getText().toString());
        }
        return titles;
    }

    /**
     * Run i gets day i of one month, the name "Run i", one sample "Sample i" with L = 50 + i, and
     * location "Cellar" plus A, B or C from (n - i) % 3. So the newest run (i = n) is always in
     * Cellar A; for n = 14, run 14 is A, 13 is B, 12 is C and 11 is A again.
     */
    private void storeRuns(int n) {
        for (int i = 1; i <= n; i++) {
            // %02d pads the day to two digits, so the timestamps order correctly when compared as
            // strings.
            storeColourRun(db, String.format("2026-02-%02d 10:00:00", i), "Run " + i, "Cellar " + (char) ('A' + (n - i) % 3),
                    new Object[][]{{"Sample " + i, 50f + i, 2f, 20f, 0.4f}});
        }
    }

    @Test
    public void listShowsStoredResultsPageByPageAndSorts() {
        // Fourteen runs are stored but the list first holds twelve; the two oldest appear only
        // after scrolling.
        storeRuns(14);
        RecyclerView list = openHistory();
        assertEquals(12, list.getAdapter().getItemCount());
        // Newest run first, and the title joins the user's name, the method and the sample count.
        assertEquals("Run 14 (Color and CIELab, 1 analyzed sample)", titles(list).get(0));
        assertTrue(texts(list.getChildAt(0)).contains("2026-02-14 10:00:00"));

        // Scrolling far beyond the last laid-out row reaches the end of the first page, which
        // brings the adapter to all fourteen items.
        list.scrollBy(0, 5000);
        waitFor(() -> false, 5);
        assertEquals(14, list.getAdapter().getItemCount());

        // The location header sorts by location; the adapter count drops back to a first page of
        // twelve.
        history.findViewById(R.id.historyFilterLocationLinearLayout).performClick();
        // The list is scrolled to the top and laid out again so the children are the first rows of
        // the newly sorted page.
        laidOut(list).scrollToPosition(0);
        laidOut(list);
        idle();
        assertEquals(12, list.getAdapter().getItemCount());
        // Starting from the empty string lets the first comparison pass, since "" compares at or
        // below any location.
        String previous = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            String location = ((TextView) list.getChildAt(i).findViewById(R.id.locationTextView)).getText().toString();
            assertTrue(previous + " <= " + location, previous.compareTo(location) <= 0);
            previous = location;
        }
        // Cellar A heads the list; with fourteen runs it holds runs 14, 11, 8, 5 and 2.
        assertEquals("Cellar A", ((TextView) list.getChildAt(0).findViewById(R.id.locationTextView)).getText().toString());
    }

    /** Compose mode: the colour sessions, with the filter button. */
    private RecyclerView composeMode() {
        // Compose mode is reached by a tap on the composer button of a freshly opened history
        // screen.
        RecyclerView list = openHistory();
        tap(history.findViewById(R.id.colorSessionComposer));
        waitFor(() -> false, 40);
        // If entering compose mode has left a dialog open, it is closed so the later tap on the
        // filter button reaches the activity and the filter dialog becomes the latest one.
        Dialog info = ShadowDialog.getLatestDialog();
        if (info != null && info.isShowing()) {
            info.dismiss();
        }
        return laidOut(list);
    }

    private Dialog filterDialog() {
        // The filter dialog is taken as whichever dialog was shown most recently, so this must be
        // called right after nothing else has opened a dialog.
        tap(history.findViewById(R.id.editColorSessionFilter));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * month is 1-based here, while DatePickerDialog.updateDate takes a 0-based month, hence month
     * - 1: a month of 2 is passed as 1.
     */
    private static void pickDate(Dialog filter, int dateView, int year, int month, int day) {
        filter.findViewById(dateView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        // Pressing the positive button applies the date, and idle() then lets the filter dialog
        // show the chosen value.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void dateRangeAndSampleNameNarrowTheListAndAHalfRangeIsRefused() {
        storeRuns(6);
        RecyclerView list = composeMode();
        assertEquals(6, list.getAdapter().getItemCount());

        Dialog filter = filterDialog();
        // Only the start date is set before OK; the toast that follows, the dialog staying open
        // and the unchanged count of six show that a half range is refused.
        pickDate(filter, R.id.selectedStartingDateTV, 2026, 2, 2);
        filter.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(history.getString(R.string.date_filter_only_one_set), ShadowToast.getTextOfLatestToast());
        assertTrue(filter.isShowing());
        assertEquals(6, list.getAdapter().getItemCount());

        // With both ends set, days 2 to 4 inclusive leave runs 4, 3 and 2, newest first.
        pickDate(filter, R.id.selectedEndingDateTV, 2026, 2, 4);
        filter.findViewById(R.id.okButton).performClick();
        waitFor(() -> false, 40);
        assertFalse(filter.isShowing());
        assertEquals(List.of("Run 4", "Run 3", "Run 2"), titles(laidOut(list)));
        // sorting keeps the filter
        history.findViewById(R.id.historyFilterLocationLinearLayout).performClick();
        // With six runs, run 4 has (6 - 4) % 3 = 2 (Cellar C), run 3 has 0 (Cellar A) and run 2
        // has 1 (Cellar B), so sorting by location gives Run 3, Run 2, Run 4 and the date range
        // still applies.
        assertEquals(List.of("Run 3", "Run 2", "Run 4"), titles(laidOut(list)));

        filter = filterDialog();
        ((EditText) filter.findViewById(R.id.sampleNameEditText)).setText("Sample 3");
        // Only run 3 stores a sample named "Sample 3", so the sample name alone leaves one
        // session.
        filter.findViewById(R.id.okButton).performClick();
        waitFor(() -> false, 40);
        assertEquals(List.of("Run 3"), titles(laidOut(list)));

        // the sample id typed in the dialog is the one the query reads
        filter = filterDialog();
        ((EditText) filter.findViewById(R.id.sampleNameEditText)).setText("");
        ((EditText) filter.findViewById(R.id.sampleIdEditText)).setText("ID-Sample 2");
        // The name field was emptied above, so only the sample id narrows the list here.
        filter.findViewById(R.id.okButton).performClick();
        waitFor(() -> false, 40);
        assertEquals(List.of("Run 2"), titles(laidOut(list)));
        // Reopening the dialog shows the id still filled in, so the dialog keeps its last values
        // between openings.
        assertEquals("ID-Sample 2", ((EditText) filterDialog().findViewById(R.id.sampleIdEditText)).getText().toString());
    }

    @Test
    public void exportedFilesAreSharedAndMailedThroughTheFileProvider() throws Exception {
        // Folder path of the exported files, built by joining the two AppConstants strings.
        File exported = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME);
        exported.mkdirs();
        Files.writeString(new File(exported, "february.csv").toPath(), "name;L;a;b\nSample 1;51;2;20\n");
        Files.writeString(new File(exported, "march.csv").toPath(), "name;L;a;b\nSample 2;52;2;20\n");
        // february.csv gets a modification time far older than march.csv, which was just written;
        // the list then shows march.csv first and february.csv as the second row.
        new File(exported, "february.csv").setLastModified(1_000_000_000_000L);
        storeRuns(1);
        openHistory();
        tap(history.findViewById(R.id.exportedSection));
        Dialog files = ShadowDialog.getLatestDialog();
        RecyclerView names = files.findViewById(R.id.exportedList);
        // The dialog's list needs its own measure and layout for its rows to become children, the
        // same as the history list.
        names.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        names.layout(0, 0, 800, 600);
        assertEquals("march.csv", ((TextView) names.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        ((android.widget.CheckBox) names.getChildAt(1).findViewById(R.id.exportedCheckBox)).setChecked(true);

        // The first share tap opens a second dialog, and its own share button sends the files.
        tap(files.findViewById(R.id.shareButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton));
        // The started activity is the chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SEND_MULTIPLE is used even though only one file is ticked.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the ticked second row, february.csv, is sent, as a content URI from the app's
        // FileProvider rather than a file path.
        assertEquals(List.of(Uri.parse("content://com.calrerio.braneno.provider/external_files/SmartAnalysis/exported/february.csv")), uris);

        tap(history.findViewById(R.id.exportedSection));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton));
        // This time the mail button in the second dialog opens a dialog that asks for an address.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sendEmailButton));
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.emailAddressEditText)).setText("brewer@mail.example");
        tap(mail.findViewById(R.id.sendEmailButton));
        Intent mailChooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent email = mailChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The typed address becomes the first EXTRA_EMAIL entry, and the attachments are the same
        // URIs as in the share above.
        assertEquals("brewer@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(uris, email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The address is also stored in the app's shared preferences under the key given by the
        // string resource.
        assertEquals("brewer@mail.example", history.getSharedPreferences(history.getString(R.string.preference_file_key), 0)
                .getString(history.getString(R.string.email_address_to_send_csv_file_shared_preferences), ""));
    }

    @Test
    public void aTickedExportedFileRenamedBeforeSharingIsSharedUnderItsNewName() throws Exception {
        File exported = new File(AppConstants.APP_FOLDER_PATH + AppConstants.EXPORTED_FOLDER_NAME);
        exported.mkdirs();
        Files.writeString(new File(exported, "february.csv").toPath(), "name;L;a;b\nSample 1;51;2;20\n");
        storeRuns(1);
        openHistory();
        tap(history.findViewById(R.id.exportedSection));
        Dialog files = ShadowDialog.getLatestDialog();
        RecyclerView names = files.findViewById(R.id.exportedList);
        names.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        names.layout(0, 0, 800, 600);
        ((android.widget.CheckBox) names.getChildAt(0).findViewById(R.id.exportedCheckBox)).setChecked(true);

        // The file is renamed while its box is ticked, to check that the tick stays with the file
        // under its new name.
        tap(names.getChildAt(0).findViewById(R.id.editExportName));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newNameEditText)).setText("winter");
        tap(rename.findViewById(R.id.renameButton));
        // ".csv" is added to the typed name, so "winter" becomes winter.csv in the row's title.
        assertEquals("winter.csv", ((TextView) names.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());

        tap(files.findViewById(R.id.shareButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared URI carries the new name, so sharing reads the renamed file and not the old
        // path.
        assertEquals(List.of(Uri.parse("content://com.calrerio.braneno.provider/external_files/SmartAnalysis/exported/winter.csv")),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletingAResultRemovesItsRow() {
        storeRuns(3);
        RecyclerView list = openHistory();
        // Rows are newest first, so the second child is Run 2.
        tap(list.getChildAt(1));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HistoryExperimentResultActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is built from the intent the tap started, since Robolectric only
        // records activity starts and does not perform them.
        HistoryExperimentResultActivity result = Robolectric.buildActivity(HistoryExperimentResultActivity.class, detail).setup().get();
        tap(result.findViewById(R.id.deleteResultButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the deletion and the callbacks after the confirmation.
        idle();
        // The detail screen closes itself once the result is gone.
        assertTrue(result.isFinishing());
        // Two of the three stored results are left.
        assertEquals(2, db.countCompletedResults());
        // The history list drops Run 2 without being reopened, so it updates when a result is
        // deleted from the detail screen.
        assertEquals(List.of("Run 3 (Color and CIELab, 1 analyzed sample)", "Run 1 (Color and CIELab, 1 analyzed sample)"), titles(laidOut(list)));
    }

    @Test
    public void composedSessionTakesSamplesOfTwoSessions() {
        SampleRecord reference = new SampleRecord(-1, -1, "Lab", "2026-01-10 09:00:00", "Gold standard", "0.3", "0.01", "7.5", "3.8",
                25f, 1.4f, 75f, 4f, 24.7f, "", "REF-1");
        // The ΔE reference is a separate record; its returned id is what a step result stores to
        // point at it.
        long referenceId = db.insertDeltaERef(reference);
        long lager = storeColourRun(db, "2026-02-01 10:00:00", "Lager week", "Cellar A",
                new Object[][]{{"Lager 1", 74.1f, 3.5f, 26.2f, 0.33f}, {"Lager 2", 73.0f, 3.9f, 27.8f, 0.35f}});
        AnalysisHistoryRecordDescriptor lagerRun = db.getResultById(lager);
        // The step result at index 3 of the Lager run is given the reference's id and written
        // back, so the Lager session shows the reference in the composer.
        lagerRun.getStepResults().get(3).setRefForDeltaEId(referenceId);
        db.updateStepResults(lagerRun.getStepResults(), lager);
        long stout = storeColourRun(db, "2026-02-03 10:00:00", "Stout week", "Cellar B",
                new Object[][]{{"Stout 1", 18.2f, 9.8f, 12.3f, 2.85f}});

        RecyclerView list = composeMode();
        // Compose-mode rows show names only, newest session first.
        assertEquals(List.of("Stout week", "Lager week"), titles(list));
        // the ΔE reference of the Lager samples heads their group and cannot be picked
        row(list, "Gold standard").performClick();
        assertEquals(history.getString(R.string.delta_e_ref_not_selectable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contentTextView)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // One Lager sample and one Stout sample are picked, so the new session draws from two
        // sessions.
        row(list, "Lager 2").performClick();
        row(list, "Stout 1").performClick();

        // The composer's OK asks for a name in a dialog before anything is saved.
        tap(history.findViewById(R.id.colorSessionComposerOk));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.composedSessionName)).setText("Dark vs pale");
        tap(name.findViewById(R.id.okButton));
        waitFor(() -> false, 40);

        // Three completed results: the two stored runs plus the composed session.
        assertEquals(3, db.countCompletedResults());
        // Page 0 of all results sorted in descending order puts the newly composed session first.
        AnalysisHistoryRecordDescriptor composed = db.getResultsPageSorted(0, "ALL", "DESC").get(0);
        assertEquals("Dark vs pale", composed.getAnalysisNameProvidedByTheUser());
        // is_custom is true in the composed record's composer JSON.
        assertTrue(new JsonParser().parse(composed.getComposerExperimentJson()).getAsJsonObject().get("is_custom").getAsBoolean());
        // The "results" member holds a JSON array written as a string, so it is parsed a second
        // time to reach the samples.
        JsonArray samples = JsonParser.parseString(JsonParser.parseString(composed.getFinalResults()).getAsJsonObject().get("results").getAsString()).getAsJsonArray();
        // Only the two picked samples are stored; Lager 1 and the reference are left out.
        assertEquals(2, samples.size());
        JsonObject lager2 = samples.get(0).getAsJsonObject();
        assertEquals("Lager 2", lager2.get("name").getAsString());
        // Each sample keeps session_id, the id of the run it came from.
        assertEquals(lager, lager2.get("session_id").getAsLong());
        // The L value 73.0f is stored as the text "73.0".
        assertEquals("73.0", lager2.getAsJsonObject("cielab").get("L").getAsString());
        assertEquals(stout, samples.get(1).getAsJsonObject().get("session_id").getAsLong());
        assertEquals("2.85", samples.get(1).getAsJsonObject().getAsJsonObject("color").get("A430").getAsString());
        // their step results come along, without the other session's ΔE reference
        assertEquals(2, composed.getStepResults().size());
        assertEquals("Lager 2", composed.getStepResults().get(0).getSampleName());
        // The copied step result of Lager 2 has a ΔE reference id of 0 instead of the reference
        // set on the Lager run above.
        assertEquals(0, composed.getStepResults().get(0).getRefForDeltaEId());
        // the list is back to the whole history, the new session first
        assertEquals("Dark vs pale (Color and CIELab, 2 selected samples)", titles(laidOut(list)).get(0));
    }

    /** The table row of the composer list that shows the named sample (or reference). */
    private static TableRow row(RecyclerView list, String name) {
        // Each item of the composer list holds a LABtableContainer table, and the first cell of
        // each TableRow holds the sample or reference name.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TableLayout table = list.getChildAt(i).findViewById(R.id.LABtableContainer);
            for (int r = 0; r < table.getChildCount(); r++) {
                TableRow row = (TableRow) table.getChildAt(r);
                if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                    return row;
                }
            }
        }
        // Fails the test with the missing name instead of returning null.
        throw new AssertionError("no row " + name);
    }
}
