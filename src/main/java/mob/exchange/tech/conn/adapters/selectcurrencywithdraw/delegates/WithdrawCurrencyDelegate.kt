/*
 * Turns WithdrawCurrencyItem entries into clickable rows: the delegate base is keyed on that
 * class, and each holder it creates forwards a click on the whole row to the listener with the
 * item's currency. The isMain flag decides whether the main or the trading callback is called.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.Delegate
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawClickListener
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawCurrencyItem
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawCurrencyViewHolder

class WithdrawCurrencyDelegate(
    val listener: WithdrawClickListener
) : Delegate<WithdrawCurrencyItem>(WithdrawCurrencyItem::class.java) {

    override fun onCreateViewHolder(view: View): DelegateViewHolder<WithdrawCurrencyItem> =
        WithdrawCurrencyViewHolder(view)
            .apply {
                // The listener is set once, when the holder is created, and reads the holder's
                // item only at click time. After recycling it therefore reports whatever item is
                // bound then.
                itemView.setOnClickListener {
                    // fails when no item is bound to the holder
                    item as WithdrawCurrencyItem
                    item?.let {
                        if (it.isMain) listener.onMainIsClicked(it.currency)
                        else listener.onTradingIsClicked(it.currency)
                    }
                }
            }

    override val layout: Int = R.layout.item_withdraw_currency
}
