/*
 * Each touch event goes to a ScaleGestureDetector. Its callback multiplies a running scale by the
 * gesture's factor, clamps the result, and applies it to the whole view with setScaleX and
 * setScaleY.
 */
package com.calrerio.braneno.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that the user zooms with two fingers (from its normal size up to five times), used
 * for the pages of a downloaded PDF document.
 */
public class PinchableImageView extends AppCompatImageView {

    /**
     * Persists across gestures, so a new pinch continues from the last zoom level.
     */
    private float scale = 1f;

    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Example: at 4.0 a factor of 1.5 gives 6.0, which is cut to 5. At 1.0 a
                    // factor of 0.8 gives 0.8, which is raised back to 1.
                    scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                    setScaleX(scale);
                    setScaleY(scale);
                    return true;
                }
            });

    public PinchableImageView(Context context) {
        super(context);
    }

    public PinchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true unconditionally keeps the rest of the gesture coming to this view. The
        // detector's result is ignored and no click is performed.
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
