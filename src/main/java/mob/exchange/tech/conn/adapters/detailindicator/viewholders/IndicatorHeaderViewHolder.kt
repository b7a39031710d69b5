/*
 * Binds a header row of the indicator list by writing the item's title into its header TextView.
 * It keeps no selection state and notifies no listener.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorHeader

class IndicatorHeaderViewHolder(view: View) :
    DelegateViewHolder<IndicatorHeader>(view) {

    override fun onBind(item: IndicatorHeader) {
        itemView.findViewById<TextView>(R.id.tv_header).text = item.title
    }

}
