/*
 * Holds the person step of a KYC flow as a KycPerson inside KycUiState LiveData. Field edits and
 * the chosen country each rebuild the whole KycPerson from the current state. save() sends it
 * through the interactor in a coroutine and publishes progress, success or error flags together
 * with any save result. Each new state object replaces the old one, so flags from an earlier state
 * do not carry over.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.person

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult

class KycPersonViewModel(
    private val interactor: IKycPersonInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {
    /**
     * Starts from the interactor's stored person, with no progress, success or error flag set.
     */
    private val person = MutableLiveData(KycUiState(interactor.getPerson()))
    private var currentJob: Job? = null

    val state: LiveData<KycUiState<KycPerson>> get() = person

    /**
     * False when there is no state, when nationality or its country is null, or when any required
     * field is blank.
     */
    fun dataIsFilled(): Boolean {
        return person.value?.state?.let {
            it.lastName.isNotBlank() &&
                    it.firstName.isNotBlank() &&
                    it.birthDay.isNotBlank() &&
                    it.nationality?.country?.isNotBlank() ?: false
        } ?: false
    }

    fun updateState(firstName: String, lastName: String, birthDay: String) {
        person.value = KycUiState(getPerson(firstName, lastName, birthDay))
    }

    fun setIsoCountry(isoCountry: IsoCountry) {
        person.value = KycUiState(getPerson(isoCountry))
    }

    fun save() {
        // Only one save runs at a time; a new call stops the previous job.
        currentJob?.cancel()
        val kycPerson = person.value?.state ?: KycPerson()
        person.value = KycUiState(kycPerson, inProgress = true)
        currentJob = viewModelScope.launch {
            val result = interactor.setPerson(kycPerson)
            // When the base class reports a cancelled or expired result, the state is left as it
            // is.
            if (resultIsCanceledOrExpired(result)) return@launch
            // A null or empty result list counts as not successful.
            val isSuccess = result.value?.firstOrNull() == KycSavePersonResult.SUCCESS
            val isError = result.error != null
            result.logIfError()
            person.value = KycUiState(getPerson(result.value), isSuccess = isSuccess, isError = isError)
        }
    }

    fun cancelSaving() {
        // refreshJob comes from the base class; the new state keeps the entered data but clears
        // every flag.
        refreshJob?.cancel()
        currentJob?.cancel()
        person.value = KycUiState(person.value?.state ?: KycPerson())
    }

    /**
     * A retry saves whatever the state holds now.
     */
    override fun repeatRequest() = save()

    /**
     * The two field overloads copy the fields they are not given from the current state;
     * saveResult is not passed, so it takes KycPerson's default.
     */
    private fun getPerson(isoCountry: IsoCountry): KycPerson {
        val person = person.value?.state ?: KycPerson()
        return KycPerson(
            firstName = person.firstName,
            lastName = person.lastName,
            birthDay = person.birthDay,
            nationality = isoCountry
        )
    }

    private fun getPerson(firstName: String, lastName: String, birthDay: String): KycPerson {
        val nationality = person.value?.state?.nationality
        return KycPerson(
            firstName = firstName,
            lastName = lastName,
            birthDay = birthDay,
            nationality = nationality
        )
    }

    /**
     * A null result returns the current person unchanged, including any earlier saveResult.
     */
    private fun getPerson(saveResult: ArrayList<KycSavePersonResult>?): KycPerson {
        val person = person.value?.state ?: KycPerson()
        return saveResult?.let {
            KycPerson(
                firstName = person.firstName,
                lastName = person.lastName,
                birthDay = person.birthDay,
                nationality = person.nationality,
                saveResult = saveResult
            )
        } ?: person
    }
}
