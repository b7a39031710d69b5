/*
 * Binds the trading hint row. The item has no data, so the view's content comes only from its
 * layout.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import android.view.View
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder

class WithdrawTradingHintViewHolder(view: View) : DelegateViewHolder<WithdrawTradingHint>(view) {
    override fun onBind(item: WithdrawTradingHint) {
        // nothing to do
    }
}
