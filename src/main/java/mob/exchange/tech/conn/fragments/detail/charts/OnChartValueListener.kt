/*
 * Callback for chart touches. It reports the selected candle with its indicator values and x
 * position, or reports that nothing is selected.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import mob.exchange.tech.conn.fragments.detail.BottomBarDataModel
import mob.exchange.tech.conn.fragments.detail.CandleDataModel
import mob.exchange.tech.conn.fragments.detail.TopBarDataModel

interface OnChartValueListener {
    /**
     * The default values let a caller report only the candle and get empty indicator models and an
     * x of 0.
     */
    fun onValueSelected(
        candle: CandleDataModel,
        topIndicators: TopBarDataModel = TopBarDataModel(),
        bottomIndicators: BottomBarDataModel = BottomBarDataModel(),
        x: Float = 0f
    )

    fun onNothingSelected()
}
