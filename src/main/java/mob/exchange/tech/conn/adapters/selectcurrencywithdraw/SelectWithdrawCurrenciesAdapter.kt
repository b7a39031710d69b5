/*
 * Builds the flat row list for a withdraw currency picker, with a main section and a trading
 * section, and pushes it to a DelegateAdapter. setItems stores both currency lists and shows them
 * in full. setFilter narrows them by a search string and adds not-found rows. Both rebuild the
 * shared adapterItems from scratch by calling updateMainCurrency and then updateTradingCurrency.
 * Those helpers only append, so this call order keeps the main section above the trading one. Both
 * methods finish with adapter.update.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw

import android.content.Context
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.DelegateAdapter
import mob.exchange.tech.conn.adapters.delagates.DelegateItem
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates.WithdrawCurrencyDelegate
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates.WithdrawCurrencyHeaderDelegate
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates.WithdrawEmptySearchResultDelegate
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates.WithdrawTradingHintDelegate
import mob.exchange.tech.conn.models.dto.WithdrawCurrency
import mob.exchange.tech.conn.utils.Formatter

class SelectWithdrawCurrenciesAdapter(context: Context, private val withdrawListener: WithdrawClickListener) {
    /**
     * Rows in display order. The list is cleared at the start of every rebuild and then only
     * appended to.
     */
    private val adapterItems = ArrayList<DelegateItem>()
    val adapter: DelegateAdapter = DelegateAdapter()

    /**
     * Full lists from the last setItems call. setFilter always filters these, never the previous
     * result.
     */
    private val mainCurrencies: ArrayList<WithdrawCurrencyItem> = ArrayList()
    /**
     * Rows currently shown in the main section, refilled on each updateMainCurrency call.
     */
    private val mainCurrenciesFiltered: ArrayList<WithdrawCurrencyItem> = ArrayList()

    private val mainHeader: WithdrawHeader
    /**
     * Each not-found row is a single kept instance. Its text is rewritten just before it is added,
     * so the row always carries the latest search term.
     */
    private val mainEmptySearchElement: WithdrawEmptySearchResult
    private val tradingCurrencies: ArrayList<WithdrawCurrencyItem> = ArrayList()
    private val tradingCurrenciesFiltered: ArrayList<WithdrawCurrencyItem> = ArrayList()
    private val tradingHeader: WithdrawHeader
    private val tradingEmptySearchElement: WithdrawEmptySearchResult
    private val emptySearchElement: WithdrawEmptySearchResult
    private val tradingHint: WithdrawTradingHint


    /**
     * Format strings that take the search term as their argument.
     */
    private val withdrawNotFound: String
    private val withdrawMainNotFound: String
    private val withdrawTradingNotFound: String

    /**
     * Registers one delegate per item type put in adapterItems: currency rows, headers, the
     * trading hint and not-found rows. Currency rows send clicks to withdrawListener.
     */
    init {
        adapter.addDelegate(WithdrawCurrencyDelegate(withdrawListener))
        adapter.addDelegate(WithdrawCurrencyHeaderDelegate())
        adapter.addDelegate(WithdrawTradingHintDelegate())
        adapter.addDelegate(WithdrawEmptySearchResultDelegate())

        val mainAccountHeader = context.getString(R.string.main_account)
        val mainAccountHeaderDescription = context.getString(R.string.withdraw_main_account_description)
        mainHeader = WithdrawHeader(mainAccountHeader, mainAccountHeaderDescription)
        mainEmptySearchElement = WithdrawEmptySearchResult("")

        val tradingAccountHeader = context.getString(R.string.trading_account)
        // The trading header has no description, so its view hides the description line.
        tradingHeader = WithdrawHeader(tradingAccountHeader, null)
        tradingEmptySearchElement = WithdrawEmptySearchResult("")
        emptySearchElement = WithdrawEmptySearchResult("")

        tradingHint = WithdrawTradingHint
        withdrawNotFound = context.getString(R.string.withdraw_currency_not_found)
        withdrawMainNotFound = context.getString(R.string.withdraw_main_currency_not_found)
        withdrawTradingNotFound = context.getString(R.string.withdraw_trading_currency_not_found)
    }

    fun setItems(main: List<WithdrawCurrency>, trading: List<WithdrawCurrency>) {
        adapterItems.clear()
        mainCurrencies.clear()
        tradingCurrencies.clear()
        // isMain records which section each row came from.
        mainCurrencies.addAll(main.map { WithdrawCurrencyItem(it, true) })
        tradingCurrencies.addAll(trading.map { WithdrawCurrencyItem(it, false) })

        // An empty filter adds no not-found rows. An empty list just drops its section, and the
        // trading hint is still added.
        updateMainCurrency(mainCurrencies)
        updateTradingCurrency(tradingCurrencies)

        adapter.update(adapterItems)
    }

    fun setFilter(filter: String) {
        val trimmed = Formatter.trimToUsd(filter)
        adapterItems.clear()
        // This tests the raw filter, while matching and messages use trimmed.
        if (filter.isNotEmpty()) {
            val main = mainCurrencies.filter {
                (it.currency.id.contains(trimmed, ignoreCase = true) ||
                        it.currency.fullName.contains(trimmed, ignoreCase = true))
            }
            println(tradingCurrencies.toString())
            val trading = tradingCurrencies.filter {
                (it.currency.id.contains(trimmed, ignoreCase = true) ||
                        it.currency.fullName.contains(trimmed, ignoreCase = true))
            }


            // When both sections are empty, one combined not-found row replaces everything,
            // including the trading hint.
            if (main.isEmpty() && trading.isEmpty()) {
                mainCurrenciesFiltered.clear()
                tradingCurrenciesFiltered.clear()
                emptySearchElement.text = String.format(withdrawNotFound, trimmed)
                adapterItems.add(emptySearchElement)
            } else {
                // A section whose full list is empty is skipped entirely, so it gets no not-found
                // row; with no trading currencies, only the hint is added. Example: main {BTC,
                // ETH}, trading {BTC}, filter "eth" gives mainHeader, ETH, hint, tradingHeader and
                // the trading not-found row.
                if (mainCurrencies.isNotEmpty()) updateMainCurrency(main, trimmed)
                if (tradingCurrencies.isNotEmpty()) updateTradingCurrency(trading, trimmed)
                else adapterItems.add(tradingHint)
            }
        } else {
            // An empty filter restores both full sections, as setItems does.
            updateMainCurrency(mainCurrencies)
            updateTradingCurrency(tradingCurrencies)
        }
        adapter.update(adapterItems)
    }

    /**
     * Appends the header and rows, or, when nothing matched and the filter is non-blank, the
     * header and a not-found row. Otherwise it adds nothing.
     */
    private fun updateMainCurrency(main: List<WithdrawCurrencyItem>, filter: String = "") {
        mainCurrenciesFiltered.clear()
        if (main.isNotEmpty()) {
            mainCurrenciesFiltered.addAll(main)
            adapterItems.add(mainHeader)
            adapterItems.addAll(mainCurrenciesFiltered)
        }
        else {
            if (filter.isNotBlank()){
                adapterItems.add(mainHeader)
                mainEmptySearchElement.text = String.format(withdrawMainNotFound, filter)
                adapterItems.add(mainEmptySearchElement)
            }
        }
    }

    private fun updateTradingCurrency(trading: List<WithdrawCurrencyItem>, filter: String = "") {
        tradingCurrenciesFiltered.clear()
        // The hint is added first, whether or not the section has rows.
        adapterItems.add(tradingHint)
        if (trading.isNotEmpty()) {
            tradingCurrenciesFiltered.addAll(trading)
            adapterItems.add(tradingHeader)
            adapterItems.addAll(tradingCurrenciesFiltered)
        } else {
            if (filter.isNotBlank()) {
                adapterItems.add(tradingHeader)
                tradingEmptySearchElement.text = String.format(withdrawTradingNotFound, filter)
                adapterItems.add(tradingEmptySearchElement)
            }
        }
    }
}
