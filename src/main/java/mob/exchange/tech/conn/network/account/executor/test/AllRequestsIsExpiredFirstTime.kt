/*
 * Makes each request fail once with a 421 response built locally, and lets an immediate repeat of
 * the same path reach the network. previewPath holds the path that is waiting for its retry.
 */
package mob.exchange.tech.conn.network.account.executor.test

import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class AllRequestsIsExpiredFirstTime : IRequestExecutor {

    private var previewPath = ""

    override fun execute(chain: Interceptor.Chain, request: Request): Response {

        // For paths A, A, A the results are 421, real, 421. For A then B, both get 421, because B
        // replaces the stored path.
        return if (request.url.encodedPath != previewPath) {

            previewPath = request.url.encodedPath

            Response.Builder()
                .request(request)
                .body(
                    "{}".toResponseBody("application/json".toMediaTypeOrNull())
                )
                .protocol(Protocol.HTTP_2)
                .message("Token is expired")
                .code(421)
                .build()

        } else {

            // Clearing the stored path makes the next call to this path fail again.
            previewPath = ""

            chain.proceed(request)
        }
    }
}
