/*
 * Shows the screen where the user re-enters an OTP code to confirm it was saved, and renders the
 * view model's state. Typed or pasted text goes through confirm() to the view model together with
 * the otpId from OtpCreationCache. The resulting state comes back through LiveData into
 * renderState, which drives progress, the error line, the read-only lock and moving to the
 * verification screen. The clipboard is checked on resume and whenever the field becomes empty, to
 * decide whether the paste button is offered.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.confirm_saving

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import kotlinx.android.synthetic.main.fragment_otp_creation_confirm_saving.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.repository.otp.OtpCreationCache
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class OtpConfirmSavingFragment : BaseFragmentNavigation(
    R.layout.fragment_otp_creation_confirm_saving,
) {
    private val viewModel: OtpConfirmSavingViewModel by viewModel()
    /**
     * Safe cast, so it is null when the parent is not an OtpCreateRootFragment, and the forward
     * navigation in renderState then does nothing.
     */
    private val rootScreen by lazy { this.parentFragment as? OtpCreateRootFragment }
    /**
     * Resolved lazily on first clipboard read, which needs the fragment to be attached to an
     * activity.
     */
    private val clipBoard by lazy { (activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager) }

    /**
     * Remembers whether the error is currently shown, so showErrorState can animate only on a
     * change.
     */
    private var errorAnimationVisibility = false

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // Because the flag starts false, this first call hides the error without starting a
        // transition.
        showErrorState(false)

        toolbar.setBtnBackClicked { Navigation.goBack() }
        // Every edit clears the error. An emptied field re-reads the clipboard so the paste button
        // can come back, and any text swaps paste for clear.
        etOtp.addTextChangedListener(
            EditTextChangedListener { text ->
                if (text.isEmpty()) {
                    handleClipBoard()

                    btnClear.gone()
                } else {
                    btnClear.visible()
                    btnPaste.gone()
                }
                showErrorState(false)
            },
        )
        // The keyboard's Done action submits exactly like the confirm button. Returning true
        // consumes only that action.
        etOtp.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        btnPaste.setOnClickListener {
            val clipText = getClipBoardText()
            etOtp.setText(clipText)
            // Puts the cursor after the pasted text.
            etOtp.setSelection(clipText.length)
        }
        btnClear.setOnClickListener {
            etOtp.setText("")
        }
        btnConfirm.setOnButtonClicked { confirm() }

        viewGoogleAuthentication.setup(requireActivity().packageManager)

        // Tied to the view lifecycle, so state updates stop reaching views that are destroyed.
        viewModel.state.observe(viewLifecycleOwner, Observer { state -> renderState(state) })
    }

    override fun onResume() {
        super.onResume()

        handleClipBoard()
        // The clipboard is checked again from a task posted to the field's message queue, after
        // the current one finishes.
        etOtp.post {
            handleClipBoard()
        }
    }

    private fun renderState(state: OtpConfirmSavingState) {
        // Moving forward returns early, so progress, lock and error flags are not rendered in that
        // pass.
        if (state.goForward.once) {
            rootScreen?.showVerificationScreen()
            return
        }

        // A non-empty activatedOtp locks the field read-only, removing every input path so the
        // shown code cannot be edited. The code is set first, because its text listener shows the
        // clear button.
        if (state.activatedOtp.isNotEmpty()) {
            etOtp.setText(state.activatedOtp)
            btnClear.gone()
            btnPaste.gone()
            etOtp.inputType = InputType.TYPE_NULL
            etOtp.isFocusable = false
            etOtp.isFocusableInTouchMode = false
            etOtp.isCursorVisible = false
            etOtp.keyListener = null
        }

        btnConfirm.setProgress(state.inProgress)

        if (state.wrongCode.once) showErrorState(true)

        if (state.error.once) showToast(R.string.something_went_wrong)
    }

    private fun showErrorState(error: Boolean) {
        // The transition starts only when visibility actually flips, so repeated calls with the
        // same value do not animate.
        if (error != errorAnimationVisibility) TransitionManager.beginDelayedTransition(
            root,
        )
        errorAnimationVisibility = error

        if (error) {
            etOtp.isSelected = false
            tvError.visible()
        } else {
            etOtp.isSelected = true
            tvError.gone()
        }
    }

    private fun confirm() {
        etOtp.hideKeyboard()

        // With no cached otpMeta the id sent is 0L.
        viewModel.confirm(OtpCreationCache.otpMeta?.otpId ?: 0L, etOtp.text.toString())
    }

    private fun handleClipBoard() {
        val pasteData = if ((clipBoard.primaryClip?.itemCount ?: 0) > 0) {
            clipBoard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        } else {
            ""
        }

        // A single non-digit makes this false, for example "123 456". An empty string counts as
        // numeric.
        val isNumericOnly = !"""\D+""".toRegex().containsMatchIn(pasteData)

        // Offer pasting only a six-digit code while the field is still empty
        togglePasteButton(etOtp.text.isNullOrEmpty() && pasteData.isNotEmpty() && isNumericOnly && pasteData.length == 6)
    }

    private fun getClipBoardText(): String {
        return if ((clipBoard.primaryClip?.itemCount ?: 0) > 0) {
            clipBoard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        } else {
            ""
        }
    }

    private fun togglePasteButton(show: Boolean) {
        // Without a state yet, the buttons are left untouched. Once a code is locked,
        // renderState's hidden buttons stay hidden.
        val state = viewModel.state.value ?: return

        if (state.activatedOtp.isNotEmpty()) return

        if (show) {
            btnPaste.visible()
            btnClear.gone()
        } else {
            btnPaste.gone()
        }
    }
}
