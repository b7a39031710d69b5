/*
 * Stateless LoginApiResult singleton, so callers branch on its type rather than its contents.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginApiEmailOrPasswordIsIncorrect : LoginApiResult()
