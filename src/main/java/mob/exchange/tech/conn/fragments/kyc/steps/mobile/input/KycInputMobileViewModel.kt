/*
 * Runs the mobile-number step of the KYC flow. At creation it loads the countries and the stored
 * mobile entry into two LiveData streams: one holds the phone code, number and flags, and the
 * other holds the country name. The UI reports edits through setIsoCountry, changeMobileCode and
 * updatePhoneState, and each of these replaces the SaveMobileState or the country. save() first
 * marks the state in progress, then sends code, number and country through the interactor and
 * turns the result into error, invalid-number or success flags.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.input

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileResult

class KycInputMobileViewModel(
    private val interactor: IKycMobileInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val mutableSaveState = MutableLiveData<SaveMobileState>()
    val saveState: LiveData<SaveMobileState> get() = mutableSaveState

    private val mutableCountryState = MutableLiveData<String>()
    val countryState: LiveData<String> get() = mutableCountryState

    /**
     * Holds the one running coroutine, which is either the initial load or a save, so that save
     * and cancelSaving can cancel it.
     */
    private var currentJob: Job? = null

    init {
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            interactor.loadCountries()
            val state = interactor.getKycMobile()
            // The stored code and number seed the phone state, and the country name goes to its
            // own stream.
            mutableSaveState.value = SaveMobileState(state.countryCode, state.phoneNumber)
            mutableCountryState.value = state.country
        }
    }

    fun setIsoCountry(isoCountry: IsoCountry) {
        // Keeps the number already typed and takes the code from the chosen country. The new state
        // clears inProgress and all flags.
        mutableSaveState.value = SaveMobileState(
            phoneCode = isoCountry.phoneNumber,
            phoneNumber = mutableSaveState.value?.phoneNumber ?: ""
        )
        mutableCountryState.value = isoCountry.country
    }

    fun changeMobileCode(code: String) {
        val currentNumber = mutableSaveState.value

        // If both codes format the same, the country already shown is kept. This method changes
        // only the country and never the phone state.
        if (currentNumber != null && interactor.getFormattedMobileCode(code) == interactor.getFormattedMobileCode(currentNumber.phoneCode)) {
            return
        }

        val country = interactor.getCountry(code)

        // A code with no matching country leaves the previous country name in place.
        if (country != null) {
            mutableCountryState.value = country
        }
    }

    fun updatePhoneState(phoneCode: String, phoneNumber: String) {
        mutableSaveState.value = SaveMobileState(phoneCode, phoneNumber)
    }

    fun save() {
        currentJob?.cancel()

        var state = mutableSaveState.value

        // Before the initial load has written a state, save sends an empty code and number.
        if (state == null) {
            state = SaveMobileState()
        }

        val phoneCode = state.phoneCode
        val phoneNumber = state.phoneNumber
        val country = mutableCountryState.value ?: ""

        mutableSaveState.value = SaveMobileState(phoneCode, phoneNumber, inProgress = true)

        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = interactor.saveMobile(phoneCode, phoneNumber, country)

            // A cancelled or expired result returns without writing, so inProgress stays set until
            // cancelSaving or a later save replaces the state.
            if (resultIsCanceledOrExpired(result)) {
                return@launch
            }

            val isOk = result.value == KycSaveMobileResult.OK
            val isIncorrect =
                result.value == KycSaveMobileResult.INCORRECT_NUMBER
            // Any value other than OK or INCORRECT_NUMBER counts as a general error. For example,
            // a null value gives isOk false and isIncorrect false, so isError is true.
            val isError = !isOk && !isIncorrect

            result.logIfError()

            mutableSaveState.value = SaveMobileState(
                phoneCode, phoneNumber,
                isError = isError, phoneIsInvalid = isIncorrect,
                success = isOk
            )
        }
    }

    fun cancelSaving() {
        refreshJob?.cancel()
        currentJob?.cancel()

        // Rebuilds the state from the code and number only, which clears inProgress and every
        // flag.
        val currentState = mutableSaveState.value ?: SaveMobileState()
        mutableSaveState.value =
            SaveMobileState(currentState.phoneCode, currentState.phoneNumber)
    }

    /**
     * A retry saves whatever code, number and country are current at that moment.
     */
    override fun repeatRequest() {
        save()
    }
}
