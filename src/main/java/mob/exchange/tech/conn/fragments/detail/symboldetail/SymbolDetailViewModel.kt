/*
 * Keeps the chart's indicator set and candle period as LiveData. Each is seeded lazily from
 * PreferencesManager on first access and written back whenever it changes. Indicators are replaced
 * one slot at a time by title and then re-emitted, and an unknown period label falls back to one
 * day.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.fragments.detail.indicator.Indicators
import mob.exchange.tech.conn.models.prefs.PreferencesManager

class SymbolDetailViewModel(private val prefs: PreferencesManager) : ViewModel() {

    private val indicatorsData: MutableLiveData<Indicators> by lazy {
        MutableLiveData<Indicators>(prefs.indicators)
    }

    val indicators: LiveData<Indicators>
        get() = indicatorsData

    fun setIndicators(indicators: Indicators) {
        indicatorsData.value = indicators
    }

    /**
     * Replaces the slot whose title matches: isTop true searches topMA, topEMA and topBB, while
     * false or null searches the bottom three. The runtime type must fit the slot, or the cast
     * throws. With no stored value nothing happens; with no matching title, the set is still saved
     * and re-emitted unchanged.
     */
    fun updateIndicator(indicator: Indicator) {
        when {
            indicator.isTop == true -> indicatorsData.value?.apply {
                when (indicator.title) {
                    topMA.title -> topMA = indicator as IndicatorTopMA
                    topEMA.title -> topEMA = indicator as IndicatorTopMA
                    topBB.title -> topBB = indicator as IndicatorTopBB
                }
            }
            else -> indicatorsData.value?.apply {
                when (indicator.title) {
                    bottomVolume.title -> bottomVolume = indicator as IndicatorBottomVolume
                    bottomMACD.title -> bottomMACD = indicator as IndicatorBottomMACD
                    bottomRSI.title -> bottomRSI = indicator as IndicatorBottomRSI
                }
            }
        }

        // Saved to preferences before observers are told.
        indicatorsData.value?.let { prefs.indicators = it }
        // Re-emit the same value so observers pick up the changed indicator
        indicatorsData.value = indicatorsData.value
    }

    /**
     * A stored label that matches no Period, or no stored label, starts as ONE_DAY.
     */
    private val periodData: MutableLiveData<Period> by lazy {
        MutableLiveData<Period>(Period.values().firstOrNull { it.label == prefs.period } ?: Period.ONE_DAY)
    }

    /**
     * An unknown label falls back to ONE_DAY, which is then both published and saved.
     */
    fun updatePeriod(label: String) {
        val period = Period.values().firstOrNull { it.label == label } ?: Period.ONE_DAY

        periodData.value = period
        prefs.period = period.label
    }

    /**
     * Returns the mutable holder, so values set directly on it are not saved to preferences.
     */
    fun getPeriod(): MutableLiveData<Period> = periodData
}
