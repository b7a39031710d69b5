/*
 * Binds an IndicatorBottomRSI to a row with one length field, stored in lengthFast. onBind fills
 * the views, setListeners wires edits that change the bound item and notify changeListener, and
 * updateDescription rebuilds the text from the item. With no source spinner, only that field and
 * the set-to-default button reach the item.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders.bottom

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorBottomViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder

class IndicatorBottomRSIViewHolder(view: View): IndicatorBottomViewHolder<IndicatorBottomRSI>(view) {

    override fun onBind(indicator: IndicatorBottomRSI) {
        with(itemView) {
            // top view
            fillTopView(indicator)

            // expanded view
            findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_radio_blue)

            findViewById<AppCompatEditText>(R.id.et_length_fast)?.setValue(indicator.lengthFast)
            // The hint 9 is the same number passed to this field's TextChangedListener below.
            findViewById<AppCompatEditText>(R.id.et_length_fast)?.hint = 9.toString()

            showExpandedView(indicator.active)
            updateDescription()
        }
    }

    override fun updateDescription() {
        val indicator = item ?: return
        with(itemView) {
            val length = indicator.lengthFast.toString()
            // The description gets a single argument, for example "14" when lengthFast is 14.
            setDescription(arrayOf(length))
        }
    }

    override fun setListeners() {
        with(itemView) {
            findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener {
                selectButtonIsClicked()
            }

            findViewById<AppCompatEditText>(R.id.et_length_fast).addTextChangedListener(TextChangedListener(9) {
                // Only focused edits with a nonzero, changed value update the item; text set while
                // unfocused and repeated values are ignored, and the description is not refreshed
                // here.
                if (!findViewById<AppCompatEditText>(R.id.et_length_fast).isFocused || it == 0) return@TextChangedListener
                val indicator = item ?: return@TextChangedListener
                if (indicator.lengthFast == it) return@TextChangedListener
                indicator.lengthFast = it
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
            })

            findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
                val indicator = item ?: return@setOnClickListener
                indicator.setToDefault()
                // Pushes the reset length into the field; if it has focus, its listener sees an
                // equal value and stops, leaving the one notification below.
                findViewById<AppCompatEditText>(R.id.et_length_fast).setText(indicator.lengthFast.toString())
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }
    }
}
