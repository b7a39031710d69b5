/*
 * Wires the email and password fields to RegistrationViewModel and renders its RegistrationState.
 * Every edit re-evaluates the sign-up button through toggleSignUpAvailability, which reads
 * popUpWindow.passwordIsValid, so the popup must check the new password before the toggle runs.
 * The rules popup follows the password field's focus only between onResume and onPause; onPause
 * removes the listener and closes the popup. Screen changes after a sign-up come only from the
 * one-time flags of the state.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.registration

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_registration.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.OtpCreationProvider
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend.RegistrationResendFragment
import mob.exchange.tech.conn.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.fragments.auth.view.PasswordPopUpWindow
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation

/**
 * Sign-up tab of LoginRegFragment; the button is enabled only while the email is filled in and the
 * password meets every rule the popup shows.
 */
class RegistrationFragment : BaseFragmentNavigation(R.layout.fragment_registration), OtpCreationProvider {

    private val viewModel: RegistrationViewModel by viewModel()
    /**
     * Null when the parent is not a LoginRegFragment; the 2FA creation branch of renderState then
     * does nothing.
     */
    private val rootFragment: LoginRegFragment? by lazy { parentFragment as? LoginRegFragment }
    private val popUpWindow: PasswordPopUpWindow by lazy { PasswordPopUpWindow(requireContext(), false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before any typing. An empty email makes signUpIsAvailable false, so the button
        // starts disabled.
        toggleSignUpAvailability()
        viewEmail.onTextChanged = { toggleSignUpAvailability() }
        // Finishing the email moves input on to the password field.
        viewEmail.onTextInputFinished = { viewPassword.showKeyboard() }

        // The current text is checked right after the popup is shown, so the rules reflect what is
        // already typed.
        viewPassword.onClickListener = {
            popUpWindow.show(viewPassword)
            popUpWindow.checkPassword(viewPassword.text)
        }
        // checkPassword comes first so that passwordIsValid already matches this text when the
        // button is re-evaluated.
        viewPassword.onTextChanged = {
            popUpWindow.checkPassword(it)
            toggleSignUpAvailability()
        }
        // The keyboard's finish action submits only under the same condition that enables the
        // button.
        viewPassword.onTextInputFinished = { if (signUpIsAvailable()) signUp() }
        viewPassword.onPasswordVisibilityChanged = {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupEye, it)
        }

        btnSignUp.setOnButtonClicked { signUp() }

        tvTerms.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupTOS)
            SharedActions.openURL(R.string.url_terms_of_use_generated, requireContext())
        }

        viewModel.state.observe(viewLifecycleOwner, Observer { renderState(it) })
    }

    override fun onResume() {
        super.onResume()
        // Added in onResume and removed in onPause, so focus changes never open the popup while
        // the fragment is paused.
        viewPassword.addFocusChangeListened { hasFocus ->
            if (hasFocus) {
                popUpWindow.show(viewPassword)
                popUpWindow.checkPassword(viewPassword.text)
            } else {
                popUpWindow.dismiss()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        viewPassword.removeFocusChangeListener()
        popUpWindow.dismiss()
    }

    /**
     * Called with the access token of a 2FA created for an account that already existed; logs in
     * with it.
     */
    override fun setOtpAccessToken(accessToken: String) {
        viewModel.login(accessToken)
    }

    /**
     * Closes the popup, both keyboards and the email suggestions, then sends the raw email text
     * and password to the view model.
     */
    private fun signUp() {
        popUpWindow.dismiss()
        viewEmail.hideKeyboard()
        viewEmail.setSuggestionVisibility(false, true)
        viewPassword.hideKeyboard()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupSignup)
        viewModel.signUp(viewEmail.getText(), viewPassword.text)
    }

    private fun renderState(state: RegistrationState) {
        // These two checks run apart from the when below, so a toast or an email error can show
        // alongside a navigation.
        if (state.error.once) showToast(R.string.something_went_wrong)
        if (state.emailIsIncorrect.once) viewEmail.setErrorVisibility(true, true)
        // Only one navigation runs per state; the fields and progress are restored only when no
        // navigation flag is taken.
        when {
            state.mailIsSent.once -> {
                btnSignUp.setProgress(false)
                Navigation.goForward(RegistrationResendFragment.getInstance(state.email))
            }
            state.otpIsRequired.once -> {
                btnSignUp.setProgress(false)
                Navigation.goForward(LoginOtpFragment.getInstance(state.email, state.password))
            }
            state.otpCreationIsRequired.once -> {
                btnSignUp.setProgress(false)
                rootFragment?.openOtpCreation()
            }
            else -> btnSignUp.setProgress(state.inProgress)
        }
    }

    private fun toggleSignUpAvailability() {
        btnSignUp.setButtonIsEnable(signUpIsAvailable())
    }

    /**
     * The email only has to be non-empty here; this method does not check its format.
     */
    private fun signUpIsAvailable(): Boolean =
        viewEmail.getText().isNotEmpty() && popUpWindow.passwordIsValid

    /**
     * A sign-up request still running when the view goes away is cancelled.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.cancelTask()
    }
}
