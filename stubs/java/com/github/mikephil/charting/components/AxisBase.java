// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. An axis: its range (fixed by the caller or taken from the data), the values where
// labels and grid lines go (mEntries), the label formatter and the drawing switches.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    /** Values of the labels computed last (by computeAxisValues). */
    public float[] mEntries = new float[0];
    /** Distance between two label values computed last. */
    public float mInterval;

    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;

    private IAxisValueFormatter valueFormatter;
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean drawGridLinesBehindData = true;
    private boolean centerAxisLabels = false;
    private int labelCount = 6;
    private boolean forceLabels = false;

    /** Fixes the low end of the axis. */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    /** Fixes the high end of the axis. */
    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinimum() { mCustomAxisMin = false; }

    public void resetAxisMaximum() { mCustomAxisMax = false; }

    public float getAxisMinimum() { return mAxisMinimum; }

    public float getAxisMaximum() { return mAxisMaximum; }

    public float getAxisRange() { return Math.abs(mAxisMaximum - mAxisMinimum); }

    /** Sets the range from the data's bounds where the caller has not fixed an end. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (min == max) {
            min -= 1f;
            max += 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    /**
     * Label values for the shown range min..max: labelCount values from min to max when forced,
     * else round steps (1, 2 or 5 times a power of ten) inside the range; centred labels sit half a
     * step further, between the grid lines.
     */
    public void computeAxisValues(float min, float max) {
        // In this stub the axis computes mEntries itself. In MPAndroidChart the axis renderer does
        // it, and its unforced step is the raw step rounded to one significant digit, raised to 10
        // only above 5, so steps such as 3 can occur there but never from this 1/2/5 choice.
        double range = Math.abs(max - min);
        int count = Math.max(labelCount, 2);
        if (range <= 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            mEntries = new float[0];
            mInterval = 0f;
            return;
        }
        double[] values;
        double interval;
        if (forceLabels) {
            interval = range / (count - 1);
            values = new double[count];
            for (int i = 0; i < count; i++) values[i] = min + i * interval;
        } else {
            double raw = range / count;
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double normalized = raw / magnitude;
            interval = (normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1) * magnitude;
            double first = Math.ceil(min / interval) * interval;
            int n = 0;
            for (double v = first; v <= max + interval * 1e-6; v += interval) n++;
            values = new double[n];
            for (int i = 0; i < n; i++) values[i] = first + i * interval;
        }
        if (centerAxisLabels && values.length > 1) {
            double[] centered = new double[values.length - 1];
            for (int i = 0; i < centered.length; i++) centered[i] = values[i] + interval / 2;
            values = centered;
        }
        mEntries = new float[values.length];
        for (int i = 0; i < values.length; i++) mEntries[i] = (float) values[i];
        mInterval = (float) interval;
    }

    /** The label text for a value: the caller's formatter, else the plain number. */
    public String getFormattedLabel(float value) {
        // Takes the value itself in this stub, while MPAndroidChart's getFormattedLabel takes an
        // index into mEntries and returns an empty string when that index is out of range.
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value, this);
        int decimals = mInterval == 0f || mInterval >= 1f ? 0
                : (int) Math.ceil(-Math.log10(mInterval));
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }

    /**
     * Gives null in this stub until a formatter is set, whereas MPAndroidChart's getter creates
     * and returns a default number formatter instead.
     */
    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(IAxisValueFormatter formatter) { this.valueFormatter = formatter; }

    public int getGridColor() { return gridColor; }

    public void setGridColor(int color) { this.gridColor = color; }

    public int getAxisLineColor() { return axisLineColor; }

    public void setAxisLineColor(int color) { this.axisLineColor = color; }

    /** In dp. */
    public float getAxisLineWidth() { return axisLineWidth; }

    public void setAxisLineWidth(float width) { this.axisLineWidth = width; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }

    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }

    public boolean isDrawGridLinesBehindDataEnabled() { return drawGridLinesBehindData; }

    public void setDrawGridLinesBehindData(boolean enabled) { this.drawGridLinesBehindData = enabled; }

    public boolean isCenterAxisLabelsEnabled() { return centerAxisLabels; }

    public void setCenterAxisLabels(boolean enabled) { this.centerAxisLabels = enabled; }

    public int getLabelCount() { return labelCount; }

    /** 2..25 labels. */
    public void setLabelCount(int count) {
        this.labelCount = Math.max(2, Math.min(count, 25));
        this.forceLabels = false;
    }

    /** With force, exactly count labels spread evenly from the low to the high end. */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        this.forceLabels = force;
    }

    public boolean isForceLabelsEnabled() { return forceLabels; }
}
