/*
 * Reports every single tap-up as handled, so GestureDetector.onTouchEvent returns true for it.
 */
package app.analysis;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }
}
