/*
 * List row for a WithdrawCurrency. The adapter sets isMain to true only for rows from the main
 * list.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import mob.exchange.tech.conn.adapters.delagates.DelegateItem
import mob.exchange.tech.conn.models.dto.WithdrawCurrency

class WithdrawCurrencyItem(val currency: WithdrawCurrency, val isMain: Boolean) : DelegateItem()
