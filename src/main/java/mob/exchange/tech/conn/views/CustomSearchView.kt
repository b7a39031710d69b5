/*
 * Wraps an inflated layout of a back button, a text field and a clear button, and passes text
 * changes and back taps to lambdas that the caller sets. The init block reads the padding, margin
 * and animation properties only once, so changing them afterwards has no effect on the layout. The
 * clear button shows only while the field holds text. The same text listener that calls
 * onTextChanged keeps it in step.
 */
package mob.exchange.tech.conn.views

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Search field with a back button and a clear button; the paddings are in dp.
 */
open class CustomSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    open var shouldAnimate: Boolean = true
    open var horizontalPadding: Int = 16
    open var etMarginStart: Int = 8

    private var backAction: (() -> Unit)? = null
    /**
     * Called with the whole new text on every change; only the last listener set is kept.
     */
    private var onTextChanged: ((String) -> Unit)? = null

    private val editText: EditText
    private val btnClear: ImageButton

    val text: String
        get() = editText.text.toString()

    init {
        View.inflate(context, R.layout.view_custom_search, this)
        editText = findViewById(R.id.csv_et_search)
        btnClear = findViewById(R.id.csv_btn_clear)

        val content = findViewById<LinearLayout>(R.id.csv_content)
        content.layoutTransition = if (shouldAnimate) LayoutTransition() else null
        // A value of 16 becomes 16 dp in pixels on both sides; the top and bottom paddings stay as
        // inflated.
        content.setPadding(horizontalPadding.dip(), content.paddingTop, horizontalPadding.dip(), content.paddingBottom)
        (editText.layoutParams as MarginLayoutParams).marginStart = etMarginStart.dip()

        findViewById<ImageButton>(R.id.csv_btn_back).setOnClickListener {
            // The keyboard is hidden even when no back action is set.
            editText.hideKeyboard()
            backAction?.invoke()
        }
        btnClear.gone()
        // Clearing fires the text listener, which hides this button and reports an empty string.
        btnClear.setOnClickListener { editText.setText("") }
        editText.addTextChangedListener(EditTextChangedListener { text ->
            if (text.isEmpty()) btnClear.gone() else btnClear.visible()
            onTextChanged?.invoke(text)
        })
    }

    fun setBackAction(action: (() -> Unit)?) {
        backAction = action
    }

    fun setOnTextChanged(listener: (String) -> Unit) {
        onTextChanged = listener
    }

    fun setText(text: String) {
        editText.setText(text)
        // Puts the cursor after the last character, so typing continues at the end.
        editText.setSelection(editText.text.length)
    }

    fun setCursorVisible(visible: Boolean) {
        editText.isCursorVisible = visible
    }

    fun requestEditTextFocus() {
        editText.showKeyboard()
    }

    fun clearEditTextFocus() {
        editText.hideKeyboard()
    }
}
