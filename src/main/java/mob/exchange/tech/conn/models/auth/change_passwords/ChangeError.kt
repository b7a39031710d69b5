/*
 * ChangePasswordResult failure case shaped like ChangeApiError: an optional throwable and a
 * message defaulting to "Error".
 */
package mob.exchange.tech.conn.models.auth.change_passwords

data class ChangeError(
    val e: Throwable? = null,
    val message: String? = "Error"
): ChangePasswordResult()
