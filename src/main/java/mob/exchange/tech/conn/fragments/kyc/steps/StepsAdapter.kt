/*
 * Supplies the four KYC step pages to a view pager in a fixed order. Each fragment is created once
 * per adapter, and every step except the mobile one gets the edit flag as an argument.
 */
package mob.exchange.tech.conn.fragments.kyc.steps

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.kyc.steps.address.KycAddressStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycIdentityStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.person.KycPersonStepFragment

class StepsAdapter(fm: FragmentManager, private val editMode: Boolean) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * The array index is the page position: 0 mobile, 1 person, 2 address, 3 identity. getItem
     * returns these same instances and never builds new ones.
     */
    val fragments = arrayOf<BaseFragmentNavigation>(
        KycMobileStepFragment(),
        getFragmentWithEditMode(KycPersonStepFragment()),
        getFragmentWithEditMode(KycAddressStepFragment()),
        getFragmentWithEditMode(KycIdentityStepFragment())
    )

    override fun getItem(position: Int): Fragment = fragments[position] as Fragment

    override fun getCount(): Int = fragments.size

    private fun <T> getFragmentWithEditMode(fragment: KycStepFragment<T>): KycStepFragment<T> =
        fragment.apply {
            // apply returns the same fragment, so the Bundle is attached to the instance that is
            // stored in the array.
            arguments = Bundle().apply { putBoolean("editModeKey", editMode) }
        }
}
