/*
 * Declares suspending session operations: token refresh with a nullable result, revocation and key
 * deletion.
 */
package mob.exchange.tech.conn.repository.session

import mob.exchange.tech.conn.models.auth.session.RefreshResponse

interface ISessionRepository {
    suspend fun refresh(): RefreshResponse?
    suspend fun revoke(): Boolean
    suspend fun deleteKeys(): Boolean
}
