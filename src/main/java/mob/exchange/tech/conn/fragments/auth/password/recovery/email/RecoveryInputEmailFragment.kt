/*
 * Lets the user enter an email to request a password-reset link, in either a first-time or a
 * resend mode. The mode comes from a Boolean argument set by getInstance. In onViewCreated the
 * mode decides which texts are shown and the submit button's label. It then wires the back,
 * input-finished and button events, and starts observing the view model's state. Both submit paths
 * call submit, which passes the entered email to RecoveryInputEmailViewModel.setEmail. The view
 * model answers with RecoveryInputEmailState values, which renderState turns into a field error, a
 * toast, navigation or the button's progress.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.email

import android.os.Bundle
import android.view.View
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.password.recovery.resend.RecoveryResendFragment
import mob.exchange.tech.conn.fragments.auth.view.email.EmailView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ProgressButtonView
import mob.exchange.tech.conn.views.ToolbarView
import org.koin.androidx.viewmodel.ext.android.viewModel

class RecoveryInputEmailFragment :
    BaseFragmentNavigation(R.layout.fragment_recovery_input_email) {

    companion object {
        private const val IS_RESEND_KEY = "isResendKey"

        /**
         * Use this factory rather than the constructor. Without the argument bundle, isResend
         * falls back to false.
         */
        fun getInstance(isResend: Boolean): RecoveryInputEmailFragment {
            val fragment = RecoveryInputEmailFragment()
            fragment.arguments = Bundle().apply { putBoolean(IS_RESEND_KEY, isResend) }
            return fragment
        }
    }

    private val viewModel: RecoveryInputEmailViewModel by viewModel()

    /**
     * The value is computed lazily, so the arguments are read on first access, which is in
     * onViewCreated.
     */
    private val isResend: Boolean by lazy { arguments?.getBoolean(IS_RESEND_KEY) ?: false }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Resend mode hides both description texts and shows the expired-token text. The other
        // mode does the reverse, so each of the three texts is set explicitly in both branches.
        if (isResend) {
            requireView().findViewById<TextView>(R.id.tvDescription1).gone()
            requireView().findViewById<TextView>(R.id.tvDescription2).gone()
            requireView().findViewById<TextView>(R.id.tvTokenIsExpired).visible()
            requireView().findViewById<ProgressButtonView>(R.id.btnSubmit)
                .setText(getString(R.string.reset_resend_link))
        } else {
            requireView().findViewById<TextView>(R.id.tvDescription1).visible()
            requireView().findViewById<TextView>(R.id.tvDescription2).visible()
            requireView().findViewById<TextView>(R.id.tvTokenIsExpired).gone()
            requireView().findViewById<ProgressButtonView>(R.id.btnSubmit)
                .setText(getString(R.string.submit))
        }

        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(Event.AuthResetPassBack)
            Navigation.goBack()
        }
        // Finishing input in the email field and tapping the button both go through submit. This
        // means analytics and the request behave the same either way.
        requireView().findViewById<EmailView>(R.id.viewEmail).onTextInputFinished = { submit() }
        requireView().findViewById<ProgressButtonView>(R.id.btnSubmit)
            .setOnButtonClicked { submit() }
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, even if the
        // fragment itself lives on.
        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any running recovery task is cancelled when the fragment is destroyed.
        viewModel.cancelTask()
    }

    /**
     * The keyboard is hidden and a mode-specific analytics event is sent before the email is
     * handed to the view model.
     */
    private fun submit() {
        requireView().findViewById<EmailView>(R.id.viewEmail).hideKeyboard()
        if (isResend) AnalyticsManager.sendEvent(Event.AuthResetPassExpiredLinkResend)
        else AnalyticsManager.sendEvent(Event.AuthResetPassSubmit)
        viewModel.setEmail(requireView().findViewById<EmailView>(R.id.viewEmail).getText())
    }

    private fun renderState(state: RecoveryInputEmailState) {
        if (state.emailIsIncorrect.once) requireView().findViewById<EmailView>(R.id.viewEmail)
            .setErrorVisibility(true, true)
        if (state.error.once) showToast(R.string.something_went_wrong)
        // When goForward fires, the fragment navigates away and the button's progress is left
        // untouched. Otherwise the button mirrors inProgress, so a result state clears the
        // spinner.
        if (state.goForward.once) Navigation.goForward(RecoveryResendFragment())
        else requireView().findViewById<ProgressButtonView>(R.id.btnSubmit)
            .setProgress(state.inProgress)
    }
}
