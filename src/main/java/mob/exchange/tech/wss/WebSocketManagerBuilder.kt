/*
 * Assembles the pieces in a fixed order: constructing the builder creates the SocketClient, which
 * connects at once, hands it to the subscription manager and logs in; build() then wraps that same
 * client and manager.
 */
package mob.exchange.tech.wss

import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.messages.MessageDispatcher
import mob.exchange.tech.wss.subscriptions.SubscriptionManager

class WebSocketManagerBuilder constructor(
    url: String,
    messageDispatcher: MessageDispatcher,
    subscriptionHandler: SubscriptionManager,
    pubKey: String,
    privKey: String
) {

    private val webSocketUrl = url
    private val subscriptionManager = subscriptionHandler
    private val socketClient = SocketClient(url, messageDispatcher)

    /**
     * setClient runs before login, and both run once at construction, so calling build() twice
     * yields two managers that share one client.
     */
    init {
        subscriptionManager.apply {
            this.setClient(socketClient)
            this.login(pubKey, privKey)
        }
    }

    fun build(): WebSocketManager {
        return RealWebSocketManager(socketClient, subscriptionManager)
    }
}
