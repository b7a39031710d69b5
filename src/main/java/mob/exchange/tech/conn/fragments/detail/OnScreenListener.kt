/*
 * Callback pair for a screen becoming visible or becoming hidden.
 */
package mob.exchange.tech.conn.fragments.detail

interface OnScreenListener {
    fun onVisible()
    fun onInvisible()
}
