/*
 * Symbol detail screen callbacks: a ticker update, possibly null, or an error message.
 */
package mob.exchange.tech.conn.views.detail

import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.conn.views.BaseView

interface SymbolDetailView : BaseView {
    fun onTick(symbol: TickerParams?)
    fun showError(error: String)
}
