/*
 * An AppCompat edit text with the usual edit text style and one method for setting a value from
 * code.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Number field of the order form; values the app computes are put in with setValue.
 */
class ExchangeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Replaces the text and keeps the cursor at its end.
     */
    fun setValue(value: String) {
        setText(value)
        // A null text counts as length 0, so the selection never goes past the text.
        setSelection(text?.length ?: 0)
    }
}
