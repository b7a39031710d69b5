/*
 * Sends session requests built from credentials stored in Settings through the session or account
 * API and turns each HTTP response into a result. Refresh returns the parsed body. Revoke and key
 * deletion report true only when the status code is exactly 200. Network exceptions are not caught
 * here and reach the caller.
 */
package mob.exchange.tech.conn.repository.session

import mob.exchange.tech.conn.models.auth.api_keys.delete.DeleteApiKeysRequest
import mob.exchange.tech.conn.models.auth.session.RefreshRequest
import mob.exchange.tech.conn.models.auth.session.RefreshResponse
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.account.base.AccountApi
import mob.exchange.tech.conn.network.account.refresh.SessionApi
import mob.exchange.tech.conn.utils.extensions.toBearerToken

class SessionRepository(
    val sessionApi: SessionApi,
    val accountApi: AccountApi
) : ISessionRepository {

    override suspend fun refresh(): RefreshResponse? {
        val request = RefreshRequest(Settings.session)
        val response = sessionApi.refreshToken(request)
        // Retrofit's body() is null for a non-2xx status, so a failed refresh returns null instead
        // of throwing.
        return response.body()
    }

    override suspend fun revoke(): Boolean {
        val response = sessionApi.revoke(Settings.accessToken.toBearerToken())
        return response.code() == 200
    }

    override suspend fun deleteKeys(): Boolean {
        val request = DeleteApiKeysRequest(Settings.publicKey())
        val response = accountApi.deleteApiKeys(request)
        return response.code() == 200
    }
}
