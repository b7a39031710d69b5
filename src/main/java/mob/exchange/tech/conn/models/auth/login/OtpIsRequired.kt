/*
 * Stateless LoginResult singleton that exhaustive when expressions over LoginResult must include.
 */
package mob.exchange.tech.conn.models.auth.login

object OtpIsRequired : LoginResult()
