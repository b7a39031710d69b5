/*
 * Shows the resend-email screen after sign-up. The email arrives through fragment arguments and is
 * handed to RegistrationResendViewModel and to the ResendEmailView. The view model's state
 * LiveData is then rendered on each change. The resend button calls viewModel.resend(), and the
 * pending task is cancelled when the view is destroyed.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend

import android.os.Bundle
import android.view.View
import org.koin.androidx.viewmodel.ext.android.getViewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.view.ResendEmailView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class RegistrationResendFragment : BaseFragmentNavigation(R.layout.fragment_registration_resend) {
    val viewModel by lazy {
        getViewModel<RegistrationResendViewModel>()
    }

    companion object {
        private const val EMAIL_KEY = "emailKey"

        /**
         * Builds the fragment with the email stored under EMAIL_KEY, which onViewCreated reads
         * back.
         */
        fun getInstance(email: String): RegistrationResendFragment = RegistrationResendFragment()
            .apply {
                val bundle = Bundle()
                bundle.putString(EMAIL_KEY, email)
                arguments = bundle
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(Event.AuthSignupBack)
            Navigation.goBack()
        }

        // A missing argument yields an empty email rather than a crash.
        val email = arguments?.getString(EMAIL_KEY) ?: ""

        viewModel.email = email
        setupResendView(email)

        // Observing with viewLifecycleOwner stops updates once the fragment's view is destroyed.
        viewModel.state.observe(viewLifecycleOwner) {
            handleState(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the view model's pending task together with the view.
        viewModel.cancelTask()
    }

    private fun setupResendView(email: String) {
        requireView().findViewById<ResendEmailView>(R.id.viewResend).apply {
            this.email = email
            setSteps(
                arrayListOf(
                    getString(R.string.register_resend_step_first),
                    getString(R.string.register_resend_step_second),
                    getString(R.string.register_resend_step_third)
                )
            )

            onSupportClick = {
                AnalyticsManager.sendEvent(Event.AuthSignupSupport)
            }

            onResend = {
                AnalyticsManager.sendEvent(Event.AuthSignupResendEmail)
                viewModel.resend()
            }
        }
    }

    private fun handleState(state: RegistrationResendState) {
        // Toasts are keyed on the Action wrappers' once values rather than on the raw flags.
        if (state.error.once) {
            showToast(R.string.something_went_wrong)
        }

        if (state.mailIsSent.once) {
            showToast(R.string.resending_email_is_success)
        }

        // Progress and countdown are applied on every state delivery, not only when they change.
        requireView().findViewById<ResendEmailView>(R.id.viewResend)
            .resendProgress = state.inProgress
        handleCountDown(state.countDown)
    }

    private fun handleCountDown(seconds: Int) {
        // Zero clears the text, and below ten the seconds are zero-padded, so 7 gives "07 c" and
        // 42 gives "42 c".
        val text = if (seconds == 0) "" else {
            when {
                seconds < 10 -> "0$seconds c"
                else -> "$seconds c"
            }
        }

        requireView().findViewById<ResendEmailView>(R.id.viewResend).countDownText = text
    }
}
