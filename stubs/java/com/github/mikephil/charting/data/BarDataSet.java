// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. Bars from zero to each entry's y, bar i in getColor(i).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet extends BarLineScatterCandleBubbleDataSet<BarEntry> {
    private float barBorderWidth = 0f;

    public BarDataSet(List<BarEntry> values, String label) {
        // The highlight colour keeps the base's default here, whereas MPAndroidChart's bar data
        // set sets it to black in its constructor.
        super(values, label);
    }

    @Override
    public DataSet<BarEntry> copy() {
        BarDataSet copy = new BarDataSet(new ArrayList<>(mValues), getLabel());
        copySettings(copy);
        copy.barBorderWidth = barBorderWidth;
        return copy;
    }

    public float getBarBorderWidth() { return barBorderWidth; }

    public void setBarBorderWidth(float width) { this.barBorderWidth = width; }
}
