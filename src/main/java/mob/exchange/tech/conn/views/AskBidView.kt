/*
 * A view contract with two updates, one per orderbook side, each taking the full list and an
 * optional best entry.
 */
package mob.exchange.tech.conn.views

import mob.exchange.tech.conn.models.rpc.params.AskBid

/**
 * Shows the two sides of an orderbook; the best entry of a side is marked when given.
 */
interface AskBidView : BaseView {

    fun updateAsk(ask: List<AskBid>, bestAsk: AskBid? = null)

    fun updateBid(bid: List<AskBid>, bestBid: AskBid? = null)
}
