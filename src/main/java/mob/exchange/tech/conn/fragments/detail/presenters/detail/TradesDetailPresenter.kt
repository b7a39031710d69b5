/*
 * Shows trades for one symbol in a view and keeps them updated from the websocket. Binding a view
 * schedules subscribeToTrades half a second later on a Handler. That call first shows cached
 * trades, then listens to RXCache.wssTrades for the symbol and asks ApplicationSubscriptionManager
 * to subscribe to its trades. Snapshot notifications replace the view's list, and any other method
 * appends; nothing is pushed while viewIsVisible is false. unbindView cancels a pending subscribe,
 * unsubscribes the symbol, clears subscriptions and allows subscribing again.
 */
package mob.exchange.tech.conn.fragments.detail.presenters.detail

import android.os.Handler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.fragments.detail.presenters.BasePresenter
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rpc.params.Data
import mob.exchange.tech.conn.models.rpc.response.RPCNotification
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.views.detail.TradesDetail

class TradesDetailPresenter<V : TradesDetail> : BasePresenter<V>() {

    private var isSubscribed = false
    /**
     * Read when the delayed subscribe runs, so it must be set before then.
     */
    var symbol: String = "null"
    var disposable : CompositeDisposable = CompositeDisposable()
    private val DISPLAY_DELAY: Long = 500
    private val handler = Handler()

    var viewIsVisible = true

    override fun bindView(view: V) {
        super.bindView(view)
        handler.postDelayed({
            subscribeToTrades(symbol)
        }, DISPLAY_DELAY)
    }

    fun subscribeToTrades(symbol: String) {
        // Prevents a second listener and a second server subscription if called again before
        // unbindView.
        if (!isSubscribed) {
            getSnapshot()
            disposable.add(RXCache.wssTrades
                .subscribeOn(Schedulers.io())
                .filter { it.params.data.isNotEmpty() && it.params.symbol == symbol }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({ tradeEvent: RPCNotification<Data> ->

                    if(viewIsVisible) {

                        // The comparison ignores case.
                        if (tradeEvent.method.equals("snapshotTrades", true)) {
                            view?.setTrades(tradeEvent.params.data)
                        } else {
                            view?.updateTrades(tradeEvent.params.data)
                        }
                    }
                }, {e: Throwable ->
                    view?.showError(e.localizedMessage)

                }))
            ApplicationSubscriptionManager.subscribeTrades(symbol)
            isSubscribed = true

        }
    }


    private fun getSnapshot() {
        val trades = RXCache.getTrades(symbol)
        trades?.let {
            view?.setTrades(trades)

        }
    }

    override fun unbindView() {
        // A null token removes every pending callback, including the delayed subscribe when unbind
        // follows bind within 500 ms.
        handler.removeCallbacksAndMessages(null)
        ApplicationSubscriptionManager.unsubTrades(symbol)
        // clear disposes current subscriptions but leaves the container usable for the next bind.
        disposable.clear()
        isSubscribed = false
        super.unbindView()
    }

}
