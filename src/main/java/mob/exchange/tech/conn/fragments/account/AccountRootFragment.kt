/*
 * Root of the ACCOUNT flow, which opens with an AccountFragment.
 */
package mob.exchange.tech.conn.fragments.account

import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class AccountRootFragment : BaseRootFragmentNavigation() {
    override val flowTag = FlowTag.ACCOUNT
    /**
     * The getter builds a new AccountFragment on every read.
     */
    override val firstFragment: NavigationFragment
        get() = AccountFragment()
}
