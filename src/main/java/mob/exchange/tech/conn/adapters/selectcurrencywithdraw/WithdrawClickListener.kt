/*
 * Callbacks that take the chosen WithdrawCurrency, one named for main and one for trading.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import mob.exchange.tech.conn.models.dto.WithdrawCurrency

interface WithdrawClickListener {
    fun onMainIsClicked(currency: WithdrawCurrency)
    fun onTradingIsClicked(currency: WithdrawCurrency)
}
