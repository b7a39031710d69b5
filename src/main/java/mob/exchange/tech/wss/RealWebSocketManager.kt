/*
 * Ties the socket connection to an Android lifecycle: ON_STOP closes the client, and ON_START
 * reopens it and resends every subscription the SubscriptionManager reports as active.
 */
package mob.exchange.tech.wss

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.subscriptions.SubscriptionManager

class RealWebSocketManager constructor(private val client: SocketClient,
                                       private val subscriptionManager: SubscriptionManager
): WebSocketManager {

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    override fun close() {
        client.close()
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    override fun restore() {
        client.restore()
        // Must run after client.restore(), because that call sets the client active and
        // sendMessage drops anything sent while inactive.
        subscriptionManager.getActiveSubscriptions().forEach { client.sendMessage(it) }
    }
}
