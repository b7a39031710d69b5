/*
 * Runs a four-field code entry screen that confirms the phone number passed in through
 * getInstance. Each field gets a DigitTextChangeListener plus focus, key and editor listeners, so
 * a typed digit moves focus forward, backspace moves it back, and a complete code is joined and
 * sent to the view model's verifyCode. The view model's verify state drives the loading dialog,
 * the toasts, the red border and, on success, the parent step's goNext. The resend state swaps the
 * resend button for a countdown.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import kotlinx.android.synthetic.main.fragment_kyc_mobile_verify.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.extensions.gone

import org.koin.androidx.viewmodel.ext.android.viewModel

class KycVerifyMobileFragment : KycBaseFragment(R.layout.fragment_kyc_mobile_verify) {

    override val viewModel: KycVerifyMobileViewModel by viewModel()
    
    /**
     * Null when the parent is not a KycMobileStepFragment, and then a successful check does not
     * advance the flow.
     */
    private val mobileRootFragment: KycMobileStepFragment?
        get() = (parentFragment as? KycMobileStepFragment)
    
    private val digitViews = ArrayList<EditText>()
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments become empty strings, so the description shows whatever was supplied.
        val mobileCode = arguments?.getString(MOBILE_CODE_KEY).orEmpty()
        val mobilePhone = arguments?.getString(MOBILE_PHONE_KEY).orEmpty()
        viewModel.setPhone(mobileCode, mobilePhone)
        description.text = getString(R.string.kyc_verify_mobile_description, mobileCode + mobilePhone)
        setupDigits()
        btnResend.setOnClickListener {
            viewModel.resendCode()
        }
        btnBack.setOnClickListener {
            AnalyticsManager.sendEvent(Event.KYCPhoneVerifyBack)
            Navigation.goBack()
        }
        // When the loading dialog is dismissed, verification is abandoned and entry restarts from
        // an empty first field.
        loadingDialog.onDismiss = {
            viewModel.cancelVerifying()
            digitViews.forEach { it.setText("") }
            digitViews.first().showKeyboard()
        }
        viewModel.getResendCodeState().observe(viewLifecycleOwner) {
            handleResendState(it)
        }
        viewModel.getVerifyState().observe(viewLifecycleOwner) {
            handleVerifyState(it)
        }
    }
    
    /**
     * Stops the view model's pending work before the base class decides whether back is allowed.
     */
    override fun canGoBack(): Boolean {
        viewModel.cancelWork()
        return super.canGoBack()
    }
    
    private fun handleVerifyState(verifyState: VerifyMobileCodeState) {
        if (verifyState.inProgress) {
            loadingDialog.showNow(childFragmentManager, null)
        } else {
            loadingDialog.dismiss(false)
            // once is read into a local, so the same value drives both the reset and the border
            // below.
            val codeIsIncorrect = verifyState.codeIsIncorrect.once
            if (codeIsIncorrect) {
                digitViews.forEach { it.setText("") }
                digitViews.first().showKeyboard()
                showToast(R.string.incorrect_verification_code)
            }
            setIncorrectCodeBackground(codeIsIncorrect)
            if (verifyState.isError.once) {
                showToast(R.string.something_went_wrong)
            }
            // Stops the view model's work before handing over to the parent step.
            if (verifyState.success) {
                AnalyticsManager.sendEvent(Event.KYCPhoneVerified)
                viewModel.cancelWork()
                mobileRootFragment?.goNext()
            }
        }
    }
    
    private fun handleResendState(resendState: ResendMobileCodeState) {
        if (resendState.inProgress) {
            progressResend.visible()
            btnResend.gone()
            resendWaitingContainer.gone()
        } else {
            progressResend.gone()
            if (resendState.isError.once) {
                showToast(R.string.something_went_wrong)
            }
            // Zero means the wait is over and the button returns; any other value shows the
            // countdown instead.
            if (resendState.seconds == 0) {
                btnResend.visible()
                resendWaitingContainer.gone()
            } else {
                btnResend.gone()
                resendWaitingContainer.visible()
                // Pads single-digit seconds with a zero, so 7 shows "... 00:07" and 42 shows "...
                // 00:42".
                val text = if (resendState.seconds < 10) "... 00:0" else "... 00:"
                tvResendTime.text = text + resendState.seconds.toString()
            }
        }
    }
    
    /**
     * Clearing first keeps exactly four entries if the view is created again; the order here sets
     * both focus order and digit order in the code.
     */
    private fun setupDigits() {
        digitViews.clear()
        digitViews.add(digitOne)
        digitViews.add(digitTwo)
        digitViews.add(digitThree)
        digitViews.add(digitFour)
        digitViews.forEachIndexed { index, digit ->
            digit.addTextChangedListener(DigitTextChangeListener(
                onTextInvalid = {
                    setIncorrectCodeBackground(false)
                    digit.setText("")
                },
                goToNextDigit = {
                    setIncorrectCodeBackground(false)
                    if (index == digitViews.lastIndex) {
                        verifyCode()
                    } else {
                        digitViews[index + 1].requestFocus()
                    }
                }
            ))
            // An empty field passes focus on to the first empty field
            digit.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && digit.text.isEmpty()) {
                    // Focus on an empty field jumps to the first empty one so digits fill left to
                    // right; with fields one and two filled, tapping four focuses three.
                    val firstEmpty = digitViews.firstOrNull { it.text.isEmpty() }
                    if (firstEmpty != digit && firstEmpty != null) {
                        firstEmpty.requestFocus()
                    }
                }
            }
            // Backspace in any field but the first moves focus back; returning false lets the
            // field still handle the key.
            digit.setOnKeyListener { _, _, event ->
                if (event?.action == KeyEvent.ACTION_DOWN &&
                    event.keyCode == KeyEvent.KEYCODE_DEL && index != 0) {
                    digitViews[index - 1].requestFocus()
                }
                return@setOnKeyListener false
            }
            // The keyboard's done action also submits, and verifyCode ignores it while any field
            // is empty.
            digit.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyCode()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }
        digitViews.first().showKeyboard()
    }

    private fun verifyCode() {
        // Joins the field texts in order, so 1, 2, 3, 4 becomes "1234".
        val enteredCodes = digitViews.map { it.text.toString() }
        if (enteredCodes.contains("")) {
            return
        }
        val finalCode = StringBuilder()
        enteredCodes.forEach { finalCode.append(it) }
        viewModel.verifyCode(finalCode.toString())
    }
    
    /**
     * Uses one background for all four fields: red after a wrong code, the normal border
     * otherwise.
     */
    private fun setIncorrectCodeBackground(incorrect: Boolean) {
        val backgroundRes = if (incorrect) {
            R.drawable.bg_background_light_r2_red
        } else {
            R.drawable.bg_background_light_r2_secondary_border
        }
        digitViews.forEach { it.setBackgroundResource(backgroundRes) }
    }

    companion object {
        private const val MOBILE_CODE_KEY = "mobileCodeKey"
        private const val MOBILE_PHONE_KEY = "mobilePhoneKey"
        /**
         * Stores the country code and phone number under the keys that onViewCreated reads.
         */
        fun getInstance(mobileCode: String, mobilePhone: String): KycVerifyMobileFragment {
            return KycVerifyMobileFragment().apply {
                arguments = Bundle().apply {
                    putString(MOBILE_CODE_KEY, mobileCode)
                    putString(MOBILE_PHONE_KEY, mobilePhone)
                }
            }
        }
    }
}
