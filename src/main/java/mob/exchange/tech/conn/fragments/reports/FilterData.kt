/*
 * Holds a mutable report filter made of integer date and side codes plus start and end bounds. The
 * companion names those codes.
 */
package mob.exchange.tech.conn.fragments.reports

data class FilterData(
        var date: Int = 0,
        var side: Int = 0,
        var startDate: Long = 0L,
        var endDate: Long = 0L
) {

    /**
     * Puts every field back to its constructor default of zero, which equals SIDE_ALL and
     * DATE_ALL.
     */
    fun reset() {
        this.date = 0
        this.side = 0
        this.startDate = 0L
        this.endDate = 0L
    }

    companion object {
        const val SIDE_ALL = 0

        const val SIDE_BUY = 1

        const val SIDE_SELL = 2

        const val DATE_ALL = 0

        const val DATE_TODAY = 1

        const val DATE_YESTERDAY = 2

        const val DATE_WEEK = 3

        const val DATE_CUSTOM = 4
    }
}
