/*
 * Binds an IndicatorBottomMACD to a list row with three editable lengths and a source spinner, and
 * writes user edits back into the bound item. The constructor builds one spinner adapter from the
 * available source titles. setListeners attaches that adapter and every listener, while onBind
 * only pushes the item's values into the views. Each accepted edit changes the item in place,
 * reports it through changeListener with the row's adapter position, and calls selectIndicator.
 * updateDescription reads back from item, so it returns without output while nothing is bound.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders.bottom

import android.view.View
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.SpinnerSourceAdapter
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorBottomViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType

class IndicatorBottomMACDViewHolder(view: View): IndicatorBottomViewHolder<IndicatorBottomMACD>(view) {

    /**
     * Created once per holder in init and reused for every bind, so the source list is read only
     * when the holder is built.
     */
    private val spinnerAdapter: SpinnerSourceAdapter

    init {
        val sources = SourceType.getSources(itemView.context)
        spinnerAdapter = SpinnerSourceAdapter(sources)
    }

    override fun onBind(indicator: IndicatorBottomMACD) {
        with(itemView) {
            // top view
            fillTopView(indicator)

            // expanded view
            findViewById<AppCompatImageView>(R.id.btn_select).setImageResource(R.drawable.bg_radio_blue)

            // Moves the spinner to the index of the bound source type; the spinner listener
            // ignores the resulting callback when the type is unchanged.
            findViewById<Spinner>(R.id.spinner_source).setSelection(SourceType.getTypeIndex(indicator.sourceType))

            findViewById<AppCompatEditText>(R.id.et_length_fast)?.setValue(indicator.lengthFast)
            // The hints 12, 26 and 9 are the same numbers handed to the matching
            // TextChangedListener in setListeners.
            findViewById<AppCompatEditText>(R.id.et_length_fast)?.hint = 12.toString()

            findViewById<AppCompatEditText>(R.id.et_length_slow)?.setValue(indicator.lengthSlow)
            findViewById<AppCompatEditText>(R.id.et_length_slow)?.hint = 26.toString()

            findViewById<AppCompatEditText>(R.id.et_length_signal)?.setValue(indicator.lengthSignal)
            findViewById<AppCompatEditText>(R.id.et_length_signal)?.hint = 9.toString()

            showExpandedView(indicator.active)
            updateDescription()
        }
    }

    override fun updateDescription() {
        val indicator = item ?: return
        with(itemView) {
            val lengthFast = indicator.lengthFast.toString()
            val lengthSlow = indicator.lengthSlow.toString()
            val source = SourceType.getTitle(context, indicator.sourceType)
            val lengthSignal = indicator.lengthSignal.toString()
            // setDescription gets its values in this order: fast length, slow length, source
            // title, signal length, for example 12, 26, the bound source's title, 9.
            setDescription(arrayOf(lengthFast, lengthSlow, source, lengthSignal))
        }
    }

    override fun setListeners() {
        with(itemView) {
            findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener {
                selectButtonIsClicked()
            }

            findViewById<AppCompatEditText>(R.id.et_length_fast).addTextChangedListener(TextChangedListener(12) {
                // Only edits made while this field has focus count, so text set by onBind or the
                // default button is not written back. A parsed 0 is dropped, and an unchanged
                // value returns before any notification. Unlike the spinner, text edits do not
                // refresh the description.
                if (!findViewById<AppCompatEditText>(R.id.et_length_fast).isFocused || it == 0) return@TextChangedListener
                val indicator = item ?: return@TextChangedListener
                if (indicator.lengthFast == it) return@TextChangedListener
                indicator.lengthFast = it
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
            })

            findViewById<AppCompatEditText>(R.id.et_length_slow).addTextChangedListener(TextChangedListener(26) {
                if (!findViewById<AppCompatEditText>(R.id.et_length_slow).isFocused || it == 0) return@TextChangedListener
                val indicator = item ?: return@TextChangedListener
                if (indicator.lengthSlow == it) return@TextChangedListener
                indicator.lengthSlow = it
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
            })

            findViewById<AppCompatEditText>(R.id.et_length_signal).addTextChangedListener(TextChangedListener(9) {
                if (!findViewById<AppCompatEditText>(R.id.et_length_signal).isFocused || it == 0) return@TextChangedListener
                val indicator = item ?: return@TextChangedListener
                if (indicator.lengthSignal == it) return@TextChangedListener
                indicator.lengthSignal = it
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
            })

            findViewById<Spinner>(R.id.spinner_source).adapter = spinnerAdapter
            findViewById<Spinner>(R.id.spinner_source).onItemSelectedListener = IndicatorViewHolder.SpinnerPositionChangeListener {
                // selectedPosition is stored before the null-item check, so the adapter follows
                // the spinner even when no item is bound.
                spinnerAdapter.selectedPosition = it
                // The type is looked up from the chosen entry's title string, so every title from
                // getSources must map back through getType.
                val sourceType = SourceType.getType(context, spinnerAdapter.getItem(it) as String)
                val indicator = item ?: return@SpinnerPositionChangeListener
                if (indicator.sourceType == sourceType) return@SpinnerPositionChangeListener
                indicator.sourceType = SourceType.getType(context, spinnerAdapter.getItem(it) as String)
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
                updateDescription()
            }

            findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
                val indicator = item ?: return@setOnClickListener
                indicator.setToDefault()
                // If a field has focus, setText fires its text listener, which finds the value
                // already equal to the reset item and returns early; the single change
                // notification comes below.
                findViewById<AppCompatEditText>(R.id.et_length_fast).setText(indicator.lengthFast.toString())
                findViewById<AppCompatEditText>(R.id.et_length_slow).setText(indicator.lengthSlow.toString())
                findViewById<AppCompatEditText>(R.id.et_length_signal).setText(indicator.lengthSignal.toString())
                findViewById<Spinner>(R.id.spinner_source).setSelection(SourceType.getTypeIndex(indicator.sourceType))
                changeListener?.indicatorIsUpdated(indicator, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }
    }
}
