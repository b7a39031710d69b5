/*
 * Stateless singleton case of ResetPasswordResult, compared by identity since it has no fields.
 */
package mob.exchange.tech.conn.models.auth.reset

object ResetPasswordIncorrect : ResetPasswordResult()
