/*
 * Implements the OTP operations by forwarding each call to AccountApi. Create and activate return
 * the API responses unchanged. Confirm and delete reduce the HTTP status to a Boolean, and listing
 * converts raw entries into Otp models with a two-value status.
 */
package mob.exchange.tech.conn.repository.otp

import mob.exchange.tech.conn.models.auth.otp.Otp
import mob.exchange.tech.conn.models.auth.otp.OtpStatus
import mob.exchange.tech.conn.models.auth.otp.network.request.ActivateTotpRequest
import mob.exchange.tech.conn.models.auth.otp.network.request.CreateTotpRequest
import mob.exchange.tech.conn.models.auth.otp.network.request.DeleteTotpRequest
import mob.exchange.tech.conn.models.auth.otp.network.response.ActivateTotpResponse
import mob.exchange.tech.conn.models.auth.otp.network.response.CreateTotpResponse
import mob.exchange.tech.conn.network.account.base.AccountApi

private const val ACTIVE_STATE = "active"

private const val NOT_ACTIVE_STATE = "needs email confirmation"

class OtpRepository(
    private val loginApi: AccountApi,
) : IOtpRepository {
    override suspend fun toptCreate(otpCode: String?) = loginApi.createTopt(CreateTotpRequest(otpCode))

    override suspend fun toptActivate(
        otpId: Long,
        passcode: String,
    ) = loginApi.activateTopt(ActivateTotpRequest(otpId, passcode))

    override suspend fun toptConfirm(token: String): Boolean {
        val response = loginApi.confirmTopt(token)
        // Status 400 counts as success along with 200, so this returns false only for other codes.
        return response.code() == 200 || response.code() == 400
    }

    override suspend fun getTotpList(): List<Otp> {
        val data = loginApi.getTotpList().data
        // Only entries in one of the two known states are kept; any other status string is dropped
        // rather than mapped.
        return data
            .filter { it.status == ACTIVE_STATE || it.status == NOT_ACTIVE_STATE }
            .map {
                val status = if (it.status == ACTIVE_STATE) OtpStatus.ACTIVE else OtpStatus.NOT_ACTIVE
                Otp(it.created, it.name, it.otp_id, status)
            }
    }

    override suspend fun deleteTotp(
        id: Long,
        code: String,
    ): Boolean {
        val request = DeleteTotpRequest(id, code)
        val response = loginApi.deleteTotp(request)
        // Any status other than 200, including other 2xx codes, counts as failure.
        return response.code() == 200
    }

    override suspend fun confirmDeleteTotp(token: String): Boolean {
        val response = loginApi.confirmDeleteTotp(token)
        return response.code() == 200
    }
}
