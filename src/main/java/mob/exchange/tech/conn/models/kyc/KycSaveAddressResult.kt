/*
 * Reports the outcome of saving an address: OK, or the one field rejected.
 */
package mob.exchange.tech.conn.models.kyc

enum class KycSaveAddressResult {
    OK,
    ADDRESS_1_IS_INCORRECT,
    ADDRESS_2_IS_INCORRECT,
    CITY_IS_INCORRECT,
    ZIP_IS_INCORRECT,
    COUNTRY_IS_INCORRECT
}
