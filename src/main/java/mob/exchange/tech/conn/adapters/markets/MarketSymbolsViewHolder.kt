/*
 * Renders one market symbol row and forwards clicks on the row and its favorite button. Views are
 * looked up once through constructor defaults. The click listeners are set once in init and read
 * the symbol stored by the latest bind. The 24h change shows in a neutral color when its absolute
 * value is at most 0.01, otherwise in the positive or negative color. The favorite button is
 * tinted primary when the item is a favorite.
 */
package mob.exchange.tech.conn.adapters.markets

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.markets.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.extensions.color

class MarketSymbolsViewHolder(
    view: View,
    private val clickListener: MarketSymbolsClickListener,
    private val btnFavorite: ImageButton = view.findViewById(R.id.btn_add_to_favorite),
    private val symbol: TextView = view.findViewById(R.id.markets_curr),
    private val volume: TextView = view.findViewById(R.id.markets_volume),
    private val lastPrice: TextView = view.findViewById(R.id.markets_last_price),
    private val lastPriceUsd: TextView = view.findViewById(R.id.markets_last_price_usd),
    private val change24: TextView = view.findViewById(R.id.markets_change)
) : RecyclerView.ViewHolder(view) {

    /**
     * Holds a default instance until the first bind, so a click before binding reports an empty
     * MarketSymbol.
     */
    private var marketSymbol: MarketSymbol = MarketSymbol()

    init {
        initClickListener()
    }

    fun bind(marketSymbol: MarketSymbol) {
        this.marketSymbol = marketSymbol
        symbol.text = marketSymbol.symbol
        volume.text = itemView.context.getString(R.string.volume_btc, marketSymbol.volume)
        lastPrice.text = marketSymbol.price
        lastPriceUsd.text = "${marketSymbol.priceUsd} BTC"
        // The threshold is inclusive. For example, 0.005 and -0.01 show neutral, 0.02 shows
        // positive and -0.5 shows negative.
        val change24Abs = abs(marketSymbol.change24)
        var change24ColorId = R.color.textPrimary_50
        if (change24Abs <= 0.01) {
            this.change24.text = Utils.formatChange(marketSymbol.change24)
            this.change24.setTextColor(itemView.context.color(R.color.textPrimary_50))
        } else {
            this.change24.text = Utils.formatChange(marketSymbol.change24)
            // This is reached only when the absolute value is above 0.01, so the >= 0 branch here
            // means strictly above 0.01.
            change24ColorId =   if (marketSymbol.change24 >= 0) {  //price is up
                                    R.color.positive
                                } else {                           //price is down
                                    R.color.negative
                                }
            this.change24.setTextColor(itemView.context.color(change24ColorId))
        }

        val favoriteColor = if (marketSymbol.isFavorite) R.color.primary else R.color.textPrimary_50
        // SRC_IN replaces the icon's own colors with the chosen color while keeping its shape.
        btnFavorite.setColorFilter(itemView.context.color(favoriteColor), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Each listener reads marketSymbol when the click happens, so a recycled holder reports the
     * item it currently shows, not the one it first bound.
     */
    private fun initClickListener() {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickListener.onSymbolClicked(marketSymbol)
            }
        })
        btnFavorite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickListener.onFavoriteClicked(marketSymbol)
            }
        })
    }
}
