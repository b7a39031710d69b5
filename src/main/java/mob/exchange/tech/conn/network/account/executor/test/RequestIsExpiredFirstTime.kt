/*
 * For requests whose encoded path contains targetUrl, it alternates between a 421 response built
 * locally, which never reaches the server, and the real response, with isFirstRequest as the
 * toggle. Other requests pass straight through.
 */
package mob.exchange.tech.conn.network.account.executor.test

import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class RequestIsExpiredFirstTime(
    private val targetUrl: String
) : IRequestExecutor {

    private var isFirstRequest = true

    override fun execute(chain: Interceptor.Chain, request: Request): Response {

        // Requests that do not match leave the toggle untouched, so matches X, other, X give 421,
        // real, real.
        return if (request.url.encodedPath.contains(targetUrl)) {

            if (isFirstRequest) {

                isFirstRequest = false

                Response.Builder()
                    .request(request)
                    .body(
                        "{}".toResponseBody("application/json".toMediaTypeOrNull())
                    )
                    .protocol(Protocol.HTTP_2)
                    .message("Token is expired")
                    .code(421)
                    .build()
            }
            else {

                // Resetting the flag makes the following matching request fail again, so matching
                // requests alternate.
                isFirstRequest = true

                chain.proceed(request)
            }

        } else {

            chain.proceed(request)
        }
    }
}
