// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A line through its entries, optionally with circles at the points and a fill down to
// the line its fill formatter gives.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IFillFormatter;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet extends LineRadarDataSet<Entry> {
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private IFillFormatter fillFormatter;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    @Override
    public DataSet<Entry> copy() {
        LineDataSet copy = new LineDataSet(new ArrayList<>(mValues), getLabel());
        copySettings(copy);
        copy.drawCircles = drawCircles;
        copy.drawCircleHole = drawCircleHole;
        copy.fillFormatter = fillFormatter;
        return copy;
    }

    public boolean isDrawCirclesEnabled() { return drawCircles; }

    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }

    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }

    public void setDrawCircleHole(boolean enabled) { this.drawCircleHole = enabled; }

    /** Null means the chart's default fill line (zero when it is in range, else the nearer axis end). */
    public IFillFormatter getFillFormatter() { return fillFormatter; }

    /**
     * A null formatter stays null here. The library's LineDataSet starts with a
     * DefaultFillFormatter and falls back to one when given null, so its getter never returns
     * null.
     */
    public void setFillFormatter(IFillFormatter formatter) { this.fillFormatter = formatter; }
}
