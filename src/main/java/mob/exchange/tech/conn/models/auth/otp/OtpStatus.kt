package mob.exchange.tech.conn.models.auth.otp

/**
 * Возможные статусы otp:
 *      [NOT_ACTIVE] не активирован
 *      [ACTIVE] активирован
 */
enum class OtpStatus { NOT_ACTIVE, ACTIVE }
