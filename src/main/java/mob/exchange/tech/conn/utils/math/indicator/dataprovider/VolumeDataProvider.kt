/*
 * Supplies each bar entry's y value, which is its bar height, from the inherited data set, so a
 * moving average can run over bars.
 */
package mob.exchange.tech.conn.utils.math.indicator.dataprovider

import com.github.mikephil.charting.data.BarEntry
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.base.BaseDataProvider

class VolumeDataProvider : BaseDataProvider<BarEntry>() {
    override fun getDataByIndex(index: Int): Float {
        return dataSet.getEntryForIndex(index).y
    }
}
