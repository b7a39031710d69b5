/*
 * Lets an interceptor delegate how each request is turned into a response.
 */
package mob.exchange.tech.conn.network.account.executor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

interface IRequestExecutor {
    fun execute(chain: Interceptor.Chain, request: Request) : Response
}
