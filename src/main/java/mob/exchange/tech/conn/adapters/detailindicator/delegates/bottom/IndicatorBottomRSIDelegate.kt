/*
 * Binds IndicatorBottomRSI items to the shared expandable indicator row. It supplies the RSI
 * expanded layout and builds a holder whose own listeners are set during construction, before the
 * base delegate attaches the expanded view, the divider and the change listener.
 */
package mob.exchange.tech.conn.adapters.detailindicator.delegates.bottom

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorChangeListener
import mob.exchange.tech.conn.adapters.detailindicator.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.bottom.IndicatorBottomRSIViewHolder

class IndicatorBottomRSIDelegate(indicatorChangeListener: IndicatorChangeListener) :
    IndicatorItemDelegate<IndicatorBottomRSI>(
        IndicatorBottomRSI::class.java,
        indicatorChangeListener
    ) {

    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorBottomRSI> =
        IndicatorBottomRSIViewHolder(view).apply {
            // Runs inside getViewHolder, ahead of the base delegate assigning expandedView and
            // dividerView.
            setListeners()
        }

    override fun getExpandedLayout() =
        R.layout.item_indicator_bottom_rsi_expanded
}
