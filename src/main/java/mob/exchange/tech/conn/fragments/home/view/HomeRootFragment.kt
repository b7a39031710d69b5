/*
 * Roots the home navigation flow under FlowTag.HOME; each read of firstFragment builds a new
 * HomeFragment rather than reusing one.
 */
package mob.exchange.tech.conn.fragments.home.view

import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class HomeRootFragment : BaseRootFragmentNavigation() {

    override val firstFragment: NavigationFragment
        get() = HomeFragment()

    override val flowTag: FlowTag
        get() = FlowTag.HOME

}
