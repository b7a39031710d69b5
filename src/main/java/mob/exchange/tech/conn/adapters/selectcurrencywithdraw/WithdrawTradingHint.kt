/*
 * A single shared hint row, with no data, added again on each rebuild.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import mob.exchange.tech.conn.adapters.delagates.DelegateItem

object WithdrawTradingHint : DelegateItem()
