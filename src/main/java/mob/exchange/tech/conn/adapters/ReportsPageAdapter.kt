/*
 * Creates the three report pages on demand by position. The two order pages differ only in the
 * orderType argument. The user-visible-hint behaviour lets each page tell when it is shown.
 * setPrimaryItem reports a new primary page once to the listener from setOnPageChange. It
 * remembers the last page reported in primaryPage, so repeated calls for the same page are
 * ignored.
 */
package mob.exchange.tech.conn.adapters

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.reports.MyOrdersFragment
import mob.exchange.tech.conn.fragments.reports.MyTradesFragment

/**
 * The three report pages: active orders, filled orders and my trades. The pages get the
 * user-visible hint (MyOrdersFragment reloads on it), and the page-change listener is told each
 * time another page becomes the primary one.
 */
class ReportsPageAdapter(fm: FragmentManager, private val context: Context?) :
    FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    private var onPageChange: ((Fragment) -> Unit)? = null
    /**
     * Compared by identity with the page passed to setPrimaryItem.
     */
    private var primaryPage: Any? = null

    fun setOnPageChange(listener: (Fragment) -> Unit) {
        onPageChange = listener
    }

    /**
     * Must match the positions handled in getItem and getPageTitle.
     */
    override fun getCount() = 3

    override fun getItem(position: Int): Fragment = when (position) {
        // The "orderType" key and constant set here decide which kind of order list the page
        // loads.
        0 -> MyOrdersFragment().apply { arguments = Bundle().apply { putInt("orderType", MyOrdersFragment.ORDER_TYPE_ACTIVE) } }
        1 -> MyOrdersFragment().apply { arguments = Bundle().apply { putInt("orderType", MyOrdersFragment.ORDER_TYPE_FILLED) } }
        else -> MyTradesFragment()
    }

    /**
     * Gives null when the adapter was built without a context.
     */
    override fun getPageTitle(position: Int): CharSequence? = context?.getString(
        when (position) {
            0 -> R.string.reports_active_orders
            1 -> R.string.reports_filled_orders
            else -> R.string.reports_my_trades
        }
    )

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // A page whose view is not made yet is told on a later call, once it has one.
        val page = `object` as? Fragment ?: return
        if (page !== primaryPage && page.view != null) {
            primaryPage = page
            onPageChange?.invoke(page)
        }
    }
}
