/*
 * Singleton SignUpResult case, carrying no data, for an email rejected during sign-up.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpEmailIsIncorrect : SignUpResult()
