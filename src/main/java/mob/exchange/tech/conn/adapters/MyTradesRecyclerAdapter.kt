/*
 * Shows a copy of the list given to setData and redraws at once. getData returns the live backing
 * list, so edits made through it show only after a notify. A side counts as a buy when it contains
 * "buy" in any case. A tap passes the bound trade to the listener set with setOnItemClick.
 */
package mob.exchange.tech.conn.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.rest.OrderHistoryResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color

/**
 * Trade rows: pair, side, date, amount and price; a tap reports the trade.
 */
class MyTradesRecyclerAdapter : RecyclerView.Adapter<MyTradesRecyclerAdapter.TradeViewHolder>() {

    private val data = ArrayList<OrderHistoryResponse>()
    private var onItemClick: ((OrderHistoryResponse) -> Unit)? = null

    fun getData(): MutableList<OrderHistoryResponse> = data

    fun setData(list: List<OrderHistoryResponse>) {
        // The copy is taken before clear so that passing getData() back in is not emptied before
        // it is read.
        val copy = ArrayList(list)
        data.clear()
        data.addAll(copy)
        notifyDataSetChanged()
    }

    fun setOnItemClick(listener: (OrderHistoryResponse) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TradeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_trade, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: TradeViewHolder, position: Int) {
        val item = data[position]
        // For example, "BUY" and "buy" are buys; any other side, such as "sell", gets the negative
        // colour.
        val isBuy = item.side.contains("buy", true)
        holder.symbol.text = Formatter.symbol(item.symbol)
        holder.side.text = item.side
        holder.side.setTextColor(holder.itemView.context.color(if (isBuy) R.color.positive else R.color.negative))
        holder.date.text = Formatter.standardDateFormat(item.timestamp)
        holder.amount.text = Formatter.amount(item.quantity)
        holder.price.text = Formatter.amount(item.price)
        // Set on every bind so a recycled row reports its current trade; with no listener set, a
        // tap does nothing.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    class TradeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById(R.id.tv_trade_symbol)
        val side: TextView = view.findViewById(R.id.tv_trade_side)
        val date: TextView = view.findViewById(R.id.tv_trade_date)
        val amount: TextView = view.findViewById(R.id.tv_trade_amount)
        val price: TextView = view.findViewById(R.id.tv_trade_price)
    }
}
