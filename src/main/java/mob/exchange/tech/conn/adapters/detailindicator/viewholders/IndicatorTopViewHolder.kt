/*
 * Adds top-group selection to indicator rows. Both paths report the inverse of the current
 * selection to the change listener.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders

import android.view.View

import mob.exchange.tech.conn.adapters.delagates.DelegateItem

abstract class IndicatorTopViewHolder<T : DelegateItem>(view: View) :
    IndicatorViewHolder<T>(view) {

    override fun selectIndicator() {
        if (!viewIsSelected) {
            itemView.post {
                changeListener?.topIndicatorIsSelected(adapterPosition, !viewIsSelected)
            }
        }
    }

    /**
     * Unlike the bottom variant, a click always notifies, and passes false when the row is already
     * selected, so it can deselect.
     */
    override fun selectButtonIsClicked() {
        changeListener?.topIndicatorIsSelected(adapterPosition, !viewIsSelected)
    }

}
