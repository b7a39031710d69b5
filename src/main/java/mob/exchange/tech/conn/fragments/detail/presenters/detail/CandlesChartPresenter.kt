/*
 * Feeds one symbol's candles for a chosen period into a ChartView. On bind it draws cached
 * candles, when there are any, after a short delay, then starts listening to the shared candle
 * stream and asks the server for that feed. It filters, buffers and throttles the updates and
 * redraws from the cache. Unbinding cancels pending posts, the server feed and the local
 * subscriptions.
 */
package mob.exchange.tech.conn.fragments.detail.presenters.detail

import android.os.Handler

import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.views.detail.ChartView

class CandlesChartPresenter<T : ChartView>(var period: String? = null) : ChartPresenter<T>() {

    private val handler = Handler()

    companion object {
        private const val DISPLAY_DELAY = 200L
    }

    override fun subscribeToCharts() {

        val candles = RXCache.getCandles(symbol, period ?: "")

        if (candles == null) {
            subscibeToCandlesUpdate()
        } else {
            // Show cached candles first, then start listening for live updates
            handler.postDelayed({
                view?.updateChart(candles)
            }, DISPLAY_DELAY)
            // Both posts use the same delay, so the Handler runs them in posting order: the cached
            // draw comes before the subscription.
            handler.postDelayed({
                subscibeToCandlesUpdate()
            }, DISPLAY_DELAY)
        }
    }

    override fun unbindView() {
        // Drops pending delayed posts, so a queued subscribe cannot start after the view is gone.
        handler.removeCallbacksAndMessages(null)
        ApplicationSubscriptionManager.unsubCandles(symbol, period ?: "D1")
        super.unbindView()
    }

    /**
     * Stops local listening only; the view and the server-side candle subscription stay in place.
     */
    fun dispose() {
        compositeDisposable.clear()
    }

    private fun subscibeToCandlesUpdate() {
        // Holds up to 100 pending updates, discards the oldest on overflow and calls
        // RXCache.onOverflow when it is set; sample then passes at most the latest update per
        // second.
        val subscription = RXCache.wssCandles
            .onBackpressureBuffer(
                100,
                RXCache.onOverflow?.let { Action { it() } },
                BackpressureOverflowStrategy.DROP_OLDEST
            )
            .subscribeOn(Schedulers.io())
            .filter {
                // Only updates for this presenter's symbol and period with data pass; a null
                // period matches updates for the default "D1" period.
                it.params.period == (period ?: "D1")
                        && it.params.symbol == symbol
                        && it.params.data.isNotEmpty()
            }
            .sample(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { notification ->
                    val chartCandles = RXCache.getCandles(notification.params.symbol, notification.params.period) ?: ArrayList()
                    // Redraws the whole cached series for that symbol and period, not just the
                    // notification's data.
                    view?.updateChart(chartCandles)
                },
                { error ->
                    view?.showError(error?.localizedMessage ?: "Something went wrong")
                }
            )

        // Tracked so that unbindView or dispose can cancel it.
        compositeDisposable.addAll(subscription)

        // The server feed is requested only after the local listener is attached.
        ApplicationSubscriptionManager.subscribeCandles(symbol, period ?: "D1")
    }

    /**
     * Left empty; CandlesChartPresenter.unbindView does the server-side unsubscribe itself.
     */
    override fun unsubscribeFromCharts() {
    }
}
