/*
 * Base for data providers: keeps the chart data set passed to setInputData for subclasses to read,
 * and ignores any additional data.
 */
package mob.exchange.tech.conn.utils.math.indicator.dataprovider.base

import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry

abstract class BaseDataProvider<E: Entry> : DataProvider<E> {

    protected lateinit var dataSet: DataSet<E>

    override fun setInputData(dataSet: DataSet<E>) {
        this.dataSet = dataSet
    }

    override fun setAdditionalData(data: Any) {}

}
