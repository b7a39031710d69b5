/*
 * Shows a list of CurrencyResponse items in a RecyclerView, one inflated item_currency row per
 * item. The owner replaces the contents through setFilteredCurrencies. Each bound row stores its
 * currency id in the view tag, so the one shared click listener can read the tag to tell which row
 * was tapped.
 */
package mob.exchange.tech.conn.fragments.account.select_currency.transfer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.Formatter

class CurrenciesAdapter(
        var onClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the adapter's own list: setFilteredCurrencies copies items into it rather than
     * keeping the caller's list.
     */
    var currencies: MutableList<CurrencyResponse>? = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_currency, parent, false)

        return ViewHolder(v, onClickListener)
    }

    override fun getItemCount() = currencies?.size ?: 0

    fun setFilteredCurrencies(filtered: List<CurrencyResponse>?) {
        currencies?.clear()

        // A null argument leaves the list cleared and returns before notifyDataSetChanged runs.
        currencies?.addAll(filtered ?: return)

        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val currency = currencies?.get(position)

        currency?.apply {
            // The row's click listener reads this tag back with toString to look the currency up
            // again.
            view.tag = id

            view.findViewById<TextView>(R.id.tvCurrencyName).text = Formatter.currency(id)
            view.findViewById<TextView>(R.id.tvCurrencyFullName).text = Formatter.fullCurrencyName(fullName)
        }
    }

    /**
     * The same listener instance is attached to every row.
     */
    class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(listener)
        }
    }
}
