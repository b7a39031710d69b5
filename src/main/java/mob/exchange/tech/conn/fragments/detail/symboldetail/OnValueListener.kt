/*
 * Chart selection callback for the landscape symbol detail. A selected candle fills the fragment's
 * chartDetailPointPopup with its four prices, recolours the tagged labels and anchors the popup
 * under the volume view. Clearing the selection dismisses the popup.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import java.math.BigDecimal

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.detail.BottomBarDataModel
import mob.exchange.tech.conn.fragments.detail.CandleDataModel
import mob.exchange.tech.conn.fragments.detail.TopBarDataModel
import mob.exchange.tech.conn.fragments.detail.charts.OnChartValueListener
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color

/**
 * Shows the open, high, low and close of the selected candle in the landscape detail's popup, in the
 * positive colour for a rising candle and the negative one otherwise.
 */
internal class OnValueListener(
    private val fragment: SymbolDetailFragmentHorizontal,
    private val symbol: SymbolResponse
) : OnChartValueListener {

    override fun onValueSelected(
        candle: CandleDataModel,
        topIndicators: TopBarDataModel,
        bottomIndicators: BottomBarDataModel,
        x: Float
    ) {
        val popup = fragment.chartDetailPointPopup
        val content = popup.contentView
        // Prices show as many decimals as the symbol's tick size, e.g. 0.01 gives 2.
        val accuracy = BigDecimal(symbol.tickSize.toString()).scale()
        content.findViewById<TextView>(R.id.tv_chart_detail_popup_o).text = Formatter.amountWithAccuracy(candle.open, accuracy)
        content.findViewById<TextView>(R.id.tv_chart_detail_popup_h).text = Formatter.amountWithAccuracy(candle.high, accuracy)
        content.findViewById<TextView>(R.id.tv_chart_detail_popup_l).text = Formatter.amountWithAccuracy(candle.low, accuracy)
        content.findViewById<TextView>(R.id.tv_chart_detail_popup_c).text = Formatter.amountWithAccuracy(candle.close, accuracy)

        // A close equal to the open counts as falling; open 10 and close 10 give the negative
        // colour. Only direct TextView children tagged "color" are recoloured, and nested views
        // are not reached.
        val selectedColor = content.context.color(if (candle.close <= candle.open) R.color.negative else R.color.positive)
        (content as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) {
                (group.getChildAt(i) as? TextView)?.takeIf { it.tag == "color" }?.setTextColor(selectedColor)
            }
        }

        // 6 dp converted to pixels for the current screen, e.g. 18 px at density 3, used as the
        // popup's vertical offset.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, fragment.resources.displayMetrics).toInt()
        // Without a fragment view or volume label the popup is not shown, though its texts were
        // already filled.
        fragment.view?.findViewById<TextView>(R.id.detail_symbol_volume)?.let { popup.showAsDropDown(it, 0, padding) }
    }

    override fun onNothingSelected() {
        fragment.chartDetailPointPopup.dismiss()
    }
}
