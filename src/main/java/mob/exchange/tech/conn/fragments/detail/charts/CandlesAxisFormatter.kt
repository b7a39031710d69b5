/*
 * Formats the candle chart's axis labels in one of two ways, chosen by whether the volume
 * indicator is selected in the chart's settings.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.YAxisFormatter

class CandlesAxisFormatter(private val chart: CombinedChart, private val candlesChart: CandlesChart): IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase): String {
        // The mode comes from the volume indicator's own selected flag, not from
        // ChartSettings.currentBottomChart.
        if(candlesChart.settings.bottomVOL.selected)
           return Formatter.scale(value, 5)
        // Otherwise this uses the axis's current tick entries and the accuracy held by
        // CandlesChart.
        return YAxisFormatter.getFormattedValue(value, axis.mEntries, candlesChart.currencyAccuracy)
    }
}
