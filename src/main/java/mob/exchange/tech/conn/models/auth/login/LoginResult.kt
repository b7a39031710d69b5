/*
 * Sealed root of the login outcomes, with every subclass in this package so a when over it can be
 * exhaustive.
 */
package mob.exchange.tech.conn.models.auth.login

sealed class LoginResult
