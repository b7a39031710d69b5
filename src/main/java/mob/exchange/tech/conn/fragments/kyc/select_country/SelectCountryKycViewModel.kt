/*
 * Holds the country list for the picker: loadCountries fetches it from the repository in
 * viewModelScope and publishes it through a read-only LiveData.
 */
package mob.exchange.tech.conn.fragments.kyc.select_country

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.repository.kyc.iso_country.IKycIsoCountryRepository

class SelectCountryKycViewModel(private val isoCountryRepository: IKycIsoCountryRepository) : ViewModel() {
    private val isoList = MutableLiveData<List<IsoCountry>>()
    private var currentJob: Job? = null

    fun getIsoList(): LiveData<List<IsoCountry>> = isoList

    fun loadCountries() {
        // Cancelling the previous job stops an older, slower load from overwriting a newer result.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            isoList.value = isoCountryRepository.getIsoCountries()
        }
    }
}
