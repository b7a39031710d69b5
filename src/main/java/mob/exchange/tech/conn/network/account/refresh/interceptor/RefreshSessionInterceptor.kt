/*
 * Sends each request with the API key and token headers. For paths not in the ignore list, a 421
 * triggers a token refresh and a single retry, and a 401 logs the user out. The refresh runs under
 * this instance's lock, so concurrent 421 calls refresh one after another, each writing its chain,
 * request and response into shared fields that the helper then reads. If the refresh fails, the
 * original 421 response is returned.
 */
package mob.exchange.tech.conn.network.account.refresh.interceptor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.models.auth.session.RefreshRequest
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import mob.exchange.tech.conn.network.account.refresh.SessionApi
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RefreshSessionInterceptor(
    private val refreshApi: SessionApi,
    private val requestExecutor: IRequestExecutor,
    private val ignorePathList: List<String>
) : SessionInterceptor(requestExecutor) {

    /**
     * Per-call state kept in fields so the refresh helper can reach it; the fields are only set
     * and read while holding this instance's lock.
     */
    private lateinit var chain: Interceptor.Chain
    private lateinit var initialResponse: Response
    private lateinit var initialRequest: Request

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = buildRequest(chain.request())

        var response = requestExecutor.execute(chain, request)
        // The match is by substring of the encoded path, so responses on ignored paths pass
        // through untouched, even a 401 or 421.
        if (ignorePathList.any { request.url.encodedPath.contains(it) }) {
            return response
        }

        if (response.code == 421) {
            synchronized(this) {
                this.chain = chain
                initialRequest = request
                initialResponse = response
                repeatRequestAfterRefresh()
            }?.let {
                response = it
            }
        } else if (response.code == 401) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationTokenIsInvalid)
            logout()
        }

        return response
    }

    private fun repeatRequestAfterRefresh(): Response? {
        val refreshResponse = runBlocking { refreshApi.refreshToken(RefreshRequest(Settings.session)) }

        with(refreshResponse) {
            return when (code()) {
                200 -> {
                    // Missing body fields are stored as empty strings.
                    Settings.accessToken = body()?.access_token ?: ""
                    Settings.session = body()?.session ?: ""
                    // The first response is closed because only the retried response is handed
                    // back.
                    initialResponse.close()
                    // Passing true forces the Authorization header to the newly stored token
                    // instead of keeping the stale value.
                    requestExecutor.execute(chain, buildRequest(initialRequest, true))
                        .also {
                            // A second 421 right after a fresh token logs the user out, but this
                            // response is still returned.
                            if (it.code == 421) {
                                logout()
                            }
                        }
                }
                420 -> {
                    logout()
                    null
                }
                else -> null
            }
        }
    }

    private fun logout() {
        runBlocking(Dispatchers.Main) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthorizationSessionIsExpired)
            SharedActions.logout()
        }
    }
}
