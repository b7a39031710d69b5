/*
 * Resolves the theme's selectableItemBackground drawable from a context.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.graphics.drawable.Drawable

object DrawableUtils
{
    fun getSelectedItemDrawable(activity: Context?): Drawable?
    {
        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
        return activity!!.obtainStyledAttributes(attrs).let { array ->
            array.getDrawable(0).also {
                // The typed array is recycled once the drawable at index 0 is read.
                array.recycle()
            }
        }
    }
}
