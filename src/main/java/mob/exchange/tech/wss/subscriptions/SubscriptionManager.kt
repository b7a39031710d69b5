/*
 * Contract for listing active subscriptions, applying subscription updates, logging in and setting
 * the SocketClient.
 */
package mob.exchange.tech.wss.subscriptions

import mob.exchange.tech.wss.client.SocketClient

interface SubscriptionManager {
    fun getActiveSubscriptions() : Set<Subscription>
    fun login(pub: String, priv: String)
    fun update(subscription:Subscription)
    fun setClient(client: SocketClient)
}
