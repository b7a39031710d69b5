/*
 * Trades screen callbacks: two methods pass trade lists (set and update), and one passes error
 * text.
 */
package mob.exchange.tech.conn.views.detail

import mob.exchange.tech.conn.models.rest.TradesResponse
import mob.exchange.tech.conn.views.BaseView

interface TradesDetail: BaseView {
    fun setTrades(trades: List<TradesResponse>)
    fun updateTrades(trades: List<TradesResponse>)
    fun showError(error: String)
}
