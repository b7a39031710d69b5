/*
 * Adds bottom-group selection to indicator rows. A selection is reported to the change listener
 * only while the row is not already selected, so a selected bottom row cannot be deselected from
 * its own button.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateItem

abstract class IndicatorBottomViewHolder<T : DelegateItem>(view: View) :
    IndicatorViewHolder<T>(view) {

    override fun selectIndicator() {
        if (!viewIsSelected) {
            // The report is posted to the view's message queue, so it runs after the current call
            // returns rather than during it.
            itemView.post {
                changeListener?.bottomIndicatorIsSelected(adapterPosition, !viewIsSelected)
            }
        }
    }

    override fun selectButtonIsClicked() {
        if (!viewIsSelected) {
            changeListener?.bottomIndicatorIsSelected(adapterPosition, !viewIsSelected)
        } else {
            // When the row is already selected, the button is set back to selected and the
            // listener is not called.
            itemView.findViewById<AppCompatImageView>(R.id.btn_select).isSelected = true
        }
    }

}
