/*
 * Builds a monotone cubic Hermite spline through control points with increasing x and evaluates
 * it. create checks the lists and computes a slope per interval. It averages neighbouring slopes
 * into one tangent per point, then shrinks tangents where needed so no interval overshoots or
 * reverses. interpolate finds x's interval by a linear scan and evaluates the Hermite cubic there.
 * Invalid lists are logged and make create return null, while non-increasing x values throw
 * IllegalArgumentException.
 */
package app.analysis;

import java.util.List;

public class SplineInterpolator  {
    private final List<Float> xs;
    private final List<Float> ys;
    private final float[] tangents;

    /**
     * Keeps the caller's lists by reference.
     */
    private SplineInterpolator(final List<Float> xValues, final List<Float> yValues, final float[] yDerivative) {
        this.xs = xValues;
        this.ys = yValues;
        this.tangents = yDerivative;
    }
    // builds a monotone cubic spline through the given control points
    public static SplineInterpolator create(final List<Float> xValues, final List<Float> yValues) throws IllegalArgumentException {
        // check inputs
        if (xValues == null || yValues == null || xValues.size() != yValues.size() || xValues.size() < 2) {
            if (xValues == null) {
                FileLogger.error("","Spline interpolation error: x is null");
                return null;
            } else if (yValues == null) {
                FileLogger.error("","Spline interpolation error: y is null");
                return null;
            } else if (xValues.size() != yValues.size()) {
                FileLogger.error("","Spline interpolation error: x size (" + xValues.size() + ") is different than y size (" + yValues.size() + ")");
                return null;
            } else if (xValues.size() < 2) {
                FileLogger.error("","Spline interpolation error: x size (" + xValues.size() + ") is < 2");
                return null;
            }
        }

        int numPoints = xValues.size();
        int numIntervals = numPoints - 1;

        // calculate slope within each interval
        final float[] slopes = new float[numIntervals];

        for (int i = 0; i < numIntervals; i++) {
            final float h = xValues.get(i + 1) - xValues.get(i);

            // check that control points are strictly increasing
            if (h <= 0) {
                throw new IllegalArgumentException("The control points must all "
                        + "have strictly increasing X values.");
            }
            slopes[i] = (yValues.get(i + 1) - yValues.get(i)) / h;
        }

        // calculate tangent at each point as average of slopes of adjacent intervals
        final float[] yDerivative = new float[numPoints];
        // End points have only one neighbouring interval, so they take its slope directly. With
        // x=[0,1,2] and y=[0,1,3] the slopes are 1 and 2, and the tangents become 1, 1.5 and 2.
        yDerivative[0] = slopes[0];
        for (int i = 1; i < numIntervals; i++) {
            yDerivative[i] = (slopes[i - 1] + slopes[i]) * 0.5f;
        }
        yDerivative[numIntervals] = slopes[numIntervals - 1];

        // adjust tangents to ensure monotonicity within each interval
        for (int i = 0; i < numIntervals; i++) {
            final float m = slopes[i];

            // A flat interval forces both of its end tangents to zero so the curve stays flat
            // there.
            if (m == 0) {
                yDerivative[i] = 0f;
                yDerivative[i + 1] = 0f;
            } else {
                final float alpha = yDerivative[i] / m;
                final float beta = yDerivative[i + 1] / m;
                // If (alpha, beta) lies outside the circle of radius 3, both are scaled back onto
                // it. For y=[0,0.1,10] the tangents start as 0.1, 5 and 9.9. On the first interval
                // alpha=1, beta=50 and h≈50.01, so the tangents shrink to about 0.006 and 0.3. The
                // next interval then sees the reduced tangent, so the order of this loop matters.
                final float h = (float)Math.hypot(alpha, beta);

                if (h > 3f) {
                    final float ti = 3f / h;
                    yDerivative[i] = ti * alpha * slopes[i];
                    yDerivative[i + 1] = ti * beta * slopes[i];
                }
            }
        }

        return new SplineInterpolator(xValues, yValues, yDerivative);
    }

    public float interpolate(final float x) {
        // find right place in table to interpolate, use linear search
        int low = 0;
        int high = 1;

        // a NaN input is returned unchanged
        if (Float.isNaN(x)) {
            return x;
        } else if (x <= this.xs.get(0)) {
            return this.ys.get(0);
        } else if (x >= this.xs.get(this.xs.size() - 1)) {
            return this.ys.get(this.xs.size() - 1);
        }

        // x is already known to be below the last x, so this scan ends before high passes the last
        // index.
        while (x >= this.xs.get(high)) {
            if (x == this.xs.get(high))
                return this.ys.get(high);
            low = high;
            high = low + 1;
        }

        // interpolate using Hermite spline
        final float h = this.xs.get(high) - this.xs.get(low);
        final float t = (x - this.xs.get(low)) / h;
        final float a = this.ys.get(low);
        final float b = this.ys.get(high);
        final float ta = this.tangents[low];
        final float tb = this.tangents[high];

        // Cubic Hermite form in t from 0 to 1. At t=0.5 it reduces to (a+b)/2 + h(ta-tb)/8, which
        // gives 0.5 + (1-1.5)/8 = 0.4375 at x=0.5 for the points above.
        return (a * (2f * t + 1f) + ta * h * t) * (1f - t) * (1f - t)
                + (b * (3f - 2f * t) + h * tb * (t - 1f)) * t * t;
    }

    @Override
    public String toString() {
        // Produces [(x, y: tangent), ...] with one group per control point.
        final StringBuilder b = new StringBuilder();
        final int len = this.xs.size();
        b.append("[");
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                b.append(", ");
            }
            b.append("(");
            b.append(this.xs.get(i));
            b.append(", ");
            b.append(this.ys.get(i));
            b.append(": ");
            b.append(this.tangents[i]);
            b.append(")");
        }
        return b.append("]").toString();
    }
}
