/*
 * Another stateless ChangePasswordApiResult case; being an object, a single instance exists per
 * process.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

object ChangeApiWrongPassword : ChangePasswordApiResult()
