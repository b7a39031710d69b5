/*
 * LoginApiResult singleton with no data, a separate type from LoginResult's EmailNotConfirmed.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginApiEmailNotConfirmed : LoginApiResult()
