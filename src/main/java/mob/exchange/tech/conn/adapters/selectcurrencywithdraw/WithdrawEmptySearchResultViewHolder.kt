/*
 * Shows a not-found row by copying its text into the TextView. The adapter has already formatted
 * that text before adding the item.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import android.view.View
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder

class WithdrawEmptySearchResultViewHolder(view: View) : DelegateViewHolder<WithdrawEmptySearchResult>(view) {
    override fun onBind(item: WithdrawEmptySearchResult) {
        itemView.findViewById<TextView>(R.id.tv_withdraw_search_result).text = item.text
    }
}
