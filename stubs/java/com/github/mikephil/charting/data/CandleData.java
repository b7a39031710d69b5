// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. The candle data sets of a chart.
package com.github.mikephil.charting.data;

public class CandleData extends ChartData<CandleDataSet> {
    public CandleData() {
        super();
    }

    public CandleData(CandleDataSet... dataSets) {
        super(dataSets);
    }
}
