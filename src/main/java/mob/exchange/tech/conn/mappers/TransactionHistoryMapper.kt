/*
 * Converts transaction history responses one-to-one into CurrencyTransactionHistory items. It
 * formats the amount and creation date and translates the raw status and type through the nested
 * mapStatus and mapType helpers.
 */
package mob.exchange.tech.conn.mappers

import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.utils.Formatter

class TransactionHistoryMapper : BaseMapper<List<TransactionHistoryResponce>, List<CurrencyTransactionHistory>> {

    override fun map(from: List<TransactionHistoryResponce>): List<CurrencyTransactionHistory> {
        // The input list keeps its order and length, and an empty list gives an empty list.
        return from.map { i ->
            CurrencyTransactionHistory(
                    currency = i.currency,
                    amount = Formatter.amount(i.amount),
                    status = CurrencyTransactionHistory.STATUS.mapStatus(i.status),
                    type = CurrencyTransactionHistory.TYPE.mapType(i.type),
                    createdAt = Formatter.standardDateFormat(i.createdAt)
            )
        }
    }
}
