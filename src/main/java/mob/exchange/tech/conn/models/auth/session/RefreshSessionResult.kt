/*
 * Outcome flags of a session refresh, where sessionIsExpired defaults to false unless set.
 */
package mob.exchange.tech.conn.models.auth.session

data class RefreshSessionResult(val refresh: Boolean, val sessionIsExpired: Boolean = false)
