/*
 * Binds payment history from the public data list, which callers fill and notify. Each row's tag
 * is the item id, read by the row listener given to the constructor. The hash view has its own
 * listener that calls onHashClick with the currency and hash, and only when a hash is present.
 */
package mob.exchange.tech.conn.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.utils.Formatter

/**
 * Payment history rows: date, currency, amount, status and the transaction hash. A tap on the
 * hash reports the row's currency and hash through [onHashClick]; a tap on the row goes to the
 * given listener.
 */
class HistoryRecyclerAdapter(private val onItemClick: View.OnClickListener) : RecyclerView.Adapter<HistoryRecyclerAdapter.HistoryViewHolder>() {

    val data: MutableList<TransactionHistoryResponce> = mutableListOf()

    /**
     * The default does nothing, so hash taps before a caller sets this are ignored.
     */
    var onHashClick: (String, String) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = data[position]
        // Reset on every bind because holders are recycled; the row listener reads it to tell rows
        // apart.
        holder.itemView.tag = item.id
        holder.itemView.setOnClickListener(onItemClick)
        holder.date.text = Formatter.standardDateFormat(item.createdAt)
        holder.currency.text = Formatter.currency(item.currency)
        holder.amount.text = Formatter.amount(item.amount)
        holder.status.text = item.status
        // A missing hash shows blank, and tapping it then reports nothing.
        holder.hash.text = item.hash ?: ""
        // The lambda captures this bind's item, so a recycled holder reports the row it shows now.
        holder.hash.setOnClickListener { item.hash?.let { hash -> onHashClick(item.currency, hash) } }
    }

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.tv_history_date)
        val currency: TextView = view.findViewById(R.id.tv_history_currency)
        val amount: TextView = view.findViewById(R.id.tv_history_amount)
        val status: TextView = view.findViewById(R.id.tv_history_status)
        val hash: TextView = view.findViewById(R.id.tv_history_hash)
    }
}
