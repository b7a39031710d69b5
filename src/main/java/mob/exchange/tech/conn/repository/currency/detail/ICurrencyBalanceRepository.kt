/*
 * Contract for streaming one currency's balance in a chosen account type.
 */
package mob.exchange.tech.conn.repository.currency.detail

import io.reactivex.Observable
import mob.exchange.tech.conn.models.dto.Account

interface ICurrencyBalanceRepository {
    fun getBalanceUpdateObservable (type: Account, currency: String): Observable<Double>
}
