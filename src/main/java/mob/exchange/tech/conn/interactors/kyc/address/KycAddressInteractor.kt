/*
 * Validates a KYC address, clears any rejection status, then sends the address with the cached
 * person state to the address repository. The address is cached locally only when the first
 * returned result is OK. Reads fall back to an empty KycAddress when nothing is cached.
 */
package mob.exchange.tech.conn.interactors.kyc.address

import mob.exchange.tech.conn.interactors.kyc.KycBaseInteractor
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository

class KycAddressInteractor(
    private val kycRepository: IKycRepository,
    private val addressRepository: IKycAddressRepository,
    verificationRepository: IKycVerificationRepository,
) : KycBaseInteractor(kycRepository, verificationRepository), IKycAddressInteractor {

    override fun getAddress() = kycRepository.getAddressState() ?: KycAddress()

    override suspend fun setAddress(address: KycAddress): KycBaseResult<ArrayList<KycSaveAddressResult>> {

        // Check address fields
        if (address.country?.country.isNullOrEmpty())
            // Checks stop at the first failing field, so the returned list holds one error code,
            // tested in order: country, first address line, city.
            return KycBaseResult(arrayListOf(KycSaveAddressResult.COUNTRY_IS_INCORRECT))
        if (address.addressFirst.isBlank())
            return KycBaseResult(arrayListOf(KycSaveAddressResult.ADDRESS_1_IS_INCORRECT))
        if (address.city.isBlank())
            return KycBaseResult(arrayListOf(KycSaveAddressResult.CITY_IS_INCORRECT))

        // Save address
        val personError = resetRejectionStatus()
        // A non-null error from the inherited resetRejectionStatus aborts the save before the
        // repository is called.
        return if (personError != null) {
            KycBaseResult(error = personError)
        } else {
            kycRepository.getPersonState()?.let { personState ->
                val addressResult = addressRepository.setAddress(address, personState)
                // Only an OK first entry updates the local cache; any other repository result is
                // still returned to the caller unchanged.
                addressResult.value?.firstOrNull()?.takeIf { it == KycSaveAddressResult.OK }
                    ?.let { kycRepository.setAddress(address) }

                addressResult
            } ?: KycBaseResult(Throwable("KycPerson is null"))
        }
    }
}
