/*
 * Builds a top MA item that copies only the volume length.
 */
package mob.exchange.tech.conn.adapters.detailindicator.models

fun IndicatorBottomVolume.toTopMA(): IndicatorTopMA {
    return IndicatorTopMA(length = this.length)
}
