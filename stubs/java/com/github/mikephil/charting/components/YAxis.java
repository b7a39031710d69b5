// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A vertical axis on the left or right: where its labels go, the room kept above and
// below the data (in percent of the data range) and whether the top label is drawn.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private final AxisDependency dependency;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;
    private boolean drawTopYLabelEntry = true;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() { return dependency; }

    public YAxisLabelPosition getPosition() { return position; }

    public void setPosition(YAxisLabelPosition position) { this.position = position; }

    public float getSpaceTop() { return spaceTop; }

    public void setSpaceTop(float percent) { this.spaceTop = percent; }

    public float getSpaceBottom() { return spaceBottom; }

    public void setSpaceBottom(float percent) { this.spaceBottom = percent; }

    public boolean isDrawTopYLabelEntryEnabled() { return drawTopYLabelEntry; }

    public void setDrawTopYLabelEntry(boolean enabled) { this.drawTopYLabelEntry = enabled; }

    /** Starting at zero fixes the low end at 0; otherwise it follows the data again. */
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) setAxisMinimum(0f);
        else resetAxisMinimum();
    }

    /** Like the base, with spaceTop/spaceBottom percent of the data range added to the free ends. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            dataMin -= 1f;
            dataMax += 1f;
            range = 2f;
        }
        float min = mCustomAxisMin ? mAxisMinimum : dataMin - range / 100f * spaceBottom;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + range / 100f * spaceTop;
        super.calculate(min, max);
    }
}
