// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. Line, bar and candle data drawn in one chart; its data sets are theirs, in the order
// line, bar, candle.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private LineData lineData;
    private BarData barData;
    private CandleData candleData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        lineData = data;
        notifyDataChanged();
    }

    public void setData(BarData data) {
        barData = data;
        notifyDataChanged();
    }

    public void setData(CandleData data) {
        candleData = data;
        notifyDataChanged();
    }

    public LineData getLineData() { return lineData; }

    public BarData getBarData() { return barData; }

    public CandleData getCandleData() { return candleData; }

    /**
     * Only line, bar and candle parts are held here; the library's CombinedData also takes scatter
     * and bubble data and lists them in getAllData.
     */
    public List<ChartData<?>> getAllData() {
        List<ChartData<?>> all = new ArrayList<>();
        if (lineData != null) all.add(lineData);
        if (barData != null) all.add(barData);
        if (candleData != null) all.add(candleData);
        return all;
    }

    @Override
    public void notifyDataChanged() {
        for (ChartData<?> data : getAllData()) data.notifyDataChanged();
        calcMinMax();
    }

    /** Collects the data sets of the parts again, then their bounds. */
    @Override
    public void calcMinMax() {
        if (mDataSets == null) mDataSets = new ArrayList<>();
        mDataSets.clear();
        for (ChartData<?> data : getAllData()) mDataSets.addAll(data.getDataSets());
        super.calcMinMax();
    }

    /** Removes the data set from the part holding it. */
    @Override
    public boolean removeDataSet(DataSet<? extends Entry> dataSet) {
        boolean removed = false;
        if (lineData != null && dataSet instanceof LineDataSet) removed = lineData.removeDataSet((LineDataSet) dataSet);
        if (!removed && barData != null && dataSet instanceof BarDataSet) removed = barData.removeDataSet((BarDataSet) dataSet);
        if (!removed && candleData != null && dataSet instanceof CandleDataSet) removed = candleData.removeDataSet((CandleDataSet) dataSet);
        if (removed) calcMinMax();
        return removed;
    }
}
