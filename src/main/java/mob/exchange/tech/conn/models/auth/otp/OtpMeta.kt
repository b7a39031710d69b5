package mob.exchange.tech.conn.models.auth.otp

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Данные Otp
 *
 * @param backupCode backup код otp
 * @param otpId id otp
 * @param link ссылка otp
 */
@Parcelize
data class OtpMeta(
    val backupCode: String,
    val otpId: Long,
    val link: String
) : Parcelable
