// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. Candles: a shadow from low to high and a body from open to close, coloured and
// styled by whether the candle rose or fell; its y bounds are the lows and highs.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class CandleDataSet extends LineScatterCandleRadarDataSet<CandleEntry> {
    private float barSpace = 0.1f;
    private int shadowColor = Color.DKGRAY;
    private float shadowWidth = 3f;
    private int increasingColor = Color.GREEN;
    private int decreasingColor = Color.RED;
    private Paint.Style increasingPaintStyle = Paint.Style.STROKE;
    private Paint.Style decreasingPaintStyle = Paint.Style.FILL;

    public CandleDataSet(List<CandleEntry> values, String label) {
        super(values, label);
    }

    @Override
    protected float lowOf(CandleEntry e) { return e.getLow(); }

    @Override
    protected float highOf(CandleEntry e) { return e.getHigh(); }

    @Override
    public DataSet<CandleEntry> copy() {
        CandleDataSet copy = new CandleDataSet(new ArrayList<>(mValues), getLabel());
        copySettings(copy);
        copy.barSpace = barSpace;
        copy.shadowColor = shadowColor;
        copy.shadowWidth = shadowWidth;
        copy.increasingColor = increasingColor;
        copy.decreasingColor = decreasingColor;
        copy.increasingPaintStyle = increasingPaintStyle;
        copy.decreasingPaintStyle = decreasingPaintStyle;
        return copy;
    }

    /** Space left free on each side of a body, in x units (0..0.45). */
    public float getBarSpace() { return barSpace; }

    public void setBarSpace(float space) {
        this.barSpace = Math.max(0f, Math.min(space, 0.45f));
    }

    public int getShadowColor() { return shadowColor; }

    public void setShadowColor(int color) { this.shadowColor = color; }

    /** In dp. */
    public float getShadowWidth() { return shadowWidth; }

    /**
     * Kept in dp as given in this stub, whereas MPAndroidChart converts the width to pixels when
     * it is set.
     */
    public void setShadowWidth(float width) { this.shadowWidth = width; }

    public int getIncreasingColor() { return increasingColor; }

    public void setIncreasingColor(int color) { this.increasingColor = color; }

    public int getDecreasingColor() { return decreasingColor; }

    public void setDecreasingColor(int color) { this.decreasingColor = color; }

    public Paint.Style getIncreasingPaintStyle() { return increasingPaintStyle; }

    public void setIncreasingPaintStyle(Paint.Style style) { this.increasingPaintStyle = style; }

    public Paint.Style getDecreasingPaintStyle() { return decreasingPaintStyle; }

    public void setDecreasingPaintStyle(Paint.Style style) { this.decreasingPaintStyle = style; }
}
