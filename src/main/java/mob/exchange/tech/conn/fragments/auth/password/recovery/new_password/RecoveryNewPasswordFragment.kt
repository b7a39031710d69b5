/*
 * Lets the user set a new password with a recovery token passed in the fragment's arguments.
 * getInstance puts the token in a Bundle, and onViewCreated reads it back and hands it to the view
 * model. onViewCreated also wires the view callbacks and renders each state the view model emits.
 * The pop-up checks the password rules as the user types, and its result decides whether the
 * submit button is enabled. The focus listener that shows the pop-up is added in onResume and
 * removed in onPause.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.new_password

import android.os.Bundle
import android.transition.TransitionManager
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_recovery_new_password.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.fragments.auth.view.PasswordPopUpWindow
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation

import org.koin.androidx.viewmodel.ext.android.viewModel

class RecoveryNewPasswordFragment : BaseFragmentNavigation(R.layout.fragment_recovery_new_password) {

    companion object {
        /**
         * Bundle key that getInstance writes the token under and onViewCreated reads it from.
         */
        private const val TOKEN_KEY = "tokenKey"

        fun getInstance(token: String) = RecoveryNewPasswordFragment().apply {
            arguments = Bundle().apply {
                putString(TOKEN_KEY, token)
            }
        }
    }

    private val viewModel by viewModel<RecoveryNewPasswordViewModel>()
    /**
     * Lazy because requireContext() needs an attached fragment, so the pop-up is built on its
     * first show or check.
     */
    private val popUpWindow: PasswordPopUpWindow by lazy {
        PasswordPopUpWindow(requireContext(), false)
    }
    /**
     * Holds the error visibility last applied, so that showPasswordError can skip calls that would
     * not change it.
     */
    private var passwordIsIncorrect = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reads the stored flag's value directly. If the retained state already marks the token as
        // expired, the fragment navigates back, but the rest of the setup still runs.
        if (viewModel.state.value?.tokenIsExpired?.value == true) Navigation.goBack()

        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassBack)
            Navigation.goBack()
        }
        viewPassword.onClickListener = {
            popUpWindow.show(viewPassword)
            popUpWindow.checkPassword(viewPassword.text)
        }
        viewPassword.onTextInputFinished = { submit() }
        // checkPassword runs before toggleSubmitAvailability so that the button reflects the rules
        // result for the new text.
        viewPassword.onTextChanged = {
            popUpWindow.checkPassword(it)
            showPasswordError(false)
            toggleSubmitAvailability()
        }
        viewPassword.onPasswordVisibilityChanged = {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassEye, it)
        }

        btnSubmit.setOnButtonClicked { submit() }

        val token = arguments?.getString(TOKEN_KEY)
        // A missing token reaches the view model as an empty string.
        viewModel.setToken(token ?: "")

        viewModel.state.observe(viewLifecycleOwner, Observer {
            renderState(it)
        })
    }

    override fun onResume() {
        super.onResume()
        // This listener is paired with removeFocusChangeListener in onPause, so focus changes
        // don't open the pop-up while the fragment is paused.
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
     * Only the first matching branch runs. If goToLoginOnSuccess is true, the other flags,
     * progress included, are not read in that pass.
     */
    private fun renderState(state: RecoveryNewPasswordState) {
        when {
            state.goToLoginOnSuccess.once -> {
                Navigation.replaceMyself(LoginRegFragment())
                showToast(R.string.password_change_success)
            }
            state.goBackOnSuccess.once -> {
                Navigation.goBack()
                showToast(R.string.password_change_success)
            }
            state.tokenIsExpired.once -> {
                Navigation.replaceMyself(RecoveryInputEmailFragment.getInstance(true))
            }
            else -> {
                if (state.error.once) showToast(R.string.something_went_wrong)
                btnSubmit.setProgress(state.inProgress)
                showPasswordError(state.passwordError.once)
            }
        }
    }

    /**
     * Dismisses the pop-up and keyboard first, then sends the raw text to the view model.
     */
    private fun submit() {
        popUpWindow.dismiss()
        viewPassword.hideKeyboard()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassConfirm)
        val newPassword = viewPassword.text
        viewModel.changePassword(newPassword)
    }

    private fun showPasswordError(error: Boolean) {
        // If the requested state matches the current one, it returns without animating. For
        // example, typing while the error is already hidden passes false against false, so it
        // returns early.
        when (passwordIsIncorrect) {
            error -> return
            else -> passwordIsIncorrect = error
        }

        TransitionManager.beginDelayedTransition(rootRecoveryPassword)
        if (error) tvPasswordError.visible() else tvPasswordError.gone()
    }

    /**
     * The button is enabled only while the pop-up judges the current password valid.
     */
    private fun toggleSubmitAvailability() {
        btnSubmit.setButtonIsEnable(popUpWindow.passwordIsValid)
    }
}
