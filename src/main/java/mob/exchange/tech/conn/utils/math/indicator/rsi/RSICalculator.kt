/*
 * Turns the ratios from an inner RSCalculator into RSI points in rsiDataSet, one Entry per candle
 * from index length onward, keeping each candle's x and data. Both classes hold the same rsArray:
 * the inner calculator fills it and this class reads it at candleIndex - length. setIndicator
 * forwards the indicator so both lengths match. calculate rebuilds all points, while addNewCandle
 * and updateLastCandle change only the last one.
 */
package mob.exchange.tech.conn.utils.math.indicator.rsi

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.utils.math.indicator.Calculator

class RSICalculator(
        val inputDataSet: DataSet<CandleEntry>,
        val rsiDataSet: LineDataSet) : Calculator<IndicatorBottomRSI> {

    var length = 0

    val rsArray = ArrayList<Float>()
    val rsCalculator = RSCalculator(inputDataSet, rsArray)

    @Synchronized
    override fun setIndicator(indicator: IndicatorBottomRSI) {
        length = indicator.lengthFast
        rsCalculator.setIndicator(indicator)
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorBottomRSI): Boolean {
        return length != indicator.lengthFast
    }

    @Synchronized
    override fun calculate() {
        if (isInvalidData()) {
            return
        }

        // Clears the chart points and, through rsCalculator, the ratios and averages.
        reset()

        rsCalculator.calculate()

        for (candleIndex in length..inputDataSet.values.lastIndex) {
            val nextRsi = Entry(
                    inputDataSet.values[candleIndex].x,
                    getRSI(rsArray[getRSIndex(candleIndex)]),
                    inputDataSet.values[candleIndex].data)
            rsiDataSet.addEntry(nextRsi)
        }

        // Recomputes the data set's cached min and max after the bulk add.
        rsiDataSet.notifyDataSetChanged()
    }

    @Synchronized
    override fun addNewCandle() {
        if (isInvalidData()) {
            return
        }

        // Produces the ratio for the newest candle, appending or overwriting it depending on
        // whether its averages already exist.
        rsCalculator.addNewCandle()

        val values = inputDataSet.values
        val nextRsi = Entry(
                values.last().x,
                getRSI(rsArray[getRSIndex(values.lastIndex)]),
                values.last().data)
        rsiDataSet.addEntry(nextRsi)
    }

    @Synchronized
    override fun updateLastCandle() {
        if (isInvalidData()) return
        // Removes only the last point and ratio; the inner averages stay, so rsCalculator
        // overwrites the last averages in place from the ones before them.
        rsiDataSet.removeLast()
        rsArray.removeAt(rsArray.lastIndex)
        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        rsiDataSet.clear()
        rsCalculator.reset()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        return if (index < 0) {
            inputDataSet.values[0].close
        } else {
            inputDataSet.values[index].close
        }
    }

    /**
     * rsArray[0] belongs to candle length, so candle length+3 maps to slot 3.
     */
    private fun getRSIndex(candleIndex: Int) = candleIndex - length

    private fun isInvalidData(): Boolean {
        return length <= 0 || length >= inputDataSet.values.size
    }

    /**
     * Maps the ratio into 0..100: rs 1 gives 50, rs 3 gives 75, and the 100 used for zero loss
     * gives about 99.01.
     */
    private fun getRSI(rs: Float) = 100f - (100f / (1 + rs))

}
