package mob.exchange.tech.conn.models.auth.login.network.response

/**
 * Ответ на запрос аутентификации
 */
data class AuthResponse(
    val access_token: String, // токен пользователя
    val session: String,      // сессия
    val issues: Any?          // содержимое поля issues ответа
)
