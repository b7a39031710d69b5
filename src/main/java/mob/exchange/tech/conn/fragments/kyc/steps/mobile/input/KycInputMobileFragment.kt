/*
 * Collects a phone code and number, checks them as they are typed, and sends them to the view
 * model's save. The view model's saveState drives the screen: it restores both fields, shows or
 * hides the loading dialog, shows error toasts, and on success asks the parent step to open
 * verification. Picking a country goes through the parent, and the result comes back via
 * provideIsoCountry; the view model then updates countryState, which labels the country button.
 * Text listeners are attached only between onResume and onPause.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.input

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_kyc_mobile_input.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.KycMobileStepFragment
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast

import org.koin.androidx.viewmodel.ext.android.viewModel

class KycInputMobileFragment : KycBaseFragment(R.layout.fragment_kyc_mobile_input), IsoCountryProvider {
    override val viewModel by viewModel<KycInputMobileViewModel>()
    private val mobileRootFragment get() = parentFragment as? KycMobileStepFragment
    /**
     * Each accepted code change goes to the view model and clears the error look; a rejected code
     * is replaced with the corrected value, and the cursor is moved to the end.
     */
    private val phoneCodeListener = PhoneCodeTextChangeListener(
        onTextChanged = {
            viewModel.changeMobileCode(it)
            setMobileBackground(true)
            changeNextButtonAvailability(true)
        },
        onIncorrectCode = { correctPhoneCode ->
            etPhoneCode.setText(correctPhoneCode)
                .also { etPhoneCode.setSelection(etPhoneCode.length()) }
        }
    )
    /**
     * Number edits are not sent to the view model here; the number is read only when Next or
     * Country is clicked.
     */
    private val phoneListener = PhoneNumberTextChangeListener(
        onTextChanged = {
            setMobileBackground(true)
            changeNextButtonAvailability(true)
        },
        onIncorrectNumber = { correctPhone ->
            etPhone.setText(correctPhone)
                .also { etPhone.setSelection(correctPhone.length) }
        }
    )

    override fun provideIsoCountry(isoCountry: IsoCountry) {
        viewModel.setIsoCountry(isoCountry)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnNext.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneMainNext)
            // The typed values are pushed before save so the view model saves what is on screen.
            viewModel.updatePhoneState(etPhoneCode.text.toString(), etPhone.text.toString())
            viewModel.save()
        }
        btnCountry.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneMainCountryList)
            // The typed number is kept in the view model, which puts it back with the picked country.
            viewModel.updatePhoneState(etPhoneCode.text.toString(), etPhone.text.toString())
            mobileRootFragment?.openIsoCountryFragment()
        }
        viewModel.saveState.observe(viewLifecycleOwner, Observer { handleSaveState(it) })
        viewModel.countryState.observe(viewLifecycleOwner, Observer {
            // An empty country name falls back to the "choose country" prompt.
            btnCountry.text = if (it.isEmpty()) getString(R.string.choose_country) else it
        })
    }

    override fun onResume() {
        super.onResume()
        // LiveData delivers on start, before onResume, so the first handleSaveState setText calls
        // run before these listeners are attached.
        etPhoneCode.addTextChangedListener(phoneCodeListener)
        etPhone.addTextChangedListener(phoneListener)
    }

    override fun onPause() {
        super.onPause()
        etPhoneCode.removeTextChangedListener(phoneCodeListener)
        etPhone.removeTextChangedListener(phoneListener)
    }

    override fun canGoBack(): Boolean {
        // Any pending save is cancelled. If the loading dialog is showing, back only closes it and
        // the step stays.
        viewModel.cancelSaving()
        return if (loadingDialog.isAdded) {
            loadingDialog.dismiss()
            false
        } else {
            true
        }
    }

    private fun handleSaveState(state: SaveMobileState) {
        // Both fields are rewritten on every emission and the cursor is placed at the end of each.
        etPhoneCode.setText(state.phoneCode).also { etPhoneCode.setSelection(state.phoneCode.length) }
        etPhone.setText(state.phoneNumber).also { etPhone.setSelection(state.phoneNumber.length) }
        when {
            state.inProgress -> {
                loadingDialog.showNow(childFragmentManager, null)
            }
            else -> {
                loadingDialog.dismiss()
                if (state.isError.once) showToast(R.string.something_went_wrong)
                var isInvalidPhone = false
                if (state.phoneIsInvalid.once) {
                    showToast(getString(R.string.incorrect_phone_number))
                    isInvalidPhone = true
                }
                // An invalid phone marks the field red and disables Next; any other finished state
                // clears the mark, and Next then depends on both fields having text.
                setMobileBackground(!isInvalidPhone)
                changeNextButtonAvailability(!isInvalidPhone)
                if (state.success.once) {
                    mobileRootFragment?.openVerifyMobileFragment(
                        etPhoneCode.text.toString(),
                        etPhone.text.toString()
                    )
                }
            }
        }
    }

    private fun setMobileBackground(mobileIsCorrect: Boolean) {
        when {
            !mobileIsCorrect -> {
                containerMobile.isSelected = true
                separatorMobile.setBackgroundColor(requireContext().color(R.color.red))
            }
            else -> {
                containerMobile.isSelected = false
                separatorMobile.setBackgroundColor(requireContext().color(R.color.secondary))
            }
        }
    }

    private fun changeNextButtonAvailability(mobileIsCorrect: Boolean) {
        // In Kotlin, ?: binds tighter than >, so each check is (length or 0) > 0; e.g. code "7"
        // with an empty number gives false.
        val isEnabled = mobileIsCorrect && etPhoneCode.text?.length ?: 0 > 0 &&
                etPhone.text?.length ?: 0 > 0
        btnNext.setBackgroundResource(
            if (isEnabled) R.drawable.bg_primary_additional_r2
            else R.drawable.bg_background_light_r2
        )
        // Next is blocked through isClickable and a grey background; isEnabled is not changed.
        btnNext.isClickable = isEnabled
    }
}
