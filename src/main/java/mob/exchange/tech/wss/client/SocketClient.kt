/*
 * Owns the OkHttp WebSocket connection to one url and is also its listener. Incoming text frames
 * go to the MessageListener, and outgoing subscriptions become RPCRequest JSON sent on the first
 * pooled socket. The active flag gates sending: it is set whenever a socket is created, and
 * cleared by close() or when a pooled socket reports closing or failure. Construction connects
 * immediately, close() cancels and empties the pool, and restore() replaces the pool with one new
 * socket.
 */
package mob.exchange.tech.wss.client

import java.util.concurrent.atomic.AtomicBoolean

import mob.exchange.tech.wss.ext.defaultHttpClient
import mob.exchange.tech.wss.subscriptions.Subscription

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import timber.log.Timber

class SocketClient constructor(
    private val url: String,
    private val messageListener: MessageListener,
    private val client: OkHttpClient = defaultHttpClient(),
    private val request: Request = Request.Builder().url(url).build()
): WebSocketListener() {

    /**
     * Set as soon as a socket is requested, before the handshake finishes; OkHttp queues sends on
     * a socket that is still connecting.
     */
    private var active = AtomicBoolean(false)

    /**
     * Built during construction, so creating a SocketClient opens a connection; the methods here
     * keep the pool at zero or one socket.
     */
    val socketPool: MutableList<WebSocket> = client.newWebSocket(request,this).run {
        mutableListOf<WebSocket>().apply {
            this.add(this@run)
            active.set(true)
        }
    }

    fun sendMessage(subscription: Subscription) {
        val message = RPCRequest(method = subscription.method, params = subscription.params, id = subscription.id).toJson()
        // While inactive the message is dropped and not retried, and only socketPool[0] is ever
        // used.
        if (active.get()) {
            Timber.d("Available sockets [${socketPool}]")
            Timber.d("[Client ${socketPool[0]}]Sending subscription $subscription")
            socketPool[0].send(message)
        }
    }

    fun close() {
        socketPool.forEach {
            it.cancel()
        }
        socketPool.clear()
        active.set(false)
    }

    fun restore() {
        if (socketPool.isNotEmpty()) {
            socketPool.forEach {
                it.cancel()
            }
            socketPool.clear()
        }
        // The same listener serves old and new sockets, so cancelled sockets may still deliver
        // callbacks; onClosing and onFailure check the pool to ignore them.
        client.newWebSocket(request, this).also {
            socketPool.add(it)
            Timber.d("New socket connection created [$it]")
            active.set(true)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Timber.d("New message from socket [$webSocket]")
        messageListener.onNewMessage(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Timber.d("Socket [$webSocket] closing: $code $reason")
        // Only a socket still in the pool clears the flag; for example, a late failure from a
        // socket cancelled by restore leaves active true.
        if (socketPool.contains(webSocket)) active.set(false)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Timber.w(t, "Socket [$webSocket] failed")
        if (socketPool.contains(webSocket)) active.set(false)
    }

    interface MessageListener {
        fun onNewMessage(message: String)
    }
}
