/*
 * Shows the privacy-policy confirmation step and verifies a sign-up token through
 * RegistrationVerificationViewModel. On entry it calls verify unless an OTP was already created.
 * The state observer then either opens OTP creation, replaces itself with the login screen, or
 * goes back on an expired token or an error. OTP creation reports back through onActivityResult.
 * That sets the otpIsHandled and otpIsCreated flags, which onViewCreated reads to decide whether
 * to leave or stay, and on success it logs in with the returned access token.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import kotlinx.android.synthetic.main.fragment_registration_verification.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Request code given to setTargetFragment so the OTP screen's result is delivered back to
 * onActivityResult here.
 */
private const val OTP_CREATION_REQUEST_CODE = 1234
class RegistrationVerificationFragment: BaseFragmentNavigation(
    R.layout.fragment_registration_verification
) {

    companion object {
        private const val TOKEN_KEY = "token"
        fun getInstance(token: String) = RegistrationVerificationFragment().apply {
            arguments = bundleOf(TOKEN_KEY to token)
        }
    }

    private val viewModel by viewModel<RegistrationVerificationViewModel>()

    /**
     * A missing argument yields an empty token rather than a crash.
     */
    private val token: String by lazy { arguments?.getString(TOKEN_KEY) ?: "" }

    /**
     * Both flags are plain fields, so they are not written to savedInstanceState and are only kept
     * while this fragment instance lives.
     */
    private var otpIsCreated = false
    private var otpIsHandled = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The OTP flow has already returned without RESULT_OK, so this screen is left instead of
        // verifying again.
        if (otpIsHandled && !otpIsCreated) {
            Navigation.goBack()
        } else {
            requireView().skippingPrivacyPolicy.visible()

            if (!otpIsCreated) {
                viewModel.verify(token = token)
            }
        }

        // Called before the checkbox listeners are attached so the button starts with the right
        // tint and enabled state.
        updateConfirmAvailability()

        requireView().toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthPrivacyPolicyBack)
            Navigation.goBack()
        }

        requireView().btnConfirm.setOnButtonClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthPrivacyPolicyConfirm)
            viewModel.verify(token = token)
        }

        requireView().checkSecond.text = getString(R.string.privacy_policy_second,
            getString(R.string.url_home_page_generated))

        requireView().checkFirst.setOnCheckedChangeListener { _, _ ->
            updateConfirmAvailability()
        }
        requireView().checkSecond.setOnCheckedChangeListener { _, _ ->
            updateConfirmAvailability()
        }
        requireView().checkThird.setOnCheckedChangeListener { _, _ ->
            updateConfirmAvailability()
        }

        viewModel.state.observe(viewLifecycleOwner){ renderState(it)}
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        otpIsHandled = true
        otpIsCreated = resultCode == Activity.RESULT_OK

        if (resultCode == Activity.RESULT_OK) {
            otpIsCreated = true
            // A missing accessToken extra is passed to login as an empty string.
            val accessToken = data?.getStringExtra("accessToken") ?: ""
            viewModel.login(accessToken)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the view model's running task when the view goes away.
        viewModel.cancelTask()
    }

    private fun renderState(state: RegistrationVerificationState){
        // Checks run in a fixed order, and navigation returns early: OTP creation wins over login,
        // and both win over the plain confirmation toast, the expired-token check and the error
        // check.
        if(state.emailIsConfirmed.once) {
            if(state.goToOtp.once) {
                with(OtpCreateRootFragment.getInstanceForFirstCreate()) {
                    setTargetFragment(this@RegistrationVerificationFragment, OTP_CREATION_REQUEST_CODE)

                    Navigation.replaceMyself(this)
                }
                return
            }
            if(state.goToLogin.once) {
                Navigation.replaceMyself(LoginRegFragment())
                this.showToast(R.string.register_email_is_verifyed)
                return
            }

            this.showToast(R.string.register_email_is_verifyed)
        }

        if(state.tokenIsExpired.once) {
            this.showToast(R.string.link_expired)

            Navigation.goBack()
            return
        }

        if(state.error.once){
            this.showToast(R.string.something_went_wrong)
            Navigation.goBack()
            return
        }

        // The fullScreenProgress flag only ever makes skippingPrivacyPolicy visible here; this
        // method never hides it.
        if (state.fullScreenProgress){
            requireView().skippingPrivacyPolicy.visible()
        }

        requireView().btnConfirm.setProgress(state.buttonProgress)
    }

    private fun updateConfirmAvailability() {
        // Only the first two checkboxes decide enablement; checkThird triggers a recompute but is
        // not part of the condition.
        val isEnable = requireView().checkFirst.isChecked && requireView().checkSecond.isChecked

        if (isEnable) {
            requireView().btnConfirm.setButtonTint(requireContext().color(R.color.primary))
            requireView().btnConfirm.setTextColor(requireContext().color(R.color.textAccent))
        } else {
            requireView().btnConfirm.setButtonTint(requireContext().color(R.color.primary_25))
            requireView().btnConfirm.setTextColor(requireContext().color(R.color.textAdditional_50))
        }

        // The tint and text colours above change only the look; this call is what enables or
        // disables the button.
        requireView().btnConfirm.setButtonIsEnable(isEnable)
    }
}
