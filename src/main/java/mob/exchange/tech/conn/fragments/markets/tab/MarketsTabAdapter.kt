/*
 * Supplies the markets pager with one MarketsTabFragment per tab, titled by each tab's
 * visibleName.
 */
package mob.exchange.tech.conn.fragments.markets.tab

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MarketsTabAdapter(
        fm: FragmentManager,
        tabs: MarketsTabs
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles: ArrayList<Tab> = ArrayList(tabs.tabs)
    var fragments: ArrayList<MarketsTabFragment> = ArrayList(titles.map { MarketsTabFragment.getInstance(it) })

    override fun getItem(position: Int): Fragment {
        // Each call builds a fresh fragment and replaces the stored one, so fragments holds the
        // latest instance created for each position.
        fragments[position] = MarketsTabFragment.getInstance(titles[position])
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return getTitle(position)
    }

    override fun getCount() = titles.size

    /**
     * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
     */
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    private fun getTitle(position: Int) = titles[position].visibleName

}
