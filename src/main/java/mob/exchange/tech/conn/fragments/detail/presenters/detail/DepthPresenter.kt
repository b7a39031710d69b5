/*
 * Draws a depth chart for the presenter's symbol from the order book cached in RXCache. On
 * subscribe it shows the cached book at once if there is one, or else waits for the first matching
 * websocket notification; it then redraws at most every two seconds as notifications for the
 * symbol arrive. A notification only triggers a fresh read of the cache, and the chart is built
 * from every ask and bid level. unsubscribeFromCharts disposes both subscriptions.
 */
package mob.exchange.tech.conn.fragments.detail.presenters.detail

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.fragments.detail.charts.DepthChart
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification
import mob.exchange.tech.conn.views.detail.ChartView

class DepthPresenter<T : ChartView> : ChartPresenter<T>() {
    /**
     * Sampled live subscription, set in subscribeToCharts.
     */
    var orderbookDisposable: Disposable? = null
    /**
     * One-shot wait used only when the cache has no book at subscribe time.
     */
    var orderbookFirstDisposable: Disposable? = null

    override fun subscribeToCharts() {
        // Runs before the sampled stream is set up, so a cached book is drawn immediately instead
        // of after the first two-second sample.
        getFirst()
        // Sampling at two seconds keeps at most one redraw per interval; the symbol is checked
        // first, so other symbols' notifications can't take the sampled place.
        orderbookDisposable = RXCache.wssOrderBook
            .subscribeOn(Schedulers.io())
            .filter { symbol == it.params.symbol }
            .sample(2L, TimeUnit.SECONDS)
            .observeOn(Schedulers.computation())
            .subscribe({ onOrderbook(it) }) { e -> e.localizedMessage }
    }

    private fun getFirst() {
        if (RXCache.getOrderbook(symbol) != null) {
            updateOrderbook(symbol)
        } else {
            orderbookFirstDisposable = RXCache.wssOrderBook
                .subscribeOn(Schedulers.io())
                .filter { symbol == it.params.symbol }
                // an empty method marks the fallback item, which is not shown
                .first(
                    RPCNotification(
                        "", "", OrderbookParams(emptyList(), emptyList(), symbol, 0L), ""
                    )
                )
                .observeOn(Schedulers.computation())
                .subscribe({ if (it.method.isNotEmpty()) onOrderbook(it) }, { })
        }
    }

    override fun unsubscribeFromCharts() {
        orderbookDisposable?.dispose()
        orderbookFirstDisposable?.dispose()
    }

    private fun onOrderbook(snapshot: RPCNotification<OrderbookParams>) {
        // A redraw happens only when the notification's symbol matches the presenter's symbol.
        if (symbol == snapshot.params.symbol) {
            updateOrderbook(snapshot.params.symbol)
        }
    }

    /**
     * The chart comes from the cache, not the notification's own lists; if the cache has no book
     * for the symbol, nothing is drawn.
     */
    private fun updateOrderbook(symbol: String) {
        val orderbook = RXCache.getOrderbook(symbol)
        orderbook?.apply {
            // Int.MAX_VALUE requests every level rather than a top slice of the book.
            val asks = getAskList(Int.MAX_VALUE)
            val bids = getBidList(Int.MAX_VALUE)
            // Both sides go to the view as one holder in a single-item list.
            view?.updateChart(listOf(DepthChart.AskBidHolder(asks, bids)))
        }
    }

}
