/*
 * Prepares the opening state of a KYC flow and publishes a progress summary through one
 * MediatorLiveData. refresh detaches the summary listener, publishes an empty result and resets
 * the shared repository. It then loads the verification status, creating the KYC record when the
 * server answers 404, and loads field values into the repository only after the status succeeds.
 * It then re-attaches a listener that rebuilds the summary on each repository update. Errors from
 * any step replace the summary, and because LiveData.setValue is used, these calls must run on the
 * main thread.
 */
package mob.exchange.tech.conn.interactors.kyc.start

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycProgressInfo
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.models.kyc.KycVerification
import mob.exchange.tech.conn.models.kyc.network.KycFieldsResponse
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.repository.kyc.start.IKycStartRepository
import retrofit2.HttpException

class KycStartInteractor(
    private val kycRepository: IKycRepository,
    private val kycStartRepository: IKycStartRepository,
    private val isoCountryRepository: IKycIsoCountryRepository
) : IKycStartInteractor {

    /**
     * Carries either a progress summary or an error; refresh publishes an empty result here before
     * any loading starts.
     */
    private val progressInfo = MediatorLiveData<KycBaseResult<KycProgressInfo>>()

    override fun getProgressInfo(): LiveData<KycBaseResult<KycProgressInfo>> {
        return progressInfo
    }

    override suspend fun refresh() {
        // Detaching first keeps updates fired by reset and loading from being turned into a
        // summary built on half-loaded data.
        unsubscribeFromKycChanges()
        progressInfo.value = KycBaseResult()
        kycRepository.reset()
        // On failure the error, if any, was already published by loadKycStatus, so fields are not
        // loaded and no listener is attached.
        if (!loadKycStatus()) return
        loadKycFields()
        subscribeToKycChanges()
    }

    private fun subscribeToKycChanges() {
        // addSource throws if the same source is already registered with a different observer, so
        // any earlier registration is removed first.
        unsubscribeFromKycChanges()
        progressInfo.addSource(kycRepository.getUpdateListener()) {
            // A null count is treated as 0; identity counts as done only when both identity and
            // selfie files are present.
            val isIdentityFilesOk = (kycRepository.getIdentityFilesCount() ?: 0) > 0
            val isSelfieFilesOk = (kycRepository.getSelfieFilesCount() ?: 0) > 0
            // INIT with a non-empty comment is shown as INFORMATION_REQUEST; INIT with an empty or
            // null comment stays INIT.
            val kycStatus = if (
                kycRepository.getVerification()?.status == KycStatus.INIT &&
                !kycRepository.getVerification()?.comment.isNullOrEmpty()
            ) KycStatus.INFORMATION_REQUEST else kycRepository.getVerification()?.status
            val progressInfoValue = KycProgressInfo(
                mobile = kycRepository.getMobileState()?.isFilled() == true,
                person = kycRepository.getPersonState()?.isFilled() == true,
                address = kycRepository.getAddressState()?.isFilled() == true,
                identity = isIdentityFilesOk && isSelfieFilesOk,
                verificationStatus = kycStatus
            )
            progressInfo.value = KycBaseResult(progressInfoValue)
        }
    }

    private fun unsubscribeFromKycChanges() {
        progressInfo.removeSource(kycRepository.getUpdateListener())
    }

    /**
     * Returns true only after a status has been stored; an error is published and gives false, and
     * a result with neither value nor error gives false without publishing anything.
     */
    suspend fun loadKycStatus(): Boolean {
        val kycStatus = getKycStatus()
        if (kycStatus.error != null) {
            progressInfo.value = KycBaseResult(error = kycStatus.error)
            return false
        }
        kycStatus.value?.let { value ->
            kycRepository.setVerification(KycVerification(
                    status = KycStatus.mapKycStatus(value.status),
                    comment = when {
                        // The request reason wins over the message, and an empty string is stored
                        // when neither is present.
                        value.requestReason != null -> value.requestReason
                        value.message != null -> value.message
                        else -> ""
                    }
            ))
            return true
        }
        return false
    }

    suspend fun loadKycFields() {
        val kycFields = kycStartRepository.getKycFields()
        if (kycFields.error != null) {
            progressInfo.value = KycBaseResult(error = kycFields.error)
            return
        }
        // A result with no error and no value is still published as a failure, so the screen never
        // keeps the empty result.
        if (kycFields.value == null) {
            progressInfo.value =
                KycBaseResult(Throwable("Error while getting kyc fields"))
            return
        }
        kycFields.value?.let { value ->
            kycRepository.setMobile(getKycMobile(value))
            kycRepository.setPerson(getKycPerson(value))
            kycRepository.setAddress(getKycAddress(value))
            // Missing counts are stored as 0 and missing proof-of-address visibility as false.
            kycRepository.setIdentityFilesCount(value.identityCount ?: 0)
            kycRepository.setSelfieFilesCount(value.selfieCount ?: 0)
            kycRepository.setAddressPhotoAvailability(value.poaVisible ?: false)
        }
    }

    /**
     * Only a 404 leads to creating the KYC record, followed by one more status request; any other
     * error is returned unchanged.
     */
    suspend fun getKycStatus(): KycBaseResult<KycStatusResponse> {
        val response = kycStartRepository.getKycStatus()
        if (response.error?.throwable != null) {
            if (kycIsNotCreated(response.error.throwable)) {
                val kycCreated = createKyc()
                if (kycCreated.error != null)
                    return KycBaseResult(error = kycCreated.error)
                val responseAfterCreation = kycStartRepository.getKycStatus()
                if (responseAfterCreation.error != null)
                    return KycBaseResult(error = responseAfterCreation.error)
                return if (responseAfterCreation.value != null) {
                    KycBaseResult(value = responseAfterCreation.value)
                } else {
                    KycBaseResult(Throwable("Error while getting kyc status"))
                }
            }
            return KycBaseResult(error = response.error)
        }
        return if (response.value != null) {
            KycBaseResult(value = response.value)
        } else {
            KycBaseResult(Throwable("Error while getting kyc status"))
        }
    }

    /**
     * Success requires the value to be exactly true; false or null without an error is turned into
     * a failure.
     */
    suspend fun createKyc(): KycBaseResult<Boolean> {
        val kycCreated = kycStartRepository.createKyc()
        return if (kycCreated.value == true) {
            KycBaseResult(value = true)
        } else if (kycCreated.error != null) KycBaseResult(error = kycCreated.error)
        else KycBaseResult(Throwable("User isn't created"))
    }

    /**
     * The country is the first ISO entry whose phoneNumber equals the dialing code; a null code is
     * compared as an empty string, and no match gives an empty country name.
     */
    suspend fun getKycMobile(fields: KycFieldsResponse): KycMobile {
        return KycMobile(
            country = isoCountryRepository.getIsoCountries()
                .find { it.phoneNumber == (fields.mobilePhoneCountryCode ?: "") }?.country ?: "",
            countryCode = fields.mobilePhoneCountryCode ?: "",
            phoneNumber = fields.mobilePhone ?: "",
            verified = fields.mobileConfirmed ?: false
        )
    }

    suspend fun getKycPerson(fields: KycFieldsResponse): KycPerson {
        // An unknown or null nationality falls back to an IsoCountry built from four empty
        // strings.
        val nationality = isoCountryRepository.getIsoCountries()
                .find { it.codeV2 == fields.nationality } ?: IsoCountry("", "", "", "")
        return KycPerson(
            firstName = fields.firstName ?: "",
            lastName = fields.lastName ?: "",
            birthDay = KycPerson.formatForUi(fields.birthday ?: ""),
            nationality = nationality
        )
    }

    suspend fun getKycAddress(fields: KycFieldsResponse): KycAddress {
        // An unknown country falls back to IsoCountry's default constructor.
        val country = isoCountryRepository.getIsoCountries()
                .find { it.codeV2 == fields.country } ?: IsoCountry()
        return KycAddress(
            addressFirst = fields.address1 ?: "",
            addressSecond = fields.address2 ?: "",
            city = fields.city ?: "",
            postcode = fields.zip ?: "",
            country = country
        )
    }

    // PRIVATE

    private fun kycIsNotCreated(throwable: Throwable): Boolean {
        // code() is the HTTP status of the Retrofit response, so only a 404 counts as a KYC record
        // that does not exist yet.
        return throwable is HttpException && throwable.code() == 404
    }
}
