/*
 * Sealed root of the sign-up outcomes, letting callers match every subclass exhaustively in a
 * when.
 */
package mob.exchange.tech.conn.models.auth.signup

sealed class SignUpResult
