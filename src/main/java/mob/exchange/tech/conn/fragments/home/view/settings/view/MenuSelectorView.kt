/*
 * A settings row that inflates view_menu_selector into itself. It reads title, extra text, colours
 * and border flags from XML attributes and applies them to the child views. Construction runs in a
 * fixed order: inflate, then read the attributes, then initViews. Both the extra setter and
 * initViews look up children by id, so inflation has to come first. After construction only extra
 * can be changed from code, and its setter writes tv_extra directly.
 */
package mob.exchange.tech.conn.fragments.home.view.settings.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.color

class MenuSelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private var topBorderVisible = false
    private var bottomBorderVisible = false
    private var title = ""
    /**
     * The setter looks up tv_extra on every write, so it only works once the layout has been
     * inflated. In init that is already done, and initViews then writes the same text again.
     */
    var extra: String = ""
        set(value) {
            field = value
            with(findViewById<TextView>(R.id.tv_extra)) { text = value }
        }
    /**
     * These defaults are set before init runs and stay in place when the matching attribute is
     * missing.
     */
    private var titleTextColor = context.color(R.color.textPrimary)
    private var extraTextColor = context.color(R.color.textAdditional_50)
    private var extraBackgroundColor = context.color(R.color.transparent)

    init {
        inflate(context, R.layout.view_menu_selector, this)
        // The numbers passed to the getters are positions in the R.styleable.MenuSelectorView
        // array, so they depend on the order in which the attributes are declared.
        with(context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.MenuSelectorView,
                0,
                0
        )) {
            try {
                title = getString(4).orEmpty()
                titleTextColor = getColor(
                        5,
                        context.color(R.color.textPrimary)
                )
                extra = getString(2).orEmpty()
                extraTextColor = getColor(
                        3,
                        context.color(R.color.textAdditional_50)
                )
                extraBackgroundColor = getColor(
                        1,
                        context.color(R.color.transparent)
                )
                topBorderVisible = getBoolean(6, false)
                bottomBorderVisible = getBoolean(0, false)
            } finally {
                // Runs even if a read throws, so the TypedArray is always handed back once it has
                // been read.
                recycle()
            }
        }
        initViews()
    }

    private fun initViews() {
        with(findViewById<View>(R.id.top_border)) {
            // Borders default to GONE, so they take no space unless the attribute turns them on.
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
    }
}
