/*
 * Section header row. When descriptions is null, no description line is shown.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import mob.exchange.tech.conn.adapters.delagates.DelegateItem

class WithdrawHeader(val header: String, val descriptions: String?) : DelegateItem()
