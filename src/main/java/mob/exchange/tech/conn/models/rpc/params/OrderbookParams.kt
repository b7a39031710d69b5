/*
 * One symbol's ask and bid levels together with a sequence number, as Params.
 */
package mob.exchange.tech.conn.models.rpc.params

import mob.exchange.tech.wss.subscriptions.Params

data class OrderbookParams(
    val ask: List<AskBid>,
    val bid: List<AskBid>,
    val symbol: String,
    val sequence: Long
) : Params
