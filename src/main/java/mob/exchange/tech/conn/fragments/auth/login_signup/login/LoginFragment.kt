/*
 * Runs a login screen whose email and password inputs enable the login button only while both are
 * non-empty and clear any error on each edit. Credentials go to the view model from the password
 * field's finish action or the button. The view model's LiveData state comes back through
 * renderState, which reads one-shot flags for toasts, error display and navigation. The
 * OtpCreationProvider hook passes an access token straight to a token login. The view model's task
 * is cancelled when the view is destroyed.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.login

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.transition.TransitionManager

import kotlinx.android.synthetic.main.fragment_login.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.OtpCreationProvider
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend.RegistrationResendFragment
import mob.exchange.tech.conn.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation

class LoginFragment : BaseFragmentNavigation(R.layout.fragment_login), OtpCreationProvider {

    private val viewModel: LoginViewModel by viewModel()
    /**
     * The safe cast gives null when the parent is not a LoginRegFragment, so the OTP-creation
     * branch then does nothing.
     */
    private val rootFragment: LoginRegFragment? by lazy { parentFragment as? LoginRegFragment }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Sets the button state once before any text-change callback has fired.
        toggleSignUpAvailability()
        viewEmail?.onTextChanged = {
            showErrorState(false)
            toggleSignUpAvailability()
        }
        viewEmail?.onTextInputFinished = {
            viewPassword.showKeyboard()
        }
        viewPassword?.onTextChanged = {
            showErrorState(false)
            toggleSignUpAvailability()
        }

        viewPassword?.onTextInputFinished = {
            login()
        }

        viewPassword?.onPasswordVisibilityChanged = {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthLoginEye, it)
        }

        btnLogin.setOnButtonClicked {
            login()
        }

        btnReset.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPass)
            Navigation.goForward(RecoveryInputEmailFragment.getInstance(false))
        }

        // Observing with viewLifecycleOwner ends the subscription with the view rather than the
        // fragment.
        viewModel.state.observe(viewLifecycleOwner, Observer { renderState(it) })
    }

    override fun setOtpAccessToken(accessToken: String) {
        viewModel.login(accessToken)
    }

    /**
     * Remembers the shown error so showErrorState starts a transition only when visibility
     * actually flips.
     */
    private var errorIsVisible: Boolean = false

    private fun login() {
        viewEmail.hideKeyboard()
        viewEmail.setSuggestionVisibility(false, true)
        viewPassword.hideKeyboard()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthLoginLogin)
        viewModel.login(viewEmail.getText(), viewPassword.text)
    }

    private fun renderState(state: LoginState) {
        // These two checks run before the when, so they take effect alongside a navigation or the
        // field refresh.
        if (state.error.once) showToast(R.string.something_went_wrong)
        if (state.dataIsInvalid.once) showErrorState(true)
        // Only the first true flag navigates: a state with goToOtp and goToOtpCreation both set
        // opens LoginOtpFragment only. Fields and progress are refreshed only when no navigation
        // fires.
        when {
            state.goToEmailConfirmation.once -> {
                Navigation.goForward(RegistrationResendFragment.getInstance(state.email))
            }
            state.goToOtp.once -> {
                Navigation.goForward(LoginOtpFragment.getInstance(state.email, state.password))
            }
            state.goToOtpCreation.once -> {
                rootFragment?.openOtpCreation()
            }
            else -> {
                viewEmail.setText(state.email)
                viewPassword.text = state.password
                btnLogin.setProgress(state.inProgress)
            }
        }
    }

    private fun showErrorState(error: Boolean) {
        if (error != errorIsVisible) {
            // No transition is started while the email view is itself animating.
            if (!viewEmail.isAnimatedNow()) {
                TransitionManager.beginDelayedTransition(root)
            }
        }
        errorIsVisible = error
        if (error) {
            viewPassword.error = true
            tvError.visible()
        } else {
            viewPassword.error = false
            tvError.gone()
        }
    }

    private fun toggleSignUpAvailability() {
        // For example, email "a@b" with an empty password leaves the button disabled.
        btnLogin.setButtonIsEnable(viewEmail.getText().isNotEmpty() && viewPassword.text.isNotEmpty())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.cancelTask()
    }
}
