/*
 * LoginApiResult singleton with no data, compared by identity.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginApiRevokeSuccess : LoginApiResult()
