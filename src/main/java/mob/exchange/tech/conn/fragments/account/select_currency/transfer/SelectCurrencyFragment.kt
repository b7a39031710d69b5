/*
 * Lists currencies to pick for a deposit and opens DepositFragment for the chosen one. Once
 * RXCache has base data, the fragment builds an ordered source list, keeps it unfiltered in
 * currencies, and feeds it or a search-filtered subset to CurrenciesAdapter. Data arrives either
 * immediately in onViewCreated, if RXCache already has it, or through the onBaseDataReady stream,
 * which is subscribed only between onResume and onPause. Row taps go through onItemClick, which
 * reads the code stored in the row tag.
 */
package mob.exchange.tech.conn.fragments.account.select_currency.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.DepositFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.FocusedSearchView

open class SelectCurrencyFragment : BaseFragmentNavigation() {
    /**
     * The array order sets the order of the first rows, for those codes that exist and accept
     * pay-ins.
     */
    private val priorityCurrencies = arrayOf("BTC", "ETH", "USD", "DAI", "TUSD", "EURS", "EOS")

    // Priority currencies first, then currencies with balances, then all the rest
    open fun getSourceCurrencies(): List<CurrencyResponse>?{
        val sourceCurrencies = mutableSetOf<CurrencyResponse>()

        for (priorityCode in priorityCurrencies) {
            val c = RXCache.getCurrency(priorityCode)
            if (c != null && c.payinEnabled) sourceCurrencies.add(c)
        }

        for (balance in RXCache.getBalances()) {
            val c = RXCache.getCurrency(balance.currency)
            if (c != null && c.payinEnabled) sourceCurrencies.add(c)
        }

        sourceCurrencies += RXCache.getAllCurrencies()
        return sourceCurrencies.toList()
    }
    fun showLoading() {
        requireView().findViewById<RecyclerView>(R.id.search_recycler).gone()
        requireView().findViewById<ProgressBar>(R.id.select_symbol_progress).visible()
    }

    fun hideLoading() {
        requireView().findViewById<RecyclerView>(R.id.search_recycler).visible()
        requireView().findViewById<ProgressBar>(R.id.select_symbol_progress).gone()
    }

    /**
     * Assigned in onCreateView before any other use.
     */
    lateinit var recycler: RecyclerView
    var currencies: MutableList<CurrencyResponse>? = mutableListOf()
    /**
     * Built when the fragment is constructed, with the listener from onItemClick; subclasses may
     * override onItemClick to change tap handling.
     */
    open var adapter: CurrenciesAdapter = CurrenciesAdapter(onItemClick())

    /**
     * Assigned in onResume and disposed in onPause, so updates stop while the fragment is paused.
     */
    lateinit var symbolsDisposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_currency, container, false)

        (activity as AppCompatActivity).apply {
            setSupportActionBar((view.findViewById(R.id.select_symbol_toolbar)))
            supportActionBar?.show()
        }

        recycler = view.findViewById(R.id.search_recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showLoading()

        requireView().findViewById<TextView>(R.id.seach_cancel_btn).setOnClickListener {
            Navigation.goBack()
        }

        requireView().findViewById<FocusedSearchView>(R.id.csv_select_currency)?.let {
            it.setBackAction {
                Navigation.goBack()
            }
            it.setOnTextChanged { query ->
                onTextChanged(query)
            }
        }

        // If the data loaded before the subscription, the list is built now; otherwise the
        // progress bar stays until the stream fires.
        if (RXCache.hasBaseData)
            onBaseDataReady()

        requireView().findViewById<TextView>(R.id.select_currency_title).text = getString(R.string.deposit)
    }

    override fun onResume() {
        super.onResume()

        symbolsDisposable = RXCache.onBaseDataReady
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onBaseDataReady()
                }
    }

    override fun onPause() {
        super.onPause()

        symbolsDisposable.dispose()
    }

    open fun onBaseDataReady(){
        hideLoading()
        currencies?.clear()
        // A null source list returns here, leaving currencies empty and the adapter untouched.
        currencies?.addAll(getSourceCurrencies() ?: return)
        adapter.setFilteredCurrencies(currencies)
    }

    open fun onTextChanged(text: String){
        // An empty query restores the full source list.
        if (text.isEmpty()) {
            adapter.setFilteredCurrencies(currencies)
            return
        }

        // Slashes are removed, then both the formatted code and the full name are matched as
        // case-insensitive prefixes. For example, "e" matches ETH and EOS, plus any currency whose
        // full name starts with E.
        val query = text.replace("/", "").toUpperCase()
        val filtered = currencies?.filter { pair ->
            if (Formatter.currency(pair.id).indexOf(query, 0, true) == 0) return@filter true
            return@filter pair.fullName!!.toUpperCase().indexOf(query, 0, true) == 0
        }

        adapter.setFilteredCurrencies(filtered)
    }

    open fun onItemClick(): View.OnClickListener {
        return View.OnClickListener {
            // The adapter set this tag to the currency id during binding.
            val code = it.tag.toString()
            val currency = RXCache.getCurrency(code)

            // An unknown code or one without pay-ins takes the else branch, which adds the offline
            // flag. Both branches replace this fragment in navigation.
            if (currency != null && currency.payinEnabled) {
                Navigation.replaceMyself(DepositFragment().apply {
                    arguments = Bundle().apply {
                        putString("currency", code)
                    }
                })
            }
            else
                Navigation.replaceMyself(DepositFragment().apply {
                    arguments = Bundle().apply {
                        putString("currency", code)
                        putBoolean("offline", true)
                    }
                })
        }
    }
}
