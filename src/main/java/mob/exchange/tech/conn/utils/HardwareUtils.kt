/*
 * Decides whether fingerprint login may be offered: a device-model exclusion is checked first,
 * then the biometric manager's availability result.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.os.Build

import androidx.biometric.BiometricManager

object HardwareUtils {
    /**
     * Fingerprint auth is never offered on Samsung SM-A105F devices.
     */
    fun canUseFingerprint(context: Context): Boolean {
        if (isSumsungSMA105F()) return false

        val res = BiometricManager.from(context).canAuthenticate()

        // Any other result, such as no enrolled biometrics or no hardware, means fingerprint is
        // not offered.
        return res == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun isSumsungSMA105F(): Boolean {
            return Build.MANUFACTURER == "samsung" && Build.MODEL == "SM-A105F"
    }
}
