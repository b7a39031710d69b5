/*
 * Builds the indicator settings list as two headed sections of top and bottom chart indicators,
 * shown through a DelegateAdapter. It also keeps the selected and active flags in step as rows
 * report changes. Row delegates receive this object as their IndicatorChangeListener and call back
 * with adapter positions. These positions index adapterItems directly, because the same order is
 * handed to the adapter. Top indicators toggle independently, while selecting a bottom indicator
 * or activating a row first clears one earlier holder of that flag. Each change is passed on
 * through updateIndicatorListener or activeIndicatorIsChanged.
 */
package mob.exchange.tech.conn.adapters.detailindicator

import android.content.Context
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateAdapter
import mob.exchange.tech.conn.adapters.detailindicator.delegates.IndicatorHeaderDelegate
import mob.exchange.tech.conn.adapters.detailindicator.delegates.bottom.IndicatorBottomMACDDelegate
import mob.exchange.tech.conn.adapters.detailindicator.delegates.bottom.IndicatorBottomRSIDelegate
import mob.exchange.tech.conn.adapters.detailindicator.delegates.bottom.IndicatorBottomVolumeDelegate
import mob.exchange.tech.conn.adapters.detailindicator.delegates.top.IndicatorTopBBDelegate
import mob.exchange.tech.conn.adapters.detailindicator.delegates.top.IndicatorTopMADelegate
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorHeader
import mob.exchange.tech.conn.fragments.detail.indicator.Indicators

class IndicatorsAdapter(
    context: Context
) :
    IndicatorChangeListener {
    /**
     * Indices here are adapter positions; the adapter holds the same item objects, so flag changes
     * made here show after a notify.
     */
    private val adapterItems = arrayListOf<Indicator>()
    private val topHeader = IndicatorHeader(
        context.getString(R.string.indicators_header_top)
    )
    private val bottomHeader = IndicatorHeader(
        context.getString(R.string.indicators_header_bottom)
    )
    val adapter = DelegateAdapter()
    /**
     * Receives each indicator whose content or selection changed.
     */
    var updateIndicatorListener: ((Indicator) -> Unit)? = null
    /**
     * Receives the previously active row after it is cleared, then the row given the new state.
     */
    var activeIndicatorIsChanged: ((Indicator) -> Unit)? = null

    /**
     * One delegate per row class; an item whose class has none here makes DelegateAdapter throw
     * when it creates that row's holder.
     */
    init {
        adapter.apply {
            addDelegate(
                IndicatorTopMADelegate(
                    this@IndicatorsAdapter
                )
            )
            addDelegate(
                IndicatorTopBBDelegate(
                    this@IndicatorsAdapter
                )
            )
            addDelegate(
                IndicatorHeaderDelegate()
            )
            addDelegate(
                IndicatorBottomVolumeDelegate(
                    this@IndicatorsAdapter
                )
            )
            addDelegate(
                IndicatorBottomMACDDelegate(
                    this@IndicatorsAdapter
                )
            )
            addDelegate(
                IndicatorBottomRSIDelegate(
                    this@IndicatorsAdapter
                )
            )
        }
    }

    /**
     * Starting from an empty list, this gives eight rows: top header at 0, MA, EMA and BB at 1 to
     * 3, bottom header at 4, and Volume, MACD and RSI at 5 to 7.
     */
    fun setIndicators(
        indicators: Indicators
    ) {
        adapterItems.add(topHeader)
        adapterItems.add(indicators.topMA)
        adapterItems.add(indicators.topEMA)
        adapterItems.add(indicators.topBB)
        adapterItems.add(bottomHeader)
        adapterItems.add(indicators.bottomVolume)
        adapterItems.add(indicators.bottomMACD)
        adapterItems.add(indicators.bottomRSI)
        adapter.update(adapterItems)
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns a new list, in row order, of every item whose selected flag is true, top and bottom
     * alike.
     */
    fun getSelectedIndicators() = adapterItems.filter { indicator -> indicator.selected }

    /**
     * Replaces the row object so later selection passes see the edited indicator; no
     * notifyItemChanged is sent here.
     */
    override fun indicatorIsUpdated(indicator: Indicator, position: Int) {
        adapterItems[position] = indicator
       updateIndicatorListener?.invoke(indicator)
    }

    override fun topIndicatorIsSelected(position: Int, isSelected: Boolean) {
        addTopSelection(position,isSelected)
    }

    override fun bottomIndicatorIsSelected(position: Int, isSelected: Boolean) {
        changeBottomSelected(position,isSelected)
    }

    override fun activeIndicatorIsChanged(position: Int, isActive: Boolean) {
        updateActiveItem(position,isActive)
    }

    /**
     * Rows whose isTop is not true, such as a null value, are left unchanged and nothing is
     * reported.
     */
    private fun addTopSelection(position: Int, isSelected: Boolean) {
        if (adapterItems[position].isTop == true) {
            adapterItems[position].selected = isSelected
            adapter.notifyItemChanged(position)
            updateIndicatorListener?.invoke(adapterItems[position])
        }
    }

    /**
     * Clears the first selected row with isTop == false, then sets the requested one. Example:
     * MACD at 6 is selected and RSI at 7 is chosen, so row 6 is cleared, notified and reported,
     * then row 7 is set. If the cleared row is the requested position itself, its notify and
     * report are skipped here because the lines below do them.
     */
    private fun changeBottomSelected(position: Int, isSelected: Boolean) {
        for (i in 0 until adapterItems.size) {
            if (adapterItems[i].isTop == false && adapterItems[i].selected) {
                adapterItems[i].selected = false
                if (i != position){
                    adapter.notifyItemChanged(i)
                    updateIndicatorListener?.invoke(adapterItems[i])
                }
                break
            }
        }
        adapterItems[position].selected = isSelected
        adapter.notifyItemChanged(position)
        updateIndicatorListener?.invoke(adapterItems[position])
    }

    /**
     * Applies the same pattern to the active flag over all rows: the first active row is cleared
     * and reported, then the requested position gets isActive. Unlike the bottom case, the cleared
     * row is reported even when it is the requested position, so the listener can receive it
     * twice.
     */
    private fun updateActiveItem(position: Int, isActive: Boolean) {
        for (i in 0 until adapterItems.size) {
            if (adapterItems[i].active) {
                adapterItems[i].active = false
                activeIndicatorIsChanged?.invoke(adapterItems[i])
                if (i != position) adapter.notifyItemChanged(i)
                break
            }
        }
        adapterItems[position].active = isActive
        activeIndicatorIsChanged?.invoke(adapterItems[position])
        adapter.notifyItemChanged(position)
    }

}
