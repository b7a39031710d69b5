/*
 * Binds IndicatorTopBB items to the shared expandable indicator row, supplying the BB expanded
 * layout and a holder whose listeners are set at construction, before the base delegate attaches
 * its views and change listener.
 */
package mob.exchange.tech.conn.adapters.detailindicator.delegates.top

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorChangeListener
import mob.exchange.tech.conn.adapters.detailindicator.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.top.IndicatorTopBBViewHolder

class IndicatorTopBBDelegate(indicatorChangeListener: IndicatorChangeListener) :
    IndicatorItemDelegate<IndicatorTopBB>(IndicatorTopBB::class.java, indicatorChangeListener) {

    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorTopBB> =
        IndicatorTopBBViewHolder(view).apply {
            // Runs ahead of the base delegate assigning expandedView and dividerView.
            setListeners()
        }

    override fun getExpandedLayout() = R.layout.item_indicator_top_bb_expanded
}
