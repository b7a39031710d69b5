/*
 * Builds a search field from an inflated layout holding a left button, a text input and a clear
 * button. Initial text and hint come from XML attributes and are applied after inflation. Focusing
 * the input shows the back arrow and sends an analytics event. Each text change updates
 * currentText, shows or hides the clear button and forwards the text to onTextChangedListener.
 * Pressing the back arrow hides the keyboard and then clears the text, restores the search icon,
 * or calls doOnExit when the search icon is disabled.
 */
package mob.exchange.tech.conn.views.search

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.layout_search_edit_text.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.visible

class SearchEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The click handler branches on this value rather than on the drawable, so every icon change
     * must go through the two setters below.
     */
    private var currentIcon = LeftIcon.SEARCH

    var leftIconPadding = 0
        set(value) {
            field = value
            // Takes a dimension resource id, not pixels; the button gets the resolved size on both
            // sides. If ICON_WIDTH.dip() is 48 and the padding is 8, the text starts 64 in.
            val padding = context.resources.getDimensionPixelSize(value)
            val paddingLeft = ICON_WIDTH.dip() + padding * 2

            btn_left?.setPadding(padding, 0, padding, 0)
            et_search?.setPadding(
                paddingLeft, et_search.paddingTop, et_search.paddingRight, et_search.paddingBottom
            )
        }

    var currentText = ""
        private set

    var currentHint = ""
        private set

    /**
     * Setting it swaps the icon at once; when false the arrow stays, and pressing it with empty
     * text calls doOnExit.
     */
    var searchIconIsAvailable = true
        set(value) {
            field = value
            if (value) setSearchIcon() else setArrowBackIcon()
        }

    var doOnExit: (() -> Unit)? = null
    var onTextChangedListener: ((String) -> Unit)? = null

    init {
        // Recycling sits in finally so the attributes are released even when reading fails.
        context.obtainStyledAttributes(attrs, R.styleable.SearchEditText, defStyleAttr, 0)?.apply {
            try {
                currentText = getString(R.styleable.SearchEditText_SearchEditText_text) ?: ""
                currentHint = getString(R.styleable.SearchEditText_SearchEditText_hint) ?: ""
            }
            catch (e: Exception) { e.printStackTrace()}
            finally {
                recycle()
            }
        }

        // Every btn_left, et_search and btn_clear_text access below needs this layout inflated
        // first.
        View.inflate(context, R.layout.layout_search_edit_text, this)

        btn_left?.setOnClickListener {
            if (currentIcon == LeftIcon.SEARCH) {
                setArrowBackIcon()
                showKeyboard()
            }
            else {
                et_search?.hideKeyboard()
                et_search?.isSelected = false

                // With empty text the press leaves search mode; with text it only clears it.
                if (et_search?.text.isNullOrEmpty()) {
                    if (searchIconIsAvailable) setSearchIcon() else doOnExit?.invoke()
                }
                else {
                    et_search?.setText("")

                    if (searchIconIsAvailable) {
                        setSearchIcon()
                    }
                }
            }
        }

        // currentIcon is still SEARCH at this point, so the search icon is shown.
        if (currentIcon == LeftIcon.SEARCH) setSearchIcon() else setArrowBackIcon()
        et_search?.run {
            // The text watcher is added later, so this initial text does not reach
            // onTextChangedListener.
            this@SearchEditText.setText(currentText)
            hint = currentHint

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    AnalyticsManager.sendEvent(
                        AnalyticsManager.Event.SearchClickedAction, AnalyticsManager.Params.MARKETS.value
                    )
                    // Set only on gaining focus; the back-arrow press resets it.
                    isSelected = hasFocus
                    setArrowBackIcon()
                }
            }

            addTextChangedListener(EditTextChangedListener { text ->
                if (text.isEmpty()) this@SearchEditText.btn_clear_text?.gone() else this@SearchEditText.btn_clear_text?.visible()
                currentText = text
                onTextChangedListener?.invoke(text)
            })
        }
        btn_clear_text?.let {
            it.setOnClickListener {
                et_search?.setText("")
            }
            it.gone()
        }
    }

    /**
     * Puts the cursor at the end and fires the text watcher, which updates currentText.
     */
    fun setText(text: String) {
        et_search?.setText(text)
        et_search?.setSelection(text.length)
    }

    fun setHint(hint: String) {
        currentHint = hint
        et_search?.setHint(currentHint)
    }

    fun showKeyboard() {
        et_search?.showKeyboard()
    }

    internal fun setArrowBackIcon() {
        currentIcon = LeftIcon.ARROW_BACK
        btn_left?.setImageResource(R.drawable.ic_arrow_back_white)
    }

    private fun setSearchIcon() {
        currentIcon = LeftIcon.SEARCH
        btn_left?.setImageResource(R.drawable.ic_search_white)
    }

    private enum class LeftIcon {
        SEARCH, ARROW_BACK
    }
}
