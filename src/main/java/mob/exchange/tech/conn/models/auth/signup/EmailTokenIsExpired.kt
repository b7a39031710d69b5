/*
 * Stateless singleton SignUpConfirmResult case, carrying no data, for an expired email
 * confirmation token.
 */
package mob.exchange.tech.conn.models.auth.signup

object EmailTokenIsExpired : SignUpConfirmResult()
