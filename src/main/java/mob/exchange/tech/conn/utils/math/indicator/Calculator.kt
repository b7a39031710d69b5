package mob.exchange.tech.conn.utils.math.indicator

import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator

/**
 * Contract shared by the indicator calculators: configure with setIndicator, build with calculate,
 * then follow new or changing candles with addNewCandle and updateLastCandle.
 */
interface Calculator<T: Indicator> {
    fun setIndicator(indicator: T)
    fun indicatorIsChanged(indicator: T): Boolean
    fun calculate()
    fun addNewCandle()
    fun updateLastCandle()
    fun reset()
    fun getDataByIndex(index: Int): Float
}
