/*
 * Routes raw socket text to one of six Rx relays by substring matching, so a subscriber to
 * tradesMessage, for example, receives unparsed JSON strings for trade updates and snapshots. Text
 * arrives through the MessageListener callback and passes straight to dispatch. A PublishRelay
 * stores no value and delivers only to current subscribers, so messages that arrive before anyone
 * subscribes are lost.
 */
package mob.exchange.tech.wss.messages

import com.jakewharton.rxrelay2.PublishRelay

import mob.exchange.tech.wss.client.SocketClient

import timber.log.Timber

class ApplicationMessageDispatcher: MessageDispatcher,
                                    SocketClient.MessageListener {

    val orderBookMessage: PublishRelay<String> = PublishRelay.create()
    val candlesMessage: PublishRelay<String> = PublishRelay.create()
    val tradesMessage: PublishRelay<String> = PublishRelay.create()
    val symbolMessage: PublishRelay<String> = PublishRelay.create()
    val orderMessage: PublishRelay<String> = PublishRelay.create()
    val reportMessage: PublishRelay<String> = PublishRelay.create()

    override fun onNewMessage(message: String) {
        dispatch(message)
    }

    override fun dispatch(message: String) {
        // Branches are tried from top to bottom and the first match wins, so text containing both
        // orderbook and trades names goes only to orderBookMessage. The report branch requires the
        // exact compact pair "method":"report" with no space after the colon.
        when {
            (message.contains("updateOrderbook") || message.contains("snapshotOrderbook")) -> {
                Timber.d("New wss orderbook message")
                orderBookMessage.accept(message)
            }
            (message.contains("getSymbol")) -> {
                Timber.d("New wss symbol message")
                symbolMessage.accept(message)
            }
            (message.contains("updateTrades") || message.contains("snapshotTrades")) -> {
                Timber.d("New wss trades message")
                tradesMessage.accept(message)
            }
            (message.contains("updateCandles") || message.contains("snapshotCandles")) -> {
                Timber.d("New wss candle message")
                candlesMessage.accept(message)
            }
            (message.contains("newOrder")) -> {
                Timber.d("New wss order message")
                orderMessage.accept(message)
            }
            (message.contains("\"method\":\"report\"")) -> {
                Timber.d("New wss report message")
                reportMessage.accept(message)
            }
            else -> Timber.d("New unhandled wss message [$message]")
        }
    }
}
