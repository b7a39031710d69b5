/*
 * Sort field and direction, defaulting to volume descending; equality drives tabSortIsChanged.
 */
package mob.exchange.tech.conn.fragments.markets.sort

data class Sort(
        val entity: SortEntity = SortEntity.VOL,
        val direction: SortDirection = SortDirection.DESC
)
