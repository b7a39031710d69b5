/*
 * Refresh response pairing an access_token with a session string, both non-null Kotlin types.
 */
package mob.exchange.tech.conn.models.auth.session

data class RefreshResponse(val access_token: String, val session: String)
