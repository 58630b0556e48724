/*
 * Draws a vertical lightness scale: a white-to-black gradient strip on the left part of the view,
 * tick marks labelled with L from 100 at the top to 0 at the bottom, and one colored, black-ringed
 * circle per sample. The size comes from the constructor rather than from layout measurement, and
 * every position in onDraw derives from those width and height fields and scaleDivisor. Each
 * sample is a float array whose first value is its distance in pixels above the bottom edge and
 * whose second is its color cast to an int.
 */
package app.analysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

/*
 * used to plot the gradient and axis of the chart
 */

public class ScaleChartView extends View {

    private float width;
    private float height;
    private ArrayList<float[]> points;
    /**
     * The strip takes width/scaleDivisor and the ticks start at that x; with 2 and width 200 the
     * strip spans x 0 to 100.
     */
    private float scaleDivisor = 2;

    private Shader gradient;

    private Paint axisPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint gradientPaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint ringPaint = new Paint();

    /**
     * Canvas of the current draw pass, set at the start of onDraw.
     */
    private Canvas canvas;

    private int color = Color.BLACK;
    private float strokeWidth = 1;
    /**
     * Circle radius in pixels; also shifts each circle's center by radius/2.
     */
    private int radius = 10;

    public ScaleChartView(Context context, int width, int height, ArrayList<float[]> points)
    {
        super(context);
        this.width = width; // width of the view
        this.height = height; // height of the view
        this.points = points; // chart samples: vertical position and color
        // White at y=0 fading to black at y=height, matching labels 100 at the top and 0 at the
        // bottom; MIRROR only affects drawing beyond that span.
        gradient = new LinearGradient(0,0,0,this.height, Color.WHITE, Color.BLACK, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        this.canvas = canvas;

        canvas.save();

        axisPaint.setColor(color);
        axisPaint.setStrokeWidth(strokeWidth);
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeCap(Paint.Cap.BUTT);
        axisPaint.setStyle(Paint.Style.STROKE);

        // used to paint the axis labels
        textPaint.setColor(color);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeCap(Paint.Cap.BUTT);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // set the paint for the vertical gradient
        gradientPaint.setStrokeWidth(this.width/scaleDivisor);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStrokeCap(Paint.Cap.BUTT);
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setShader(gradient);

        // draw the vertical gradient
        this.canvas.drawLine(this.width/scaleDivisor/2, 0, this.width/scaleDivisor/2, this.height, gradientPaint);

        // draw the axis lines
        this.canvas.drawLine(this.width/scaleDivisor, 0, this.width/scaleDivisor+10, 0, axisPaint);
        // Each tick is 10 px long from the strip's right edge at y = height*(1-L/100); the (1-0.9)
        // and 0.4 forms both give that, e.g. with height 500 the tick for L=10 is at y=450 and for
        // L=40 at y=300.
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*(1-0.9)), this.width/scaleDivisor+10, this.height-(float)(this.height*(1-0.9)), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*(1-0.8)), this.width/scaleDivisor+10, this.height-(float)(this.height*(1-0.8)), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*(1-0.7)), this.width/scaleDivisor+10, this.height-(float)(this.height*(1-0.7)), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*0.4), this.width/scaleDivisor+10, this.height-(float)(this.height*0.4), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*0.5), this.width/scaleDivisor+10, this.height-(float)(this.height*0.5), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*0.6), this.width/scaleDivisor+10, this.height-(float)(this.height*0.6), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*0.7), this.width/scaleDivisor+10, this.height-(float)(this.height*0.7), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*0.8), this.width/scaleDivisor+10, this.height-(float)(this.height*0.8), axisPaint);
        this.canvas.drawLine(this.width/scaleDivisor, this.height-(float)(this.height*0.9), this.width/scaleDivisor+10, this.height-(float)(this.height*0.9), axisPaint);
        // The bottom tick sits at height-1 so the one-pixel line stays inside the view.
        this.canvas.drawLine(this.width/scaleDivisor, this.height-1, this.width/scaleDivisor+10, this.height-1, axisPaint);

        // add the relative L values next to the axis [L ranges from 0-100]
        textPaint.setTextSize(14);
        // Labels are right-aligned to x=width-30, with baselines 4 px below each tick so the text
        // roughly centers on it.
        textPaint.setTextAlign(Align.RIGHT);
        this.canvas.drawText("0", this.width-30,  this.height-1,textPaint);
        this.canvas.drawText("10", this.width-30,  this.height-(float)(this.height*(1-0.9))+4,textPaint);
        this.canvas.drawText("20", this.width-30,  this.height-(float)(this.height*(1-0.8))+4,textPaint);
        this.canvas.drawText("30", this.width-30,  this.height-(float)(this.height*(1-0.7))+4,textPaint);
        this.canvas.drawText("40", this.width-30,  this.height-(float)(this.height*0.4)+4,textPaint);
        this.canvas.drawText("50", this.width-30,  this.height-(float)(this.height*0.5)+4,textPaint);
        this.canvas.drawText("60", this.width-30,  this.height-(float)(this.height*0.6)+4,textPaint);
        this.canvas.drawText("70", this.width-30,  this.height-(float)(this.height*0.7)+4,textPaint);
        this.canvas.drawText("80", this.width-30,  this.height-(float)(this.height*0.8)+4,textPaint);
        this.canvas.drawText("90", this.width-30,  this.height-(float)(this.height*0.9)+4,textPaint);
        // The top label uses baseline 12 instead of 0+4 so its glyphs are not cut off above the
        // view.
        this.canvas.drawText("100", this.width-30,  12,textPaint);

        // plot the samples
        for(float[] point : points)
        {
            fillPaint.setAntiAlias(true);
            fillPaint.setColor((int) point[1]); // the second element holds the sample color
            // With radius 10 the center x is width/scaleDivisor/2 + 1, just right of the strip's
            // middle, and y is height - point[0] + 5; e.g. height 500 and point[0] 250 give y=255.
            this.canvas.drawCircle(this.width/scaleDivisor/2+((float)radius/2)-4, this.height-point[0]+((float)radius/2), radius, fillPaint);
            ringPaint.setAntiAlias(true);
            ringPaint.setStrokeWidth(1);
            ringPaint.setColor(Color.BLACK);
            ringPaint.setStyle(Style.STROKE);
            // A one-pixel black ring is drawn over the fill to outline the same circle.
            this.canvas.drawCircle(this.width/scaleDivisor/2+((float)radius/2)-4, this.height-point[0]+((float)radius/2), radius, ringPaint);
        }
        canvas.restore();
    }
}
