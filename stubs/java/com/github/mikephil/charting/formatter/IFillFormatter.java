// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. Gives the y value down (or up) to which a filled line data set is filled.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.LineDataSet;

public interface IFillFormatter {
    /**
     * The library's method takes an ILineDataSet and a LineDataProvider.
     */
    float getFillLinePosition(LineDataSet dataSet, BarLineChartBase<?> chart);
}
