/*
 * Callbacks a chart screen implements to receive new chart data or an error message.
 */
package mob.exchange.tech.conn.views.detail

import mob.exchange.tech.conn.models.rpc.params.ChartData
import mob.exchange.tech.conn.views.BaseView

interface ChartView : BaseView {
    fun showError(msg: String)
    fun updateChart(data: List<ChartData>)
}
