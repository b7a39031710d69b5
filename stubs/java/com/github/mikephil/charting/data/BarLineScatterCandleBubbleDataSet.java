// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A data set drawn on x/y axes, with the colour of its highlight.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class BarLineScatterCandleBubbleDataSet<T extends Entry> extends DataSet<T> {
    private int highLightColor = Color.rgb(255, 187, 115);

    public BarLineScatterCandleBubbleDataSet(List<T> values, String label) {
        super(values, label);
    }

    protected void copySettings(BarLineScatterCandleBubbleDataSet<T> to) {
        super.copySettings(to);
        to.highLightColor = highLightColor;
    }

    public int getHighLightColor() { return highLightColor; }

    public void setHighLightColor(int color) { this.highLightColor = color; }
}
