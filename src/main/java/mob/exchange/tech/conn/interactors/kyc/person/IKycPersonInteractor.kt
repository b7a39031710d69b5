/*
 * Declares how a KYC person record is saved, with field-level results, and how the currently
 * stored person is read.
 */
package mob.exchange.tech.conn.interactors.kyc.person

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult

interface IKycPersonInteractor {

    suspend fun setPerson(person: KycPerson): KycBaseResult<ArrayList<KycSavePersonResult>>

    fun getPerson(): KycPerson
}
