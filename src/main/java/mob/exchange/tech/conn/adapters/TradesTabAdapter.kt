/*
 * Holds fragments and titles in two lists that addFragment and clear keep the same length, paired
 * by position. Only the current page is resumed. Neither call notifies, so a refill shows after
 * notifyDataSetChanged.
 */
package mob.exchange.tech.conn.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pager of titled tabs filled with addFragment; clear empties it before a refill.
 */
class TradesTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun clear() {
        fragments.clear()
        titles.clear()
    }

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    /**
     * A position outside the titles list gives null instead of throwing.
     */
    override fun getPageTitle(position: Int): CharSequence? = titles.getOrNull(position)
}
