/*
 * Callbacks that a chart settings screen uses to pass indicator choices on, report a change to the
 * top or bottom indicator, and switch between line and candle display.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.fragments.detail.indicator.Indicators

interface ChartSettingsListener {
    fun setIndicators(indicators: Indicators)
    fun topIndicatorIsChanged(topIndicator: Indicator)
    fun bottomIndicatorIsChanged(bottomIndicator: Indicator)
    fun lineChartSelected()
    fun candlesChartSelected()
}
