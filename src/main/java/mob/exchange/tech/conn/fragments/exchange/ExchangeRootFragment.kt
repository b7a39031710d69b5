/*
 * Root of the exchange navigation flow, tagged EXCHANGE, and it builds a new ExchangeFragment on
 * each read of firstFragment. When the root becomes hidden, it hides the soft keyboard for its
 * view's window.
 */
package mob.exchange.tech.conn.fragments.exchange

import android.content.Context
import android.view.inputmethod.InputMethodManager

import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class ExchangeRootFragment : BaseRootFragmentNavigation() {
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (!visible) {
            val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Does nothing if the view or the input manager is missing.
            view?.let { manager?.hideSoftInputFromWindow(it.windowToken, 0) }
        }
    }

    override val flowTag: FlowTag
        get() = FlowTag.EXCHANGE

    override val firstFragment: NavigationFragment
        get() = ExchangeFragment()
}
