/*
 * Collects a KYC address made of two address lines, a city, a postcode and a country picked on a
 * separate screen, and hands it to a view model that saves it. Typed text reaches the view model
 * only on Next and on pause. The view model's observed state rewrites the fields, marks rejected
 * fields red and drives the progress dialog. The country arrives through provideIsoCountry after
 * the root fragment's picker is opened with this step's request code.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.address

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.fragment_kyc_address.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepFragment
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.koin.androidx.viewmodel.ext.android.getViewModel

class KycAddressStepFragment : KycStepFragment<KycAddress>(R.layout.fragment_kyc_address),
    IsoCountryProvider
{
    // Resolved through Koin on first access, after the fragment is attached rather than at
    // construction.
    override val viewModel: KycAddressViewModel by lazy { getViewModel<KycAddressViewModel>() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This only clears the red mark and opens the picker. The chosen country comes back later
        // through provideIsoCountry.
        btnCountry.setOnClickListener {
            btnCountry.setIncorrectBackground(false)
            stepsRootFragment?.openIsoCountry(ADDRESS_ISO_COUNTRY_REQUEST_CODE, false)
        }
        // Each watcher clears its own field's error mark and recolours Next. It does not push text
        // to the view model.
        etAddressFirst.addTextChangedListener(EditTextChangedListener() {
            etAddressFirst.setIncorrectBackground(false)
            changeNextButtonAvailability()
        })
        etAddressSecond.addTextChangedListener(EditTextChangedListener() {
            etAddressSecond.setIncorrectBackground(false)
            changeNextButtonAvailability()
        })
        etCity.addTextChangedListener(EditTextChangedListener() {
            etCity.setIncorrectBackground(false)
            changeNextButtonAvailability()
        })
        etPostcode.addTextChangedListener(EditTextChangedListener() {
            etPostcode.setIncorrectBackground(false)
            changeNextButtonAvailability()
        })
        btnBack.text = backButtonText
        btnBack.setOnClickListener { AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCAddressBack); goBack() }
        btnNext.text = nextButtonText
        // updateState runs first so dataIsFilled checks the latest text. Next is only recoloured,
        // never disabled, so an incomplete form gets a toast instead of a save.
        btnNext.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCAddressNext)
            updateState()
            if (viewModel.dataIsFilled()) viewModel.save() else showToast(getString(R.string.please_fill_all_detail))
        }

        // Dismissing the progress dialog aborts a save that is still running.
        loadingDialog.onDismiss = { viewModel.cancelSaving() }
        viewModel.state.observe(viewLifecycleOwner, Observer {
            handleState(it.state)
            handleProgressState(it)
        })
    }

    // The pager resumes only the current page, so leaving this step pauses it. Pushing the text
    // here keeps the typed values in the view model.
    override fun onPause() {
        super.onPause()

        updateState()
    }

    // Any running save is cancelled before the base class decides whether back is allowed.
    override fun canGoBack(): Boolean {
        viewModel.cancelSaving()
        return super.canGoBack()
    }

    override fun goBack() {
        viewModel.cancelSaving()
        Navigation.goBack()
    }

    override fun goNext() {
        stepsRootFragment?.setCurrentStep(KycStep.IDENTITY)
    }

    override fun provideIsoCountry(isoCountry: IsoCountry) { viewModel.provideIsoCountry(isoCountry) }

    // setText fires the watchers, which clear every red mark. That is why field errors are applied
    // after these calls and not before.
    override fun handleState(state: KycAddress) {
        etAddressFirst.setText(state.addressFirst)
        etAddressSecond.setText(state.addressSecond)
        etCity.setText(state.city)
        etPostcode.setText(state.postcode)
        changeNextButtonAvailability()

        state.saveResult.doOnce { handleFieldErrors(it) }

        // With no country name, the button keeps its current text and colour.
        val countryStateText = state.country?.country.orEmpty()
        if (countryStateText.isNotEmpty()) {
            btnCountry.text = countryStateText
            btnCountry.setTextColor(requireContext().color(R.color.textPrimary))
        }
    }

    // An empty list returns early. Each rejected field is marked red and gets its own toast, so
    // three errors show three toasts. Results not listed are ignored.
    private fun handleFieldErrors(errorFields: ArrayList<KycSaveAddressResult>) {
        if (errorFields.isEmpty()) return

        errorFields.forEach { errorField ->
            when (errorField) {
                KycSaveAddressResult.ADDRESS_1_IS_INCORRECT -> { etAddressFirst.setIncorrectBackground(true); showToast(getString(R.string.address_1_is_incorrect)) }
                KycSaveAddressResult.ADDRESS_2_IS_INCORRECT -> { etAddressSecond.setIncorrectBackground(true); showToast(getString(R.string.address_2_is_incorrect)) }
                KycSaveAddressResult.CITY_IS_INCORRECT -> { etCity.setIncorrectBackground(true); showToast(getString(R.string.city_is_incorrect)) }
                KycSaveAddressResult.ZIP_IS_INCORRECT -> { etPostcode.setIncorrectBackground(true); showToast(getString(R.string.zip_is_incorrect)) }
                KycSaveAddressResult.COUNTRY_IS_INCORRECT -> { btnCountry.setIncorrectBackground(true); showToast(getString(R.string.country_is_incorrect)) }
                else -> {}
            }
        }
    }

    // The receiver is nullable: when a view is null, nothing happens.
    private fun TextView?.setIncorrectBackground(value: Boolean) =
        this?.setBackgroundResource(
            if (value) R.drawable.bg_background_light_r2_red
            else R.drawable.bg_background_light_r2_secondary_border)

    // The country comes from view model state, not from a view, and the second address line is
    // optional. Example: a filled first line and city, a blank postcode and a chosen country give
    // the grey background.
    private fun changeNextButtonAvailability() {
        val country = viewModel.state.value?.state?.country?.country.orEmpty()
        btnNext.setBackgroundResource(
            if (etAddressFirst.text.isNullOrBlank() ||
                etCity.text.isNullOrBlank() ||
                etPostcode.text.isNullOrBlank() ||
                country.isBlank()
            ) R.drawable.bg_background_light_r2
            else R.drawable.bg_primary_additional_r2
        )
    }

    // The country is not sent here because it reaches the view model only through
    // provideIsoCountry.
    private fun updateState() {
        viewModel.updateState(
            etAddressFirst.text.toString(),
            etAddressSecond.text.toString(),
            etCity.text.toString(),
            etPostcode.text.toString()
        )
    }

    companion object {
        const val ADDRESS_ISO_COUNTRY_REQUEST_CODE = 3
    }
}
