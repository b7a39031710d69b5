// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A bar: its height is the y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
