/*
 * Sealed root of the API-level results, with every subclass in this package so a when over it can
 * be exhaustive.
 */
package mob.exchange.tech.conn.models.auth.login

sealed class LoginApiResult
