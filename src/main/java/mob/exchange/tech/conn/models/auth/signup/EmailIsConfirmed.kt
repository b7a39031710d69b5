/*
 * Stateless singleton SignUpConfirmResult case, carrying no data, that reports the email as
 * confirmed.
 */
package mob.exchange.tech.conn.models.auth.signup

object EmailIsConfirmed : SignUpConfirmResult()
