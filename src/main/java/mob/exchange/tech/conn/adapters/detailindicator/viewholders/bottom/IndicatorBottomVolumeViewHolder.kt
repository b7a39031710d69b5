/*
 * Binds an IndicatorBottomVolume item to a row with an MA checkbox, an MA length field and a reset
 * link, and writes the user's edits back into that item. onBind fills the views from the item and
 * ends with updateDescription, which builds a two-part description from maShow and length. The
 * listeners from setListeners change the item only when the new value differs from the stored one.
 * After a change they notify changeListener with adapterPosition and call selectIndicator. The
 * length field writes back only while it has focus, so text set while it is unfocused leaves the
 * item alone.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders.bottom

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorBottomViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder

class IndicatorBottomVolumeViewHolder(view: View) :
    IndicatorBottomViewHolder<IndicatorBottomVolume>(view) {

    override fun onBind(item: IndicatorBottomVolume) {
        fillTopView(item)
        itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_ma).isChecked = item.maShow
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_radio_blue)
        itemView.findViewById<AppCompatEditText>(R.id.et_ma_length)?.setValue(item.length)
        itemView.findViewById<AppCompatEditText>(R.id.et_ma_length)?.hint = 20.toString()
        // Expanded or collapsed state follows the item's active flag each time the row is bound,
        // so a reused holder does not keep the previous item's state.
        showExpandedView(item.active)
        updateDescription()
    }

    override fun updateDescription() {
        item?.run {
            // With maShow true and length 20, the description parts are the "show" string and
            // "20". With maShow false, the "hide" string takes the place of the first part.
            val maDescription = if (maShow) {
                itemView.context.getString(R.string.indicators_volume_description_ma_show)
            } else {
                itemView.context.getString(R.string.indicators_volume_description_ma_hide)
            }
            setDescription(arrayOf(maDescription, length.toString()))
        }
    }

    override fun setListeners() = with(itemView) {
        findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener { selectButtonIsClicked() }
        findViewById<AppCompatEditText>(R.id.et_ma_length).addTextChangedListener(
            TextChangedListener(20) { newValue ->
                if (findViewById<AppCompatEditText>(R.id.et_ma_length).isFocused) {
                    item?.run {
                        // Equal values are skipped, so typing the same number again neither
                        // notifies changeListener nor reselects the indicator.
                        if (length != newValue) {
                            length = newValue
                            changeListener?.indicatorIsUpdated(this, adapterPosition)
                            selectIndicator()
                        }
                    }
                }
            }
        )
        // Setting isChecked in onBind or on reset also fires this; the stored maShow already
        // matches then, so those calls are skipped.
        findViewById<AppCompatCheckBox>(R.id.checkbox_ma).setOnCheckedChangeListener { _, isChecked ->
            item?.takeIf { it.maShow != isChecked }?.let {
                it.maShow = isChecked
                changeListener?.indicatorIsUpdated(it, adapterPosition)
                // The description depends on maShow, so it is rebuilt here. The length listener
                // above does not rebuild it.
                updateDescription()
                selectIndicator()
            }
        }
        findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
            item?.let { bot ->
                bot.setToDefault()
                // Must follow setToDefault so the checkbox and field show the defaults; the
                // checkbox listener skips this change since maShow already matches.
                findViewById<AppCompatCheckBox>(R.id.checkbox_ma).isChecked = bot.maShow
                // If the field has focus, its listener sees a value equal to the reset length and
                // skips the update. That leaves the single notification below.
                findViewById<AppCompatEditText>(R.id.et_ma_length).setText(bot.length.toString())
                changeListener?.indicatorIsUpdated(bot, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }

    }


}
