/*
 * Supplies header rows for the withdraw currency list. Items of type WithdrawHeader get a
 * WithdrawHeaderViewHolder built on the header_withdraw_currency layout, and no click listener is
 * attached, so the row is display-only.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.Delegate
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawHeader
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawHeaderViewHolder

class WithdrawCurrencyHeaderDelegate : Delegate<WithdrawHeader>(WithdrawHeader::class.java) {

    override fun onCreateViewHolder(view: View): DelegateViewHolder<WithdrawHeader> = WithdrawHeaderViewHolder(view)
    override val layout: Int = R.layout.header_withdraw_currency
}
