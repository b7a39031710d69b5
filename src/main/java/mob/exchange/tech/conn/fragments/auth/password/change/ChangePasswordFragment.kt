/*
 * Drives a change-password screen with two password fields, a confirm button and a popup that
 * checks the new password as it is typed. Each edit re-evaluates whether the button is enabled,
 * and confirming sends both field texts to the view model. The view model's observed state then
 * sets the error indicators, toasts, progress and the return navigation. Two flags remember which
 * errors are shown so that only real changes animate. The focus listener on the new field is added
 * in onResume and removed in onPause, so the popup follows focus only while the screen is resumed.
 */
package mob.exchange.tech.conn.fragments.auth.password.change

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.transition.TransitionManager

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.view.PasswordPopUpWindow
import mob.exchange.tech.conn.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ProgressButtonView
import mob.exchange.tech.conn.views.ToolbarView

import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangePasswordFragment : BaseFragmentNavigation(R.layout.fragment_change_password) {

    private val viewModel: ChangePasswordViewModel by viewModel()
    /**
     * Lazy so the popup is built on first use, when requireContext can return the attached
     * context.
     */
    internal val popUpWindow by lazy { PasswordPopUpWindow(requireContext()) }

    /**
     * Mirror whether each error is currently displayed; showOldPasswordError and
     * showNewPasswordError compare against them to decide whether to animate.
     */
    private var oldPasswordIsIncorrect: Boolean = false
    private var newPasswordIsIncorrect: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsChangePassBack)
            Navigation.goBack()
        }

        // Runs before any input arrives, so the button starts disabled whenever the old field is
        // empty.
        toggleConfirmationAvailability()
        setupOldPasswordView()
        setupNewPasswordView()

        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setOnButtonClicked { confirm() }
        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<PasswordView>(R.id.viewNewPassword).addFocusChangeListened { hasFocus ->
            if (hasFocus) {
                // On gaining focus the popup is shown and checked against the text already typed,
                // so it reflects existing input immediately.
                popUpWindow.show(requireView().findViewById<PasswordView>(R.id.viewNewPassword))
                popUpWindow.checkPassword(requireView().findViewById<PasswordView>(R.id.viewNewPassword).text)
            } else {
                popUpWindow.dismiss()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<PasswordView>(R.id.viewNewPassword).removeFocusChangeListener()
        // Closes the popup so it does not stay on screen while the fragment is paused.
        popUpWindow.dismiss()
    }

    private fun setupOldPasswordView() {
        requireView().findViewById<PasswordView>(R.id.viewOldPassword).apply {
            // Any edit clears the old-password error and re-evaluates the button.
            onTextChanged = {
                showOldPasswordError(false)
                toggleConfirmationAvailability()
            }

            // Finishing the old field moves input on to the new field.
            onTextInputFinished = { requireView().findViewById<PasswordView>(R.id.viewNewPassword).showKeyboard() }

            onPasswordVisibilityChanged = {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsChangePassCurrentEye, it)
            }
        }
    }

    private fun setupNewPasswordView() {
        requireView().findViewById<PasswordView>(R.id.viewNewPassword).apply {
            onClickListener = {
                popUpWindow.show(this)
                popUpWindow.checkPassword(text)
            }

            // Finishing the new field submits exactly as the confirm button does.
            onTextInputFinished = { confirm() }

            // Clears the error, re-checks the popup against the new text, and re-evaluates the
            // button.
            onTextChanged = {
                showNewPasswordError(false)
                popUpWindow.checkPassword(it)
                toggleConfirmationAvailability()
            }

            onPasswordVisibilityChanged = {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsChangePassNewEye, it)
            }
        }
    }

    private fun renderState(state: ChangePasswordState) {

        // Each render passes the state's flags straight through, so a state without an error flag
        // hides that error.
        showOldPasswordError(state.oldPasswordErrorAction.once)
        showNewPasswordError(state.newPasswordErrorAction.once)

        if (state.errorAction.once) showToast(R.string.something_went_wrong)
        // On success the screen leaves, and the return skips the progress update.
        if (state.successAction.once) {
            showToast(R.string.password_change_success)
            Navigation.goBack()
            return
        }

        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setProgress(state.progress)
    }

    private fun showOldPasswordError(error: Boolean) {
        // The transition must start before the visibility change to animate it; it is skipped when
        // the flag is unchanged, so repeated renders do not animate.
        if (error != oldPasswordIsIncorrect) {
            TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.root))
        }
        oldPasswordIsIncorrect = error
        if (error) {
            requireView().findViewById<PasswordView>(R.id.viewOldPassword).error = true
            requireView().findViewById<TextView>(R.id.tvErrorOldPassword).visible()
        } else {
            requireView().findViewById<PasswordView>(R.id.viewOldPassword).error = false
            requireView().findViewById<TextView>(R.id.tvErrorOldPassword).gone()
        }
    }

    private fun showNewPasswordError(error: Boolean) {
        if (error != newPasswordIsIncorrect) {
            TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.root))
        }
        newPasswordIsIncorrect = error
        if (error) {
            requireView().findViewById<PasswordView>(R.id.viewNewPassword).error = true
            requireView().findViewById<TextView>(R.id.tvErrorNewPassword).visible()
        } else {
            requireView().findViewById<PasswordView>(R.id.viewNewPassword).error = false
            requireView().findViewById<TextView>(R.id.tvErrorNewPassword).gone()
        }
    }

    private fun confirm() {
        // Keyboards and popup are closed before the request goes out.
        requireView().findViewById<PasswordView>(R.id.viewOldPassword).hideKeyboard()
        requireView().findViewById<PasswordView>(R.id.viewNewPassword).hideKeyboard()
        popUpWindow.dismiss()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsChangePassConfirm)
        viewModel.changePassword(
            oldPassword = requireView().findViewById<PasswordView>(R.id.viewOldPassword).text,
            newPassword = requireView().findViewById<PasswordView>(R.id.viewNewPassword).text
        )
    }

    private fun toggleConfirmationAvailability() {
        // Only the old field is checked: with old "abc" and new "" the button is still enabled.
        requireView().findViewById<ProgressButtonView>(R.id.btnConfirm).setButtonIsEnable(requireView().findViewById<PasswordView>(R.id.viewOldPassword).text.isNotEmpty())
    }
}
