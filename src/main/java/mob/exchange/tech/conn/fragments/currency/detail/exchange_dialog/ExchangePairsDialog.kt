/*
 * Shows a bottom sheet of top pairs for a currency, titled with the formatted currency name.
 * setItems shows the "more pairs" button only when more than four items arrive, which matches the
 * adapter's four-item cap, and then hands the list to the adapter. Tapping a pair or the button
 * calls the matching callback and hides the sheet. onCleared drops both callbacks so the sheet
 * stops holding the caller's lambdas.
 */
package mob.exchange.tech.conn.fragments.currency.detail.exchange_dialog

import android.content.Context
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.views.AutoSizeGridView

class ExchangePairsDialog constructor(context: Context, currencyName: String) : BottomSheetDialog(context) {

    private val adapter = ExchangePairsAdapter(context)

    var onPairClick: ((pairSymbol: String) -> Unit)? = null
    var onMorePairsClick: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_exchange_pairs)
        findViewById<TextView>(R.id.tvPairTitle)?.text = context.getString(
            R.string.top_24h_volume_pairs_with,
            Formatter.currency(currencyName)
        )
        findViewById<AutoSizeGridView>(R.id.gridPairs)?.adapter = adapter
        // A pair with a null symbol fires no callback, but the sheet still hides.
        findViewById<AutoSizeGridView>(R.id.gridPairs)?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            adapter.getItem(position)?.let { pairInfo ->
                pairInfo.pairSymbol?.let {
                    onPairClick?.invoke(it)
                }
            }
            hide()
        }
        findViewById<FrameLayout>(R.id.btnMorePairs)?.setOnClickListener {
            onMorePairsClick?.invoke()
            hide()
        }
    }

    fun setItems(items: List<ExchangePair>) {
        // Five items show the button and four hide it, since the adapter displays only the first
        // four.
        if (items.size > 4) {
            findViewById<FrameLayout>(R.id.btnMorePairs)?.visible()
        } else {
            findViewById<FrameLayout>(R.id.btnMorePairs)?.gone()
        }

        adapter.setItems(items)
    }

    fun onCleared() {
        onPairClick = null
        onMorePairsClick = null
    }
}
