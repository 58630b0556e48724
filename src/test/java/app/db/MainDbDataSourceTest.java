/*
 * Exercises MainDbDataSource on the Robolectric application context. Before each test one user and
 * a session for that user are inserted. The tests then read back the current session and user, a
 * stored analysis result and a composer experiment. The result test also shows that getResultById
 * answers only for the user of the current session.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.ComposerExperiment;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.analysis.StepResult;

@RunWith(RobolectricTestRunner.class)
public class MainDbDataSourceTest {

    private MainDbDataSource db;
    private long userId;

    /**
     * Runs before every test, so each test starts with userId as the signed-in user; the session
     * is linked to that user through the id insertUser returns.
     */
    @Before
    public void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        db = new MainDbDataSource(context);
        userId = db.insertUser(new User(0, "Ada", "Lovelace", "ada", "Lab", "ada@mail.example", "", "2026-01-01 10:00:00",
                "", "", "cloud-7", "admin", "1", "IT", "uuid-1", ""));
        db.insertSession(new Session(userId, "2026-01-01 10:00:00", "tok-123", 3600, "Bearer", "read", "ref-456"));
    }

    @Test
    public void userAndSessionReadBack() {
        // getCurrentSession and getCurrentUser take no id, so they resolve the user from the
        // session inserted in signIn.
        Session session = db.getCurrentSession();
        assertEquals(userId, session.getmUserId());
        assertEquals("tok-123", session.getToken());
        assertEquals(3600, session.getTokenExpiresIn());
        assertEquals("ref-456", session.getRefreshToken());
        User user = db.getCurrentUser();
        assertEquals("ada", user.getmUsername());
        assertEquals("admin", user.getmRole());
        assertEquals("IT", user.getCountry());
    }

    @Test
    public void storedResultReadsBackForItsUserOnly() {
        ArrayList<StepResult> steps = new ArrayList<>();
        // One step result is enough to check that the step list is stored with the result and
        // comes back from getResultById.
        steps.add(new StepResult("Ref", "1.0,2.0", "wine A", "b1", "ReadSampleFragment", "", "", 10f, "1", "S1",
                -1, 0, "", "", "", "", 0, 0));
        AnalysisHistoryRecordDescriptor result = new AnalysisHistoryRecordDescriptor("2026-01-02 11:00:00", userId, 1, steps,
                "Colour", "{}", 3, "color:true", 430f, "M-1", -1, "cellar", 45.0, 9.0, "kit", "b", "r", "x", "2027-01-01",
                2, "0.1,0.2", "mg/L", 0f, 5f, 1, "folder", "", "My run", "", "qr", "", "{\"results\":\"ok\"}", 0, 0,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 1, "", 0);
        // The returned row id is the only key used to read the result back.
        long id = db.insertExperimentResult(result);

        AnalysisHistoryRecordDescriptor read = db.getResultById(id);
        assertEquals("Colour", read.getExperimentName());
        assertEquals("My run", read.getAnalysisNameProvidedByTheUser());
        assertEquals("{\"results\":\"ok\"}", read.getFinalResults());
        assertEquals(430f, read.getLambda(), 0f);
        assertEquals(1, read.getStepResults().size());
        assertEquals("wine A", read.getStepResults().get(0).getSampleName());

        // After the session is replaced with one for a new user, the same id reads as null, so
        // results are filtered by the current session's user and not by id alone.
        db.deleteSession();
        long otherUser = db.insertUser(new User(0, "Bob", "B", "bob", "", "", "", "", "", "", "", "user", "", "", "", ""));
        db.insertSession(new Session(otherUser, "2026-01-03 10:00:00", "t2", 60, "Bearer", "read", "r2"));
        assertNull(db.getResultById(id));
    }

    @Test
    public void composerExperimentReadsBackByMethodId() {
        db.insertComposerExperiment(new ComposerExperiment("pH test", 0, userId, "", "", "{\"blocks\":[]}", "icon", "desc",
                "5 min", 2, "ph:true", 0, "M-42"));
        // The lookup key is the method id passed last to the ComposerExperiment constructor, here
        // M-42.
        ComposerExperiment read = db.getComposerExperimentByMethodId("M-42");
        assertEquals("pH test", read.getExperimentName());
        assertEquals("{\"blocks\":[]}", read.getmComposerExperiment());
        assertEquals("5 min", read.getMethodDuration());
        assertEquals(2, read.getmExperimentTypeId());
    }
}
