/*
 * Fields a markets list can sort by; VOL is Sort's default.
 */
package mob.exchange.tech.conn.fragments.markets.sort

enum class SortEntity {
    NAME, VOL, LAST_PRISE, CHANGE
}
