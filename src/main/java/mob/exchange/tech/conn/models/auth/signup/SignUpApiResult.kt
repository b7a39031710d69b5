/*
 * Sealed root of the API-level sign-up outcomes, so a when over it can be exhaustive without an
 * else branch.
 */
package mob.exchange.tech.conn.models.auth.signup

sealed class SignUpApiResult
