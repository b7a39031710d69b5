/*
 * getDialog builds a new sheet on every call, with three options keyed by OrderbookType. The
 * selected mark is refreshed from AppCache each time the sheet shows. A click stores the chosen
 * type, then runs onFee or onAmount, then onChanged, and finally dismisses the sheet.
 */
package mob.exchange.tech.conn.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.exchange.main.OrderbookType
import mob.exchange.tech.conn.models.cache.AppCache

/**
 * Bottom sheet choosing what the orderbook's left column shows. The choice is stored in
 * AppCache.orderbookSelectorType; then [onAmount] (amount and base-currency sums) or [onFee]
 * (fee-currency sums) sets the column's decimals, and [onChanged] redraws the book.
 */
class OrderbookTypeSelectorDialog(
    private val base: String,
    private val fee: String,
    private val onAmount: () -> Unit,
    private val onFee: () -> Unit,
    private val onChanged: () -> Unit
) {

    fun getDialog(context: Context): BottomSheetDialog {
        val dialog = BottomSheetDialog(context)
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_orderbook_type, null, false)
        dialog.setContentView(root)

        // getValue below relies on all three types being keys in this map; it throws for a missing
        // key.
        val items = mapOf(
            OrderbookType.AMOUNT to root.findViewById<TextView>(R.id.tv_orderbook_type_amount),
            OrderbookType.SUM_BASE_CURRENCY to root.findViewById<TextView>(R.id.tv_orderbook_type_sum_base),
            OrderbookType.SUM_FEE_CURRENCY to root.findViewById<TextView>(R.id.tv_orderbook_type_sum_fee)
        )
        items.getValue(OrderbookType.AMOUNT).setText(R.string.amount)
        items.getValue(OrderbookType.SUM_BASE_CURRENCY).text = context.getString(R.string.orderbook_selector_sum, base)
        items.getValue(OrderbookType.SUM_FEE_CURRENCY).text = context.getString(R.string.orderbook_selector_sum, fee)

        // Done on show rather than at build time, so a shown sheet marks the choice currently
        // stored in AppCache.
        dialog.setOnShowListener {
            items.forEach { (type, view) -> view.isSelected = type == AppCache.orderbookSelectorType }
        }
        items.forEach { (type, view) ->
            view.setOnClickListener {
                AppCache.orderbookSelectorType = type
                // AMOUNT and SUM_BASE_CURRENCY both go to onAmount; onChanged runs afterwards, so
                // the redraw already sees the new decimals.
                if (type == OrderbookType.SUM_FEE_CURRENCY) onFee() else onAmount()
                onChanged()
                dialog.dismiss()
            }
        }
        return dialog
    }
}
