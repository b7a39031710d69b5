/*
 * Singleton Params with no fields, for requests that carry no parameters.
 */
package mob.exchange.tech.conn.models.rpc.params

import mob.exchange.tech.wss.subscriptions.Params

object EmptyParams : Params
