/*
 * Reports the outcome of saving personal details: success, or the field found invalid.
 */
package mob.exchange.tech.conn.models.kyc

enum class KycSavePersonResult {
    SUCCESS,
    FIRST_NAME_IS_INVALID,
    LAST_NAME_IS_INVALID,
    BIRTHDAY_IS_INVALID,
    NATIONALITY_IS_INVALID
}
