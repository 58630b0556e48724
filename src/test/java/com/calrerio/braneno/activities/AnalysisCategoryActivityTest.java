/*
 * Follows the path from the list-or-QR selection screen to a category's method list. Tapping
 * openList must start AnalysisCategoryActivity, and tapping the Birra row there must start
 * ExperimentsListActivity with categoryInternalId 4. nextStarted is also used by
 * ComposerActivityTest.
 */
package com.calrerio.braneno.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalysisCategoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Dispatches a DOWN and an UP at (5, 5), 40 ms apart, straight to the view.
     */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static Intent nextStarted(Application app) throws InterruptedException {
        Intent started = null;
        // Polls up to 500 times with a 20 ms real sleep, about 10 s in all, so that starts posted
        // by background work are caught; returns null if nothing is started.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        return started;
    }

    @Test
    public void aCategoryOpensItsMethodsList() throws Exception {
        SelectAnalysisBetweenListOrQRActivity selection = Robolectric.buildActivity(SelectAnalysisBetweenListOrQRActivity.class).setup().get();
        tap(selection.findViewById(R.id.openList));
        Intent categories = nextStarted(app);
        assertEquals(AnalysisCategoryActivity.class.getName(), categories.getComponent().getClassName());

        AnalysisCategoryActivity screen = Robolectric.buildActivity(AnalysisCategoryActivity.class, categories).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.analysisList);
        // A RecyclerView only binds rows near the visible range, so scrolling to the end turns the
        // last rows into children the loop can inspect.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View beer = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            if ("Birra".contentEquals(title.getText())) beer = list.getChildAt(i);
        }
        tap(beer);

        Intent methods = nextStarted(app);
        assertEquals(ExperimentsListActivity.class.getName(), methods.getComponent().getClassName());
        assertEquals(4, methods.getIntExtra("categoryInternalId", -1));
    }
}
