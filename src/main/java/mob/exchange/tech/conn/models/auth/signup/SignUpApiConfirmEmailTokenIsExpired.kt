/*
 * Singleton SignUpApiResult case, with no fields, for an expired confirmation token.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpApiConfirmEmailTokenIsExpired : SignUpApiResult()
