/*
 * Sets equal side padding based on how many fixed-width tabs fit across the screen width.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import com.google.android.material.tabs.TabLayout

class IndentedTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    fun setAdditionalPadding(tabItemWidthDp: Float = 84F) {
        val screenSize = resources.displayMetrics.widthPixels
        val tabItemWidthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            tabItemWidthDp,
            resources.displayMetrics
        )
        val tabSize = (screenSize / tabItemWidthPx).toInt()
        // Width left over after fitting whole tabs into the screen
        val paddingPx = screenSize % (tabItemWidthPx * tabSize)

        // For example, on a 1080 px screen at 2.625 density, an 84 dp tab is 220.5 px wide, so 4
        // whole tabs fit and 198 px is left over. That exceeds half a tab, so the padding is 198 -
        // 110.25, truncated to 87 on each side.
        if (paddingPx > tabItemWidthPx / 2) {
            (paddingPx - tabItemWidthPx / 2).toInt().let {
                setPadding(it, 0, it, 0)
            }
        } else {
            (paddingPx + tabItemWidthPx / 2).toInt().let {
                setPadding(it, 0, it, 0)
            }
        }
    }
}
