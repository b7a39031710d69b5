/*
 * Fills a colored bar data set with one volume bar per candle and colors each bar by the candle's
 * direction. The volume comes from candleArray, using the candle's x as the index. Colors are 0
 * until setColors is called, so it must come before calculate. calculate rebuilds all bars,
 * addNewCandle appends one bar, and updateLastCandle replaces the newest bar when its x matches
 * the newest candle. setIndicator only records maShow.
 */
package mob.exchange.tech.conn.utils.math.indicator

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.fragments.detail.charts.ColoredBarDataSet
import mob.exchange.tech.conn.models.rpc.params.CandlesData

open class VolumeCalculate(
    val dataSet: DataSet<CandleEntry>,
    val candleArray: ArrayList<CandlesData>,
    val volumes: ColoredBarDataSet
) : Calculator<IndicatorBottomVolume> {
    private var positiveColor: Int = 0
    private var negativeColor: Int = 0
    var maShow = false

    fun setColors(positive: Int, negative: Int) {
        positiveColor = positive
        negativeColor = negative
    }

    override fun setIndicator(indicator: IndicatorBottomVolume) {
        synchronized(this) {
            maShow = indicator.maShow
        }
    }

    override fun indicatorIsChanged(indicator: IndicatorBottomVolume): Boolean {
        synchronized(this) {
            return maShow != indicator.maShow
        }
    }

    override fun calculate() {
        synchronized(this) {
            reset()
            for (i in dataSet.values.indices) {
                // A candle with open equal to close counts as positive.
                val currColor = if (dataSet.values[i].open > dataSet.values[i].close) {
                    negativeColor
                } else {
                    positiveColor
                }
                val value = getDataByIndex(i)
                // Candles without volume get no bar, so volumes can hold fewer entries than
                // dataSet, and bar positions can differ from candle indices.
                if (value != -1f) {
                    volumes.addEntry(BarEntry(dataSet.values[i].x, value, currColor))
                }
            }
            volumes.notifyDataSetChanged()
        }
    }

    override fun addNewCandle() {
        synchronized(this) {
            val lastCandle = dataSet.values.lastOrNull()
            if (lastCandle != null) {
                val currColor = if (lastCandle.open > lastCandle.close) {
                    negativeColor
                } else {
                    positiveColor
                }
                val value = getDataByIndex(dataSet.values.lastIndex)
                if (value != -1f) {
                    volumes.addEntry(
                        BarEntry(lastCandle.x, value, currColor)
                    )
                }
            }
        }
    }

    override fun updateLastCandle() {
        synchronized(this) {
            // Removes the newest bar only when it belongs to the newest candle; otherwise the call
            // simply appends.
            if (volumes.values.lastOrNull()?.x == dataSet.values.lastOrNull()?.x) {
                volumes.removeLast()
            }
            addNewCandle()
        }
    }

    // -1 marks a candle without volume data
    override fun getDataByIndex(index: Int) = synchronized(this) {
        // A fractional x is truncated to an Int. An x outside candleArray, or a null volumeQuote,
        // yields -1f.
        candleArray.getOrNull(dataSet.values[index].x.toInt())?.volumeQuote?.toFloat() ?: -1f
    }

    override fun reset() {
        synchronized(this) {
            volumes.clear()
        }
    }
}
