/*
 * Maps symbol DTOs to ExchangePair rows, keeping the raw 24-hour change beside a formatted percent
 * string.
 */
package mob.exchange.tech.conn.mappers

import java.util.Locale

import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.utils.Formatter

class SymbolDtoExchangePairMapper: BaseMapper<List<SymbolDTO>, List<ExchangePair>> {
    /**
     * A zero change prints "0%"; otherwise Locale.US forces a dot decimal and %+ adds the sign, so
     * 1.234 gives "+1.23%" and -0.5 gives "-0.50%".
     */
    override fun map(from: List<SymbolDTO>): List<ExchangePair> { return from.map { i -> ExchangePair(
        pairSymbol = i.symbol,
        pairSymbolName = Formatter.symbol(i.symbol),
        price = Formatter.amount(i.price),
        volumeBtc = Formatter.amountMarkets(i.volume),
        changePercentString = if (i.change24 == 0.0) "0%" else String.format(Locale.US, "%+.2f%%",  i.change24),
        changePercentDouble = i.change24
    )
    } }
}
