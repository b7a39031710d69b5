/*
 * Stateless singleton case of ChangePasswordApiResult, so one shared instance is compared by
 * identity.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

object ChangeApiCancel : ChangePasswordApiResult()
