/*
 * Root of the login flow: tagged LOGIN, with no preset first screen, and its first screen may be
 * removed on going back.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup

import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class LoginRootFragment : BaseRootFragmentNavigation() {

    override val flowTag: FlowTag = FlowTag.LOGIN

    override val firstFragment: NavigationFragment? = null

    override fun canRemoveFirstScreenOnGoBack(): Boolean = true

}
