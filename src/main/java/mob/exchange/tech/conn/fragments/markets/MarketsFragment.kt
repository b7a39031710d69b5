/*
 * Shows the markets screen: a search field, a sort bar and a pager of currency tabs, and it
 * receives symbol clicks through SymbolClickListener. Launch options arrive as fragment arguments
 * written by getInstance and are read lazily on first use. onViewCreated wires the views in a
 * fixed order. It sets up search, then picks a starting tab and search text from a cached symbol,
 * then restores the sort from the ViewModel, then builds the pager and its tab strip, and ends
 * with a first market refresh. Search text, sort changes and visibility all flow into
 * MarketsViewModel, which is refreshed through updateMarkets after each change, while symbol
 * clicks are handed to MarketsRouter.
 */
package mob.exchange.tech.conn.fragments.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.markets.sort.Sort
import mob.exchange.tech.conn.fragments.markets.sort.SortDirection
import mob.exchange.tech.conn.fragments.markets.sort.SortEntity
import mob.exchange.tech.conn.fragments.markets.sort.SortView
import mob.exchange.tech.conn.fragments.markets.tab.MarketsTabAdapter
import mob.exchange.tech.conn.fragments.markets.tab.MarketsTabs
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.search.SearchEditText

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MarketsFragment : BaseFragmentNavigation(), SortView.MarketsSortListener, SymbolClickListener {

    /**
     * The ViewModel's store owner is this fragment itself, not the activity, so its filter, sort
     * and visibility state last as long as this fragment does.
     */
    private val viewModel by sharedViewModel<MarketsViewModel>(from = { this })
    private val marketTabs by inject<MarketsTabs>()
    /**
     * Created in onViewCreated; PageChangeListener reads it for page titles, so it must be
     * assigned before that listener is registered.
     */
    private lateinit var tabAdapter: MarketsTabAdapter
    private val marketsRouter = MarketsRouter()

    /**
     * These defaults apply only when there is no arguments bundle, because getInstance always
     * writes every key. Note that the search icon defaults to true here but to false in
     * getInstance.
     */
    private val keyboardIsVisible by lazy { arguments?.getBoolean(KEYBOARD_EXTRA) ?: false }
    private val searchIconIsVisible by lazy { arguments?.getBoolean(SEARCH_ICON_EXTRA) ?: true }
    private val initSearchText by lazy { arguments?.getString(SEARCH_TEXT_EXTRA) ?: "" }
    /**
     * valueOf throws if the stored name matches no TargetScreen constant; a missing argument falls
     * back to SymbolDetail.
     */
    private val goTo by lazy {
        arguments?.getString(TARGET_SCREEN_EXTRA)?.let { MarketsRouter.TargetScreen.valueOf(it) }
            ?: MarketsRouter.TargetScreen.SymbolDetail
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_markets, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The bottom navigation bar follows the same flag as the search icon.
        setBottomNavigationVisibility(searchIconIsVisible)

        //<Search>
        requireView().findViewById<SearchEditText>(R.id.view_search).searchIconIsAvailable = searchIconIsVisible
        requireView().findViewById<SearchEditText>(R.id.view_search).doOnExit = { Navigation.goBack() }
        if (keyboardIsVisible) requireView().findViewById<SearchEditText>(R.id.view_search).showKeyboard()
        //</Search>

        //<Tabs>
        val baseCurrencies = marketTabs.tabs.map { it.baseCurrencies }
        // The initial search text is looked up as a symbol id in the cache; symbol may be null
        // when nothing is cached.
        val symbol = RXCache.getSymbol(initSearchText)
        // If no tab matches, the pager opens on position 1 with an empty search text. Every match
        // overwrites both values, so the last matching tab in iteration order wins. Example: for a
        // cached symbol with quote BTC and base ETH, if the tab at position 2 lists BTC, the pager
        // opens there and the search field is filled with ETH.
        var tab = 1
        var currency = ""
        // Select the tab whose base currency matches the cached symbol's quote currency
        baseCurrencies.indices.forEach { tabPosition ->
            baseCurrencies[tabPosition].indices.forEach { currencyPosition ->
                val baseCurrency = Formatter.replaceUsdt(baseCurrencies[tabPosition][currencyPosition])
                val quoteCurrency = Formatter.replaceUsdt(symbol?.quoteCurrency ?: "")
                val baseCurrency2 = Formatter.replaceUsdt(symbol?.baseCurrency ?: "")
                if (baseCurrency == quoteCurrency) {
                    tab = tabPosition
                    currency = baseCurrency2
                }
            }
        }

        // The listener is attached before setText below, so if setText reports the change, the
        // preselected currency also reaches viewModel.filter.
        requireView().findViewById<SearchEditText>(R.id.view_search).onTextChangedListener = { text ->
            viewModel.filter = text
            viewModel.updateMarkets()
        }
        requireView().findViewById<SearchEditText>(R.id.view_search).setText(currency)
        //</Tabs>

        //<Sort>
        val sortEntity = viewModel.sort.entity
        val sortDirection = viewModel.sort.direction
        // The sort stored in the ViewModel is pushed back into the SortView, so a recreated view
        // shows the sort chosen earlier.
        requireView().findViewById<SortView>(R.id.view_sort).subscribeToSortChanged(this)
        requireView().findViewById<SortView>(R.id.view_sort).setSort(sortEntity, sortDirection)
        //</Sort>

        //<Pager>
        tabAdapter = MarketsTabAdapter(childFragmentManager, marketTabs)
        requireView().findViewById<ViewPager>(R.id.vp_markets).adapter = tabAdapter
        // currentItem is set before the page change listener is added, so opening on the
        // preselected tab sends no MarketsMainTab event; only later page changes do.
        requireView().findViewById<ViewPager>(R.id.vp_markets).currentItem = tab
        requireView().findViewById<ViewPager>(R.id.vp_markets).addOnPageChangeListener(PageChangeListener())
        // setupWithViewPager builds the tabs from the adapter, so it has to run after the adapter
        // is set.
        requireView().findViewById<TabLayout>(R.id.tl_markets).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vp_markets))
        //</Pager>

        //<Favorite>
        val view = LayoutInflater.from(context).inflate(R.layout.layout_markets_favorite_tab, null)
        // This must run after setupWithViewPager, which recreates the tabs and would drop a custom
        // view set earlier. Only position 0 gets the favorites layout.
        requireView().findViewById<TabLayout>(R.id.tl_markets).getTabAt(0)?.customView = view
        //</Favorite>

        viewModel.updateMarkets()
    }

    /**
     * Called by SortView after subscribeToSortChanged. It logs the choice, stores it in the
     * ViewModel, then refreshes so the list follows the new order.
     */
    override fun sortIsChanged(sortEntity: SortEntity, sortDirection: SortDirection) {
        AnalyticsManager.sendEvent(Event.MarketsMainFilterClicked, sortEntity, sortDirection)
        viewModel.sort = Sort(sortEntity, sortDirection)
        viewModel.updateMarkets()
    }

    /**
     * Stores visibility in the ViewModel and hides the keyboard of et_search when the screen is
     * hidden; the lookups are null-safe because view can be null at this point.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        viewModel.viewIsVisible = visible
        if (!visible) view?.findViewById<EditText>(R.id.et_search)?.hideKeyboard()
    }

    /**
     * Routes to the screen chosen at creation, passing the clicked symbol as the single list
     * element that MarketsRouter reads.
     */
    override fun onSymbolClicked(symbol: MarketSymbol) {
        AnalyticsManager.sendEvent(Event.MarketsMainItemClicked, symbol.id)
        marketsRouter.goTo(goTo, arrayListOf(symbol))
    }

    /**
     * Only page selection does anything: it logs the selected tab's title, while scroll callbacks
     * are ignored.
     */
    inner class PageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageSelected(position: Int) {
            AnalyticsManager.sendEvent(Event.MarketsMainTab, tabAdapter.getPageTitle(position))
        }
    }

    companion object {
        private const val KEYBOARD_EXTRA = "keyboardIsVisible"
        private const val SEARCH_ICON_EXTRA = "searchIconIsVisible"
        private const val SEARCH_TEXT_EXTRA = "searchText"
        private const val TARGET_SCREEN_EXTRA = "targetScreen"

        /**
         * The target screen is stored by enum name and parsed back with valueOf in goTo.
         */
        fun getInstance(keyboardIsVisible: Boolean = false, searchIconIsVisible: Boolean = false, goTo: MarketsRouter.TargetScreen = MarketsRouter.TargetScreen.SymbolDetail, searchText: String = "") = MarketsFragment().apply {
            arguments = Bundle().apply {

                //<Search>
                putBoolean(KEYBOARD_EXTRA, keyboardIsVisible)
                putBoolean(SEARCH_ICON_EXTRA, searchIconIsVisible)
                putString(SEARCH_TEXT_EXTRA, searchText)
                //</Search>

                putString(TARGET_SCREEN_EXTRA, goTo.name)
            }
        }
    }
}
