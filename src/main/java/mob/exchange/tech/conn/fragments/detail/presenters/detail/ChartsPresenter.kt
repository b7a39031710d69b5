/*
 * Sends live candle data to a ChartsView. Binding subscribes to the shared candle stream and
 * passes non-empty batches to the view, throttled to one per second. Unbinding cancels the M1
 * server feed and the local subscription.
 */
package mob.exchange.tech.conn.fragments.detail.presenters.detail

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.DeprecationLevel

import mob.exchange.tech.conn.fragments.detail.presenters.BasePresenter
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.views.ChartsView

@Deprecated(level = DeprecationLevel.WARNING, message = "@see ChartPresenter")
class ChartsPresenter : BasePresenter<ChartsView>() {

    /**
     * Must be assigned before unbindView runs; reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var symbol: String
    var compositeDisposable = CompositeDisposable()

    override fun bindView(view: ChartsView) {
        super.bindView(view)
        // The subscription captures this view directly rather than the nullable field, so it keeps
        // updating that view until compositeDisposable is cleared.
        subscribeToCandles(view)
    }

    override fun unbindView() {
        super.unbindView()
        // Always cancels the M1 period, whatever feed was requested.
        ApplicationSubscriptionManager.unsubCandles(symbol, "M1")
        compositeDisposable.clear()
    }

    private fun subscribeToCandles(view: ChartsView) {
        // Drops updates that arrive under backpressure, then emits at most one per second on the
        // main thread.
        compositeDisposable.add(RXCache
            .wssCandles
            .subscribeOn(Schedulers.io())
            .onBackpressureDrop()
            .sample(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                // Passes every notification, whatever its symbol or period.
                true
            }
            .map {
                // Only the candle list reaches the view, and empty lists are skipped.
                it.params.data
            }
            .filter {
                it.isNotEmpty()
            }
            .subscribe(
                {
                    view.updateCandles(it)
                },
                { error ->
                    view.showError(error?.localizedMessage ?: "Something went wrong")
                }
            ))
    }



}
