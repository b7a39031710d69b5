/*
 * Backs a list view with exchange pairs, keeping at most four of them. setItems trims the list,
 * replaces the adapter's contents and notifies observers. getView reuses or inflates an
 * item_exchange_pair row and fills in symbol, price, BTC volume and change percent. The percent
 * text is colored by its sign.
 */
package mob.exchange.tech.conn.fragments.currency.detail.exchange_dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.utils.extensions.color

class ExchangePairsAdapter(context: Context) : ArrayAdapter<ExchangePair>(context, R.layout.item_exchange_pair, ArrayList()) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // Reuses a recycled row when one is passed; otherwise it inflates one without attaching
        // it, because the list view attaches the row itself.
        val convView = convertView ?: LayoutInflater.from(parent.context).inflate(
            R.layout.item_exchange_pair,
            parent,
            false
        )

        item?.let {
            with(convView) {
                val pairSymbol = findViewById<TextView>(R.id.tvPairSymbol)
                val price = findViewById<TextView>(R.id.tvPrice)
                val volume = findViewById<TextView>(R.id.tvVolumeBtc)
                val percentValue = findViewById<TextView>(R.id.tvPercent)
                pairSymbol.text = item.pairSymbolName
                price.text = item.price
                volume.text = context.getString(R.string.volume_btc, item.volumeBtc)
                percentValue.text = item.changePercentString
                // Exactly 0.0 keeps the primary text color, 1.5 is colored positive and -0.2
                // negative; NaN passes neither comparison and falls through to negative.
                val colorRes = if (item.changePercentDouble == 0.0) {
                    R.color.textPrimary
                } else if (item.changePercentDouble > 0) {
                    R.color.positive
                } else {
                    R.color.negative
                }
                percentValue.setTextColor(context.color(colorRes))
            }
        }

        return convView
    }

    fun setItems(exchangePairs: List<ExchangePair>) {
        // Only the first four pairs are shown
        val exchangePairsParts = exchangePairs
            .filterIndexed { index, _ -> index <= 3 }
        clear()
        addAll(exchangePairsParts)
        notifyDataSetChanged()
    }
}
