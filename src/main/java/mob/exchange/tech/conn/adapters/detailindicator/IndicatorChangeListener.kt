/*
 * Callbacks that indicator row holders use to report edits, top or bottom selection toggles and
 * active-row changes back to the list owner, by adapter position.
 */
package mob.exchange.tech.conn.adapters.detailindicator

import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator

interface IndicatorChangeListener {
    fun indicatorIsUpdated(indicator: Indicator, position: Int)
    fun topIndicatorIsSelected(position: Int, isSelected: Boolean)
    fun bottomIndicatorIsSelected(position: Int, isSelected: Boolean)
    fun activeIndicatorIsChanged(position: Int, isActive: Boolean)
}
