/*
 * Binds trades from the public data list, which callers fill and notify themselves. setSymbol
 * should run before binding, since it takes the decimals from the cached symbol's tick size and
 * quantity increment. If the symbol is not cached, the defaults of 2 and 4 stay. Server timestamps
 * are read as UTC and shown as local time of day.
 */
package mob.exchange.tech.conn.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.TradesResponse

/**
 * Time and sales rows: the trade's time, its price coloured by side and its amount, with the
 * symbol's tick size and quantity increment as decimals.
 */
class DetailTradesRecyclerAdapter : RecyclerView.Adapter<DetailTradesRecyclerAdapter.TradeViewHolder>() {

    val data: MutableList<TradesResponse> = mutableListOf()

    /**
     * Defaults used until setSymbol finds the symbol in RXCache.
     */
    private var priceScale = 2
    private var amountScale = 4

    /**
     * parse(String) reads only as far as the pattern needs, so any fraction or zone after the
     * seconds is ignored rather than failing.
     */
    private val serverTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Uses the device's default time zone, so the shown time is local.
     */
    private val shownTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    fun setSymbol(symbol: String) {
        RXCache.getSymbol(symbol)?.let {
            // For example, tickSize 0.010 strips to 0.01 and gives scale 2, while tickSize 10
            // strips to 1E+1 and its scale of -1 is clamped to 0.
            priceScale = BigDecimal(it.tickSize.toString()).stripTrailingZeros().scale().coerceAtLeast(0)
            amountScale = BigDecimal(it.quantityIncrement.toString()).stripTrailingZeros().scale().coerceAtLeast(0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TradeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_detail_trade, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: TradeViewHolder, position: Int) {
        val trade = data[position]
        // A timestamp that fails to parse is shown as received instead of breaking the row.
        holder.time.text = try {
            shownTime.format(serverTime.parse(trade.timestamp)!!)
        } catch (e: Exception) {
            trade.timestamp
        }
        holder.price.text = BigDecimal(trade.price).setScale(priceScale, RoundingMode.HALF_UP).toPlainString()
        // Any side other than exactly "sell" gets the positive colour.
        holder.price.setTextColor(holder.itemView.context.resources.getColor(if (trade.side == "sell") R.color.negative else R.color.positive))
        holder.amount.text = BigDecimal(trade.quantity).setScale(amountScale, RoundingMode.HALF_UP).toPlainString()
    }

    class TradeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.tv_trade_time)
        val price: TextView = view.findViewById(R.id.tv_trade_price)
        val amount: TextView = view.findViewById(R.id.tv_trade_amount)
    }
}
