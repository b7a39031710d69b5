/*
 * Callback receiving the new visibility state as a boolean.
 */
package mob.exchange.tech.conn.utils.navigation.listeners

interface VisibilityListener {

    fun onVisibilityChanged(visible: Boolean)

}
