/*
 * Sealed root of the ChangeApi outcomes, letting a when over it be exhaustive without an else
 * branch.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

sealed class ChangePasswordApiResult
