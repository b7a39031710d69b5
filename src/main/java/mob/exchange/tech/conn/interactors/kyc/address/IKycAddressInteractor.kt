/*
 * Contract for reading the stored KYC address and for validating and saving a new one through a
 * suspending call.
 */
package mob.exchange.tech.conn.interactors.kyc.address

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult

interface IKycAddressInteractor {
    fun getAddress(): KycAddress
    suspend fun setAddress(address: KycAddress): KycBaseResult<ArrayList<KycSaveAddressResult>>
}
