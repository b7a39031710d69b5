/*
 * Singleton SignUpResult case, carrying no data, for a cancelled job.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpCancelJob : SignUpResult()
