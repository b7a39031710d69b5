/*
 * Maps WithdrawTradingHint items to a WithdrawTradingHintViewHolder over the
 * item_withdraw_currency_info layout, with no click handling.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.Delegate
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawTradingHint
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawTradingHintViewHolder

class WithdrawTradingHintDelegate : Delegate<WithdrawTradingHint>(WithdrawTradingHint::class.java) {

    /**
     * The return type is narrowed to the concrete holder, a covariant override that Kotlin
     * permits.
     */
    override fun onCreateViewHolder(view: View): WithdrawTradingHintViewHolder = WithdrawTradingHintViewHolder(view)


    override val layout: Int = R.layout.item_withdraw_currency_info

}
