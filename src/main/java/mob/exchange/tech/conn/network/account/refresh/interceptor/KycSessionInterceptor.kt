/*
 * Rebuilds each request with the API key and, if present, the Authorization header, then sends it
 * once. On a 401 it reports an invalid token and an expired session and logs the user out, yet
 * still returns the 401 response to the caller.
 */
package mob.exchange.tech.conn.network.account.refresh.interceptor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import okhttp3.Interceptor
import okhttp3.Response

class KycSessionInterceptor(
    private val requestExecutor: IRequestExecutor
) : SessionInterceptor(requestExecutor) {

    override fun intercept(chain: Interceptor.Chain): Response {
        val initialRequest = buildRequest(chain.request())

        val initialResponse = requestExecutor.execute(chain, initialRequest)

        if (initialResponse.code == 401) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationTokenIsInvalid)
            logout()
        }

        return initialResponse
    }

    private fun logout() {
        // runBlocking on Dispatchers.Main holds the network thread until logout has run, so the
        // 401 is returned only afterwards.
        runBlocking(Dispatchers.Main) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationSessionIsExpired)
            SharedActions.logout()
        }
    }
}
