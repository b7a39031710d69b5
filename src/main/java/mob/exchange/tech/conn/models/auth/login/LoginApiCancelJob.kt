/*
 * LoginApiResult singleton with no data, matched with is checks or equality.
 */
package mob.exchange.tech.conn.models.auth.login

object LoginApiCancelJob : LoginApiResult()
