/*
 * Binds IndicatorBottomMACD items to the shared expandable indicator row. It supplies the MACD
 * expanded layout and builds a holder whose own listeners are set during construction, before the
 * base delegate attaches the expanded view, the divider and the change listener.
 */
package mob.exchange.tech.conn.adapters.detailindicator.delegates.bottom

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorChangeListener
import mob.exchange.tech.conn.adapters.detailindicator.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.bottom.IndicatorBottomMACDViewHolder

class IndicatorBottomMACDDelegate(indicatorChangeListener: IndicatorChangeListener) :
    IndicatorItemDelegate<IndicatorBottomMACD>(
        IndicatorBottomMACD::class.java,
        indicatorChangeListener
    ) {

    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorBottomMACD> =
        IndicatorBottomMACDViewHolder(view).apply {
            // Runs while the holder is created, so expandedView and dividerView are not yet
            // assigned on it.
            setListeners()
        }

    override fun getExpandedLayout() =
        R.layout.item_indicator_bottom_macd_expanded
}
