/*
 * Declares suspend operations for refreshing the session, logging out and checking login state.
 */
package mob.exchange.tech.conn.interactors.auth.session

import mob.exchange.tech.conn.models.auth.session.RefreshSessionResult

interface ISessionInteractor {
    suspend fun refresh(): RefreshSessionResult
    suspend fun logout(): Boolean
    suspend fun userIsLogged(): Boolean
}
