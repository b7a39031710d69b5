/*
 * Binds an IndicatorTopMA item to its settings row and writes the user's edits back into that
 * item. The spinner adapter is built once in init from SourceType.getSources and attached to the
 * spinner in setListeners. onBind copies the item's source, length and offset into the views, then
 * shows the expanded state and refreshes the description. The length, offset and spinner handlers
 * change the item only when the new value differs. They then notify changeListener with
 * adapterPosition and call selectIndicator.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders.top

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.SpinnerSourceAdapter
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorTopViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType

class IndicatorTopMAViewHolder(view: View) : IndicatorTopViewHolder<IndicatorTopMA>(view) {

    /**
     * Created once per view holder, so every bind reuses the same source titles; its
     * selectedPosition follows each spinner pick.
     */
    private val spinnerAdapter: SpinnerSourceAdapter

    init {
        val context = itemView.context
        val list = SourceType.getSources(context)
        spinnerAdapter = SpinnerSourceAdapter(list)
    }

    override fun onBind(item: IndicatorTopMA) {
        fillTopView(item)
        // The position comes from SourceType.getTypeIndex, not from
        // spinnerAdapter.selectedPosition.
        itemView.findViewById<Spinner>(R.id.spinner_source).setSelection(
            SourceType.getTypeIndex(item.sourceType))
        itemView.findViewById<AppCompatImageView>(R.id.btn_select)
            .setImageResource(R.drawable.bg_checkbox_dark)
        itemView.findViewById<AppCompatEditText?>(
            R.id.et_length)?.let {
            it.setValue(item.length)
        }
        // The hint 9 matches the 9 passed to the length field's TextChangedListener.
        itemView.findViewById<AppCompatEditText?>(R.id.et_length)?.hint =
            9.toString()
        itemView.findViewById<AppCompatEditText?>(R.id.et_offset)?.let {
            it.setValue(item.offset)
        }
        itemView.findViewById<AppCompatEditText?>(R.id.et_offset)?.hint =
            0.toString()

        // The expanded state follows item.active, so recycled rows do not keep the previous item's
        // state.
        showExpandedView(item.active)
        updateDescription()
    }

    /**
     * Fills the description with, in order, the length, the source title and the offset. It does
     * nothing while no item is bound.
     */
    override fun updateDescription() {
        item?.let {
            val lengthStr = it.length.toString()
            val context = itemView.context
            val sourceStr = SourceType.getTitle(context, it.sourceType)
            val offsetStr = it.offset.toString()
            setDescription(arrayOf(lengthStr, sourceStr, offsetStr))
        }
    }

    override fun setListeners() {
        itemView.findViewById<AppCompatImageView>(R.id.btn_select).setOnClickListener { selectButtonIsClicked() }
        itemView.findViewById<AppCompatEditText>(R.id.et_length).addTextChangedListener(TextChangedListener(9) { length ->
            val etLength = itemView.findViewById<AppCompatEditText>(R.id.et_length)
            // Only edits made while the field has focus count. Text set by code, such as the reset
            // handler's setText, does not update the item a second time.
            if (etLength.isFocused) {
                // A length of 0 is dropped, so the item keeps its previous length.
                if (length != 0) {
                    item?.let {
                        if (it.length != length) {
                            it.length = length
                            changeListener?.indicatorIsUpdated(it, adapterPosition)
                            selectIndicator()
                        }
                    }
                }
            }
        })
        (itemView.findViewById<AppCompatEditText>(R.id.et_offset)).addTextChangedListener(TextChangedListener(0) { offset ->
            val etOffset = itemView.findViewById<AppCompatEditText>(R.id.et_offset)
            // Unlike length, offset has no zero check, so 0 is stored.
            if (!etOffset.isFocused) {
                return@TextChangedListener
            }
            item?.let {
                if (it.offset != offset) {
                    it.offset = offset
                    changeListener?.indicatorIsUpdated(it, adapterPosition)
                    selectIndicator()
                }
            }
        })
        itemView.findViewById<Spinner>(R.id.spinner_source).adapter = spinnerAdapter
        // On each pick, selectedPosition is set first. The chosen title is then mapped back to a
        // SourceType, and the item and description change only if the type differs.
        itemView.findViewById<Spinner>(R.id.spinner_source).onItemSelectedListener = IndicatorViewHolder.SpinnerPositionChangeListener {
            spinnerAdapter.selectedPosition = it
            val context = itemView.context
            val type = SourceType.getType(context, spinnerAdapter.getItem(it) as String)
            item?.let {
                if (type != it.sourceType) {
                    it.sourceType = type
                    changeListener?.indicatorIsUpdated(it, adapterPosition)
                    updateDescription()
                    selectIndicator()
                }
            }
        }
        // Reset restores the defaults and writes them into both fields and the spinner. Unlike the
        // other handlers, it always notifies and selects, even when the values were already the
        // defaults.
        itemView.findViewById<TextView>(R.id.tv_set_to_default).setOnClickListener {
            item?.let {
                it.setToDefault()
                itemView.findViewById<AppCompatEditText>(R.id.et_length).setText(it.length.toString())
                itemView.findViewById<AppCompatEditText>(R.id.et_offset).setText(it.offset.toString())
                itemView.findViewById<Spinner>(R.id.spinner_source).setSelection(
                    SourceType.getTypeIndex(it.sourceType))
                changeListener?.indicatorIsUpdated(it, adapterPosition)
                selectIndicator()
                updateDescription()
            }
        }
    }
}
