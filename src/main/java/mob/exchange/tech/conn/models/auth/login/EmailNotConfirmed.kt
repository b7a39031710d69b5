/*
 * LoginResult case without fields, so one shared instance serves every use.
 */
package mob.exchange.tech.conn.models.auth.login

object EmailNotConfirmed : LoginResult()
