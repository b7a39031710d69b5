/*
 * Sealed root of the reset outcomes, so a when over it can be exhaustive without an else branch.
 */
package mob.exchange.tech.conn.models.auth.reset

sealed class ResetPasswordResult
