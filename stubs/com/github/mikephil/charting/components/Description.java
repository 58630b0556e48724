// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.components;

/** A text drawn on the chart, right-aligned at its position (the bottom right corner unless set). */
public class Description extends ComponentBase {
    private String text = "";
    private boolean customPosition;
    private float x;
    private float y;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPosition(float x, float y) {
        customPosition = true;
        this.x = x;
        this.y = y;
    }

    public boolean hasCustomPosition() {
        return customPosition;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
