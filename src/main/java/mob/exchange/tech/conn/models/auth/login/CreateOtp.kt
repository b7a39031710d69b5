/*
 * Singleton LoginResult case with no data, so exhaustive when expressions over LoginResult must
 * handle it.
 */
package mob.exchange.tech.conn.models.auth.login

object CreateOtp : LoginResult()
