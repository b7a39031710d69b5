/*
 * Turns one currency's balance in a chosen account type into an Observable of Doubles. It first
 * emits the value now held in RXCache, then re-reads that value on each matching cache event. Each
 * branch of the when pairs one cache getter with one event stream.
 */
package mob.exchange.tech.conn.repository.currency.detail

import io.reactivex.Observable
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.Account

class CurrencyBalanceRepository : ICurrencyBalanceRepository {
    /**
     * The when is used as an expression with no else branch, so it must cover every Account value.
     */
    override fun getBalanceUpdateObservable(type: Account, currency: String): Observable<Double> {
        return when (type){
            Account.MAIN -> getMainBalanceUpdateObservable(currency)
            Account.TRADING -> getTradingBalanceUpdateObservable(currency)
            Account.ORDERS -> getOrdersBalanceUpdateObservable(currency)
        }
    }

    /**
     * The event payload is ignored: each snapshot triggers a fresh read of the cached balance. A
     * missing balance or missing available value yields 0.0.
     */
    private fun getMainBalanceUpdateObservable(currency: String): Observable<Double> =
        Observable.merge(
            Observable.just(RXCache.getBalance(currency = currency)?.available?.toDouble() ?: 0.0),
            RXCache.onBalanceSnapshot
                .toObservable()
                .map { RXCache.getBalance(currency = currency)?.available?.toDouble() ?: 0.0 }
        )

    private fun getTradingBalanceUpdateObservable(currency: String): Observable<Double> =
        Observable.merge(
            Observable.just(RXCache.getTradingBalance(currency = currency)?.available?.toDouble() ?: 0.0),
            RXCache.onTradingBalanceSnapshot
                .toObservable()
                .map { RXCache.getTradingBalance(currency = currency)?.available?.toDouble() ?: 0.0 }
        )

    /**
     * Unlike the other two branches, the in-orders getter has no null fallback here. Its value is
     * re-read on active-order events rather than on balance snapshots.
     */
    private fun getOrdersBalanceUpdateObservable(currency: String): Observable<Double> =
        Observable.merge(
            Observable.just(RXCache.getInOrdersBalance(currency = currency).toDouble()),
            RXCache.onActiveOrders
                .toObservable()
                .map { RXCache.getInOrdersBalance(currency = currency).toDouble() }
        )
}
