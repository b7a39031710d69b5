/*
 * Hosts the OTP creation flow as a stack of child screens in navigation_root. The starting screen
 * depends on which factory argument is set: a first-time description, a backup code for a given
 * OtpMeta, or email-token verification. Child screens move forward through the public show methods
 * and end with finishFlow. finishFlow stores the outcome in the view model and asks Navigation to
 * go back. canGoBack then passes that outcome, with the access token as an extra, to the target
 * fragment through onActivityResult.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.backup_code.OtpBackupCodeFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.confirm_saving.OtpConfirmSavingFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.decription.OtpDescriptionFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.saving.OtpSavingFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.verification.OtpVerificationFragment
import mob.exchange.tech.conn.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class OtpCreateRootFragment : BaseFragmentNavigation(R.layout.fragment_root) {

    /**
     * Each factory sets exactly one key. onViewCreated checks them in the order first-create,
     * OtpMeta, token, so the first one present wins.
     */
    companion object {
        private const val VERIFICATION_TOKEN_KEY = "verificationTokenKey"
        private const val CREATE_OTP_KEY = "createOtpKey"
        private const val FIRST_CREATE_KEY = "firstCreateKey"

        /**
         * Extra key under which the result Intent carries the access token for the target
         * fragment.
         */
        const val ACCESS_TOKEN_KEY = "accessToken"

        fun getInstanceForFirstCreate() = OtpCreateRootFragment().apply {
            arguments = Bundle().apply {
                putBoolean(FIRST_CREATE_KEY, true)
            }
        }

        fun getInstanceForCreate(createdOtp: OtpMeta) = OtpCreateRootFragment().apply {
            arguments = Bundle().apply {
                putParcelable(CREATE_OTP_KEY, createdOtp)
            }
        }

        fun getInstanceForConfirmCreate(token: String) = OtpCreateRootFragment().apply {
            arguments = Bundle().apply {
                putString(VERIFICATION_TOKEN_KEY, token)
            }
        }
    }

    private val viewModel: OtpCreateViewModel by viewModel()

    /**
     * Null when the container is empty or its fragment is not a BaseFragmentNavigation.
     */
    private val topFragment: BaseFragmentNavigation?
        get() = childFragmentManager.findFragmentById(R.id.navigation_root) as? BaseFragmentNavigation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // getBoolean yields false when the key is absent, so only getInstanceForFirstCreate takes
        // the first branch.
        val isFirstCreate = arguments?.getBoolean(FIRST_CREATE_KEY) ?: false
        val createOtpMeta = arguments?.getParcelable<OtpMeta>(CREATE_OTP_KEY)
        val confirmSavingToken = arguments?.getString(VERIFICATION_TOKEN_KEY)

        // A restored child stack already holds the current step.
        if (savedInstanceState != null) return

        // With no argument set, no screen is added and the container stays empty.
        when {
            isFirstCreate -> createFirstOtp()
            createOtpMeta != null -> createOtp(otpMeta = createOtpMeta)
            confirmSavingToken != null -> verifyCreation(emailToken = confirmSavingToken)
        }
    }

    fun showBackupScreen() {
        showScreen(OtpBackupCodeFragment())
    }

    fun showSavingScreen() {
        showScreen(OtpSavingFragment())
    }

    fun showConfirmSavingScreen() {
        showScreen(OtpConfirmSavingFragment())
    }

    fun showVerificationScreen() {
        showScreen(OtpVerificationFragment())
    }

    /**
     * otpResult is set before goBack so that a later canGoBack call takes its first branch and
     * reports this outcome.
     */
    fun finishFlow(success: Boolean) {
        viewModel.otpResult = OtpCreateState(
            success = success,
            accessToken = viewModel.getAccessToken()
        )
        Navigation.goBack()
    }

    /**
     * Returning true reports a result and lets the caller leave. Returning false means back was
     * handled by popping one child screen. For example, a two-entry stack of description then
     * saving pops back to description. A one-entry or empty stack reports RESULT_CANCELED with an
     * empty token.
     */
    override fun canGoBack(): Boolean {
        return when {
            viewModel.otpResult != null -> {
                val result = viewModel.otpResult ?: OtpCreateState()

                if (result.success) {
                    showToast(R.string.otp_create_success)
                }
                setTargetResult(result.success, result.accessToken)
                true
            }
            childFragmentManager.backStackEntryCount <= 1 -> {
                setTargetResult(false)
                true
            }
            else -> {
                childFragmentManager.popBackStack()
                false
            }
        }
    }

    private fun createFirstOtp() {
        // Clears every child entry, so the new screen is the only one and back from it ends the
        // flow.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showScreen(OtpDescriptionFragment())
    }

    private fun createOtp(otpMeta: OtpMeta) {
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Stores the meta in the cache through the view model before the backup screen is shown.
        viewModel.createOtp(otpMeta)
        showBackupScreen()
    }

    /**
     * Public so an email token can arrive while the flow is open. If a verification screen is on
     * top, it checks the token itself; otherwise the stack is reset to a new verification screen
     * carrying the token.
     */
    fun verifyCreation(emailToken: String) {
        val verificationFragment = topFragment as? OtpVerificationFragment
        if (verificationFragment == null) {
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            showScreen(OtpVerificationFragment.getInstance(emailToken))
        } else {
            verificationFragment.verifyEmailToken(emailToken)
        }
    }

    private fun showScreen(fragment: BaseFragmentNavigation) {
        childFragmentManager.beginTransaction().apply {
            // The class simple name serves as both tag and back-stack name. Each call adds one
            // entry, which canGoBack counts once the commit has run.
            replace(R.id.navigation_root, fragment, fragment::class.java.simpleName)
            addToBackStack(fragment::class.java.simpleName)
        }.commit()
    }

    /**
     * accessToken defaults to empty for cancellations. If no target fragment is set, nothing is
     * delivered.
     */
    private fun setTargetResult(success: Boolean, accessToken: String = "") {
        val resultCode = if (success) {
            Activity.RESULT_OK
        } else {
            Activity.RESULT_CANCELED
        }
        val data = Intent().apply {
            putExtra(ACCESS_TOKEN_KEY, accessToken)
        }
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }
}
