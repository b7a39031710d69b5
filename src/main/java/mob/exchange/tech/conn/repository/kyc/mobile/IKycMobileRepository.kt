/*
 * Contract for the phone step of KYC: save a number with its country code, remove it, and confirm
 * it with a code. Each call returns a KycBaseResult holding either an outcome or an error.
 */
package mob.exchange.tech.conn.repository.kyc.mobile

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileResult

interface IKycMobileRepository {

    suspend fun saveMobile(
        countryCode: String,
        phone: String,
    ): KycBaseResult<KycSaveMobileResult>

    suspend fun deleteMobile(): KycBaseResult<Boolean>

    suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult>
}
