/*
 * Holds the flow's result and forwards OTP data to the injected OtpCreationCache, which is cleared
 * once this view model is cleared.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create

import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.repository.otp.OtpCreationCache

class OtpCreateViewModel(private val cache: OtpCreationCache) : ViewModel() {
    var otpResult: OtpCreateState? = null

    /**
     * Falls back to an empty string, matching OtpCreateState's default token.
     */
    fun getAccessToken() = cache.accessToken ?: ""
    fun createOtp(otpMeta: OtpMeta) {
        cache.createOtp(otpMeta)
    }

    override fun onCleared() {
        cache.clear()
        super.onCleared()
    }
}
