/*
 * Hosts the KYC step pages in a view pager and keeps the step label, progress bar and current
 * position in step with each other. A back press goes to the current page first. Unless the flow
 * is in edit mode or on the first page, the pager then moves back one page. The toolbar back
 * button skips this by setting forceClose. Results from the country selector and the photo chooser
 * arrive in onActivityResult and are sent by request code to the matching page. Soft input is set
 * to resize while the view exists and to pan when it is destroyed.
 */
package mob.exchange.tech.conn.fragments.kyc.steps

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import kotlinx.android.synthetic.main.fragment_kyc_steps_root.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.fragments.kyc.select_country.KycSelectorCountryFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.setTextWithColor
import mob.exchange.tech.conn.utils.navigation.Navigation

class KycStepsRootFragment : BaseFragmentNavigation(R.layout.fragment_kyc_steps_root) {

    companion object {
        private const val STEP_KEY = "stepKey"
        private const val EDIT_MODE_KEY = "editKey"

        /**
         * The step is stored as its ordinal, and onViewCreated turns it back into a KycStep
         * through KycStep.values().
         */
        fun getInstance(step: KycStep, edit: Boolean = false): KycStepsRootFragment {
            return KycStepsRootFragment().apply {
                this.arguments = Bundle().apply {
                    putInt(STEP_KEY, step.ordinal)
                    putBoolean(EDIT_MODE_KEY, edit)
                }
            }
        }
    }

    /**
     * This field lives on the fragment instance, so it keeps the page across view recreation.
     */
    private var currentPosition: Int = 0
    private var forceClose = false

    private val isEditMode: Boolean by lazy {
        arguments?.getBoolean(EDIT_MODE_KEY) ?: false
    }

    private val vpAdapter: StepsAdapter by lazy {
        StepsAdapter(childFragmentManager, isEditMode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        kycViewPager.adapter = vpAdapter
        toolbarKyc.setBtnBackClicked {
            // forceClose is set before navigating so that the following canGoBack lets the pop
            // through at once.
            forceClose = true
            sendGoBackButtonEvent()
            Navigation.goBack()
        }
        var step = currentPosition
        // A kept position of 0 cannot be told apart from no position, so the argument step is used
        // instead; a view recreated on ADDRESS keeps 2.
        if (step == 0) step = arguments?.getInt(STEP_KEY) ?: 0
        val initialStep = KycStep.values()[step]
        setCurrentStep(initialStep)
    }

    fun setCurrentStep(step: KycStep) {
        val ordinal = step.ordinal
        kycViewPager.currentItem = ordinal
        // For example, ADDRESS has ordinal 2, so the label shows step 3.
        val currentStep = ordinal + 1
        val textFormat = getString(R.string.kyc_step, currentStep)
        // Only the last two characters of the formatted label are tinted.
        tvSteps.setTextWithColor(
            text = textFormat,
            color = R.color.textPrimary_50,
            startSelection = textFormat.length - 2,
            endSelection = textFormat.length
        )
        // With four steps at 25 each, step 3 gives 75 and IDENTITY gives 100.
        val currentPercent = currentStep * 25
        when {
            // setProgress with animation is only available from API 24, so older devices set
            // progress without it.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N -> progressBar.setProgress(currentPercent, true)
            else -> progressBar.progress = currentPercent
        }
        currentPosition = ordinal
    }

    fun openIsoCountry(requestCode: Int, showNumbers: Boolean) {
        val fragment = KycSelectorCountryFragment.getInstance(showNumbers)
        fragment.setTargetFragment(this, requestCode)
        Navigation.goForward(fragment)
    }

    override fun canGoBack(): Boolean {
        if (forceClose) return true

        // The current page can veto the back press first, for example while it is closing its
        // loading dialog.
        val result = vpAdapter.fragments[currentPosition].canGoBack()
        if (!result) return false

        if (isEditMode || currentPosition == 0) {
            return true
        }

        // Otherwise the pager moves back one page and the press is consumed.
        goBack()
        return false
    }

    private fun goBack() {
        if (kycViewPager.currentItem == 0) {
            Navigation.goBack()
        } else {
            val steps = KycStep.values()
            val step = steps[kycViewPager.currentItem - 1]
            // Moving back onto MOBILE closes the whole flow instead, and forceClose makes the next
            // canGoBack allow it.
            if (step == KycStep.MOBILE) {
                forceClose = true
                Navigation.goBack()
            } else {
                setCurrentStep(step)
            }
        }
    }

    override fun onDestroyView() {
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Codes 1 to 3 come from the country selector, and 41 and 42 come from the photo
            // chooser.
            1, 2, 3 -> handleIsoCountry(requestCode, data)
            41, 42 -> handleIdentityPhoto(requestCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleIsoCountry(requestCode: Int, data: Intent?) {
        val country = data?.getParcelableExtra<IsoCountry>("isoCountryKey") ?: return

        // Request codes map to pages 0 to 2, the MOBILE, PERSON and ADDRESS pages; the target page
        // must implement IsoCountryProvider or the cast throws.
        val position = when (requestCode) {
            1 -> 0 // mobile
            2 -> 1 // person
            3 -> 2 // address
            else -> return
        }
        vpAdapter.fragments[position].apply {
            (this as IsoCountryProvider).provideIsoCountry(country)
        }
    }

    private fun handleIdentityPhoto(requestCode: Int, data: Intent?) {
        // With no data, fromSdCard falls back to false, so the photo is taken from the camera.
        val fromSdCard = data?.getBooleanExtra("photoFromDeviceExtra", false) ?: false

        val isSelfie = requestCode == 41

        (vpAdapter.fragments[KycStep.IDENTITY.ordinal] as KycPhotoChooseDialog.PhotoChooseListener).run {
            val type =
                if (isSelfie) KycPhotoType.SELFIE
                else KycPhotoType.IDENTITY

            if (fromSdCard) getPhotoFromDevice(type)
            else getPhotoFromCamera(type)
        }
    }

    private fun sendGoBackButtonEvent() {
        when (kycViewPager.currentItem) {
            0 -> {
                val fragment = vpAdapter.fragments[0]
                val childFragmentManager = fragment.childFragmentManager
                // On the phone page, a child back stack of exactly one entry sends the main-phone
                // exit event; any other count sends the verify exit event.
                val backStackCount = childFragmentManager.backStackEntryCount
                val KYCEvent =
                    if (backStackCount == 1) AnalyticsManager.Event.KYCPhoneMainExitKYC
                    else AnalyticsManager.Event.KYCPhoneVerifyExitKYC
                AnalyticsManager.sendEvent(KYCEvent)
            }
            1 -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPersonalInfoExitKYC)
            }
            2 -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCAddressExitKYC)
            }
            3 -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsExitKYC)
            }
        }
    }
}
