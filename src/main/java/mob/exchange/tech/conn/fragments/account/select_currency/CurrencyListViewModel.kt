/*
 * Loads the full currency list once from the interactor at construction and exposes a filtered
 * copy of it as LiveData. Each text change filters the original list again, so successive queries
 * never narrow earlier results.
 */
package mob.exchange.tech.conn.fragments.account.select_currency

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.interactors.currency_list.ICurrencyListInteractor
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.Formatter

class CurrencyListViewModel(interactor: ICurrencyListInteractor) : ViewModel() {

    /**
     * Read once, in the constructor, so later changes in the interactor's data do not appear here.
     */
    private var unfilteredCurrencies: List<CurrencyResponse> = interactor.getCurrencies()
    private var _currencies = MutableLiveData<List<CurrencyResponse>>(unfilteredCurrencies)
    val currencies: LiveData<List<CurrencyResponse>>
        get() = _currencies

    fun onTextChanged(text: String) {
        // An empty query restores the whole list.
        if (text.isEmpty()) {
            _currencies.value = unfilteredCurrencies
        } else {
            // Every slash is removed, so "usd/" filters as "usd".
            val filter = text.replace("/", "")
            // Keep currencies whose code or full name starts with the query
            _currencies.value = unfilteredCurrencies.filter {
                // An indexOf result of 0 means a prefix match, so "do" matches a full name
                // beginning "Do" but not one with "do" further in.
                Formatter.currency(it.id).indexOf(filter, ignoreCase = true) == 0 ||
                        it.fullName.indexOf(filter, ignoreCase = true) == 0
            }
        }
    }
}
