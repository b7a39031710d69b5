// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A selected point: its values, its place in chart pixels and the index of its data
// set in the chart's data.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;

public class Highlight {
    private final float x;
    private final float y;
    private final float xPx;
    private final float yPx;
    private final int dataSetIndex;
    private final YAxis.AxisDependency axis;

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, YAxis.AxisDependency axis) {
        this.x = x;
        this.y = y;
        this.xPx = xPx;
        this.yPx = yPx;
        this.dataSetIndex = dataSetIndex;
        this.axis = axis;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getXPx() { return xPx; }

    public float getYPx() { return yPx; }

    public int getDataSetIndex() { return dataSetIndex; }

    public YAxis.AxisDependency getAxis() { return axis; }

    /** Same point of the same data set. */
    public boolean equalTo(Highlight h) {
        // This stub also compares y and ignores stack and data indexes. The library's equalTo
        // compares x, data set index, data index and stack index, but not y.
        return h != null && h.dataSetIndex == dataSetIndex && h.x == x && h.y == y;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + x + ", y: " + y + ", dataSetIndex: " + dataSetIndex;
    }
}
