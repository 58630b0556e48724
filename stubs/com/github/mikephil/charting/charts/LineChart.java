// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws its data sets as lines (with optional circles and values) between a bottom or top x axis
 * and a left and right y axis, each with dashed grid lines and formatted labels. A tap highlights
 * the nearest point and shows the marker there.
 */
public class LineChart extends View {
    /**
     * Every axis gets exactly this many evenly spaced labels, running from the exact minimum to
     * the exact maximum of the data. MPAndroidChart rounds its labels to even values and by
     * default adds 10% of space above and below the y range, which this stub does not.
     */
    private static final int LABEL_COUNT = 6;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private MarkerView marker;
    private String noDataText = "No chart data available.";
    private Highlight highlight;
    private float phaseX = 1f;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        legend.computeLegend(data);
    }

    public LineData getData() {
        return data;
    }

    /** Text drawn in the middle of the chart while it has no data. */
    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** Reveals the data from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void computeRanges() {
        float dxMin = Float.MAX_VALUE, dxMax = -Float.MAX_VALUE, dyMin = Float.MAX_VALUE, dyMax = -Float.MAX_VALUE;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    dxMin = Math.min(dxMin, e.getX());
                    dxMax = Math.max(dxMax, e.getX());
                    dyMin = Math.min(dyMin, e.getY());
                    dyMax = Math.max(dyMax, e.getY());
                }
            }
        }
        if (dxMin > dxMax) {
            dxMin = 0f;
            dxMax = 1f;
            dyMin = 0f;
            dyMax = 1f;
        }
        xMin = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : dxMin;
        xMax = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : dxMax;
        // Both y axes share the left axis range here, so a minimum or maximum set on the right
        // axis is ignored. In MPAndroidChart each y axis keeps its own range.
        yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : dyMin;
        yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : dyMax;
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    private float mapX(RectF c, float x) {
        return c.left + (x - xMin) / (xMax - xMin) * c.width();
    }

    private float mapY(RectF c, float y) {
        return c.bottom - (y - yMin) / (yMax - yMin) * c.height();
    }

    private void textPaint(AxisBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(component.getTextSize() * density);
        paint.setColor(component.getTextColor());
    }

    private String yLabel(AxisBase axis, int i) {
        float value = yMin + i * (yMax - yMin) / (LABEL_COUNT - 1);
        return axis.getValueFormatter().getFormattedValue(value, axis);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(null);
            paint.setPathEffect(null);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        computeRanges();
        float pad = 10f * density;

        // Content area: inside the y labels, the x labels and the legend.
        float leftLabels = 0f, rightLabels = 0f;
        for (int i = 0; i < LABEL_COUNT; i++) {
            textPaint(axisLeft);
            leftLabels = Math.max(leftLabels, paint.measureText(yLabel(axisLeft, i)));
            textPaint(axisRight);
            rightLabels = Math.max(rightLabels, paint.measureText(yLabel(axisRight, i)));
        }
        textPaint(xAxis);
        float xLabelHeight = paint.getTextSize() + pad;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        boolean showLegend = legend.isEnabled() && legend.getLabels().length > 0;
        float legendHeight = showLegend ? legend.getTextSize() * density + pad : 0f;
        float left = pad + (axisLeft.isEnabled() ? leftLabels + pad : 0f);
        float right = getWidth() - pad - (axisRight.isEnabled() ? rightLabels + pad : 0f);
        float top = pad + (xAxis.isEnabled() && !xBottom ? xLabelHeight : 0f);
        float bottom = getHeight() - pad - legendHeight - (xAxis.isEnabled() && xBottom ? xLabelHeight : 0f);
        viewPortHandler.setContentRect(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        RectF c = viewPortHandler.getContentRect();

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(c, paint);
        }

        // Grid lines and labels.
        for (int i = 0; i < LABEL_COUNT; i++) {
            float xValue = xMin + i * (xMax - xMin) / (LABEL_COUNT - 1);
            float px = mapX(c, xValue);
            float py = c.bottom - i * c.height() / (LABEL_COUNT - 1);
            if (xAxis.isEnabled()) {
                gridPaint(xAxis);
                canvas.drawLine(px, c.top, px, c.bottom, paint);
                textPaint(xAxis);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(xValue, xAxis), px,
                        xBottom ? c.bottom + xLabelHeight - pad / 2 : c.top - pad / 2, paint);
            }
            if (axisLeft.isEnabled()) {
                gridPaint(axisLeft);
                canvas.drawLine(c.left, py, c.right, py, paint);
                textPaint(axisLeft);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(yLabel(axisLeft, i), c.left - pad, py + paint.getTextSize() / 3, paint);
            }
            // Unlike MPAndroidChart, the right axis draws its labels but no grid lines.
            if (axisRight.isEnabled()) {
                textPaint(axisRight);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(yLabel(axisRight, i), c.right + pad, py + paint.getTextSize() / 3, paint);
            }
        }

        // Axis lines.
        if (xAxis.isEnabled()) {
            linePaint(xAxis);
            float y = xBottom ? c.bottom : c.top;
            canvas.drawLine(c.left, y, c.right, y, paint);
        }
        if (axisLeft.isEnabled()) {
            linePaint(axisLeft);
            canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
        }
        if (axisRight.isEnabled()) {
            linePaint(axisRight);
            canvas.drawLine(c.right, c.top, c.right, c.bottom, paint);
        }

        if (data != null) {
            int saveId = canvas.save();
            canvas.clipRect(c);
            for (int s = 0; s < data.getDataSets().size(); s++) {
                drawDataSet(canvas, c, data.getDataSets().get(s), s);
            }
            canvas.restoreToCount(saveId);
        }

        if (description.isEnabled() && description.getText() != null && description.getText().length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(description.getTypeface());
            paint.setTextSize(description.getTextSize() * density);
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            float x = description.hasCustomPosition() ? description.getX() : getWidth() - pad;
            float y = description.hasCustomPosition() ? description.getY() : getHeight() - pad;
            canvas.drawText(description.getText(), x, y, paint);
        }

        if (showLegend) {
            paint.setTypeface(legend.getTypeface());
            paint.setTextSize(legend.getTextSize() * density);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = pad;
            float y = getHeight() - pad;
            float square = paint.getTextSize();
            for (int i = 0; i < legend.getLabels().length; i++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(legend.getColors()[i]);
                canvas.drawRect(x, y - square, x + square, y, paint);
                x += square + pad / 2;
                paint.setColor(legend.getTextColor());
                String label = legend.getLabels()[i] == null ? "" : legend.getLabels()[i];
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label) + pad;
            }
        }

        if (highlight != null && data != null && highlight.getDataSetIndex() < data.getDataSets().size()) {
            ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
            float px = mapX(c, highlight.getX());
            float py = mapY(c, highlight.getY());
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setColor(Color.rgb(255, 187, 115));
            paint.setStrokeWidth(set.getHighlightLineWidth() * density);
            canvas.drawLine(px, c.top, px, c.bottom, paint);
            canvas.drawLine(c.left, py, c.right, py, paint);
            if (marker != null) {
                marker.refreshContent(new Entry(highlight.getX(), highlight.getY()), highlight);
                marker.draw(canvas, px, py);
            }
        }
    }

    private void gridPaint(AxisBase axis) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getGridColor());
        paint.setStrokeWidth(density);
        paint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void linePaint(AxisBase axis) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(axis.getAxisLineColor());
        paint.setStrokeWidth(axis.getAxisLineWidth() * density);
    }

    private void drawDataSet(Canvas canvas, RectF c, ILineDataSet set, int index) {
        int count = (int) Math.ceil(set.getEntryCount() * phaseX);
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(mapX(c, e.getX()), mapY(c, e.getY()));
            } else {
                path.lineTo(mapX(c, e.getX()), mapY(c, e.getY()));
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);

        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = mapX(c, e.getX());
            float py = mapY(c, e.getY());
            paint.setStyle(Paint.Style.FILL);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, set.getCircleRadius() * density, paint);
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(px, py, set.getCircleHoleRadius() * density, paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(set.getValueTextSize() * density);
                paint.setTextAlign(Paint.Align.CENTER);
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler);
                float lift = (set.isDrawCirclesEnabled() ? set.getCircleRadius() : 0f) * density + 4f * density;
                canvas.drawText(text, px, py - lift, paint);
            }
        }
    }

    /** A tap highlights the point nearest to it along x (of any data set); the marker is drawn there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifting finger is handled, so there is no dragging or pinch zoom, both of which
        // MPAndroidChart enables by default. Tapping the highlighted point again keeps it
        // highlighted, where MPAndroidChart clears the highlight.
        if (event.getAction() == MotionEvent.ACTION_UP && data != null) {
            RectF c = viewPortHandler.getContentRect();
            Highlight nearest = null;
            float best = Float.MAX_VALUE;
            for (int s = 0; s < data.getDataSets().size(); s++) {
                ILineDataSet set = data.getDataSets().get(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float distance = Math.abs(mapX(c, e.getX()) - event.getX()) + Math.abs(mapY(c, e.getY()) - event.getY()) / 4f;
                    if (distance < best) {
                        best = distance;
                        nearest = new Highlight(e.getX(), e.getY(), s);
                    }
                }
            }
            highlight = nearest;
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
