/*
 * Supplies the header rows of the indicator list: a delegate bound to IndicatorHeader items that
 * wraps the given view in an IndicatorHeaderViewHolder with no further setup and reports
 * header_indicator as its layout.
 */
package mob.exchange.tech.conn.adapters.detailindicator.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.Delegate
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorHeader
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorHeaderViewHolder

class IndicatorHeaderDelegate : Delegate<IndicatorHeader>(IndicatorHeader::class.java) {

    override fun onCreateViewHolder(view: View): DelegateViewHolder<IndicatorHeader> =
        IndicatorHeaderViewHolder(view)

    override val layout: Int get() = R.layout.header_indicator
}
