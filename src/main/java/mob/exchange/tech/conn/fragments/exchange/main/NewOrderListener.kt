/*
 * Implemented by the code that places an order; onFailure may get a null error, so handlers must
 * work without error details.
 */
package mob.exchange.tech.conn.fragments.exchange.main

import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.utils.Error

/**
 * Reply to a newOrder request: the placed order, or the server's error.
 */
interface NewOrderListener {
    fun onSucces(response: NewOrderResult)

    fun onFailure(error: Error?)
}
