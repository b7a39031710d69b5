/*
 * Shows balances from data, while fullData keeps the unfiltered list that a search narrows down
 * into data. Neither setter notifies, so a redraw needs a separate notify call. Each bound row
 * adds the main available amount to the trading balance cached in RXCache for the same currency.
 */
package mob.exchange.tech.conn.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.utils.Formatter

/**
 * Account balance rows: currency code, full name and the main plus trading amount. Each row's tag
 * is its currency code, which the click listener reads.
 */
class BalanceRecyclerAdapter(private val onClick: View.OnClickListener) : RecyclerView.Adapter<BalanceRecyclerAdapter.BalanceViewHolder>() {

    private val data = ArrayList<BalanceResponse>()

    /**
     * The unfiltered list the search filters from.
     */
    val fullData = ArrayList<BalanceResponse>()

    fun setData(list: List<BalanceResponse>) {
        // The copy is taken before clear so that passing data itself back in is not emptied before
        // it is read.
        val copy = ArrayList(list)
        data.clear()
        data.addAll(copy)
    }

    fun setFullData(list: List<BalanceResponse>) {
        val copy = ArrayList(list)
        fullData.clear()
        fullData.addAll(copy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BalanceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_balance, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: BalanceViewHolder, position: Int) {
        val item = data[position]
        // Set on every bind because a recycled view keeps the tag of its previous row.
        holder.itemView.tag = item.currency
        holder.itemView.setOnClickListener(onClick)
        holder.currency.text = Formatter.currency(item.currency)
        holder.fullName.text = RXCache.getCurrency(item.currency)?.fullName ?: ""
        // A missing or unparsable amount on either side counts as zero; for example, main "1.5"
        // with no trading entry gives 1.5.
        val total = (item.available?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            .add(RXCache.tradingBalances[item.currency]?.available?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        holder.amount.text = Formatter.formatBalance(total.toPlainString())
    }

    class BalanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val currency: TextView = view.findViewById(R.id.tv_balance_currency)
        val fullName: TextView = view.findViewById(R.id.tv_balance_full_name)
        val amount: TextView = view.findViewById(R.id.tv_balance_amount)
    }
}
