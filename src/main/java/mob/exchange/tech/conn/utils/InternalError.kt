/*
 * Gson target for an API error body; its single error field supplies message and description to
 * ErrorWrapper.
 */
package mob.exchange.tech.conn.utils

data class InternalError(val error: Error)
