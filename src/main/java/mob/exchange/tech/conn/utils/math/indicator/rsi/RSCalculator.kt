/*
 * Computes the relative-strength ratio (average gain over average loss) for each candle from index
 * length onward, and appends it to the rsArray list it shares with its caller. A seed average
 * built from the first candles sits at gainEMA[0] and lossEMA[0]. Each later candle smooths the
 * previous average with weight 1/length, so gainEMA[k] belongs to candle length+k-1 and rsArray[i]
 * belongs to candle length+i. setIndicator must run before calculate or addNewCandle, because
 * until then length is 0 and both methods return without doing any work.
 */
package mob.exchange.tech.conn.utils.math.indicator.rsi

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import kotlin.math.absoluteValue

import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.utils.math.indicator.Calculator

class RSCalculator(
        val inputDataSet: DataSet<CandleEntry>,
        val rsArray: ArrayList<Float>) : Calculator<IndicatorBottomRSI> {

    /**
     * Smoothed average gain; slot 0 holds the seed, later slots follow candles in order, and getRS
     * reads the slot before the one it writes (lossEMA works the same way for losses).
     */
    private var gainEMA = ArrayList<Float>()
    private var lossEMA = ArrayList<Float>()
    var length = 0
    var multiplier = 0f

    @Synchronized
    override fun setIndicator(indicator: IndicatorBottomRSI) {
        length = indicator.lengthFast
        // Smoothing weight: with length 14, each new change moves the average 1/14 of the way
        // toward it.
        multiplier = 1f / length
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorBottomRSI): Boolean {
        return length != indicator.lengthFast
    }

    @Synchronized
    override fun calculate() {
        if (dataIsInvalid()) {
            return
        }

        reset()

        calculateGainMA()
        calculateLossMA()

        // Starts at length so that emaIndex = candleIndex - length + 1 is at least 1 and getRS can
        // read the seed in slot 0.
        for (candleIndex in length..inputDataSet.values.lastIndex) {
            rsArray.add(getRS(candleIndex))
        }
    }

    @Synchronized
    override fun addNewCandle() {
        if (dataIsInvalid()) {
            return
        }

        // Seeds the averages when the lists are empty, so getRS has slot 0 to read.
        if (gainEMA.size == 0) {
            calculateGainMA()
            calculateLossMA()
        }

        val values = inputDataSet.values
        rsArray.add(getRS(values.lastIndex))
    }

    @Synchronized
    override fun updateLastCandle() {
        // Drops the last ratio and both last averages so addNewCandle recomputes the final candle
        // from the average before it; at least one ratio must already exist.
        rsArray.removeAt(rsArray.lastIndex)
        gainEMA.removeAt(gainEMA.lastIndex)
        lossEMA.removeAt(lossEMA.lastIndex)
        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        rsArray.clear()
        gainEMA.clear()
        lossEMA.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        // A negative index reads the first close instead, so a change at index 0 would be zero.
        return if (index < 0) {
            inputDataSet.values[0].close
        } else {
            inputDataSet.values[index].close
        }
    }

    private fun getRS(candleIndex: Int): Float {
        val emaIndex = getEMAIndex(candleIndex)

        val previewAvgGain = gainEMA[emaIndex - 1]
        val previewAvgLoss = lossEMA[emaIndex - 1]

        val change = getChange(candleIndex)

        val avgGain = getEMA(getGainChange(change), previewAvgGain)
        val avgLoss = getEMA(getLossChange(change), previewAvgLoss)

        // Appends for a new candle; when the slot already exists it is overwritten, which lets the
        // last candle be recomputed in place.
        if (emaIndex > gainEMA.lastIndex) {
            gainEMA.add(avgGain)
            lossEMA.add(avgLoss)
        } else {
            gainEMA[emaIndex] = avgGain
            lossEMA[emaIndex] = avgLoss
        }

        // With no average loss the ratio is set to 100 instead of dividing by zero.
        return if (avgLoss == 0.0f) 100f else (avgGain / avgLoss)
    }

    private fun getChange(candleIndex: Int) = getDataByIndex(candleIndex) - getDataByIndex(candleIndex - 1)

    /**
     * Example: previous average 1.0, change 2.4, length 14 gives (2.4 - 1.0) / 14 + 1.0 = 1.1.
     */
    private fun getEMA(change: Float, previewEma: Float) = (change.absoluteValue - previewEma) * multiplier + previewEma

    /**
     * Seed gain: sums the positive changes of candles 1 through length-1 and divides by length;
     * for example, length 3 with changes +2 and -1 gives 2/3.
     */
    private fun calculateGainMA() {
        var ma = 0f
        var change = getChange(1)
        if (change > 0) {
            ma += change
        }
        for (candleIndex in 2 until length) {
            change = getChange(candleIndex)
            if (change > 0) {
                ma += change
            }
        }
        ma /= length
        gainEMA.add(ma)
    }

    /**
     * Same seed for losses: sums the negative changes and stores their absolute total divided by
     * length.
     */
    private fun calculateLossMA() {
        var ma = 0f
        var change = getChange(1)
        if (change < 0) {
            ma += change
        }
        for (candleIndex in 2 until length) {
            change = getChange(candleIndex)
            if (change < 0) {
                ma += change
            }
        }
        ma = ma.absoluteValue / length
        lossEMA.add(ma)
    }

    private fun getEMAIndex(candleIndex: Int): Int {
        return candleIndex - length + 1
    }

    private fun dataIsInvalid(): Boolean {
        // Requires at least one candle beyond the seed window, since the first ratio is computed
        // at index length.
        return length <= 0 || length >= inputDataSet.values.size
    }

    private fun getGainChange(change: Float): Float {
        return if (change >= 0) change else 0f
    }

    private fun getLossChange(change: Float): Float {
        return if (change < 0) -change else 0f
    }

}
