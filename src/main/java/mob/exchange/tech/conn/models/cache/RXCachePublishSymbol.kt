/*
 * Consumer placed after RXCacheParseSymbol; each parsed symbol is pushed to RXCache.wssSymbol in
 * the order received.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rest.SymbolResponse

/**
 * Republishes the parsed symbol to the symbol subject.
 */
internal object RXCachePublishSymbol : Consumer<SymbolResponse> {
        override fun accept(t: SymbolResponse) {
            RXCache.wssSymbol.onNext(t)
        }
    }
