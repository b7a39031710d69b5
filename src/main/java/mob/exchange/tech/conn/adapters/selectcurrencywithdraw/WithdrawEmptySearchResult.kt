package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import mob.exchange.tech.conn.adapters.delagates.DelegateItem

/**
 * A "not found" row; the adapter rewrites its text for the current filter before showing it.
 */
class WithdrawEmptySearchResult(var text: String) : DelegateItem()
