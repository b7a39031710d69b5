/*
 * Sends every request over the network, but when the encoded path contains targetUrl it rewrites
 * the response status to 401 while keeping the real body and headers.
 */
package mob.exchange.tech.conn.network.account.executor.test

import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AllRequestTokenIsInvalid(
    private val targetUrl: String
) : IRequestExecutor {

    override fun execute(chain: Interceptor.Chain, request: Request): Response {

        if (request.url.encodedPath.contains(targetUrl)) {

            return chain.proceed(request)
                .newBuilder()
                .code(401)
                .build()
        }

        return chain.proceed(request)
    }
}
