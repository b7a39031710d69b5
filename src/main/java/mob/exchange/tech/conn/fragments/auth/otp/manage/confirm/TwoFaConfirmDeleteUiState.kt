/*
 * Holds the error, progress and confirmation flags that the delete screen renders.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage.confirm

class TwoFaConfirmDeleteUiState(
    var isError: Boolean = false,
    var inProgress: Boolean = false,
    val isConfirmed: Boolean = false
)
