/*
 * Two constants, DEPOSIT and ALL, for keying separate interactor bindings.
 */
package mob.exchange.tech.conn.di

enum class CurrencyListInteractorTag {
    DEPOSIT,
    ALL
}
