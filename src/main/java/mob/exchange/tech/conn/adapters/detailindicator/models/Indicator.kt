package mob.exchange.tech.conn.adapters.detailindicator.models

import mob.exchange.tech.conn.adapters.delagates.DelegateItem

/**
 * Base indicator item shown with a title.
 * The selected and active flags track the state of each chosen indicator and its drawing.
 */

open class Indicator(
    var title: String = "",
    var titleFull: String = "",
    val isTop: Boolean? = null
) : DelegateItem() {
    var selected = false
    var active = false

    /**
     * Subclasses override this without calling it, so their title and flags stay as they are and
     * only their own lengths reset.
     */
    open fun setToDefault() {
        title = ""
        titleFull = ""
        selected = false
        active = false
    }
}
