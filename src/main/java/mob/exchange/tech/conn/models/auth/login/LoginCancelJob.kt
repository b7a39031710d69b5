/*
 * LoginResult singleton with no data, a separate type from LoginApiCancelJob.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginCancelJob : LoginResult()
