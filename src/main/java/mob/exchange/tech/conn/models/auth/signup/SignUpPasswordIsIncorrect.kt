/*
 * Singleton SignUpResult case, carrying no data, for a password rejected during sign-up.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpPasswordIsIncorrect : SignUpResult()
