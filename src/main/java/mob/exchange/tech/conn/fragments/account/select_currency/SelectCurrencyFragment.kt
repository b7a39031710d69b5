/*
 * Variant of the currency list that uses the VM_ALL view model, hides the list title and opens a
 * currency's detail screen on tap. All loading, search and filtering comes from the base class.
 */
package mob.exchange.tech.conn.fragments.account.select_currency

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.os.bundleOf

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.di.CurrencyListViewModelTag
import mob.exchange.tech.conn.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.navigation.Navigation

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

class SelectCurrencyFragment : CurrencyListFragment(){

    /**
     * Overrides the base property, so the base class's observer and search listener both use the
     * VM_ALL instance.
     */
    override val viewModel: CurrencyListViewModel by viewModel(named(CurrencyListViewModelTag.VM_ALL.name))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the base setup, which expects the same layout.
        requireView().findViewById<TextView>(R.id.tvCurrencyListTitle).gone()
    }

    override fun onItemClick(currency: CurrencyResponse) {
        // The detail screen takes this screen's place and receives the currency id under the
        // "currency" key.
        Navigation.replaceMyself(CurrencyDetailFragment().apply { arguments = bundleOf("currency" to currency.id) })
    }
}
