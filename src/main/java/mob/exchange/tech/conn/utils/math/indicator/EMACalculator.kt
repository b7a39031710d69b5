/*
 * Computes an exponential moving average into emaDataSet, seeded from the first point of an
 * already filled MA line. Input values come from a DataProvider that setProvider binds to
 * inputDataSet; with no provider every value reads as 0. setIndicator sets length, offset, source
 * and the smoothing multiplier, then calculate builds the series, and addNewCandle or
 * updateLastCandle extend or redo its last point. Each point is shifted right by offset on the x
 * axis.
 */
package mob.exchange.tech.conn.utils.math.indicator

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.base.DataProvider

class EMACalculator<E: Entry>(
    val inputDataSet: DataSet<E>,
    val maDataSet: LineDataSet,
    val emaDataSet: LineDataSet
) : Calculator<IndicatorTopMA> {

    var length = 0
        private set
    var offset = 0
        private set
    var source = SourceType.OPEN
        private set

    /**
     * Has a public setter, but setIndicator overwrites it from length; e.g. length 9 gives 2/10 =
     * 0.2.
     */
    var multiplier = 0.0f

    private var provider: DataProvider<E>? = null

    fun setProvider(dataProvider: DataProvider<E>){
        this.provider = dataProvider
        provider?.setInputData(inputDataSet)
    }

    @Synchronized
    override fun setIndicator(indicator: IndicatorTopMA) {
        this.length = indicator.length
        this.offset = indicator.offset
        this.source = indicator.sourceType
        // The Float divisor keeps this from being integer division, which would give 0 for any
        // length above 1.
        this.multiplier = 2 / (length + 1).toFloat()

        provider?.setAdditionalData(indicator)
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorTopMA) = length != indicator.length || offset != indicator.offset || source != indicator.sourceType

    @Synchronized
    override fun calculate() {
        if (length <= 0 || length > inputDataSet.values.size) return
        reset()

        var firstPosition = length - 1

        // An empty MA line gives null, so calculate then produces no EMA points.
        var previewEMA = getFirstMA()
        var currentValue: Float
        var currentCandle : E = inputDataSet.values[firstPosition]

        if(previewEMA != null){
            // First EMA point sits at data index length-1: seed 10, value 15 and multiplier 0.2
            // give (15-10)*0.2+10 = 11.
            currentValue = getEMA(firstPosition, previewEMA)
            previewEMA = currentValue
            emaDataSet.addEntry(Entry(currentCandle.x + offset, previewEMA, currentCandle.data))
        }

        if(emaDataSet.values.isNotEmpty()){
            for(item in (firstPosition + 1) until inputDataSet.values.size){
                currentCandle = inputDataSet.values[item]
                // EMA point 0 belongs to data index length-1, so item - length picks the point
                // made for data index item-1, i.e. the previous EMA.
                previewEMA = emaDataSet.values[item - length].y
                currentValue = getEMA(item, previewEMA!!)
                previewEMA = currentValue
                emaDataSet.addEntry(Entry(currentCandle.x + offset, previewEMA, currentCandle.data))
            }
        }

        emaDataSet.notifyDataSetChanged()
    }

    @Synchronized
    override fun addNewCandle() {
        if (length <= 0 || length > inputDataSet.values.size) return

        val lastCandle = inputDataSet.values.lastOrNull() ?: return

        // With no EMA points yet, start from the MA seed; otherwise chain from the last EMA value.
        val previewEMA = if(emaDataSet.values.size == 0){
            getFirstMA()
        } else {
            emaDataSet.values.lastOrNull()?.y
        }

        if(previewEMA != null){
            // Always evaluated for the newest candle's data index.
            val currentValue = getEMA(inputDataSet.values.lastIndex, previewEMA)
            emaDataSet.addEntry(Entry(lastCandle.x + offset, currentValue, lastCandle.data))
        }
    }

    @Synchronized
    override fun updateLastCandle() {
        if (length <= 0 || length > inputDataSet.values.size) return

        // After removing the last point, addNewCandle chains from the one before it, so the newest
        // candle is recomputed rather than duplicated.
        emaDataSet.removeLast()
        addNewCandle()
    }

    @Synchronized
    override fun reset() {
        emaDataSet.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        // With no provider this is 0, which drags the EMA toward zero.
        return provider?.getDataByIndex(index) ?: 0.0f
    }

    // The EMA is seeded with the first value of the MA line
    private fun getFirstMA(): Float?{
        return maDataSet.values.firstOrNull()?.y
    }

    private fun getEMA(dataIndex: Int, previewEma: Float): Float{
        // Standard EMA step: (value - previous) * multiplier + previous, e.g. (20-11)*0.2+11 =
        // 12.8.
        return (getDataByIndex(dataIndex) - previewEma) * multiplier + previewEma
    }

}
