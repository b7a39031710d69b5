/*
 * Checks a person's details, then saves them remotely along with the stored address, and caches
 * them locally only when the save succeeds. The checks run in a fixed order, and the first failure
 * returns a single-item result, so only one field problem is reported per call. The inherited
 * rejection reset runs before the save, and any non-null error from it stops the save.
 */
package mob.exchange.tech.conn.interactors.kyc.person

import mob.exchange.tech.conn.interactors.kyc.KycBaseInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository

class KycPersonInteractor(
    private val personRepository: IKycPersonRepository,
    private val kycRepository: IKycRepository,
    verificationRepository: IKycVerificationRepository
) : KycBaseInteractor(kycRepository, verificationRepository), IKycPersonInteractor {

    /**
     * Falls back to an empty KycPerson when nothing is cached, so callers never receive null.
     */
    override fun getPerson(): KycPerson = kycRepository.getPersonState() ?: KycPerson()

    override suspend fun setPerson(person: KycPerson): KycBaseResult<ArrayList<KycSavePersonResult>> {
        if (!person.isFilled())
            return KycBaseResult(Throwable("Not all data filled"))
        if (person.firstName.isBlank())
            return KycBaseResult(arrayListOf(KycSavePersonResult.FIRST_NAME_IS_INVALID))
        if (person.lastName.isBlank())
            return KycBaseResult(arrayListOf(KycSavePersonResult.LAST_NAME_IS_INVALID))
        if (person.nationality?.country.isNullOrEmpty())
            return KycBaseResult(arrayListOf(KycSavePersonResult.NATIONALITY_IS_INVALID))
        if (KycPerson.formatFromUi(person.birthDay).isEmpty())
            return KycBaseResult(arrayListOf(KycSavePersonResult.BIRTHDAY_IS_INVALID))

        resetRejectionStatus()?.let { return KycBaseResult(error = it) }

        // The remote save needs the stored address; if none is cached, the call returns an error
        // instead of saving.
        val address = kycRepository.getAddressState()
            ?: return KycBaseResult(Throwable("KycAddress is null"))
        val result = personRepository.setPerson(person, address)
        // Only a first result of SUCCESS updates the local copy; any other outcome is returned
        // uncached.
        if (result.value?.firstOrNull() == KycSavePersonResult.SUCCESS)
            kycRepository.setPerson(person)

        return result
    }
}
