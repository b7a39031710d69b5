/*
 * LoginApiResult singleton with no fields, so exhaustive when expressions over LoginApiResult must
 * list it.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginApiOtpIsInvalid : LoginApiResult()
