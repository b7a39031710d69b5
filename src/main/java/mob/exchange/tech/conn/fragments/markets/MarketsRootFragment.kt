/*
 * Root of the markets navigation flow, tagged MARKETS, whose first screen is a MarketsFragment
 * with the search icon shown.
 */
package mob.exchange.tech.conn.fragments.markets

import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class MarketsRootFragment : BaseRootFragmentNavigation() {

    override val flowTag: FlowTag get() = FlowTag.MARKETS
    /**
     * This is a getter, so each access builds a new fragment instance.
     */
    override val firstFragment: NavigationFragment get() = MarketsFragment.getInstance(searchIconIsVisible = true)
}
