package mob.exchange.tech.conn.models.auth.otp

/**
 * Универсальный стэйт ответа
 *
 * @param result полученный результат
 * @param error ошибка если не удалось получить корректный результат
 * @param isCancelled был ли результат отменен извне
 */
class OtpResult<T>(
    val result: T? = null,
    val error: Throwable? = null,
    val isCancelled: Boolean = false
)
