/*
 * Declares the contract for submitting a person's name, birthday and nationality together with an
 * address, returning per-field outcomes or a failure.
 */
package mob.exchange.tech.conn.repository.kyc.person

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult

interface IKycPersonRepository {
    suspend fun setPerson(kycPerson: KycPerson, kycAddress: KycAddress): KycBaseResult<ArrayList<KycSavePersonResult>>
}
