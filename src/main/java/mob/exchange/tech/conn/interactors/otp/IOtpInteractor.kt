/*
 * Declares the one-time-password contract: a synchronous email getter plus suspend calls to list,
 * create, activate, confirm and delete OTPs, each returning an OtpResult, except the disabled
 * check, which returns a plain Boolean.
 */
package mob.exchange.tech.conn.interactors.otp

import mob.exchange.tech.conn.models.auth.otp.Otp
import mob.exchange.tech.conn.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.models.auth.otp.OtpResult
import mob.exchange.tech.conn.models.auth.otp.network.OtpActivateResult

interface IOtpInteractor {
    fun getUserEmail(): String
    suspend fun getOtpList(): OtpResult<List<Otp>>
    suspend fun otpIsDisabled(): Boolean
    suspend fun createOtp(otp: String? = null): OtpResult<OtpMeta>
    suspend fun activate(optId: Long, passcode: String): OtpResult<OtpActivateResult>
    suspend fun confirmCreateOtp(token: String): OtpResult<Boolean>
    suspend fun deleteOtp(id: Long, code: String): OtpResult<Boolean>
    suspend fun confirmDeleteOtp(token: String): OtpResult<Boolean>
}
