/*
 * Binds an IndicatorTopBB item to a row with length and multiplier fields and a reset link, and
 * copies the user's edits back into the item. onBind fills the fields from the item and ends with
 * updateDescription, which lists length and mult as the two description parts. Each field's
 * listener acts only while that field has focus and the value differs. It then stores the value,
 * notifies changeListener with adapterPosition and calls selectIndicator. The reset link restores
 * defaults, pushes them into both fields, notifies once and rebuilds the description.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders.top

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorTopViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder

class IndicatorTopBBViewHolder(view: View) :
    IndicatorTopViewHolder<IndicatorTopBB>(view) {

    override fun onBind(item: IndicatorTopBB) {
        fillTopView(item)
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_checkbox_dark)
        itemView.findViewById<AppCompatEditText>(R.id.et_length)?.setValue(item.length)
        itemView.findViewById<AppCompatEditText>(R.id.et_length)?.hint = 20.toString()
        itemView.findViewById<AppCompatEditText>(R.id.et_mult)?.setValue(item.mult)
        itemView.findViewById<AppCompatEditText>(R.id.et_mult)?.hint = 2.toString()
        showExpandedView(item.active)
        updateDescription()
    }

    override fun updateDescription() {
        item?.run {
            // With length 20 and mult 2, the parts are "20" and "2".
            setDescription(arrayOf(length.toString(), mult.toString()))
        }
    }

    override fun setListeners() = with(itemView) {
        findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener { selectButtonIsClicked() }
        findViewById<AppCompatEditText>(R.id.et_length).addTextChangedListener(
            TextChangedListener(20) { newValue ->
                if (findViewById<AppCompatEditText>(R.id.et_length).isFocused && newValue != 0) {
                    item?.run {
                        if (length != newValue) {
                            length = newValue
                            changeListener?.indicatorIsUpdated(this, adapterPosition)
                            selectIndicator()
                        }
                    }
                }
            }
        )
        findViewById<AppCompatEditText>(R.id.et_mult).addTextChangedListener(
            TextChangedListener(2) { newValue ->
                if (findViewById<AppCompatEditText>(R.id.et_mult).isFocused) {
                    item?.run {
                        if (mult != newValue) {
                            mult = newValue
                            changeListener?.indicatorIsUpdated(this, adapterPosition)
                            selectIndicator()
                        }
                    }
                }
            }
        )
        findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
            item?.let { bot ->
                bot.setToDefault()
                // These run after setToDefault so the fields show the defaults. A focused field's
                // listener then finds the value equal to the stored one and skips it.
                findViewById<AppCompatEditText>(R.id.et_length).setText(bot.length.toString())
                findViewById<AppCompatEditText>(R.id.et_mult).setText(bot.mult.toString())
                changeListener?.indicatorIsUpdated(bot, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }
    }


}
