package mob.exchange.tech.conn.fragments.auth.otp.manage

/**
 * Состояние окна удаления 2FA-авторизатора.
 *
 * @property id идентификатор записи 2FA-авторизатора, которую необходимо удалить.
 * @property code текущий код подтверждения, введённый пользователем.
 * @property isError признак ошибки проверки кода подтверждения.
 * @property inProgress признак выполнения запроса на удаление.
 * @property isSuccess признак успешного завершения операции удаления.
 */
data class TwoFaDeleteState(
    val id: Long,
    var code: String = "",
    var isError: Boolean = false,
    var inProgress: Boolean = false,
    var isSuccess: Boolean = false,
)
