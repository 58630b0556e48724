/*
 * Checks DocDownloadsActivity against an FTP server that serves a local folder. Online, files are
 * sorted into the documents, tips and others tables, copied byte for byte into the app's docs
 * folder, and recorded under the downloaded_files_data preference; a tapped row opens
 * PdfRenderActivityForDownloadedDocs, whose previous and next buttons switch on and off at the
 * document's ends. Offline, the tables are rebuilt from that preference and an offline banner
 * shows. A served file with no metadata entry lands in the others table, while a metadata entry
 * that cannot be fetched raises an error toast and is not recorded. Robolectric uses the
 * PdfEngineShadows in place of the platform PDF renderer and page classes.
 */
package com.calrerio.braneno.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.DocDownloadsActivity;
import com.calrerio.braneno.activities.PdfRenderActivityForDownloadedDocs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import standins.DocumentsFtpService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfEngineShadows.Renderer.class, PdfEngineShadows.Page.class})
public class DocDownloadsFragmentTest {

    // Folder whose files the FTP server serves in the first two tests.
    private final File served = new File("src/test/resources/standins/docs");

    @After
    public void tearDown() {
        Screens.closeAll();
        NetworkCommUtils.connected = false;
        DocumentsFtpService.stop();
    }

    @Test
    public void documentsComeFromTheFtpServerAndAPdfOpensOnPageOneAndPagesOn() throws Exception {
        Screens.signIn("IT");
        DocumentsFtpService.start(served);
        NetworkCommUtils.connected = true;
        // Where the download must end up, under the app's storage root and docs folder.
        File local = new File(AppConstants.STORAGE_ROOT + File.separator + AppConstants.docsFolderName, "handbook_en.pdf");

        DocDownloadsActivity activity = Screens.open(DocDownloadsActivity.class);
        // Both conditions are awaited, since the row can appear before the file exists locally.
        Screens.waitUntil("documents listed", () -> rowNames(activity, R.id.docTL).equals("handbook_en.pdf") && local.exists());
        assertEquals("brewing_tips_en.pdf", rowNames(activity, R.id.tipsTL));
        // Zero children means the others table holds not even a header row when it has no files.
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.othersTL)).getChildCount());
        // The file exists before all its bytes are written, so the test waits for an exact copy.
        Screens.waitUntil("downloaded whole", () -> sameBytes(new File(served, "handbook_en.pdf"), local));

        // Child 0 of each table is its header, so child 1 is the first document row.
        TextView row = (TextView) ((TableRow) ((TableLayout) activity.findViewById(R.id.docTL)).getChildAt(1)).getChildAt(0);
        // A plain performClick is not used; tapInside aims at the name, away from the row's share
        // icon.
        tapInside(row);
        Screens.waitUntil("pdf opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfRenderActivityForDownloadedDocs.class.getName(), open.getComponent().getClassName());
        assertEquals("handbook_en.pdf", open.getStringExtra("fileName"));

        PdfRenderActivityForDownloadedDocs viewer = Screens.open(PdfRenderActivityForDownloadedDocs.class, open);
        View previous = viewer.findViewById(R.id.buttonPreDoc);
        View next = viewer.findViewById(R.id.buttonNextDoc);
        // The viewer opens on the first page, so only next is enabled.
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(previous.isEnabled());
        next.performClick();
        // Two presses of next reach the last page, so the document has three pages: from page one,
        // next gives page two with previous enabled, then page three with next disabled.
        assertFalse(next.isEnabled());
        previous.performClick();
        assertTrue(next.isEnabled());
    }

    @Test
    public void offlineTheListComesFromTheDownloadedFiles() throws Exception {
        Screens.signIn("IT");
        DocumentsFtpService.start(served);
        NetworkCommUtils.connected = true;
        DocDownloadsActivity first = Screens.open(DocDownloadsActivity.class);
        File local = new File(AppConstants.STORAGE_ROOT + File.separator + AppConstants.docsFolderName, "brewing_tips_en.pdf");
        // A matching length shows the tips file has been fully copied.
        Screens.waitUntil("downloaded", () -> local.length() == new File(served, "brewing_tips_en.pdf").length());
        // The saved list is what the offline screen will read back.
        Screens.waitUntil("list saved", () -> Screens.prefs().getString("downloaded_files_data", "").contains("brewing_tips_en.pdf"));
        DocumentsFtpService.stop();
        NetworkCommUtils.connected = false;

        DocDownloadsActivity activity = Screens.open(DocDownloadsActivity.class);
        Screens.waitUntil("local list", () -> rowNames(activity, R.id.tipsTL).equals("brewing_tips_en.pdf"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineTVContainer).getVisibility());
        // Offline, opening the screen starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A listed file without metadata is shown; one in the metadata that can't be fetched isn't kept as downloaded. */
    @Test
    public void aFileWithoutMetadataIsListedAndOneNotFetchedIsNotKept() throws Exception {
        Screens.signIn("IT");
        File folder = Files.createTempDirectory("docs").toFile();
        Files.copy(new File(served, "handbook_en.pdf").toPath(), new File(folder, "handbook_en.pdf").toPath());
        // notes_en.pdf is a copy of the handbook under a name that the metadata does not list.
        Files.copy(new File(served, "handbook_en.pdf").toPath(), new File(folder, "notes_en.pdf").toPath());
        // The metadata lists the handbook and missing_en.pdf, which is not in the folder, so
        // fetching it fails.
        Files.write(new File(folder, "metadata.json").toPath(), ("{\"files\":["
                + "{\"file_name\":\"handbook_en.pdf\",\"category\":\"handbook\",\"date\":\"2024-03-01\",\"language\":\"en\",\"doc_type\":\"beer\",\"sort_order\":\"1\",\"version\":\"2\",\"title\":\"Handbook\"},"
                + "{\"file_name\":\"missing_en.pdf\",\"category\":\"tips\",\"date\":\"2024-03-01\",\"language\":\"en\",\"doc_type\":\"beer\",\"sort_order\":\"2\",\"version\":\"1\",\"title\":\"Missing\"}]}").getBytes());
        DocumentsFtpService.start(folder);
        NetworkCommUtils.connected = true;

        DocDownloadsActivity activity = Screens.open(DocDownloadsActivity.class);
        // A served file with no metadata entry goes to the others table.
        Screens.waitUntil("listed", () -> rowNames(activity, R.id.othersTL).equals("notes_en.pdf"));
        Screens.waitUntil("failure reported", () -> activity.getString(R.string.generic_connection_to_microservice_error).equals(ShadowToast.getTextOfLatestToast()));
        String saved = Screens.prefs().getString("downloaded_files_data", "");
        // The saved text is the message, so a failure shows what was stored.
        assertTrue(saved, saved.contains("handbook_en.pdf") && !saved.contains("missing_en.pdf"));
    }

    /** The file names of a table's rows (after its header row). */
    private static String rowNames(DocDownloadsActivity activity, int tableId) {
        TableLayout table = activity.findViewById(tableId);
        StringBuilder names = new StringBuilder();
        // Starts at 1 to skip the header row and joins names with single spaces, so rows "a.pdf"
        // and "b.pdf" give "a.pdf b.pdf", and an empty table gives an empty string.
        for (int i = 1; i < table.getChildCount(); i++) {
            names.append(names.length() > 0 ? " " : "").append(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText());
        }
        return names.toString();
    }

    /** A tap on the row's name, away from its share icon. */
    private static void tapInside(TextView row) {
        int[] location = new int[2];
        row.getLocationOnScreen(location);
        // getTotalPaddingLeft counts padding plus any left compound drawable, so x lands 5 px into
        // the text itself.
        float x = location[0] + row.getTotalPaddingLeft() + 5;
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP 40 ms later at the same point forms a tap that the row's touch
        // handling treats as a click.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, location[1] + 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, location[1] + 5, 0));
    }

    private static boolean sameBytes(File a, File b) {
        try {
            return Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
        } catch (IOException e) {
            // An unreadable file, such as one not yet created, counts as not the same, so
            // waitUntil keeps polling.
            return false;
        }
    }
}
