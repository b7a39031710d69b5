/*
 * Builds both pages once, at construction, each with the symbol in its arguments under TAG.SYMBOL.
 * It then serves the same instances by index. The titles list lines up with fragments by position,
 * so both lists must keep the same order.
 */
package mob.exchange.tech.conn.adapters

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.DetailMarketTrades
import mob.exchange.tech.conn.fragments.detail.DetailOrderbook
import mob.exchange.tech.conn.models.TAG

/**
 * The two bottom pages of the symbol detail: the orderbook and time and sales of [symbol].
 */
class MarketsSymbolDetailAdapter(fm: FragmentManager, symbol: String) : FragmentPagerAdapter(fm) {

    /**
     * Arguments are set right away, before the pager attaches the fragments.
     */
    val fragments: List<BaseFragmentNavigation> = listOf(DetailOrderbook(), DetailMarketTrades()).onEach {
        it.arguments = Bundle().apply { putString(TAG.SYMBOL.tag, symbol) }
    }

    private val titles = listOf(R.string.order_book, R.string.times_amp_sales)

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    /**
     * Titles are resolved through App.instance rather than a passed context.
     */
    override fun getPageTitle(position: Int): CharSequence = App.instance.getString(titles[position])
}
