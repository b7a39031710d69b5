/*
 * Shows one HomeTab's list of market symbols, backed by a Koin view model picked by qualifier:
 * FAVORITE for FAVS, BASE for all other tabs. The tab travels through fragment arguments as the
 * enum name and is handed to the view model before tracking starts. Symbol and favorite LiveData
 * feed a MarketSymbolsAdapter, and the first suitable list swaps the progress bar for the
 * RecyclerView. Tracking starts on view creation and resume, stops on pause, and follows
 * navigation visibility callbacks; item clicks either open symbol details or toggle a favorite
 * through the view model.
 */
package mob.exchange.tech.conn.fragments.home.view.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.markets.MarketSymbolsAdapter
import mob.exchange.tech.conn.adapters.markets.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.di.HomeTabViewModelTag
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.fragments.home.viewmodel.HomeTabBaseViewModel
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.utils.navigation.listeners.VisibilityListener
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

class HomeTabFragment : Fragment(), VisibilityListener, MarketSymbolsClickListener {

    companion object {
        private const val HOME_TAB_KEY: String = "homeTabKey"

        fun getInstance(homeTab: HomeTab): HomeTabFragment {
            val fragment = HomeTabFragment()
            val bundle = Bundle()
            bundle.putString(HOME_TAB_KEY, homeTab.name)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var homeTab: HomeTab
    private lateinit var tabViewModel: HomeTabBaseViewModel
    private lateinit var symbolsAdapter: MarketSymbolsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments fall back to VOL_24H; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        val tab = arguments?.getString(HOME_TAB_KEY) ?: HomeTab.VOL_24H.name
        homeTab = HomeTab.valueOf(tab)

        tabViewModel = if (homeTab == HomeTab.FAVS) {
            getViewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.FAVORITE.name))
        } else {
            getViewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.BASE.name))
        }

        // Must be set before startSymbolTracking below, which runs against this tab.
        tabViewModel.tab = homeTab
        // Only the pair's first value is used, and a null first value is ignored. These observers
        // run before symbolsAdapter is assigned; that works because LiveData delivers nothing
        // until the view lifecycle is started, which happens after onViewCreated returns.
        tabViewModel.symbols.observe(viewLifecycleOwner) { pair ->
            pair.first?.let { symbols ->
                symbolsAdapter.setSymbols(symbols)
                // Favorites tab shows the list even when empty; other tabs wait for data
                if (requireView().findViewById<RecyclerView>(R.id.rv_home_tab).visibility == View.GONE
                    && (homeTab == HomeTab.FAVS
                        || (homeTab != HomeTab.FAVS && symbols.isNotEmpty()))) {
                    // The GONE check makes this swap happen once. Example: on GAINERS an empty
                    // first list keeps the spinner, and a later list of 5 symbols shows the
                    // RecyclerView; on FAVS even an empty list shows it.
                    requireView().findViewById<RecyclerView>(R.id.rv_home_tab)
                        .visible()
                    requireView().findViewById<ProgressBar>(R.id.pb_home_tab).gone()
                }

                // On FAVS only, an empty list shows the find-pair prompt in place of rows.
                if (homeTab == HomeTab.FAVS) {
                    if (symbols.isEmpty()) {
                        requireView().findViewById<View>(R.id.layout_find_pair).visible()
                    } else {
                        requireView().findViewById<View>(R.id.layout_find_pair).gone()
                    }
                }
            }
        }
        tabViewModel.favorites.observe(viewLifecycleOwner) { favs ->
            favs?.let {
                // Null entries are dropped before the adapter gets the favorites.
                symbolsAdapter.setFavorites(it.filterNotNull())
            }
        }

        symbolsAdapter = MarketSymbolsAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.rv_home_tab).apply {
            adapter = symbolsAdapter
            setHasFixedSize(true)
            val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            ContextCompat.getDrawable(requireContext(), R.drawable.divider)?.let { dividerItemDecoration.setDrawable(it) }
            addItemDecoration(dividerItemDecoration)
            itemAnimator = null
        }

        requireView().findViewById<View>(R.id.layout_find_pair).apply {
            findViewById<LinearLayout>(R.id.btn_to_markets).setOnClickListener {
                // The prompt's button switches the app to the markets flow instead of opening a
                // screen inside this one.
                Navigation.setActiveFlow(FlowTag.MARKETS)
            }
        }

        tabViewModel.startSymbolTracking()
    }

    override fun onResume() {
        super.onResume()
        // On first display this follows the call in onViewCreated, so tracking is started twice in
        // a row.
        tabViewModel.startSymbolTracking()
    }

    override fun onPause() {
        super.onPause()
        tabViewModel.stopSymbolTracking()
    }

    override fun onSymbolClicked(symbol: MarketSymbol) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMainItemClicked, symbol.id)
        // The cast throws ClassCastException unless SymbolDetailFragment is a NavigationFragment.
        // The symbol id and this class's simple name go in as arguments.
        Navigation.replaceMyself(SymbolDetailFragment().apply {
            arguments = Bundle().apply {
                putString(TAG.SYMBOL.tag, symbol.id)
                putString(TAG.PARENT.tag, HomeTabFragment::class.java.simpleName)
            }
        } as NavigationFragment)
    }

    override fun onFavoriteClicked(symbol: MarketSymbol) {
        tabViewModel.onFavoriteClicked(symbol.id)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Tracking runs only when navigation reports visible and the fragment itself is visible;
        // any other combination stops it.
        if (visible && isVisible) {
            tabViewModel.startSymbolTracking()
        } else {
            tabViewModel.stopSymbolTracking()
        }
    }
}
