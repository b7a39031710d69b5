/*
 * Lists a currency's transactions, one row each with amount, time, direction and status.
 * setHistory replaces the whole backing list and redraws every row. Binding shows amount and time
 * as given, maps the transaction type and status to string resources, and picks a colored status
 * icon. Rows have no click handling.
 */
package mob.exchange.tech.conn.fragments.currency.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory

class CurrencyHistoryDetailAdapter : RecyclerView.Adapter<CurrencyHistoryDetailAdapter.ViewHolder>() {

    private val history = mutableListOf<CurrencyTransactionHistory>()

    /**
     * The second parameter is the view type, though it is named position; only one row layout
     * exists, so it is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_currency_history_detail, parent, false))
    }

    override fun getItemCount(): Int {
        return history.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(history[position])
    }

    fun setHistory(newHistory: List<CurrencyTransactionHistory>) {
        // Items are copied into the adapter's own list, so the caller's list can change later
        // without altering rows until setHistory is called again.
        history.clear()
        history.addAll(newHistory)

        notifyDataSetChanged()
    }

    class ViewHolder(
        view: View,
        private val amount: TextView = view.findViewById(R.id.tvAmount),
        private val time: TextView = view.findViewById(R.id.tvTime),
        private val side: TextView = view.findViewById(R.id.tvSide),
        private val status: TextView = view.findViewById(R.id.tvStatus)
    ) : RecyclerView.ViewHolder(view) {
        fun bind(history: CurrencyTransactionHistory) {
            amount.text = history.amount
            time.text = history.createdAt

            // Any type other than the four listed shows the undefined label.
            side.setText(when (history.type) {
                CurrencyTransactionHistory.TYPE.BANK_TO_EXCHANGE -> R.string.to_trading
                CurrencyTransactionHistory.TYPE.EXCHANGE_TO_BANK -> R.string.to_main
                CurrencyTransactionHistory.TYPE.WITHDRAW -> R.string.withdraw
                CurrencyTransactionHistory.TYPE.DEPOSIT -> R.string.deposit
                else -> R.string.undefined
            })

            // Used as an expression without an else branch, so this when must cover every STATUS
            // case; adding a case means adding a branch here.
            status.setText(when (history.status) {
                CurrencyTransactionHistory.STATUS.SUCCESS -> R.string.confirmed
                CurrencyTransactionHistory.STATUS.FAILED -> R.string.failed
                CurrencyTransactionHistory.STATUS.PENDING -> R.string.unconfirmed
                CurrencyTransactionHistory.STATUS.UNKNOWN -> R.string.unknown
            })

            // The icon goes in the right-hand slot of the status text, and 0 leaves the other
            // slots empty; PENDING and UNKNOWN both get the yellow icon.
            status.setCompoundDrawablesWithIntrinsicBounds(0, 0, when (history.status) {
                CurrencyTransactionHistory.STATUS.SUCCESS -> R.drawable.rd_trans_status_positive
                CurrencyTransactionHistory.STATUS.FAILED -> R.drawable.rd_trans_status_negative
                else -> R.drawable.rd_trans_status_yellow
                }, 0
            )
        }
    }
}
