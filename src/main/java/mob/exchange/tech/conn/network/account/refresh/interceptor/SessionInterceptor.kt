/*
 * Base OkHttp interceptor that adds the API key header to every request and may rewrite an
 * existing Authorization header. Subclasses call buildRequest before passing the request to the
 * executor.
 */
package mob.exchange.tech.conn.network.account.refresh.interceptor

import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import mob.exchange.tech.conn.utils.extensions.decode
import mob.exchange.tech.conn.utils.extensions.toBearerToken
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

private const val AUTH_HEADER = "Authorization"
private const val X_API_HEADER = "X-API-KEY"

open class SessionInterceptor(
    private val requestExecutor: IRequestExecutor
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = buildRequest(chain.request())

        return requestExecutor.execute(chain, request)
    }

    protected fun buildRequest(request: Request, forceChangeHeader: Boolean = false): Request {
        return request.newBuilder()
            .header(X_API_HEADER, getApiKey().decode())
            .also {
                // A request without an Authorization header gets none. An empty value, or
                // forceChangeHeader, replaces it with the bearer form of Settings.accessToken; any
                // other value is kept as is.
                request.header(AUTH_HEADER)?.let { authHeaderValue: String ->
                    it.header(AUTH_HEADER, if (authHeaderValue.isEmpty() || forceChangeHeader) {
                        Settings.accessToken.toBearerToken()
                    } else {
                        authHeaderValue
                    })
                }
            }
            .build()
    }

    // Encoded API key provided by the native "keys" library
    private external fun getApiKey(): String

    init {
        // Loading happens when each instance is constructed, so the native getApiKey is available
        // before the first intercept.
        System.loadLibrary("keys")
    }
}
