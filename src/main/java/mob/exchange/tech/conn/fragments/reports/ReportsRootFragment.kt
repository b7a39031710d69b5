/*
 * Root of the reports navigation flow. It tags the flow as ORDERS, and its getter creates a fresh
 * ReportsFragment on every read.
 */
package mob.exchange.tech.conn.fragments.reports

import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class ReportsRootFragment : BaseRootFragmentNavigation() {

    override val firstFragment: NavigationFragment get() {
        return ReportsFragment()
    }

    override val flowTag: FlowTag get() {
        return FlowTag.ORDERS
    }
}
