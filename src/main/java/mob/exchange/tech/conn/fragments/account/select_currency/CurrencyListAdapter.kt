/*
 * Shows currencies as RecyclerView rows and reports taps through the callback given to the
 * constructor. setCurrencies replaces the backing list. onBindViewHolder passes each row's item to
 * its holder. The holder keeps the item it is bound to, so a recycled row's click reports the
 * currency it shows now rather than the one it was created for.
 */
package mob.exchange.tech.conn.fragments.account.select_currency

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.Formatter

/**
 * onClickListener is read only when a holder is created, so assigning a new lambda affects only
 * holders created afterwards.
 */
class CurrencyListAdapter(var onClickListener: (cur: CurrencyResponse) -> Unit) : RecyclerView.Adapter<CurrencyListAdapter.CurrencyListViewHolder>() {

    /**
     * Items are copied in by addAll, so later changes to the caller's list do not show until
     * setCurrencies is called again.
     */
    private val currencies = mutableListOf<CurrencyResponse>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_currency, parent, false)
        return CurrencyListViewHolder(view, onClickListener)
    }

    override fun getItemCount(): Int = currencies.size

    override fun onBindViewHolder(holder: CurrencyListViewHolder, position: Int) {
        holder.bind(currencies[position])
    }

    /**
     * Clears and refills the list, then redraws every row instead of diffing old and new items.
     */
    fun setCurrencies(newCurrencies: List<CurrencyResponse>?) {
        currencies.clear()
        newCurrencies?.let {
            currencies.addAll(newCurrencies)
            notifyDataSetChanged()
        }
    }

    class CurrencyListViewHolder(
            view: View,
            private val listener: (cur: CurrencyResponse) -> Unit,
            private val name: TextView = view.findViewById(R.id.tvCurrencyName),
            private val fullName: TextView = view.findViewById(R.id.tvCurrencyFullName)
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Stays null until the first bind, so a click on a row that was never bound does nothing.
         */
        private var itemCurrency: CurrencyResponse? = null

        init {
            view.setOnClickListener {
                itemCurrency?.let(listener)
            }
        }

        /**
         * Storing the item before setting the texts keeps the click target and the displayed text
         * in step when a holder is reused for another position.
         */
        fun bind(currency: CurrencyResponse) {
            itemCurrency = currency

            name.text = Formatter.currency(currency.id)
            fullName.text = Formatter.fullCurrencyName(currency.fullName)
        }
    }
}
