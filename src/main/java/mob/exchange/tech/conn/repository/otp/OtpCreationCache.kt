/*
 * Holds process-wide state for an OTP setup in progress: metadata set on creation, token and
 * activated value on activation. clear resets all three, and only these methods write them.
 */
package mob.exchange.tech.conn.repository.otp

import mob.exchange.tech.conn.models.auth.otp.OtpMeta

object OtpCreationCache {
    var otpMeta: OtpMeta? = null
        private set
    var accessToken: String? = null
        private set
    var activatedOtp: String? = null
        private set

    fun createOtp(otpMeta: OtpMeta) {
        this.otpMeta = otpMeta
    }

    fun activateOtp(
        accessToken: String,
        activatedOtp: String,
    ) {
        this.accessToken = accessToken
        this.activatedOtp = activatedOtp
    }

    fun clear() {
        accessToken = null
        activatedOtp = null
        otpMeta = null
    }
}
