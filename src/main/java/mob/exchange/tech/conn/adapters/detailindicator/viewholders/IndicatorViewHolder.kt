/*
 * Holds the shared state and helpers for selectable, expandable indicator rows in a delegate-based
 * list. fillTopView copies an Indicator's selected and active flags into viewIsSelected and
 * viewIsActive, and the top and bottom subclasses read those flags when they report selection
 * through changeListener. Edits in number fields pass through TextChangedListener, which hands
 * each parsed value to a callback and then calls updateDescription, so the subclass can rebuild
 * the summary line with setDescription.
 */
package mob.exchange.tech.conn.adapters.detailindicator.viewholders

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateItem
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorChangeListener
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

abstract class IndicatorViewHolder<T : DelegateItem>(view: View) :
    DelegateViewHolder<T>(view) {

    /**
     * Only fillTopView sets this here, so it holds the last bound item's flag until the next bind.
     */
    var viewIsSelected = false
    /**
     * An active row shows its arrow rotated by 180 degrees.
     */
    var viewIsActive = false
    var changeListener: IndicatorChangeListener? = null
    /**
     * Both views may stay null, and showExpandedView calls the visible and gone extensions on them
     * as nullable.
     */
    var expandedView: View? = null
    var dividerView: View? = null

    /* ******************** ABSTRACT ******************** */

    abstract fun setListeners()

    abstract fun updateDescription()

    abstract fun selectIndicator()

    abstract fun selectButtonIsClicked()

    /* ******************** FUNCTIONS ******************** */

    fun <T : Indicator> fillTopView(item: T) {
        item.apply {
            viewIsSelected = selected
            viewIsActive = active
            itemView.findViewById<TextView>(R.id.tv_title).text = title
            itemView.findViewById<TextView>(R.id.tv_title_full).text = titleFull
            itemView.findViewById<AppCompatImageView>(R.id.btn_select).isSelected = viewIsSelected
            // The pivot is set inside post so that the arrow's width and height have been measured
            // first. For example, a 24 by 24 arrow rotates about (12, 12).
            itemView.findViewById<AppCompatImageView>(R.id.iv_arrow).post {
                itemView.findViewById<AppCompatImageView>(R.id.iv_arrow).apply {
                    pivotX = (width / 2).toFloat()
                    pivotY = (height / 2).toFloat()
                    rotation = if (viewIsActive) 180f else 0f
                }
            }
        }
    }

    open fun showExpandedView(expanded: Boolean) {
        if (expanded) {
            expandedView.visible()
            dividerView.gone()
        } else {
            expandedView.gone()
            dividerView.visible()
        }
    }

    /**
     * One builder is reused and cleared before each build, so it holds only the latest
     * description.
     */
    private val descriptionSB = StringBuilder()

    protected fun setDescription(values: Array<String>) {
        // Blank entries are dropped, so ["14", "", "close"] becomes "(14, close)". If every entry
        // is blank, the text is cleared.
        val descriptionList = ArrayList<String>().apply {
            values.forEach { if (it.isNotBlank()) add(it) }
        }
        if (descriptionList.isEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_description).text = ""
            return
        }
        descriptionSB.clear()
        descriptionSB.append("(")
        // Each entry except the last gets a trailing ", ", and the last entry closes the
        // parenthesis, so a single value gives "(14)".
        for (index in 0 until descriptionList.size - 1) {
            descriptionSB.append("${descriptionList[index]}, ")
        }
        descriptionSB.append("${descriptionList.last()})")
        itemView.findViewById<TextView>(R.id.tv_description).text = descriptionSB.toString()
    }

    /**
     * Расширение для установки значения в EditText
     * Указали null - установка ""
     * Курсор переносится в конец текста
     */
    protected fun EditText.setValue(value: Int?) {
        // setText fires any attached TextWatcher. With TextChangedListener attached, a null value
        // therefore reports that listener's defValue.
        setText(value?.toString() ?: "")
        setSelection(text?.length ?: 0)
    }

    /* ******************** CLASSES ******************** */

    inner class TextChangedListener(
        private val defValue: Int,
        private val listener: (Int) -> Unit
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        //Пустое значение меняем на значение по дефолту
        override fun afterTextChanged(s: Editable?) {
            // Non-empty text that does not parse as an Int, such as "-" or a number beyond Int
            // range, gives null and is skipped. In that case neither the callback nor the
            // description updates.
            val value = if (s.toString().isEmpty()) defValue else s.toString().toIntOrNull()
            if (value != null) {
                listener.invoke(value)
                // This runs after the callback, so the description is built from the value the
                // callback has just applied.
                updateDescription()
            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * It forwards only the selected position, and because the class is nested rather than inner,
     * it keeps no reference to the holder.
     */
    class SpinnerPositionChangeListener(private val listener: (Int) -> Unit) :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            listener.invoke(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

    }

}
