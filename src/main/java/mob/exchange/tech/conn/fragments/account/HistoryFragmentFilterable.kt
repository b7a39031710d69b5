/*
 * Contract for history screens that accept a period filter and search text.
 */
package mob.exchange.tech.conn.fragments.account

import mob.exchange.tech.conn.fragments.reports.FilterData

interface HistoryFragmentFilterable {
    fun applyFilter(periodData: FilterData, text: String)
}
