/*
 * Fills a currency row with the formatted code, full name and balance.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import android.view.View
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.utils.Formatter

class WithdrawCurrencyViewHolder(view: View) : DelegateViewHolder<WithdrawCurrencyItem>(view) {
    override fun onBind(item: WithdrawCurrencyItem) {
        val currency = item.currency
        itemView.findViewById<TextView>(R.id.tv_withdraw_item_currency).text = Formatter.currency(currency.id)
        // The name is derived from the id through Formatter rather than read from
        // currency.fullName, which the search matches against.
        itemView.findViewById<TextView>(R.id.tv_withdraw_item_currency_name).text = Formatter.currencyFullName(currency.id)
        itemView.findViewById<TextView>(R.id.tv_withdraw_item_balance).text = Formatter.amount(currency.count)
    }

}
