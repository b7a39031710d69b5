/*
 * Base screen for a searchable currency list. It shows a progress bar first, connects the adapter
 * and the search field, and switches to the list when the view model's LiveData delivers. Search
 * text goes to the view model, which publishes a filtered list that the same observer passes to
 * the adapter. Subclasses define what a tap does, and they may override viewModel to pick another
 * Koin-qualified instance.
 */
package mob.exchange.tech.conn.fragments.account.select_currency

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.di.CurrencyListViewModelTag
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.search.SearchEditText

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

abstract class CurrencyListFragment : BaseFragmentNavigation(R.layout.fragment_currency_list) {

    /**
     * Created once per fragment instance and kept when the view is recreated. The lambda calls
     * onItemClick, so the subclass override handles taps.
     */
    protected val recyclerAdapter: CurrencyListAdapter = CurrencyListAdapter { onItemClick(it) }

    /**
     * Defaults to the VM_DEPOSIT-qualified instance and is resolved lazily on first access in
     * onViewCreated. It is open so subclasses can choose another qualifier.
     */
    open val viewModel: CurrencyListViewModel by viewModel(named(CurrencyListViewModelTag.VM_DEPOSIT.name))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hides the list until the first LiveData value arrives, so an empty list never appears
        // before data.
        showLoading()

        requireView().findViewById<RecyclerView>(R.id.rvCurrency).adapter = recyclerAdapter
        requireView().findViewById<SearchEditText>(R.id.searchView).apply {
            searchIconIsAvailable = false
            doOnExit = { Navigation.goBack() }
            onTextChangedListener = { viewModel.onTextChanged(it) }
        }
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        // Because the LiveData already holds a value, the first callback comes once the view
        // starts and hides the progress bar straight away.
        viewModel.currencies.observe(viewLifecycleOwner, Observer {
            hideLoading()
            recyclerAdapter.setCurrencies(it)
        })
    }

    abstract fun onItemClick(currency: CurrencyResponse)

    /**
     * Both helpers use requireView, so they work only while the fragment has a view.
     */
    protected fun showLoading() {
        requireView().findViewById<RecyclerView>(R.id.rvCurrency).gone()
        requireView().findViewById<ProgressBar>(R.id.progress).visible()
    }

    protected fun hideLoading() {
        requireView().findViewById<RecyclerView>(R.id.rvCurrency).visible()
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }
}
