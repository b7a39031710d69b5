/*
 * Declares a suspending call that submits address and personal details together and returns either
 * per-field outcomes or an error.
 */
package mob.exchange.tech.conn.repository.kyc.address

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult

interface IKycAddressRepository {
    suspend fun setAddress(
            kycAddress: KycAddress, kycPerson: KycPerson
    ): KycBaseResult<ArrayList<KycSaveAddressResult>>
}
