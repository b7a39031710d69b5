/*
 * Inflates a header layout and sets its title and back button through view lookups made at each
 * call.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import mob.exchange.tech.conn.R

/**
 * Screen header: a back button and a title (android:text in the layout, or setTitle).
 */
class ToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_toolbar, this)
        // The title may come from the layout, as android:text.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            // Index 0 is android:text; a missing attribute gives an empty title.
            setTitle(getString(0) ?: "")
            recycle()
        }
    }

    fun setBtnBackClicked(action: () -> Unit) {
        // Each call replaces the earlier back listener.
        findViewById<ImageButton>(R.id.toolbar_btn_back).setOnClickListener { action() }
    }

    fun setTitle(title: String) {
        // The title view is looked up each time; no reference to it is kept.
        findViewById<TextView>(R.id.toolbar_title).text = title
    }
}
