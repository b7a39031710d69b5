package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import android.view.View
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * The description view is hidden when null and shown again otherwise, so a recycled view does not
 * keep its hidden state.
 */
class WithdrawHeaderViewHolder(view: View) : DelegateViewHolder<WithdrawHeader>(view) {
    override fun onBind(item: WithdrawHeader) {
        itemView.findViewById<TextView>(R.id.tv_header).text = item.header
        if (item.descriptions != null) itemView.findViewById<TextView>(R.id.tv_description).apply { text = item.descriptions; visible() }
        else itemView.findViewById<TextView>(R.id.tv_description).gone()
    }
}
