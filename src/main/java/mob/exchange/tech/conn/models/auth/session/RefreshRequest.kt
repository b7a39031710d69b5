/*
 * Refresh request holding only a session string, which must be non-null.
 */
package mob.exchange.tech.conn.models.auth.session

data class RefreshRequest(val session: String)
