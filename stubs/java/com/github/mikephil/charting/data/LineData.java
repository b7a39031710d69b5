// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. The line data sets of a chart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData() {
        super();
    }

    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
