/*
 * Supplies a two-page pager: login, then registration, titled from string resources in the same
 * order, so a position indexes both lists.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.registration.RegistrationFragment

class LoginRegAdapter(context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Both pages are created once with the adapter and returned as they are by getItem;
     * LoginRegFragment treats index 0 as login.
     */
    val tabs = arrayListOf<Fragment>(LoginFragment(), RegistrationFragment())

    private val titles = arrayListOf(context.getString(R.string.log_in), context.getString(R.string.sign_up))

    override fun getItem(position: Int): Fragment = tabs[position]

    override fun getCount(): Int = tabs.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

}
