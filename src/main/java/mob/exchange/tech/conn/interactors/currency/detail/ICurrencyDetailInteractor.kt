/*
 * Defines how a currency detail data source is configured and how it reports balances, transaction
 * history, currency data, exchange pairs and API right states through three listener types.
 */
package mob.exchange.tech.conn.interactors.currency.detail

import mob.exchange.tech.conn.models.dto.Account
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler

interface ICurrencyDetailInteractor {
    interface AccountBalancesListener {
        /**
         * Called with the latest balance of one account for the currency set by setCurrencyName.
         */
        fun onBalanceUpdate(account: Account, balance: Double)
        fun onError(error: Throwable)
    }

    interface CurrencyDetailListener {
        fun onTransactionHistoryUpdate(history: List<CurrencyTransactionHistory>)
        fun onCurrencyFetch(currency: CurrencyResponse)
        fun onExchangePairsFetch(pairs: List<ExchangePair>)
        fun onError(error: Throwable)
    }

    interface ApiRightsListener {
        fun onApiRightUpdate(apiRight: ApiRightsStateScheduler.ApiRights, state: ApiRightsStateScheduler.State)
    }

    fun setCurrencyName(currencyName: String)
    fun setAccountListener(listener: AccountBalancesListener)
    fun setCurrencyListener(listener: CurrencyDetailListener)
    fun setApiRightsListener(listener: ApiRightsListener)
    fun requestData()

    /**
     * Stops all delivery to listeners and releases subscriptions; call it when the consumer goes
     * away.
     */
    fun onCleared()
}
