/*
 * Draws a vertical colour scale with three parts: a multi-stop gradient bar on the left part of
 * the view, tick marks labelled "80", "40" and "4" at the top, middle and bottom, and one
 * white-ringed dot per entry of colorPoints. The constructor fixes the size, the points and the
 * bar colours. onDraw sets up the paints, then paints the bar, ticks, labels and dots in that
 * order, so the dots lie over the bar.
 */
package app.analysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.ArrayList;

public class ColorScaleView extends View {

    private Shader gradientShader;
    private GradientDrawable background;
    private Canvas canvas;
    /**
     * Each entry is {height above the bottom edge in pixels, colour as int}, and the list is read
     * again on every draw.
     */
    private ArrayList<float[]> colorPoints;
    //to keep the scale factor into account
    private float width, height, scale=2;
    private Paint strokePaint, textPaint, fillPaint, ringPaint;
    private int lineColor = Color.BLACK;
    private float lineWidth = 1;
    private int dotRadius = 10;

    public ColorScaleView(Context context, int width, int height, ArrayList<float[]> colorPoints) {
        super(context);
        strokePaint = new Paint();
        textPaint = new Paint();
        fillPaint = new Paint();
        ringPaint = new Paint();
        this.width = width;
        this.height = height;
        this.colorPoints = colorPoints;
        gradientShader = new LinearGradient(0, 0, 0, this.height, Color.WHITE, Color.BLACK, Shader.TileMode.MIRROR);

        // With BOTTOM_TOP orientation the first stop is painted at the bottom edge and the last at
        // the top.
        int[] colors = {
                Color.parseColor("#F3F993"),
                Color.parseColor("#F5F75C"),
                Color.parseColor("#F6F513"),
                Color.parseColor("#EAE615"),
                Color.parseColor("#E0D01B"),
                Color.parseColor("#D5BC26"),
                Color.parseColor("#CDAA37"),
                Color.parseColor("#C1963C"),
                Color.parseColor("#BE8C3A"),
                Color.parseColor("#BE823A"),
                Color.parseColor("#C17A37"),
                Color.parseColor("#BF7138"),
                Color.parseColor("#BC6733"),
                Color.parseColor("#B26033"),
                Color.parseColor("#A85839"),
                Color.parseColor("#985336"),
                Color.parseColor("#8D4C32"),
                Color.parseColor("#7C452D"),
                Color.parseColor("#6B3A1E"),
                Color.parseColor("#5D341A"),
                Color.parseColor("#4E2A0C"),
                Color.parseColor("#4A2727"),
                Color.parseColor("#361F1B"),
                Color.parseColor("#261716"),
                Color.parseColor("#231716"),
                Color.parseColor("#19100F"),
                Color.parseColor("#16100F"),
                Color.parseColor("#120D0C"),
                Color.parseColor("#100B0A"),
                Color.parseColor("#050B0A")
        };

        background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }



    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;
        canvas.save();

        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(lineColor);
        textPaint.setStrokeWidth(lineWidth);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeCap(Paint.Cap.BUTT);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The bar spans x from 0 to width/scale, so a 100-pixel width with scale 2 gives a
        // 50-pixel bar and leaves the right half for ticks and labels.
        Rect backgroundBounds = new Rect(0,0,(int) (width / scale), (int) height);
        background.setBounds(backgroundBounds);
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        background.draw(canvas);

        // Draw guide lines:
        canvas.drawLine(width/scale,0,width/scale+10,0,strokePaint);            //80
        // Ticks run from the bar's right edge 10 pixels into the free half, and the bottom one
        // sits at height - 1 so it stays on the last pixel row.
        canvas.drawLine(width/scale,height - (float)(height*0.5),width/scale + 10,height - (float)(height*0.5), strokePaint); //40
        canvas.drawLine(width/scale,height - 1,width/scale + 10, height - 1, strokePaint);  //4

        // Draw text:
        textPaint.setTextSize(14.0f);
        // Right alignment makes every label end 30 pixels before the right edge. The 40 label sits
        // 4 pixels below its tick, and the 80 baseline at 12 fits 14-pixel text under the top.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("4", width - 30, height - 5, textPaint); //4
        canvas.drawText("40", width - 30, (height - (float)(height*0.5)) + 4, textPaint); //40
        canvas.drawText("80", width - 30, 12, textPaint); //80

        for(float[] point: colorPoints) {

            // Points less than 4 pixels above the bottom are not drawn.
            if (Float.compare(point[0], 4) >= 0) {
                fillPaint.setAntiAlias(true);
                fillPaint.setColor((int) point[1]);
                // Centre x is the bar middle + dotRadius/2 - 4, which is 25 + 5 - 4 = 26 for width
                // 100. Centre y is height - point[0] + 5, so {50, c} in a 200-high view lands at
                // y=155.
                canvas.drawCircle((width / scale / 2.0F) + (dotRadius / 2.0F) - 4.0F, height - point[0] + (dotRadius / 2.0F), dotRadius, fillPaint);
                ringPaint.setAntiAlias(true);
                ringPaint.setStrokeWidth(1.0F);
                ringPaint.setColor(Color.WHITE);
                ringPaint.setStyle(Paint.Style.STROKE);
                // Strokes the same circle in white at 1 pixel, ringing the filled dot.
                canvas.drawCircle((width / scale / 2.0F) + (dotRadius / 2.0F) - 4.0F, (height - point[0]) + (dotRadius / 2.0F), dotRadius, ringPaint);
            }
        }
        canvas.restore();

    }


}
