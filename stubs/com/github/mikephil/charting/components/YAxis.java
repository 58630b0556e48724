// Stand-in for MPAndroidChart (v3.0.x API), written for this project: only what the app calls.
package com.github.mikephil.charting.components;

/** A vertical axis (the chart has one on the left and one on the right). */
public class YAxis extends AxisBase {
}
