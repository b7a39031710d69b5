/*
 * Singleton SignUpConfirmResult case, carrying no data, for a cancelled confirmation job.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpConfirmCancelJob : SignUpConfirmResult()
