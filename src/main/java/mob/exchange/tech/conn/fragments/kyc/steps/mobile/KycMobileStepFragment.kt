/*
 * Runs the phone-number step of the KYC flow by swapping child fragments inside the rootMobile
 * container and tracking them on the child back stack. The input fragment is added first, the
 * verify fragment replaces it once a number is accepted, and back presses pop the verify screen
 * before the parent is allowed to handle them. A country picked in the parent's country screen
 * comes back through provideIsoCountry and is passed on to the input fragment. goNext empties the
 * child stack and moves the parent to the PERSON step.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile

import android.os.Bundle
import android.view.View

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.input.KycInputMobileFragment
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify.KycVerifyMobileFragment
import mob.exchange.tech.conn.models.kyc.IsoCountry

class KycMobileStepFragment : BaseFragmentNavigation(R.layout.fragment_kyc_mobile_root), IsoCountryProvider {
    private val stepsRootFragment get() = parentFragment as? KycStepsRootFragment
    private val fragmentCount get() = childFragmentManager.backStackEntryCount

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A restored child back stack already holds entries, so the input fragment is only added
        // when the stack is empty and is never added twice.
        if (fragmentCount == 0) openInputMobileFragment()
    }

    override fun canGoBack(): Boolean {
        // With input and verify stacked (2 entries), back pops verify and returns false so the
        // parent stays; with only input (1 entry), it returns true to let the parent handle it.
        return if (fragmentCount != 1) {
            childFragmentManager.popBackStack()
            false
        } else true
    }

    fun goNext() {
        // Clear the child back stack before moving to the next step
        childFragmentManager.run {
            // popBackStack runs asynchronously, so this queues one pop per entry counted now.
            repeat(backStackEntryCount) {
                popBackStack()
            }
        }
        stepsRootFragment?.setCurrentStep(KycStep.PERSON)
    }

    override fun provideIsoCountry(isoCountry: IsoCountry) {
        // Found by the tag set in openInputMobileFragment; if that fragment is not in the manager,
        // the country is dropped.
        val newAddressFragment = childFragmentManager.findFragmentByTag(KycInputMobileFragment::class.java.simpleName)
        (newAddressFragment as? KycInputMobileFragment)?.provideIsoCountry(isoCountry)
    }

    fun openIsoCountryFragment() {
        stepsRootFragment?.openIsoCountry(MOBILE_ISO_COUNTRY_REQUEST_CODE,true)
    }

    fun openVerifyMobileFragment(mobileCode: String, mobilePhone: String) {
        val tag = KycVerifyMobileFragment::class.java.simpleName
        // The class name serves as both the fragment tag and the back-stack entry name.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.rootMobile,
                KycVerifyMobileFragment.getInstance(mobileCode, mobilePhone),
                tag
            )
            .addToBackStack(tag)
            .commit()
    }

    private fun openInputMobileFragment() {
        val tag = KycInputMobileFragment::class.java.simpleName
        childFragmentManager.beginTransaction()
            .replace(R.id.rootMobile, KycInputMobileFragment(), tag)
            .addToBackStack(tag)
            .commit()
    }

    companion object {
        const val MOBILE_ISO_COUNTRY_REQUEST_CODE = 1
    }
}
