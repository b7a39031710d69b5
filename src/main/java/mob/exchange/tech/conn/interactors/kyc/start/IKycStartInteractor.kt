/*
 * Lets callers refresh KYC progress and observe the resulting progress info through LiveData.
 */
package mob.exchange.tech.conn.interactors.kyc.start

import androidx.lifecycle.LiveData
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycProgressInfo

interface IKycStartInteractor {

    suspend fun refresh()

    fun getProgressInfo(): LiveData<KycBaseResult<KycProgressInfo>>
}
