/*
 * Holds the address step of the KYC flow as one LiveData of KycUiState wrapping a KycAddress,
 * seeded from the interactor's stored address. Text edits and the country choice each rebuild the
 * address while keeping the other part, so neither input wipes the other. save() marks the state
 * as pending, sends the address through the interactor in viewModelScope, and republishes the
 * address with the returned save results and success and error flags. cancelSaving() stops that
 * job and the base refresh job. Each new save cancels the previous one, so only one save job runs
 * at a time.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.address

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.address.IKycAddressInteractor
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult

class KycAddressViewModel(private val interactor: IKycAddressInteractor,
                          sessionInteractor: KycSessionInteractor)
    : KycBaseViewModel(sessionInteractor), IsoCountryProvider {

    /**
     * Read from the interactor once, at construction. Every later update replaces the whole
     * KycUiState instead of changing it in place.
     */
    private val addressState = MutableLiveData(KycUiState(interactor.getAddress()))

    val state: LiveData<KycUiState<KycAddress>> get() = addressState

    /**
     * Latest save coroutine, kept so that a new save or cancelSaving can cancel it.
     */
    private var currentJob: Job? = null

    /**
     * True only when the first line, city, postcode and country name are all non-blank; the second
     * address line is optional. A null state makes the first safe-call chain yield null, and null
     * == false is false, so an empty state counts as not filled. A city of "  " also fails.
     */
    fun dataIsFilled(): Boolean {
        val state = addressState.value?.state
        return state?.addressFirst?.isNullOrBlank() == false &&
                state.city?.isNullOrBlank() == false &&
                state.postcode?.isNullOrBlank() == false &&
                state.country?.country?.isBlank() == false
    }

    /**
     * The form carries no country, so the current country is copied from the existing state.
     * Without this, a text edit would clear the chosen country.
     */
    fun updateState(addressFirst: String, addressSecond: String, city: String, postcode: String) {
        addressState.value = KycUiState(KycAddress(
                addressFirst,
                addressSecond,
                city,
                postcode,
                addressState.value?.state?.country))
    }

    /**
     * Keeps the typed fields and swaps in the chosen country, the mirror of updateState.
     */
    override fun provideIsoCountry(isoCountry: IsoCountry) {
        addressState.value = KycUiState(getAddress(isoCountry))
    }

    fun save() {
        // The address is captured before the launch, so edits made while the request runs are not
        // sent.
        val address = addressState.value?.state ?: KycAddress()
        // Republishes the same address with the second constructor flag set to true before the
        // request begins.
        addressState.value = KycUiState(address, true)
        // Cancelling first means only the newest save can write its result into the state.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = interactor.setAddress(address)
            // A canceled or expired result ends the coroutine without touching the state.
            if (resultIsCanceledOrExpired(result)) return@launch
            // Only the first entry of the returned list decides success: an empty or null list
            // gives null, which is not OK. The error flag comes separately from result.error, so a
            // result can be neither success nor error.
            val saveResult = result.value?.firstOrNull()
            val isOk = saveResult == KycSaveAddressResult.OK
            val hasError = result.error != null
            result.logIfError()
            // Rebuilt from the state as it is at completion, not from the captured address, with
            // the whole result list attached.
            addressState.value = KycUiState(getAddress(result.value), isSuccess = isOk, isError = hasError)
        }
    }

    /**
     * Stops both this class's save job and the base class's refresh job. It then republishes the
     * current address alone, so the flags set in save are not carried over.
     */
    fun cancelSaving() {
        refreshJob?.cancel()
        currentJob?.cancel()
        val address = addressState.value?.state ?: KycAddress()
        addressState.value = KycUiState(address)
    }

    /**
     * Retry hook from the base class; a retry is a fresh save of the current address.
     */
    override fun repeatRequest() = save()

    private fun getAddress(isoCountry: IsoCountry): KycAddress {
        val address = addressState.value?.state ?: KycAddress()
        return KycAddress(
                address.addressFirst,
                address.addressSecond,
                address.city,
                address.postcode,
                isoCountry)
    }

    private fun getAddress(saveResult: ArrayList<KycSaveAddressResult>?): KycAddress {
        val address = addressState.value?.state ?: KycAddress()
        // A null result list returns the current address unchanged, keeping any earlier results
        // instead of clearing them.
        saveResult ?: return address
        return KycAddress(
                address.addressFirst,
                address.addressSecond,
                address.city,
                address.postcode,
                address.country,
                saveResult)
    }
}
