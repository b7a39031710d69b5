/*
 * Wraps a value or error from a KYC call, marks HTTP 420 and 421 responses as an expired token,
 * and can pass any error to ErrorWrapper under one log tag.
 */
package mob.exchange.tech.conn.models.kyc

import mob.exchange.tech.conn.models.base_result.BaseError
import mob.exchange.tech.conn.models.base_result.BaseResult
import mob.exchange.tech.conn.utils.ErrorWrapper
import retrofit2.HttpException

private const val ERROR_LOG = "KycError"

class KycBaseResult<T>(value: T? = null, error: BaseError? = null) : BaseResult<T>(value, error) {
    var tokenIsExpired = false

    init {
        val e = error?.throwable as? HttpException
        val code = e?.code()
        // A null error or a non-HTTP throwable leaves code null, so the flag stays false; a 421
        // response sets it true.
        tokenIsExpired = code == 420 || code == 421
    }

    constructor(throwable: Throwable) : this(error = BaseError(throwable))
    constructor(value: T? = null, throwable: Throwable) : this(value, BaseError(throwable))

    fun logIfError() {
        error?.throwable?.let { e ->
            val t = if (
                e is HttpException &&
                e.message().isNullOrEmpty()
            ) {
                // An HTTP exception with an empty message is replaced by a new Throwable whose
                // text carries the status code and error body, with the original kept as its
                // cause.
                val httpError = "HTTP: ${e.code()}. ${e.response()?.errorBody()?.string()}"
                Throwable(httpError, e)
            } else e
            ErrorWrapper.onError(t, ERROR_LOG)
        }
    }
}
