/*
 * Computes Bollinger Bands from candle close prices into three line sets: index 0 holds the moving
 * average, 1 the upper band and 2 the lower band, each band mult population standard deviations
 * from the average. setIndicator must supply length and mult before calculate builds the full
 * series. addNewCandle appends a point for the newest candle, and updateLastCandle replaces the
 * last point. Public calls synchronize on the instance.
 */
package mob.exchange.tech.conn.utils.math.indicator

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

import kotlin.math.pow
import kotlin.math.sqrt

import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB

class BBCalculator(
    val inputDataSet: DataSet<CandleEntry>,
    val bbDataSet: Array<LineDataSet>
) : Calculator<IndicatorTopBB> {

    var length = 0
        private set

    var mult = 0
        private set

    @Synchronized
    override fun setIndicator(indicator: IndicatorTopBB) {
        length = indicator.length
        mult = indicator.mult
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorTopBB) = length != indicator.length || mult != indicator.mult

    @Synchronized
    override fun calculate() {
        // A length of zero or more than the candle count produces nothing and leaves the existing
        // lines untouched.
        if (length <= 0 || length > inputDataSet.values.size) return
        reset()

        val firstLast = length - 1

        var summ = 0.0

        // First window sums closes 0..length-1; e.g. length 3 with closes 1, 2, 3 gives summ 6 and
        // ma 2.
        for(item in 0 .. firstLast ) {
            summ += getDataByIndex(item)
        }

        var ma: Double
        var std: Double

        ma = summ / length
        // For that window std = sqrt((1+0+1)/3) ≈ 0.816, so mult 2 gives an upper band ≈ 3.63 and
        // a lower band ≈ 0.37.
        std = getStandardDeviation(firstLast, ma)

        val candle = inputDataSet.values[firstLast]

        addBB(candle, ma, std)

        for(item in length until inputDataSet.values.size) {
            // Rolling sum drops the oldest close and adds the new one: a next close of 6 turns 6
            // into 6-1+6 = 11, ma ≈ 3.67. The deviation is still recomputed over the whole window.
            summ = summ - getDataByIndex(item - length) + getDataByIndex(item)
            ma = summ / length
            std = getStandardDeviation(item, ma)

            val newCandle = inputDataSet.values[item]

            addBB(newCandle, ma, std)
        }

        // Notifying after the bulk adds lets each line recompute its bounds.
        bbDataSet.forEach { set ->
            set.notifyDataSetChanged()
        }
    }

    @Synchronized
    override fun addNewCandle() {
        if (length <= 0 || length > inputDataSet.values.size) return

        val lastCandle = inputDataSet.values.last()
        var summ = 0.0

        // Re-sums the last length closes from scratch rather than reusing calculate's running sum;
        // no notify follows here.
        for(index in inputDataSet.values.size - length until inputDataSet.values.size){
            summ += getDataByIndex(index)
        }

        val ma = summ / length
        val std = getStandardDeviation(inputDataSet.values.lastIndex, ma)

        addBB(lastCandle, ma, std)
    }

    @Synchronized
    override fun updateLastCandle() {
        // Drops one point from each of the three lines before recomputing, so a point for the last
        // candle is expected to exist.
        bbDataSet.forEach { lineDataSet ->
            lineDataSet.removeLast()
        }

        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        bbDataSet.forEach { lineDataSet ->
            lineDataSet.clear()
        }
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        return inputDataSet.values[index].close
    }

    private fun getStandardDeviation(index: Int, ma: Double): Double{
        // Indexes outside a full window return 0, which collapses both bands onto the average.
        if(index < length - 1 || index >= inputDataSet.values.size) return 0.0
        var summ = 0.0
        for(i in index - length + 1 .. index){
            summ += (getDataByIndex(i) - ma).pow(2)
        }
        return sqrt(summ / length)
    }

    private fun addBB(candle: CandleEntry, ma: Double, std: Double){
        // All three entries reuse the candle's x and data, so the bands line up with their candle.
        bbDataSet[0].addEntry(Entry(candle.x, ma.toFloat(), candle.data))
        bbDataSet[1].addEntry(Entry(candle.x, (ma + mult * std).toFloat(), candle.data))
        bbDataSet[2].addEntry(Entry(candle.x, (ma - mult * std).toFloat(), candle.data))
    }

    private fun updateBB(index: Int, candle: CandleEntry, ma: Double, std: Double){
        bbDataSet[0].values[index] = Entry(candle.x, ma.toFloat(), candle.data)
        bbDataSet[1].values[index] = Entry(candle.x, (ma + mult * std).toFloat(), candle.data)
        bbDataSet[2].values[index] = Entry(candle.x, (ma - mult * std).toFloat(), candle.data)
    }

}
