/*
 * Two constants, VM_DEPOSIT and VM_ALL, for keying separate view-model bindings.
 */
package mob.exchange.tech.conn.di

enum class CurrencyListViewModelTag {
    VM_DEPOSIT,
    VM_ALL
}
