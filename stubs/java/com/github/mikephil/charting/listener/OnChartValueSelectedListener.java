// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. Told when a tap selects a point of the chart or clears the selection.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
