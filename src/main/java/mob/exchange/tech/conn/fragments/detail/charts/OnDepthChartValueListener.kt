/*
 * Callback for depth chart touches, giving the price and volume at the selected point.
 */
package mob.exchange.tech.conn.fragments.detail.charts

interface OnDepthChartValueListener {
    fun onValueSelected(price: Double, volume: Double)

    fun onNothingSelected()
}
