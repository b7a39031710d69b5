package mob.exchange.tech.conn.models.cache

import mob.exchange.tech.conn.utils.ErrorWrapper

/**
 * Handles an error from a symbols update
 * Sends it off to the ErrorWrapper
 */
internal object SymbolsUpdateError : (Throwable) -> Unit {
    /**
     * Symbols fetch failures are only reported here; the cache itself is left untouched.
     */
    override fun invoke(throwable: Throwable) {
        ErrorWrapper.onError(throwable)
    }
}
