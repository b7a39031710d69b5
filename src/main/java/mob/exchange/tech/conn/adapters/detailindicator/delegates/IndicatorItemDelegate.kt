/*
 * Builds the row shared by every indicator delegate: the LinearLayout item gets an expandable
 * section and a divider appended, and a subclass-made holder is wired to one
 * IndicatorChangeListener. Subclasses supply only the expanded layout and the holder.
 */
package mob.exchange.tech.conn.adapters.detailindicator.delegates

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.Delegate
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorChangeListener
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

abstract class IndicatorItemDelegate<T : Indicator>(
    itemClazz: Class<T>,
    internal val indicatorChangeListener: IndicatorChangeListener
) : Delegate<T>(
    itemClazz
) {

    override fun onCreateViewHolder(view: View): DelegateViewHolder<T> {
        // The item root must be a LinearLayout, or this cast throws.
        val itemView = view as LinearLayout
        // Expanded part starts hidden, the divider below it is shown
        val expandedView =
            LayoutInflater.from(itemView.context)
                .inflate(getExpandedLayout(), itemView, false)
        expandedView.gone()

        val dividerView =
            LayoutInflater.from(itemView.context)
                .inflate(R.layout.item_indicator_divider, itemView, false)
        dividerView.visible()

        // Appended in this order, the expanded section follows the row's own children and the
        // divider always sits last.
        itemView.addView(expandedView)
        itemView.addView(dividerView)

        // The subclass getViewHolder runs, including its setListeners call, before the three
        // fields below are assigned.
        val viewHolder = getViewHolder(itemView)
        viewHolder.expandedView = expandedView
        viewHolder.dividerView = dividerView
        viewHolder.changeListener = indicatorChangeListener
        viewHolder.itemView.setOnClickListener {
            // viewIsActive is read at tap time, so the listener gets the opposite state: an
            // inactive row reports true, an active row false.
            indicatorChangeListener.activeIndicatorIsChanged(
                viewHolder.adapterPosition,
                !viewHolder.viewIsActive
            )
        }

        return viewHolder
    }

    abstract fun getExpandedLayout(): Int

    abstract fun getViewHolder(view: View): IndicatorViewHolder<T>

    override val layout: Int get() = R.layout.item_indicator
}
