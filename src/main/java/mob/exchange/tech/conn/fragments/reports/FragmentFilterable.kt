/*
 * Lists the filter and refresh calls a report screen must support. Only refreshFromParent has a
 * default, and it does nothing.
 */
package mob.exchange.tech.conn.fragments.reports

interface FragmentFilterable {
    fun updateData()

    fun applyFilter(filterData: FilterData)

    fun applyDelayedFilter()

    fun clearFilters()

    fun refreshData()

    fun filterName(text: String)
    fun refreshFromParent() {}
}
