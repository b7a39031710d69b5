/*
 * Reads one float per candle from a candle data set, chosen by the source type. setInputData must
 * run before getDataByIndex, because dataSet is lateinit. setAdditionalData takes the source from
 * an IndicatorTopMA and falls back to OPEN for any other object.
 */
package mob.exchange.tech.conn.utils.math.indicator.dataprovider

import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.base.DataProvider

class CandleSourceDataProvider : DataProvider<CandleEntry> {
    private lateinit var dataSet: DataSet<CandleEntry>
    var source: SourceType = SourceType.OPEN

    override fun setAdditionalData(data: Any) {
        source = (data as? IndicatorTopMA)?.sourceType ?: SourceType.OPEN
    }

    override fun setInputData(dataSet: DataSet<CandleEntry>) {
        this.dataSet = dataSet
    }

    override fun getDataByIndex(index: Int): Float {
        val entry = dataSet.getEntryForIndex(index)
        return when (source) {
            SourceType.OPEN -> entry.open
            SourceType.CLOSE -> entry.close
            SourceType.LOW -> entry.low
            SourceType.HIGH -> entry.high
            // Composite sources average several prices; for example, high 10 and low 6 give an HL2
            // of 8.
            SourceType.HL2 -> (entry.high + entry.low) / 2
            SourceType.HLC3 -> (entry.high + entry.low + entry.close) / 3
            SourceType.OHLC4 -> (entry.open + entry.high + entry.low + entry.close) / 4
        }
    }
}
