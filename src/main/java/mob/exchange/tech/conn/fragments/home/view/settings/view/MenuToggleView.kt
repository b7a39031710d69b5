/*
 * A settings row like MenuSelectorView that also has a SwitchCompat. It inflates view_menu_toggle,
 * reads title, extra text and border flags from XML, applies them, and passes switch changes on to
 * an optional ToggleListener. Colours are not read from attributes here, so the title and extra
 * text keep their default colours. Callers set listener and checked from code after construction.
 */
package mob.exchange.tech.conn.fragments.home.view.settings.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.color

class MenuToggleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read on every switch change, so it can be set or replaced at any time after construction.
     * While it is null, changes are dropped.
     */
    var listener: ToggleListener? = null

    private var topBorderVisible = false
    private var bottomBorderVisible = false
    private var title = ""
    var extra: String = ""
        set(value) {
            field = value
            with(findViewById<TextView>(R.id.tv_extra)) { text = value }
        }
    private var titleTextColor = context.color(R.color.textPrimary)
    private var extraTextColor = context.color(R.color.textAdditional_50)
    private var extraBackgroundColor = context.color(R.color.transparent)

    init {
        inflate(context, R.layout.view_menu_toggle, this)
        // The numbers are positions in R.styleable.MenuToggleView, which is a separate array from
        // MenuSelectorView's, so the same number can name a different attribute.
        with(context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.MenuToggleView,
            0,
            0
        )) {
            try {
                title = getString(3).orEmpty()
                extra = getString(2).orEmpty()
                topBorderVisible = getBoolean(4, false)
                bottomBorderVisible = getBoolean(0, false)
            } finally {
                recycle()
            }
        }
        initViews()
    }

    /**
     * The initializer sets only the backing field, so the switch keeps its layout state until this
     * is assigned from code. Assigning it updates the switch, and a real change of state also
     * reaches listener through the handler set up in initViews.
     */
    var checked: Boolean = true
        set(value) {
            field = value
            with(findViewById<SwitchCompat>(R.id.toggle)) {
                isChecked = value
            }
        }

    private fun initViews() {
        with(findViewById<View>(R.id.top_border)) {
            visibility = when (topBorderVisible) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
        with(findViewById<View>(R.id.bottom_border)) {
            visibility = when (bottomBorderVisible) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
        with(findViewById<TextView>(R.id.tv_title)) {
            text = title
        }
        with(findViewById<TextView>(R.id.tv_title)) {
            setTextColor(titleTextColor)
        }
        with(findViewById<TextView>(R.id.tv_extra)) {
            text = extra
        }
        with(findViewById<TextView>(R.id.tv_extra)) {
            setTextColor(extraTextColor)
        }
        with(findViewById<SwitchCompat>(R.id.toggle)) {
            // Fires both when the user taps the switch and when checked is set from code.
            setOnCheckedChangeListener { _, isOn -> listener?.onChanged(isOn) }
        }
    }

    interface ToggleListener {
        fun onChanged(checked: Boolean)
    }
}
