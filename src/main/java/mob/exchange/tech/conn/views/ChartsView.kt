/*
 * Deprecated view contract that adds delivery of candle data and of error text to BaseView's
 * loading calls.
 */
package mob.exchange.tech.conn.views

import mob.exchange.tech.conn.models.rpc.params.CandlesData

@Deprecated(level = DeprecationLevel.WARNING, message = "@see detail.ChartView")
interface ChartsView : BaseView {

    fun updateCandles(candleData: List<CandlesData>)

    fun showError(error: String)

}
