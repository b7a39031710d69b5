/*
 * Error holder where either field may be null; both default to null.
 */
package mob.exchange.tech.conn.models.base_result

data class BaseError(
    val throwable: Throwable? = null,
    val message: String? = null
)
