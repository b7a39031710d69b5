/*
 * Runs the email-verification step of OTP setup. A token passed through getInstance is sent for
 * verification when the view is created. It is then cleared from the arguments, so a later view
 * creation does not send it again. The fragment observes OtpVerificationState from the view model.
 * A success event hands control to the parent's finishFlow(true). Otherwise it shows or hides the
 * progress overlay and shows a toast on error. ResendEmailView gets its email from the view model
 * and reports support taps to analytics.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.verification

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.fragments.auth.view.ResendEmailView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OtpVerificationFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_verification) {

    private val viewModel: OtpVerificationViewModel by lazy { getViewModel() }

    private val rootScreen: OtpCreateRootFragment? by lazy { parentFragment as? OtpCreateRootFragment }

    companion object {

        /**
         * Key under which getInstance stores the email token and onViewCreated reads it back.
         */
        private const val EMAIL_TOKEN_KEY = "emailTokeKey"

        // Fabrics
        fun getInstance(emailToken: String): OtpVerificationFragment {
            return OtpVerificationFragment().apply {
                // Init "emailToken"
                val bundle = Bundle()
                bundle.putString(EMAIL_TOKEN_KEY, emailToken)
                arguments = bundle
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Toolbar back button
        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupNext)
            Navigation.goBack()
        }

        // Start email verification process
        arguments?.getString(EMAIL_TOKEN_KEY)?.let {
            // Remove "EMAIL_TOKEN_KEY" after init
            arguments?.putString(EMAIL_TOKEN_KEY, null)
            // Start process
            verifyEmailToken(it)
        }

        // ResendEmailView
        requireView().findViewById<ResendEmailView>(R.id.viewResend).email = viewModel.email
        requireView().findViewById<ResendEmailView>(R.id.viewResend).onSupportClick = { AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupSupport) }

        // Observe
        viewModel.state.observe(viewLifecycleOwner, Observer { renderState(it) })
    }

    /**
     * Only forwards the token to the view model; onViewCreated calls it with the token from the
     * arguments.
     */
    fun verifyEmailToken(emailToken: String) {
        viewModel.verifyEmail(emailToken)
    }

    private fun renderState(state: OtpVerificationState) {
        when {
            // Success is checked first, so a state with success set only finishes the flow and
            // leaves the progress overlay untouched.
            state.success.once -> {
                rootScreen?.finishFlow(true)
            }
            else -> {
                // Shows the overlay while a request runs and hides it otherwise.
                if (state.inProgress)
                    requireView().findViewById<FrameLayout>(R.id.progress).visible()
                else
                    requireView().findViewById<FrameLayout>(R.id.progress).gone()

                // Runs after the toggle above, so an error state hides the overlay even if
                // inProgress is also true.
                if (state.error.once) {
                    // Show error
                    showToast(R.string.something_went_wrong)
                    requireView().findViewById<FrameLayout>(R.id.progress).gone()
                }
            }
        }
    }
}
