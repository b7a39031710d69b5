/*
 * Sets up the content and listeners once in init. show(text) reloads the currency's pairs from
 * RXCache on each call, ordered by volume from highest to lowest, and hides the grid when there
 * are none. A tap on a pair or on the more-pairs button first dismisses, then calls the listener
 * from setToTrades or setViewMorePairs. When no listener is set, the tap only closes the dialog.
 */
package mob.exchange.tech.conn.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.currency.detail.exchange_dialog.ExchangePairsAdapter
import mob.exchange.tech.conn.mappers.SymbolDtoExchangePairMapper
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.views.AutoSizeGridView

/**
 * Shown after funds reached the trading account: the currency's top pairs by volume (a tap goes
 * to trading that pair) and a button to see every pair of the currency.
 */
class TransferToTradingSuccessDialog(context: Context, private val currency: String) : Dialog(context) {

    /**
     * Created with the constructor's context and refilled on every show.
     */
    private val adapter = ExchangePairsAdapter(context)
    private var toTrades: ((symbol: String) -> Unit)? = null
    private var viewMorePairs: (() -> Unit)? = null

    init {
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_transfer_to_trading_success)
        findViewById<AutoSizeGridView>(R.id.grid_transfer_success_pairs).adapter = adapter
        findViewById<AutoSizeGridView>(R.id.grid_transfer_success_pairs).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                adapter.getItem(position)?.let { pair ->
                    dismiss()
                    // Passes the pair's symbol, not the transferred currency.
                    toTrades?.invoke(pair.pairSymbol)
                }
            }
        findViewById<Button>(R.id.btn_transfer_success_more_pairs).setOnClickListener {
            dismiss()
            viewMorePairs?.invoke()
        }
        findViewById<ImageButton>(R.id.btn_close_transfer_success).setOnClickListener { dismiss() }
    }

    fun setToTrades(listener: (symbol: String) -> Unit) {
        toTrades = listener
    }

    fun setViewMorePairs(listener: () -> Unit) {
        viewMorePairs = listener
    }

    /**
     * [text] is the amount with its currency; the pairs are read from the cache on each show.
     */
    fun show(text: String) {
        findViewById<TextView>(R.id.tv_transfer_success_sum).text = text
        // Sorted before mapping so the grid lists the highest-volume pair first.
        val pairs = SymbolDtoExchangePairMapper().map(RXCache.getSymbolsDto(currency).sortedByDescending { it.volume })
        adapter.setItems(pairs)
        // gone() removes the empty grid from the layout.
        findViewById<AutoSizeGridView>(R.id.grid_transfer_success_pairs).apply { if (pairs.isEmpty()) gone() else visible() }
        show()
    }
}
