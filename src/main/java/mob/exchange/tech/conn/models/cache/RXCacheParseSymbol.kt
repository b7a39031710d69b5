/*
 * Unwraps the RPC envelope so subscribers of the symbol subject receive the SymbolResponse itself.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson

import io.reactivex.functions.Function

import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.response.RPCResponse

/**
 * Parses a symbol response string and returns only its result; a parse failure throws into the
 * stream.
 */
internal object RXCacheParseSymbol : Function<String, SymbolResponse> {
        /**
         * RXCacheSymbolResponseType makes result typed as SymbolResponse before it is taken out of
         * the envelope.
         */
        override fun apply(it: String): SymbolResponse =
            Gson().fromJson<RPCResponse<SymbolResponse>>(
                it,
                RXCacheSymbolResponseType().type
            ).result
    }
