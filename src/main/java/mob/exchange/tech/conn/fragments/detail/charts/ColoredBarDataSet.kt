/*
 * Bar data set that colours each bar with the colour stored in that bar entry's data.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

class ColoredBarDataSet(entries: List<BarEntry>, label: String):
    BarDataSet(entries, label) {
    /**
     * Finds the entry by list lookup using equals.
     */
    override fun getEntryIndex(e: BarEntry): Int {
        return mValues.indexOf(e)
    }
    /**
     * Each entry's data must be an Int colour, or the cast throws; an index outside the entry list
     * gives 0.
     */
    override fun getColor(index: Int): Int {
        return if(index in 0 until mValues.size)
            getEntryForIndex(index).data as Int
        else 0
    }
}
