/*
 * Template for chart presenters: binding a view starts the subclass's subscriptions. Unbinding
 * clears the view, lets the subclass unsubscribe and then clears every Rx subscription in
 * compositeDisposable. symbol should be set before bindView.
 */
package mob.exchange.tech.conn.fragments.detail.presenters.detail

import io.reactivex.disposables.CompositeDisposable

import mob.exchange.tech.conn.fragments.detail.presenters.BasePresenter
import mob.exchange.tech.conn.views.detail.ChartView

abstract class ChartPresenter<T : ChartView> : BasePresenter<T>() {

    var symbol: String = ""
    var compositeDisposable = CompositeDisposable()

    override fun bindView(view: T) {
        super.bindView(view)
        subscribeToCharts()
    }

    override fun unbindView() {
        super.unbindView()
        unsubscribeFromCharts()
        compositeDisposable.clear()
    }

    abstract fun subscribeToCharts()

    abstract fun unsubscribeFromCharts()
}
