/*
 * Pairs views with transition names as parallel lists for a shared-element animation.
 */
package mob.exchange.tech.conn.utils.navigation.animation

import android.view.View

data class SharedAnimation(val views: ArrayList<View>,
                           val names: ArrayList<String>,
                           val reorder : Boolean = false){
    /**
     * Wraps one view and one name in single-item lists, so index 0 of each belongs together.
     */
    constructor(view : View, name: String, reorder : Boolean = false) : this(
        views = arrayListOf(view),
        names = arrayListOf(name),
        reorder = reorder)
}
