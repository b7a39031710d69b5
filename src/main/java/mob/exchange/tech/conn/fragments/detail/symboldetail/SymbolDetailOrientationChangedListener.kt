/*
 * Implemented by a parent that knows the current screen orientation and can switch it; the
 * portrait fragment's fullscreen button asks it for HORIZONTAL.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import mob.exchange.tech.conn.fragments.ScreenOrientation

interface SymbolDetailOrientationChangedListener {
    val orientstion: ScreenOrientation

    fun setOrientation(orientation: ScreenOrientation)
}
