/*
 * Checks each scroll change against the last child's bottom and against the top edge, and calls
 * the matching listener.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/**
 * A scroll view that tells when it reaches its bottom or comes back to its top.
 */
class InteractiveScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    interface OnBottomReachedListener {
        fun onBottomReached()
    }

    interface OnTopReachedListener {
        fun onTopReached()
    }

    var onBottomReachedListener: OnBottomReachedListener? = null
    var onTopReachedListener: OnTopReachedListener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val child = getChildAt(childCount - 1) ?: return
        // Fires on every vertical change that leaves the child's bottom at or above the view's
        // lower edge: bottom 2000, height 800 and t 1200 give 0, so it fires.
        if (t != oldt && child.bottom - (height + t) <= 0) onBottomReachedListener?.onBottomReached()
        if (t != oldt && t <= 0) onTopReachedListener?.onTopReached()
    }
}
