/*
 * LoginResult singleton with no data, so unlike LoginApiSuccess it carries no token or session.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginSuccess : LoginResult()
