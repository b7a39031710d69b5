/*
 * Result wrapper holding an optional value and an optional error; the extra constructors build the
 * error from a Throwable.
 */
package mob.exchange.tech.conn.models.base_result

import java.util.concurrent.CancellationException

open class BaseResult<T>(
    val value: T? = null,
    val error: BaseError? = null
) {

    /**
     * Computed once at construction; true only when the error's throwable is a
     * CancellationException.
     */
    val isCancel: Boolean = error?.throwable is CancellationException

    constructor(throwable: Throwable) : this(null, BaseError(throwable))
    constructor(value: T? = null, throwable: Throwable) : this(value, BaseError(throwable))
}
