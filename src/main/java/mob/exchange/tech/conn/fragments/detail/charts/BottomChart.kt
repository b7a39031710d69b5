/*
 * Names the chart kinds for the lower panel, stored by ordinal in ChartSettings.
 */
package mob.exchange.tech.conn.fragments.detail.charts

/**
 * Parcels hold the ordinal, so reordering these values changes what saved settings restore.
 */
enum class BottomChart{
    VOLUME,
    MACD,
    RSI
}
