/*
 * Lists orders of the single kind given by orderType, and only the active kind shows a cancel
 * button. setData replaces the whole list and redraws. removeItem drops one order matched by
 * clientOrderId and animates only that row. Type and status codes are shown through title maps
 * built once from the constructor's context, with the raw code as a fallback. A cancel tap passes
 * the row's clientOrderId to the listener from setOnCancelOrder.
 */
package mob.exchange.tech.conn.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.reports.MyOrdersFragment
import mob.exchange.tech.conn.fragments.reports.OrderStatus
import mob.exchange.tech.conn.fragments.reports.OrderType
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Order rows: pair, side, type, status, date, filled/total amount and price. Active orders
 * ([MyOrdersFragment.ORDER_TYPE_ACTIVE]) get a cancel button that reports the clientOrderId.
 */
class OrdersRecyclerAdapter(private val orderType: Int, context: Context) : RecyclerView.Adapter<OrdersRecyclerAdapter.OrderViewHolder>() {

    private val data = ArrayList<ActiveOrdersResponse>()
    /**
     * Looked up by the raw type code at bind time; both maps are built once, when the adapter is
     * created.
     */
    private val typeTitles = OrderType.getTitles(context)
    private val statusTitles = OrderStatus.getTitles(context)
    private var onCancelOrder: ((clientOrderId: String) -> Unit)? = null

    /**
     * The live backing list rather than a copy; changes made through it show only after a notify.
     */
    fun getData(): ArrayList<ActiveOrdersResponse> = data

    fun setData(list: List<ActiveOrdersResponse>) {
        // The copy is taken before clear so that passing getData() back in is not emptied before
        // it is read.
        val copy = ArrayList(list)
        data.clear()
        data.addAll(copy)
        notifyDataSetChanged()
    }

    fun removeItem(order: ActiveOrdersResponse) {
        // Matched by clientOrderId rather than by identity, so an order object from a fresh
        // response still removes the shown row; only the first match is removed.
        val index = data.indexOfFirst { it.clientOrderId == order.clientOrderId }
        // An order that is not in the list is ignored.
        if (index >= 0) {
            data.removeAt(index)
            // Only the removed row animates; the rows after it move up one position.
            notifyItemRemoved(index)
        }
    }

    fun setOnCancelOrder(listener: (clientOrderId: String) -> Unit) {
        onCancelOrder = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OrderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = data[position]
        val context = holder.itemView.context
        val isBuy = item.side.contains("buy", true)
        holder.symbol.text = Formatter.symbol(item.symbol)
        holder.side.text = item.side
        holder.side.setTextColor(context.color(if (isBuy) R.color.positive else R.color.negative))
        // A code with no title is shown as received.
        holder.type.text = typeTitles[item.type] ?: item.type
        holder.status.text = statusTitles[item.status] ?: item.status
        holder.date.text = Formatter.standardDateFormat(item.createdAt)
        // Shows the filled amount, then the total, as "cumQuantity / quantity".
        holder.amount.text = "${Formatter.amount(item.cumQuantity)} / ${Formatter.amount(item.quantity)}"
        holder.price.text = Formatter.amount(item.price)
        // Both branches set the cancel button's visibility because a recycled holder keeps its
        // last state.
        if (orderType == MyOrdersFragment.ORDER_TYPE_ACTIVE) {
            holder.cancel.visible()
            // Captures this bind's order, so a recycled row cancels the order it shows now.
            holder.cancel.setOnClickListener { onCancelOrder?.invoke(item.clientOrderId) }
        } else {
            holder.cancel.gone()
        }
    }

    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById(R.id.tv_order_symbol)
        val side: TextView = view.findViewById(R.id.tv_order_side)
        val type: TextView = view.findViewById(R.id.tv_order_type)
        val status: TextView = view.findViewById(R.id.tv_order_status)
        val date: TextView = view.findViewById(R.id.tv_order_date)
        val amount: TextView = view.findViewById(R.id.tv_order_amount)
        val price: TextView = view.findViewById(R.id.tv_order_price)
        val cancel: TextView = view.findViewById(R.id.btn_order_cancel)
    }
}
