/*
 * Passes the request unchanged down the interceptor chain and returns its real response.
 */
package mob.exchange.tech.conn.network.account.executor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RequestExecutor : IRequestExecutor {
    override fun execute(chain: Interceptor.Chain, request: Request) : Response {
        return chain.proceed(request)
    }
}
