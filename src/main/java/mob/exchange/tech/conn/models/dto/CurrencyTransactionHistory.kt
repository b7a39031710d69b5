/*
 * Holds one currency transaction with its status and type. The companion mappers turn the server's
 * strings into these enums and fall back to UNDEFINED or UNKNOWN for any string they don't match.
 */
package mob.exchange.tech.conn.models.dto

data class CurrencyTransactionHistory(
    val currency: String,
    val amount: String,
    val status: STATUS,
    val type: TYPE,
    val createdAt: String
) {

    enum class TYPE {
        PAYIN,
        PAYOUT,
        DEPOSIT,
        WITHDRAW,

        BANK_TO_EXCHANGE,
        EXCHANGE_TO_BANK,
        UNDEFINED;

        companion object {

            private const val BANK_TO_EXCHANGE_TYPE = "bankToExchange"
            private const val EXCHANGE_TO_BANK_TYPE = "exchangeToBank"
            private const val DEPOSIT_TYPE = "deposit"
            private const val PAYIN_TYPE = "payin"
            private const val PAYOUT_TYPE = "payout"

            /**
             * Both "payin" and "deposit" give DEPOSIT, and "payout" gives WITHDRAW. Matching is
             * exact and case-sensitive, so "Deposit" gives UNDEFINED.
             */
            fun mapType(typeString: String): TYPE {
                return when (typeString) {
                    DEPOSIT_TYPE -> DEPOSIT
                    PAYOUT_TYPE -> WITHDRAW
                    PAYIN_TYPE -> DEPOSIT
                    EXCHANGE_TO_BANK_TYPE -> EXCHANGE_TO_BANK
                    BANK_TO_EXCHANGE_TYPE -> BANK_TO_EXCHANGE
                    else -> UNDEFINED
                }
            }
        }
    }

    enum class STATUS(val status: String) {
        SUCCESS("success"),
        FAILED("failed"),
        PENDING("pending"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Checks each constant's status text in declaration order and returns the first exact
             * match. For example, "pending" gives PENDING and "Pending" gives UNKNOWN.
             */
            fun mapStatus(statusString: String): STATUS {
                STATUS.values().forEach { status ->
                    if (statusString == status.status)
                        return status
                }

                return UNKNOWN
            }
        }
    }
}
