/*
 * Two constants, BASE and FAVORITE, for keying separate view-model bindings.
 */
package mob.exchange.tech.conn.di

enum class HomeTabViewModelTag {
    BASE,
    FAVORITE
}
