/*
 * Pushes the latest ticker for one symbol to an attached view. attach must come before
 * subscribeToTicker, which returns without subscribing while no view is attached. Batches from
 * RXCache.onTick are buffered up to 1024, dropping the oldest when full, then handled on the main
 * thread, where the last tick for the symbol goes to the view. Errors go to ErrorWrapper and the
 * view shows a message.
 */
package mob.exchange.tech.conn.fragments.detail.presenters.detail

import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.views.detail.SymbolDetailView

class SymbolDetailPresenter<V : SymbolDetailView>  {
    private var tickerDisposable: Disposable? = null
    private var view: V? = null

    fun attach(view: V) {
        this.view = view
    }


    fun detach() {
        // With view cleared, view?.onTick does nothing for any item still delivered.
        view = null
            tickerDisposable?.dispose()
    }

    fun subscribeToTicker(symbol: String) {
        // A new symbol replaces the previous subscription instead of adding a second one.
        tickerDisposable?.dispose()
        if (view == null) return
        // The overflow callback is wrapped only when RXCache.onOverflow is set; otherwise null is
        // passed.
        tickerDisposable = RXCache.onTick
            .onBackpressureBuffer(1024, RXCache.onOverflow?.let {Action { it() }}, BackpressureOverflowStrategy.DROP_OLDEST)
            .observeOn(AndroidSchedulers.mainThread())
            .filter { batch -> batch.any { tick -> tick.symbol == symbol } }
            .map {
                // Only the newest tick for the symbol matters; a batch without it is skipped
                // before this point.
                it.lastOrNull { tick ->
                    if (tick.symbol == symbol) return@lastOrNull true else return@lastOrNull false
                }
            }
            .subscribe({ view?.onTick(it) }, {
                ErrorWrapper.onErrorConsumer(it)
                view?.showError("error");
            })
    }

    fun unsubscribeFromTicker() {
        tickerDisposable?.dispose()
    }



}
