/*
 * Stateless LoginResult singleton, compared by identity because it holds no fields.
 */
package mob.exchange.tech.conn.models.auth.login

object EmailIsIncorrect : LoginResult()
