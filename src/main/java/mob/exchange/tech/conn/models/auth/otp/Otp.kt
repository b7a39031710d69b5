package mob.exchange.tech.conn.models.auth.otp

/**
 * One time password.
 *
 * @param created время создания otp
 * @param name отображаемое имя
 * @param otpId id otp
 * @param status статус otp
 */
data class Otp(
    val created: Long,
    val name: String,
    val otpId: Long,
    val status: OtpStatus
)
