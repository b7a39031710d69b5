// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A chart of line, bar and candle data, drawn part by part in its draw order; with
// bars or candles the x axis keeps half a bar of room at its free ends.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    public enum DrawOrder { BAR, BUBBLE, LINE, CANDLE, SCATTER }

    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawOrder[] getDrawOrder() { return drawOrder; }

    /** Parts missing from the order are not drawn. */
    public void setDrawOrder(DrawOrder[] order) {
        if (order != null && order.length > 0) drawOrder = order;
    }

    public CombinedData getCombinedData() { return mData; }

    public LineData getLineData() { return mData == null ? null : mData.getLineData(); }

    public BarData getBarData() { return mData == null ? null : mData.getBarData(); }

    public CandleData getCandleData() { return mData == null ? null : mData.getCandleData(); }

    @Override
    protected void calcAxes() {
        super.calcAxes();
        if (isEmpty() || (getBarData() == null && getCandleData() == null)) return;
        // Room for the half bar (or candle) left of the first and right of the last x.
        float min = mData.getXMin() - 0.5f;
        float max = mData.getXMax() + 0.5f;
        mXAxis.calculate(min, max);
    }

    @Override
    protected void drawData(Canvas canvas) {
        // Only BAR, LINE and CANDLE draw anything in this stub. BUBBLE and SCATTER entries in the
        // order draw nothing here, unlike MPAndroidChart, where they draw the combined data's
        // bubble and scatter data.
        for (DrawOrder part : drawOrder) {
            if (part == DrawOrder.BAR && getBarData() != null) {
                for (BarDataSet set : getBarData().getDataSets()) drawBarDataSet(canvas, set, getBarData().getBarWidth());
            } else if (part == DrawOrder.LINE && getLineData() != null) {
                for (LineDataSet set : getLineData().getDataSets()) drawLineDataSet(canvas, set);
            } else if (part == DrawOrder.CANDLE && getCandleData() != null) {
                for (CandleDataSet set : getCandleData().getDataSets()) drawCandleDataSet(canvas, set);
            }
        }
    }
}
