/*
 * Binds IndicatorTopMA items to the shared expandable indicator row, supplying its expanded layout
 * and a holder whose listeners are set at construction, before the base delegate attaches its
 * views and change listener.
 */
package mob.exchange.tech.conn.adapters.detailindicator.delegates.top

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorChangeListener
import mob.exchange.tech.conn.adapters.detailindicator.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.top.IndicatorTopMAViewHolder

class IndicatorTopMADelegate(indicatorChangeListener: IndicatorChangeListener) :
    IndicatorItemDelegate<IndicatorTopMA>(IndicatorTopMA::class.java, indicatorChangeListener) {

    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorTopMA> =
        IndicatorTopMAViewHolder(view).apply {
            setListeners()
        }

    /**
     * The layout id is named for both MA and EMA, though this delegate is bound only to
     * IndicatorTopMA.
     */
    override fun getExpandedLayout() = R.layout.item_indicator_top_ma_ema_expanded
}
