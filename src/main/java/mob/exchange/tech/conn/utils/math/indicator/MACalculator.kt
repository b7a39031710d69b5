/*
 * Computes a simple moving average of an input chart data set into a line data set, shifting each
 * point's x by the offset. An attached DataProvider turns each input entry into the float being
 * averaged. setIndicator copies length, offset and source and passes the indicator on to the
 * provider. calculate rebuilds the whole series with a running sum, addNewCandle appends the
 * average of the last window, and updateLastCandle replaces the newest point. Every method locks
 * on the instance, so these calls never interleave.
 */
package mob.exchange.tech.conn.utils.math.indicator

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.base.DataProvider

class MACalculator<E : Entry>(
    val inputDataSet: DataSet<E>,
    val maDataSet: LineDataSet
) : Calculator<IndicatorTopMA> {
    protected var length = 0
    protected var offset = 0
    protected var source: SourceType = SourceType.OPEN

    /**
     * Stays null until setProvider is called; until then every value reads as 0f.
     */
    private var provider: DataProvider<E>? = null

    fun setProvider(dataProvider: DataProvider<E>) {
        this.provider = dataProvider
        this.provider?.setInputData(inputDataSet)
    }

    override fun setIndicator(indicator: IndicatorTopMA) {
        synchronized(this) {
            length = indicator.length
            offset = indicator.offset
            source = indicator.sourceType
            this.provider?.setAdditionalData(indicator)
        }
    }

    override fun indicatorIsChanged(indicator: IndicatorTopMA): Boolean {
        synchronized(this) {
            return length != indicator.length || offset != indicator.offset
                    || source != indicator.sourceType
        }
    }

    override fun calculate() {
        synchronized(this) {
            // Returns before reset, so when the window is zero or larger than the data, the old
            // averages stay in maDataSet.
            if (length <= 0 || length > inputDataSet.values.size) return
            reset()

            var sum = 0f
            for (i in 0 until length) {
                sum += getDataByIndex(i)
            }

            val entry = inputDataSet.getEntryForIndex(length - 1)
            // The first average sits at the x of the window's last entry, so with length 3 it
            // lands at the third entry's x plus offset.
            maDataSet.addEntry(Entry(entry.x + offset, sum / length, entry.data))

            for (i in length until inputDataSet.values.size) {
                val entryI = inputDataSet.getEntryForIndex(i)
                // The running sum drops the value leaving the window and adds the new one. With
                // values 1, 2, 3, 4 and length 3, the first sum is 6 (average 2), and the next is
                // 6 - 1 + 4 = 9 (average 3).
                sum = sum - getDataByIndex(i - length) + getDataByIndex(i)
                maDataSet.addEntry(Entry(entryI.x + offset, sum / length, entryI.data))
            }

            maDataSet.notifyDataSetChanged()
        }
    }

    override fun addNewCandle() {
        synchronized(this) {
            if (length <= 0 || length > inputDataSet.values.size) return
            val lastCandle = inputDataSet.values.last()
            var sum = 0f
            for (i in inputDataSet.values.size - length until inputDataSet.values.size) {
                sum += getDataByIndex(i)
            }
            maDataSet.addEntry(Entry(lastCandle.x + offset, sum / length, lastCandle.data))
        }
    }

    override fun updateLastCandle() {
        synchronized(this) {
            if (length <= 0 || length > inputDataSet.values.size) return
            // Drops the newest average without checking its x, then recomputes it from the current
            // last window.
            maDataSet.removeLast()
            addNewCandle()
        }
    }

    override fun reset() {
        synchronized(this) {
            maDataSet.clear()
        }
    }

    override fun getDataByIndex(index: Int): Float {
        synchronized(this) {
            return provider?.getDataByIndex(index) ?: 0f
        }
    }
}
