/*
 * Declares a file-private error tag and a resend delay of 60.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.resend

private const val ERROR_TAG = "RecoveryConfirmationViewModel"
private const val RESEND_DELAY = 60
