/*
 * Variant that keeps the base VM_DEPOSIT view model. A tap opens the deposit screen in this
 * screen's place, passing the currency id and an "offline" flag that is true when payinEnabled is
 * false.
 */
package mob.exchange.tech.conn.fragments.account.select_currency

import androidx.core.os.bundleOf

import mob.exchange.tech.conn.fragments.account.DepositFragment
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.navigation.Navigation

class SelectDepositCurrencyFragment : CurrencyListFragment() {

    override fun onItemClick(currency: CurrencyResponse) {
        Navigation.replaceMyself(DepositFragment().apply {
            arguments = bundleOf(
                "currency" to currency.id,
                "offline" to !currency.payinEnabled
            )
        })
    }
}
