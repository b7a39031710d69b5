/*
 * Supplies one float per index from a chart data set given through setInputData, plus optional
 * extra data.
 */
package mob.exchange.tech.conn.utils.math.indicator.dataprovider.base

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry

interface DataProvider<E: Entry> {

    fun setInputData(dataSet: DataSet<E>)

    fun setAdditionalData(data: Any)

    fun getDataByIndex(index: Int): Float

}
