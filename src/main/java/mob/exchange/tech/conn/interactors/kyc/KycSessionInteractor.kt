/*
 * Trades the stored session and a one-time passcode for a new access token and session, and saves
 * both in Settings. The outcome is wrapped in a KycBaseResult rather than thrown.
 */
package mob.exchange.tech.conn.interactors.kyc

import mob.exchange.tech.conn.models.auth.session.RefreshOtpRequest
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.network.account.refresh.SessionApi
import retrofit2.HttpException

class KycSessionInteractor(private val api: SessionApi) {

    suspend fun refreshKycSession(otp: String): KycBaseResult<Boolean> {
        try {
            val request = RefreshOtpRequest(
                session = Settings.session,
                passcode = otp
            )
            val response = api.refreshToken(request)
            when {
                // Only code 200 is success, and any other code becomes an HttpException result.
                response.code() == 200 -> {
                    // A missing body or field stores an empty string over the earlier value.
                    Settings.accessToken = response.body()?.access_token ?: ""
                    Settings.session = response.body()?.session ?: ""
                    return KycBaseResult(true)
                }
                else -> return KycBaseResult(HttpException(response))
            }
        } catch (e: Exception) {
            // Any exception, such as a network failure, is returned as a failed result.
            return KycBaseResult(e)
        }
    }
}
