/*
 * Shows market symbols in a RecyclerView and diffs each submitted list off the main thread with
 * AsyncListDiffer, matching rows by id. It also keeps a map of favorite flags by id, which
 * overrides each item's own flag when the row is bound. setSymbols records incoming favorites and
 * then submits the list. setFavorites resets every known id to false, applies the given pairs and
 * refreshes each matching row in place. Each row is a MarketSymbolsViewHolder that forwards its
 * clicks to the shared listener.
 */
package mob.exchange.tech.conn.adapters.markets

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import kotlin.Pair

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.markets.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.models.dto.MarketSymbol

class MarketSymbolsAdapter(
    private val clickListener: MarketSymbolsClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Maps an id to a favorite flag that overrides the item's own flag. Entries are never removed,
     * only set to false, so any id seen once stays in the map across later submissions.
     */
    private val favoritesItems = HashMap<String, Boolean>()
    /**
     * Rows are matched by id and redrawn only when a displayed field or the favorite flag differs.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<MarketSymbol>() {

        override fun areItemsTheSame(
            oldItem: MarketSymbol,
            newItem: MarketSymbol
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: MarketSymbol,
            newItem: MarketSymbol
        ): Boolean = oldItem.id == newItem.id     &&
                      oldItem.symbol == newItem.symbol &&
                      oldItem.volume == newItem.volume &&
                      oldItem.price == newItem.price &&
                      oldItem.priceUsd == newItem.priceUsd &&
                      oldItem.change24 == newItem.change24 &&
                      oldItem.isFavorite == newItem.isFavorite
    }

    /**
     * currentList changes only after the background diff finishes, so getSymbols can still return
     * the previous list right after setSymbols.
     */
    private val differ = AsyncListDiffer(this, diffCallback)
    private fun getSymbols() = differ.currentList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MarketSymbolsViewHolder(
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_markets, parent, false),
            clickListener = clickListener
        )
    }

    override fun getItemCount(): Int = getSymbols().size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val symbol = getSymbols()[position]
        // Ids that are not in the map keep the flag carried by the item itself.
        favoritesItems[symbol.id]?.let {
            symbol.isFavorite = it //restore favorite value if it has been manually changed
        }
        (holder as MarketSymbolsViewHolder).bind(getSymbols()[position])
    }

    fun setSymbols(symbols: List<MarketSymbol>) {
        // Adds ids flagged as favorite in the incoming list, keeping flags already in the map.
        symbols.forEach { symbol ->
            if (symbol.isFavorite) {
                favoritesItems.getOrPut(symbol.id) { true }
            }
        }

        differ.submitList(symbols)
    }

    fun setFavorites(favorites: List<Pair<String, Boolean>>) {
        // Example: with a map of {A:true, B:true} and favorites [(A,true)], this pass sets both to
        // false, the next pass sets A back to true, and B's row is redrawn as not favorite.
        favoritesItems.keys.forEach {
            favoritesItems[it] = false //to update symbol if it was in favorite but not anymore
        }
        favorites.forEach {
            favoritesItems[it.first] = it.second
        }
        favoritesItems.keys.forEach {
            favoriteChanged(it, favoritesItems[it]!!)
        }
    }

    private fun favoriteChanged(id: String, isFavorite: Boolean) {
        // Writes to the item object in the current list instead of submitting a new list, so no
        // diff runs and notifyItemChanged forces the rebind. Ids not in the current list are
        // ignored.
        val position = getSymbols().indexOfFirst { it.id == id }
        if (position != -1) {
            getSymbols()[position].isFavorite = isFavorite
            notifyItemChanged(position)
        }
    }
}
