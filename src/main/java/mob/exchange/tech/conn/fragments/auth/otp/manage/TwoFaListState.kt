/*
 * Holds a list of Otp items plus error and in-progress flags.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage

import mob.exchange.tech.conn.models.auth.otp.Otp

data class TwoFaListState(
    val otpList: List<Otp> = mutableListOf(),
    var isError: Boolean = false,
    var inProgress: Boolean = false
)
