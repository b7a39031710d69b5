// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A line data set whose area below the line may be filled with a colour or drawable.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class LineRadarDataSet<T extends Entry> extends LineScatterCandleRadarDataSet<T> {
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private Drawable fillDrawable;
    private boolean drawFilled = false;

    public LineRadarDataSet(List<T> values, String label) {
        super(values, label);
    }

    protected void copySettings(LineRadarDataSet<T> to) {
        super.copySettings(to);
        to.fillColor = fillColor;
        to.fillAlpha = fillAlpha;
        to.fillDrawable = fillDrawable;
        to.drawFilled = drawFilled;
    }

    public int getFillColor() { return fillColor; }

    /** A plain fill colour replaces a fill drawable. */
    public void setFillColor(int color) {
        this.fillColor = color;
        this.fillDrawable = null;
    }

    public int getFillAlpha() { return fillAlpha; }

    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }

    public Drawable getFillDrawable() { return fillDrawable; }

    public void setFillDrawable(Drawable drawable) { this.fillDrawable = drawable; }

    public boolean isDrawFilledEnabled() { return drawFilled; }

    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
}
