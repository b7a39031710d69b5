/*
 * Shows the resend-recovery-email screen and connects it to RecoveryConfirmationViewModel.
 * onViewCreated wires the toolbar back button, fills the resend view with the stored email, steps
 * and callbacks, then observes the view model's state. Each state shows toasts for the error and
 * mail-sent flags, sets the resend progress indicator and updates the countdown text. Button taps
 * send analytics events, and a resend tap also calls the view model.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.resend

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.getViewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.view.ResendEmailView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class RecoveryResendFragment : BaseFragmentNavigation(R.layout.fragment_recovery_resend) {

    /**
     * The view model is resolved through Koin on first access, not at construction.
     */
    private val viewModel by lazy { getViewModel<RecoveryConfirmationViewModel>() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassBack)
            Navigation.goBack()
        }
        setupResendView(viewModel.email)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // renderState's requireView calls have a view.
        viewModel.state.observe(viewLifecycleOwner, Observer { renderState(it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending work is cancelled only when the fragment itself is destroyed, not when its view
        // goes away.
        viewModel.cancelTask()
    }

    private fun setupResendView(email: String) {
        requireView().findViewById<ResendEmailView>(R.id.viewResend).run {
            this.email = email
            setSteps(arrayListOf(
                getString(R.string.register_resend_step_first),
                getString(R.string.register_resend_step_third)
            ))
            onResend = {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassResendEmail)
                viewModel.resend()
            }
            // The support tap only records an analytics event here.
            onSupportClick = {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassSupport)
            }
        }
    }

    private fun renderState(state: RecoveryResendState) {
        if (state.error.once) {
            showToast(R.string.something_went_wrong)
        }

        if (state.mailIsSent.once) {
            showToast(R.string.resending_email_is_success)
        }

        requireView()
            .findViewById<ResendEmailView>(R.id.viewResend)
            .resendProgress = state.inProgress
        // Every state sets the countdown text, so a state without a running timer replaces the
        // text with its own countDown value.
        handleCountDown(state.countDown)
    }

    private fun handleCountDown(time: Int) {
        val countDown = when {
            // For example, 0 gives empty text, 7 gives "07 c" and 42 gives "42 c".
            time == 0 -> ""
            time < 10 -> "0$time c"
            else -> "$time c"
        }
        requireView().findViewById<ResendEmailView>(R.id.viewResend).countDownText = countDown
    }
}
