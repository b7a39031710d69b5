/*
 * LoginApiResult singleton with no payload, a separate type from LoginApiOtpIsInvalid.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginApiOtpIsRequired : LoginApiResult()
