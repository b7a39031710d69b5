/*
 * Sealed root of the confirmation outcomes, so an exhaustive when over it must handle every
 * subclass.
 */
package mob.exchange.tech.conn.models.auth.signup

sealed class SignUpConfirmResult
