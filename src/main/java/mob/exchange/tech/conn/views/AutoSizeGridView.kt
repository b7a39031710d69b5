/*
 * Measures the grid against a near-unlimited height so that it reports the full height of all its
 * rows.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView as tall as all its rows, so it shows every item without scrolling of its own.
 */
class AutoSizeGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GridView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest height a measure spec can carry, as an upper bound.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        // AT_MOST with a huge bound lets GridView add up all its row heights; shr 2 keeps the size
        // below the bits the spec uses for its mode.
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
