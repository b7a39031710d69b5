/*
 * Orientations BaseFragmentNavigation can request from the host activity.
 */
package mob.exchange.tech.conn.fragments

enum class ScreenOrientation {
    USER, PORTRAIT, HORIZONTAL
}
