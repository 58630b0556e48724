/*
 * Holds the result of analysing one image: up to four bitmaps, the mean, min and max of R, G and
 * B, a concentration, and a centroid with a box width. The constructor and setData read a flat
 * float array, and getData writes one. In that array the mean is at indices 0–2, min at 3–5 and
 * max at 6–8, then centroid x, centroid y and box width at 9–11. The Parcel methods carry only the
 * numeric fields, so an instance rebuilt from a Parcel has null bitmaps and isLed false.
 */
package com.calrerio.braneno.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import app.model.AnalysisOutputData;

import java.util.ArrayList;

public class AnalysisImageData implements AnalysisOutputData, Parcelable {


    public AnalysisImageData() {

    }


    public AnalysisImageData(ArrayList<Bitmap> stage_cuvette, float[] data, boolean _isLed) {
        // list layout: original image, then the R | G | B channel images

        if (stage_cuvette != null) {
            // Any list size other than 1 or 4 leaves every bitmap null.
            if (stage_cuvette.size() == 1) {
                this.originalBmp = stage_cuvette.get(0);
            } else if (stage_cuvette.size() == 4) {
                this.originalBmp = stage_cuvette.get(0);
                this.RChannelBmp = stage_cuvette.get(1);
                this.GChannelBmp = stage_cuvette.get(2);
                this.BChannelBmp = stage_cuvette.get(3);
            }
        }

        if (data != null) {
            // Only a 12-value array is taken here, although setData also accepts 9. With any other
            // length the stats stay zero, the centroid stays 0 and the box width stays 1.
            if (data.length == 12)
                this.setData(data);
        }

        this.isLed = _isLed;
    }

    private Bitmap originalBmp;
    private Bitmap RChannelBmp;
    private Bitmap GChannelBmp;
    private Bitmap BChannelBmp;

    private boolean isLed = false;

    /**
     * Each array starts as three zeros. setMean, setMin and setMax replace the array itself, so a
     * shorter array later makes toString and setData throw. Any length other than 3 makes getData
     * return null.
     */
    private float[] mean = new float[3];
    private float[] min = new float[3];
    private float[] max = new float[3];

    private double concentration = 0;

    private float centroid_x = 0;
    private float centroid_y = 0;
    private float bBoxWidth= 1;

    public Bitmap getOriginalBmp() {
        return originalBmp;
    }

    public Bitmap getRChannelBmp() {
        return RChannelBmp;
    }

    public Bitmap getGChannelBmp() {
        return GChannelBmp;
    }

    public Bitmap getBChannelBmp() {
        return BChannelBmp;
    }

    /**
     * These getters return the stored arrays, so writing through them changes this object.
     */
    public float[] getMean() {
        return mean;
    }

    public float[] getMin() {
        return min;
    }

    public float[] getMax() {
        return max;
    }

    public double getConcentration() {
        return concentration;
    }

    // Returns mean, min and max (R, G, B each), then centroid x, centroid y and box width
    public float[] getData() {

        float[] buffer = new float[12];

        // If any array is not exactly three long, the result is null rather than a partial buffer;
        // concentration is never part of the buffer.
        if (mean.length == 3 && min.length == 3 && max.length == 3) {
            System.arraycopy(mean, 0, buffer, 0, 3);
            System.arraycopy(min, 0, buffer, 3, 3);
            System.arraycopy(max, 0, buffer, 6, 3);

            buffer[9] = centroid_x;
            buffer[10] = centroid_y;
            buffer[11] = bBoxWidth;
        } else
            buffer = null;

        return buffer;
    }

    public void setOriginalBmp(Bitmap originalBmp) {
        this.originalBmp = originalBmp;
    }

    public void setRChannelBmp(Bitmap RChannelBmp) {
        this.RChannelBmp = RChannelBmp;
    }

    public void setGChannelBmp(Bitmap GChannelBmp) {
        this.GChannelBmp = GChannelBmp;
    }

    public void setBChannelBmp(Bitmap BChannelBmp) {
        this.BChannelBmp = BChannelBmp;
    }

    public void setMean(float[] mean) {
        this.mean = mean;
    }

    public void setMin(float[] min) {
        this.min = min;
    }

    public void setMax(float[] max) {
        this.max = max;
    }

    public void setConcentration(double concentration) {
        this.concentration = concentration;
    }

    /**
     * Copies values into the existing arrays, so later changes to the input do not reach this
     * object. A 9-value array such as {10,20,30, 1,2,3, 50,60,70} gives mean {10,20,30}, min
     * {1,2,3} and max {50,60,70}, and leaves centroid and box width unchanged. Any other length is
     * ignored.
     */
    public void setData(float[] data) {
        if (data.length == 9) {
            System.arraycopy(data, 0, mean, 0, 3);
            System.arraycopy(data, 3, min, 0, 3);
            System.arraycopy(data, 6, max, 0, 3);
        } else if (data.length == 12) {
            System.arraycopy(data, 0, mean, 0, 3);
            System.arraycopy(data, 3, min, 0, 3);
            System.arraycopy(data, 6, max, 0, 3);

            centroid_x = data[9];
            centroid_y = data[10];
            bBoxWidth = data[11];
        }
    }

    @Override
    public String toString(){
        // Only mean, min and max appear here; concentration, centroid and box width are left out.
        String myText ="R-> "+ String.valueOf(this.mean[0])+ " G-> "+ String.valueOf(this.mean[1])+ " B-> "+ String.valueOf(this.mean[2])+" min: R-> "+ String.valueOf(this.min[0])+" G-> "+ String.valueOf(this.min[1])+" B-> "+ String.valueOf(this.min[2])+" max: R-> "+ String.valueOf(this.max[0])+" G-> "+ String.valueOf(this.max[1])+" B-> "+ String.valueOf(this.max[2]);

        return myText;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every later field.
     */
    public static final Parcelable.Creator<AnalysisImageData> CREATOR = new Parcelable.Creator<AnalysisImageData>() {
        @Override
        public AnalysisImageData createFromParcel(Parcel in) {
            AnalysisImageData data = new AnalysisImageData();
            // createFloatArray restores whatever length was written, so the three-element layout
            // holds only if the arrays had three elements when written.
            data.mean = in.createFloatArray();
            data.min = in.createFloatArray();
            data.max = in.createFloatArray();
            data.concentration = in.readDouble();
            data.centroid_x = in.readFloat();
            data.centroid_y = in.readFloat();
            data.bBoxWidth = in.readFloat();
            return data;
        }

        @Override
        public AnalysisImageData[] newArray(int size) {
            return new AnalysisImageData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(mean);
        dest.writeFloatArray(min);
        dest.writeFloatArray(max);
        dest.writeDouble(concentration);
        dest.writeFloat(centroid_x);
        dest.writeFloat(centroid_y);
        dest.writeFloat(bBoxWidth);
    }
}
