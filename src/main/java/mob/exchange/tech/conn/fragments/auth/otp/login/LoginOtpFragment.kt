/*
 * Screen where the user enters a two-factor code to finish signing in with the email and password
 * passed in its arguments. Text edits, resume and the clipboard decide whether Paste or Clear is
 * shown. Confirm sends all three values to the view model, and each observed state drives the
 * wrong-code message, a toast and the button's progress.
 */
package mob.exchange.tech.conn.fragments.auth.otp.login

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import kotlinx.android.synthetic.main.fragment_login_otp.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginOtpFragment: BaseFragmentNavigation(R.layout.fragment_login_otp) {

    companion object {
        private const val EMAIL_KEY = "email"
        private const val PASSWORD_KEY = "password"

        /**
         * Credentials go into the arguments bundle so they survive fragment recreation;
         * onViewCreated reads them back.
         */
        fun getInstance(email: String, password: String): LoginOtpFragment {
            return LoginOtpFragment().apply {
                arguments = Bundle().apply {
                    putString(EMAIL_KEY, email)
                    putString(PASSWORD_KEY, password)
                }
            }
        }
    }

    private val viewModel: LoginOtpViewModel by viewModel()

    /**
     * Lazy, so the system service is looked up only on the first clipboard check.
     */
    private val clipBoard: ClipboardManager by lazy {
        activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Last error visibility shown, so showErrorState animates only when it actually changes.
     */
    private var errorAnimationVisibility = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setNoBackUpText()
        showErrorState(false)

        etOtp.addTextChangedListener(
                EditTextChangedListener {
                    // The listener can fire after the view is gone, and the synthetic view
                    // references below need a live view, so it returns early.
                    if (this@LoginOtpFragment.view == null) return@EditTextChangedListener
                    // An empty field may offer Paste again if the clipboard holds a six-digit
                    // code; any typed text hides Paste and shows Clear.
                    if (it.isEmpty()) {
                        handleClipBoard()
                        btnClear.gone()
                    } else {
                        btnClear.visible()
                        btnPaste.gone()
                    }
                    // Any edit removes a previous wrong-code message.
                    showErrorState(false)
                }
        )

        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.Auth2FABack)
            Navigation.goBack()
        }

        btnPaste.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.Auth2FAPaste)
            val text = getClipBoardText()
            // setText fires the text listener, which swaps Paste for Clear; the cursor is then
            // moved to the end.
            etOtp.setText(text)
            etOtp.setSelection(text.length)
        }

        btnClear.setOnClickListener { etOtp.setText("") }

        btnConfirm.setOnButtonClicked {
            etOtp.hideKeyboard()
            AnalyticsManager.sendEvent(AnalyticsManager.Event.Auth2FAConfirm)
            // Missing arguments become empty strings rather than stopping the call.
            viewModel.login(
                    email = arguments?.getString(EMAIL_KEY) ?: "",
                    password = arguments?.getString(PASSWORD_KEY) ?: "",
                    otp = etOtp.text.toString()
            )
        }

        viewGoogleAuthentication.onClickListener = {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.Auth2FAOpenGA)
        }

        viewModel.state.observe(viewLifecycleOwner, Observer { renderState(it) })
    }

    override fun onResume() {
        super.onResume()
        handleClipBoard()
        // Checked now and again on a later pass of the UI message loop, so a read that is empty on
        // resume gets a second try.
        etOtp.post { handleClipBoard() }

        viewGoogleAuthentication.setup(requireActivity().packageManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the view model's task together with the view.
        viewModel.cancelTask()
    }

    private fun renderState(state: LoginOtpState) {
        if (state.otpIsIncorrect.once) showErrorState(true)
        if (state.error.once) showToast(R.string.something_went_wrong)

        // Progress follows every emitted state, unlike the one-shot error and toast.
        btnConfirm.setProgress(state.inProgress)
    }

    private fun setNoBackUpText() {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.Auth2FASupport)
                SharedActions.openURL(
                        url = R.string.url_dont_have_backup_generated,
                        context = requireContext()
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = requireContext().color(R.color.primary)
            }

        }

        // The trailing space separates the layout text from the link text.
        val firstPart = "${tvNoBackup.text} "
        val secondPart = getString(R.string.fill_in_this_form)

        tvNoBackup.movementMethod = LinkMovementMethod.getInstance()
        // The span runs from after the space to before the final period. For example, an
        // 11-character first part, a 4-character link and the period give length 16, so the span
        // is 11 to 15.
        tvNoBackup.text = SpannableString("$firstPart$secondPart.")
            .apply {
                setSpan(
                    clickableSpan,
                    firstPart.length,
                    this.length - 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
    }

    private fun showErrorState(error: Boolean) {
        // The transition animates the tvError visibility change and is skipped when the state is
        // unchanged.
        if (error != errorAnimationVisibility) TransitionManager.beginDelayedTransition(root)
        errorAnimationVisibility = error

        if (error) {
            // The field's selected flag is false only while the error is shown.
            etOtp.isSelected = false
            tvError.visible()
        } else {
            etOtp.isSelected = true
            tvError.gone()
        }
    }

    private fun handleClipBoard() {
        // Only the first clip item is read; no clip or no items gives an empty string.
        val clipBoardText = if ((clipBoard.primaryClip?.itemCount ?: 0) > 0)
            clipBoard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        else ""

        // True when no non-digit character is found, so "123456" passes and "12 345" fails. An
        // empty string also passes, hence the separate emptiness check.
        val isNumber = "\\D+".toRegex().find(clipBoardText) == null

        // Offer pasting only into an empty field and only a six-digit code
        val visibility = etOtp.text.isNullOrEmpty() && clipBoardText.isNotEmpty() && isNumber && clipBoardText.length == 6

        togglePasteButton(visibility)
    }

    /**
     * Same first-item read as handleClipBoard but without the six-digit filter, so Paste inserts
     * whatever the clipboard holds at click time.
     */
    private fun getClipBoardText(): String {
        return if ((clipBoard.primaryClip?.itemCount ?: 0) > 0)
            clipBoard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        else ""
    }

    /**
     * Showing Paste hides Clear; hiding Paste leaves Clear as the text listener set it.
     */
    private fun togglePasteButton(visibility: Boolean) {
        if (visibility) {
            btnPaste.visible()
            btnClear.gone()
        } else btnPaste.gone()
    }
}
