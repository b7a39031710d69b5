// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A labelled list of entries (kept in ascending x) with its colours, axis side,
// drawing switches and the x/y bounds of its entries.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private static final int DEFAULT_COLOR = Color.rgb(140, 234, 255);

    protected List<T> mValues;
    private String label;
    private List<Integer> colors = new ArrayList<>();
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private boolean highlightEnabled = true;
    private boolean visible = true;

    protected float mXMin;
    protected float mXMax;
    protected float mYMin;
    protected float mYMax;

    public DataSet(List<T> values, String label) {
        this.mValues = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(DEFAULT_COLOR);
        calcMinMax();
    }

    /** A new set of the same kind holding the same entries (a new list) and settings. */
    public abstract DataSet<T> copy();

    protected void copySettings(DataSet<T> to) {
        to.colors = new ArrayList<>(colors);
        to.axisDependency = axisDependency;
        to.drawValues = drawValues;
        to.drawIcons = drawIcons;
        to.highlightEnabled = highlightEnabled;
        to.visible = visible;
    }

    // ---- entries ----

    public List<T> getValues() { return mValues; }

    public void setValues(List<T> values) {
        mValues = values;
        notifyDataSetChanged();
    }

    public int getEntryCount() { return mValues.size(); }

    public T getEntryForIndex(int index) { return mValues.get(index); }

    /** Index of the entry at e's x (the entry closest to it), -1 when the set is empty. */
    public int getEntryIndex(T e) {
        // This stub looks the entry up by its x, so any entry at that x is found. The library's
        // getEntryIndex returns the list position of e itself and gives -1 when e is not in the
        // set.
        return closestIndex(e.getX(), Float.NaN);
    }

    /** Entry whose x is closest to xValue; among equal x, the one whose y is closest to closestToY. */
    public T getEntryForXValue(float xValue, float closestToY) {
        int i = closestIndex(xValue, closestToY);
        return i < 0 ? null : mValues.get(i);
    }

    /** Index of the entry whose x equals xIndex, or -1. */
    public int getIndexInEntries(int xIndex) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).getX() == xIndex) return i;
        }
        return -1;
    }

    private int closestIndex(float xValue, float closestToY) {
        int best = -1;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int i = 0; i < mValues.size(); i++) {
            T e = mValues.get(i);
            float dx = Math.abs(e.getX() - xValue);
            float dy = Float.isNaN(closestToY) ? 0f : Math.abs(e.getY() - closestToY);
            if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                best = i;
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }

    public boolean addEntry(T e) {
        if (e == null) return false;
        mValues.add(e);
        includeInBounds(e);
        return true;
    }

    public boolean removeEntry(T e) {
        boolean removed = e != null && mValues.remove(e);
        if (removed) calcMinMax();
        return removed;
    }

    public boolean removeEntryByXValue(float xValue) {
        return removeEntry(getEntryForXValue(xValue, Float.NaN));
    }

    public boolean removeLast() {
        if (mValues.isEmpty()) return false;
        mValues.remove(mValues.size() - 1);
        calcMinMax();
        return true;
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        calcMinMax();
    }

    // ---- bounds ----

    protected float lowOf(T e) { return e.getY(); }

    protected float highOf(T e) { return e.getY(); }

    private void includeInBounds(T e) {
        if (e.getX() < mXMin) mXMin = e.getX();
        if (e.getX() > mXMax) mXMax = e.getX();
        if (lowOf(e) < mYMin) mYMin = lowOf(e);
        if (highOf(e) > mYMax) mYMax = highOf(e);
    }

    /** Bounds over all entries; an empty set has min = Float.MAX_VALUE and max = -Float.MAX_VALUE. */
    public void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (T e : mValues) includeInBounds(e);
    }

    /**
     * y bounds of the entries from the last one at or before fromX to the first one at or after
     * toX (entries partly in view count); x bounds are kept.
     */
    public void calcMinMaxY(float fromX, float toX) {
        int from = 0;
        int to = mValues.size() - 1;
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).getX() <= fromX) from = i;
        }
        for (int i = mValues.size() - 1; i >= 0; i--) {
            if (mValues.get(i).getX() >= toX) to = i;
        }
        calcMinMaxY(from, to);
    }

    /** y bounds of the entries at indexes fromIndex..toIndex (a negative or too large end is the set's end). */
    public void calcMinMaxY(int fromIndex, int toIndex) {
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        if (mValues.isEmpty()) return;
        int from = Math.max(fromIndex, 0);
        int to = toIndex < 0 || toIndex >= mValues.size() ? mValues.size() - 1 : toIndex;
        for (int i = from; i <= to; i++) {
            T e = mValues.get(i);
            if (lowOf(e) < mYMin) mYMin = lowOf(e);
            if (highOf(e) > mYMax) mYMax = highOf(e);
        }
    }

    public float getXMin() { return mXMin; }

    public float getXMax() { return mXMax; }

    public float getYMin() { return mYMin; }

    public float getYMax() { return mYMax; }

    // ---- settings ----

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    /**
     * With an empty colour list (after resetColors) this stub falls back to the default colour.
     * The library reads the first list element, so it throws on an empty list.
     */
    public int getColor() { return colors.isEmpty() ? DEFAULT_COLOR : colors.get(0); }

    public int getColor(int index) {
        return colors.isEmpty() ? DEFAULT_COLOR : colors.get(Math.abs(index) % colors.size());
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        // The list is copied here. The library keeps the caller's list, so later changes to that
        // list would reach the library's data set but not this one.
        this.colors = new ArrayList<>(colors);
    }

    public void resetColors() {
        colors = new ArrayList<>();
    }

    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { this.axisDependency = dependency; }

    public boolean isDrawValuesEnabled() { return drawValues; }

    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    public boolean isDrawIconsEnabled() { return drawIcons; }

    public void setDrawIcons(boolean enabled) { this.drawIcons = enabled; }

    public boolean isHighlightEnabled() { return highlightEnabled; }

    public void setHighlightEnabled(boolean enabled) { this.highlightEnabled = enabled; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
