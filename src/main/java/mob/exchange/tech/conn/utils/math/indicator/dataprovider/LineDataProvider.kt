/*
 * Supplies each entry's y value from the data set inherited from BaseDataProvider, so a line
 * series can be averaged.
 */
package mob.exchange.tech.conn.utils.math.indicator.dataprovider

import com.github.mikephil.charting.data.Entry
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.base.BaseDataProvider

class LineDataProvider : BaseDataProvider<Entry>() {
    override fun getDataByIndex(index: Int): Float {
        return dataSet.getEntryForIndex(index).y
    }
}
