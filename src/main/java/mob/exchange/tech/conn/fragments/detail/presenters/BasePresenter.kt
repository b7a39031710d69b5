/*
 * Holds the view a presenter drives and forwards loading calls to it, doing nothing while no view
 * is bound.
 */
package mob.exchange.tech.conn.fragments.detail.presenters

import mob.exchange.tech.conn.views.BaseView

open class BasePresenter<T: BaseView> {

    var viewReady: Boolean = false

    open var view: T? = null
        set(value) {
            field = value
        }

    /**
     * Reflects only whether a view is bound, unlike viewReady, which is set by viewIsReady and
     * reset on unbind.
     */
    val isViewReady: Boolean
        get() = view != null

    open fun bindView(view: T) {
        this.view = view
    }

    open fun unbindView() {
        view = null
        viewReady = false
    }

    open fun viewIsReady(isReady: Boolean) {
        viewReady = isReady
    }

    open fun showLoading() {
        view?.showLoading()
    }

    open fun hideLoading() {
        view?.hideLoading()
    }
}
