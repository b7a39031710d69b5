/*
 * Declares a file-private error tag constant.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.new_password

private const val ERROR_TAG = "RecoveryNewPasswordViewModel"
