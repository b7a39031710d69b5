/*
 * Declares the phone-verification step of KYC (know-your-customer identity checks): loading the
 * country list, reading the current mobile state, mapping dialling codes to countries, and saving,
 * resending and verifying a mobile number.
 */
package mob.exchange.tech.conn.interactors.kyc.mobile

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileResult

interface IKycMobileInteractor {
    suspend fun loadCountries()
    fun getKycMobile(): KycMobile
    fun getCountry(mobileCode: String): String?
    fun getFormattedMobileCode(code: String): String
    /**
     * The result carries a status value and may also carry an error.
     */
    suspend fun saveMobile(code: String, mobileNumber: String, country: String): KycBaseResult<KycSaveMobileResult>
    suspend fun resendCode(code: String, mobileNumber: String): KycBaseResult<KycSaveMobileResult>
    /**
     * Takes the received verification code, not the dialling code.
     */
    suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult>
}
