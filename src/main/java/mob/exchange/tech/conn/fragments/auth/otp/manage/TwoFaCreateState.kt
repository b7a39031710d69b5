package mob.exchange.tech.conn.fragments.auth.otp.manage

import mob.exchange.tech.conn.models.auth.otp.OtpMeta

/**
 * Состояние окна создания 2FA-авторизатора.
 *
 * @property validationCode текущий код подтверждения.
 * @property isError признак ошибки проверки кода.
 * @property inProgress признак выполнения запроса.
 * @property createdOtp сохранённая метаинформация о созданном 2FA-авторизаторе.
 */
data class TwoFaCreateState(
    var validationCode: String = "",
    var isError: Boolean = false,
    var inProgress: Boolean = false,
    val createdOtp: OtpMeta? = null,
)
