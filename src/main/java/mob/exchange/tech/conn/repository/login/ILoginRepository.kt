/*
 * Declares suspend login calls: password only, password with a one-time or backup code, and
 * fetching API keys from an access token, all returning LoginApiResult.
 */
package mob.exchange.tech.conn.repository.login

import mob.exchange.tech.conn.models.auth.login.LoginApiResult

interface ILoginRepository {
    suspend fun getApiKeys(accessToken: String): LoginApiResult
    suspend fun login(email: String, password: String): LoginApiResult
    suspend fun loginBackup(email: String, password: String, backupOtp: String): LoginApiResult
    suspend fun loginOtp(email: String, password: String, otp: String): LoginApiResult
}
