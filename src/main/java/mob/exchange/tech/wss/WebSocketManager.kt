/*
 * Declares the close and restore steps a lifecycle owner drives, and adds a one-call factory that
 * builds the client and wires it through WebSocketManagerBuilder.
 */
package mob.exchange.tech.wss

import androidx.lifecycle.LifecycleObserver

import mob.exchange.tech.wss.messages.MessageDispatcher
import mob.exchange.tech.wss.subscriptions.SubscriptionManager

interface WebSocketManager: LifecycleObserver {

    fun close()
    fun restore()

    companion object {
        // The socket connects inside this call, because SocketClient connects in its constructor;
        // close and restore fire only once the result is registered as a lifecycle observer.
        operator fun invoke(url: String,
                            messageDispatcher: MessageDispatcher,
                            subscriptionManager: SubscriptionManager,
                            pubKey: String,
                            privKey: String
        ): WebSocketManager {
            return WebSocketManagerBuilder(url,
                messageDispatcher,
                subscriptionManager,
                pubKey,
                privKey).build()
        }
    }
}
