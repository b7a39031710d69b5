/*
 * Combines the listener callback with dispatch, so SocketClient can accept any dispatcher.
 */
package mob.exchange.tech.wss.messages

import mob.exchange.tech.wss.client.SocketClient

interface MessageDispatcher: SocketClient.MessageListener {
    fun dispatch(message: String)
}
