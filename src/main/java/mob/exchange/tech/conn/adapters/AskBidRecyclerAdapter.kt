/*
 * Renders one side of an orderbook from the list passed to setOrdersData. That list is dropped
 * while canUpdate is false. The decimal setters only store their counts, which are read at bind
 * time, so a new count shows on the next bind. setCachedWidth rebinds every row at once. Each
 * bound row chooses its price and amount scales by whether it is the exact best level, and sizes
 * its bar by its share of maxSize.
 */
package mob.exchange.tech.conn.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal
import java.math.RoundingMode

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.rpc.params.AskBid

/**
 * One side of an orderbook: a row per price level with its amount, its price and a bar whose width
 * follows the level's share of the largest amount in the list. Rows with zero price and size are
 * padding and stay blank.
 */
class AskBidRecyclerAdapter(private val type: Type) : RecyclerView.Adapter<AskBidRecyclerAdapter.AskBidViewHolder>() {

    enum class Type { ASK, BID }

    private var symbol = ""
    /**
     * Starts true so the first data always shows; only setCanUpdate(false) makes setOrdersData
     * ignore later lists.
     */
    private var canUpdate = true
    /**
     * Pixel width of the bar for the largest level; while it is 0 every bar is drawn with width 0.
     */
    private var cachedWidth = 0
    private var numbersAfterDotAmount = 0
    private var numbersAfterDotAmountForFirstItem = 0
    private var numbersAfterDotPriceForFirstItem = 0
    private var accuracy = 0

    private var items: List<AskBid> = emptyList()
    private var best: AskBid? = null
    /**
     * Largest size in the current list, recomputed on every accepted update; padding rows have
     * size 0 and never raise it.
     */
    private var maxSize = 0.0

    fun setSymbol(symbol: String) {
        this.symbol = symbol
    }

    /**
     * While false (the user scrolls, or the chart is dragged), new data is dropped.
     */
    fun setCanUpdate(canUpdate: Boolean) {
        this.canUpdate = canUpdate
    }

    fun setCachedWidth(width: Int) {
        cachedWidth = width
        notifyDataSetChanged()
    }

    fun setNumbersAfterDotAmount(count: Int) {
        numbersAfterDotAmount = count
    }

    fun setNumbersAfterDotAmountForFirstItem(count: Int) {
        numbersAfterDotAmountForFirstItem = count
    }

    fun setNumbersAfterDotPriceForFirstItem(count: Int) {
        numbersAfterDotPriceForFirstItem = count
    }

    /**
     * The grouping accuracy of the prices: decimals when positive, whole numbers otherwise.
     */
    fun setAccuracy(accuracy: Int) {
        this.accuracy = accuracy
    }

    /**
     * [best] is the exact best level, which the grouping keeps at the front of the list; it is shown
     * with the symbol's own price and amount decimals.
     */
    fun setOrdersData(data: List<AskBid>, best: AskBid?) {
        if (!canUpdate) return
        items = data
        this.best = best
        // An empty list gives 0.0, which makes onBindViewHolder give every bar width 0 instead of
        // dividing by zero.
        maxSize = data.maxOfOrNull { it.size } ?: 0.0
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AskBidViewHolder =
        AskBidViewHolder(LayoutInflater.from(parent.context).inflate(
            if (type == Type.ASK) R.layout.item_orderbook_ask else R.layout.item_orderbook_bid, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: AskBidViewHolder, position: Int) {
        val item = items[position]
        // A padding row must clear all three views, because a recycled holder still shows the row
        // it was last bound to.
        if (item.size == 0.0 && item.price.signum() == 0) {
            holder.price.text = ""
            holder.amount.text = ""
            // Assigning layoutParams back, rather than only changing the width field, makes the
            // view lay itself out again with the new width.
            holder.bar.layoutParams = holder.bar.layoutParams.also { it.width = 0 }
            return
        }
        // Only position 0 can be the best row, and only if its price equals best's price by
        // compareTo, so 1.50 matches 1.5. A grouped first row with another price uses accuracy
        // instead.
        val isBest = position == 0 && best != null && best?.price?.compareTo(item.price) == 0
        // Negative accuracy is clamped to 0 decimals, so with accuracy -1 a price of 123.456 shows
        // as 123.
        val priceScale = if (isBest) numbersAfterDotPriceForFirstItem else accuracy.coerceAtLeast(0)
        val amountScale = if (isBest) numbersAfterDotAmountForFirstItem else numbersAfterDotAmount
        holder.price.text = item.price.setScale(priceScale, RoundingMode.HALF_UP).toPlainString()
        // The size goes through its String form so BigDecimal gets the short decimal: 0.1 stays
        // 0.1 rather than the double's long binary expansion.
        holder.amount.text = BigDecimal(item.size.toString()).setScale(amountScale, RoundingMode.HALF_UP).toPlainString()
        holder.price.setTextColor(holder.itemView.context.resources.getColor(if (type == Type.ASK) R.color.negative else R.color.positive))
        // For example, cachedWidth 300 with size 2.5 and maxSize 10 gives 75 px, and the largest
        // level gets the full 300.
        val width = if (maxSize > 0.0) (cachedWidth * (item.size / maxSize)).toInt() else 0
        holder.bar.layoutParams = holder.bar.layoutParams.also { it.width = width }
    }

    class AskBidViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val price: TextView = view.findViewById(R.id.tv_orderbook_price)
        val amount: TextView = view.findViewById(R.id.tv_orderbook_amount)
        val bar: View = view.findViewById(R.id.view_orderbook_bar)
    }
}
