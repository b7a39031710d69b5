/*
 * Reads the backup code from the OTP creation cache, using empty text when absent.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.backup_code

import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.repository.otp.OtpCreationCache

class OtpBackupCodeViewModel(cache: OtpCreationCache) : ViewModel() {
    val backupCode = cache.otpMeta?.backupCode ?: ""
}
