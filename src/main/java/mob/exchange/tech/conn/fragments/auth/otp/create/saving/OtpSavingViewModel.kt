/*
 * Exposes the cached OTP creation link, or an empty string when no metadata is cached.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.saving

import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.repository.otp.OtpCreationCache

class OtpSavingViewModel(cache: OtpCreationCache) : ViewModel() {

    val otpLink = cache.otpMeta?.link ?: ""
}
