/*
 * Exposes a chart's right padding, width and height as floats.
 */
package mob.exchange.tech.conn.views.charts

/**
 * A chart whose drawing area a marker spans, in pixels.
 */
interface CustomChart {
    val paddingRightAdapted: Float

    fun getWidthChart(): Float

    fun getHeightChart(): Float
}
