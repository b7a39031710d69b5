/*
 * Declares suspending TOTP operations: creation, activation with a passcode, token confirmation,
 * listing, and a two-step delete that sends a code and then confirms with a token.
 */
package mob.exchange.tech.conn.repository.otp

import mob.exchange.tech.conn.models.auth.otp.Otp
import mob.exchange.tech.conn.models.auth.otp.network.response.ActivateTotpResponse
import mob.exchange.tech.conn.models.auth.otp.network.response.CreateTotpResponse

interface IOtpRepository {
    suspend fun toptCreate(otpCode: String? = null): CreateTotpResponse

    suspend fun toptActivate(otpId: Long, passcode: String): ActivateTotpResponse

    suspend fun toptConfirm(token: String): Boolean

    suspend fun getTotpList(): List<Otp>

    suspend fun deleteTotp(
        id: Long,
        code: String,
    ): Boolean

    suspend fun confirmDeleteTotp(token: String): Boolean
}
