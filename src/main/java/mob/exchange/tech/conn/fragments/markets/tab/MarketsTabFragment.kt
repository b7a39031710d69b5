/*
 * Shows the symbol list for one markets tab, which is chosen by the tab name stored in the
 * fragment arguments. The view model is shared with the parent fragment and supplies ticker and
 * favorites LiveData, which the two observers pass to the adapter. When a ticker update follows a
 * sort change, the progress bar replaces the list, and a delayed runnable later scrolls to the top
 * and shows the list again. Pausing or destroying the view cancels any pending run, and symbol and
 * favorite clicks go to the parent fragment or the view model.
 */
package mob.exchange.tech.conn.fragments.markets.tab

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.markets.MarketSymbolsAdapter
import mob.exchange.tech.conn.adapters.markets.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.fragments.markets.MarketsViewModel
import mob.exchange.tech.conn.fragments.markets.SymbolClickListener
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.listeners.VisibilityListener

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class MarketsTabFragment : Fragment(R.layout.fragment_markets_tab), VisibilityListener,
                           MarketSymbolsClickListener {

    companion object {
        private const val MARKETS_TAB_NAME_KEY = "marketsTabName"
        /**
         * Delay in milliseconds between a sort-change update and the scroll to the top, restarted
         * by each new sort-change update.
         */
        private const val CHANGE_SORT_DELAY = 500L

        /**
         * Only visibleName goes into the arguments, so baseCurrencies never reaches the fragment.
         */
        fun getInstance(marketsTab: Tab): MarketsTabFragment {
            val marketsTabFragment = MarketsTabFragment()
            val args = Bundle()
            args.putString(MARKETS_TAB_NAME_KEY, marketsTab.visibleName)
            marketsTabFragment.arguments = args
            return marketsTabFragment
        }
    }

    private val marketAdapter: MarketSymbolsAdapter by lazy {
        MarketSymbolsAdapter(this)
    }

    private val tabName: String by lazy {
        val tabName = arguments?.getString(MARKETS_TAB_NAME_KEY)
        // Without arguments the name falls back to "BTC", which then keys both getTickers and
        // tabSortIsChanged.
        tabName ?: "BTC"
    }

    // Shows the progress bar while a sort change settles, then scrolls the list back to the top
    inner class ChangeSortRunnable : Runnable {
        /**
         * Posting to the main looper keeps run() touching views on the UI thread.
         */
        private val changeSortHandler: Handler = Handler(Looper.getMainLooper())

        override fun run() {
            requireView().findViewById<RecyclerView>(R.id.rv_markets_tab)?.scrollToPosition(0)

            if (requireView().findViewById<ProgressBar>(R.id.pb_markets_tab)?.isVisible() == true) {
                requireView().findViewById<ProgressBar>(R.id.pb_markets_tab)?.gone()
                requireView().findViewById<RecyclerView>(R.id.rv_markets_tab)?.visible()
            }
        }

        fun applySortState(delay: Long) {
            requireView().findViewById<ProgressBar>(R.id.pb_markets_tab)?.visible()
            requireView().findViewById<RecyclerView>(R.id.rv_markets_tab)?.gone()

            // Removing before posting leaves at most one pending run, so several quick sort
            // changes fire once, 500 ms after the last one.
            changeSortHandler.removeCallbacks(this)
            changeSortHandler.postDelayed(this, delay)
        }

        fun cancelExecute() {
            if (requireView().findViewById<ProgressBar>(R.id.pb_markets_tab)?.isVisible() == true) {
                requireView().findViewById<ProgressBar>(R.id.pb_markets_tab)?.gone()
                requireView().findViewById<RecyclerView>(R.id.rv_markets_tab)?.visible()
            }
            changeSortHandler.removeCallbacks(this)
        }
    }

    /**
     * Scoped to the parent fragment, so sibling tabs share one instance. It is null without a
     * parent, and then no observers are registered and favorite clicks do nothing.
     */
    private val viewModel: MarketsViewModel? by lazy {
        parentFragment?.let { parent -> getSharedViewModel<MarketsViewModel>(from = { parent }) }
    }

    /**
     * Evaluated on each access, so clicks are dropped when the parent does not implement
     * SymbolClickListener.
     */
    private val parentMarket
        get() = parentFragment as? SymbolClickListener

    private val changeSortRunnable = ChangeSortRunnable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.rv_markets_tab).apply {
            adapter = marketAdapter
            setHasFixedSize(true)
            // With no animator, each setSymbols update appears immediately instead of animating
            // its rows.
            itemAnimator = null
            val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            val res: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.divider)
            res?.let { divider.setDrawable(it) }
            addItemDecoration(divider)
        }

        // Both observers are tied to the view lifecycle, so they stop before the view is destroyed
        // and requireView() inside them has a view.
        viewModel?.getTickers(tabName)?.observe(viewLifecycleOwner, marketsObserver)
        viewModel?.favorites?.observe(viewLifecycleOwner, favoritesObserver)
    }

    /**
     * Cancelling on pause keeps a delayed run from firing after the view is gone, where
     * requireView() would throw, and restores the list if the progress bar was showing. Pages
     * that were never resumed get no onPause, so the view's end cancels too.
     */
    override fun onPause() {
        super.onPause()
        changeSortRunnable.cancelExecute()
    }

    override fun onDestroyView() {
        changeSortRunnable.cancelExecute()
        super.onDestroyView()
    }

    /**
     * For example, after a sort change with 20 symbols, any progress bar is hidden, the adapter
     * gets the new list, and then the progress bar is shown again. After 500 ms the list scrolls
     * to position 0 and reappears.
     */
    private val marketsObserver = Observer<List<MarketSymbol>> {
        if (requireView().findViewById<ProgressBar>(R.id.pb_markets_tab).isVisible()) {
            requireView().findViewById<ProgressBar>(R.id.pb_markets_tab).gone()
            requireView().findViewById<RecyclerView>(R.id.rv_markets_tab).visible()
        }

        // The sort flag is read before the adapter update, and it only takes effect further down
        // for a non-empty list.
        val isSortWasChanged = viewModel?.tabSortIsChanged(tabName) ?: false

        // The placeholder is only for an empty favorites tab; other tabs with no symbols just show
        // an empty list.
        if (it.isEmpty() && tabName == MarketsTabs.FAVORITE_TAB) {
            requireView().findViewById<ConstraintLayout>(R.id.container_no_favorites)?.visible()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.container_no_favorites)?.gone()
        }

        marketAdapter.setSymbols(it)

        if (isSortWasChanged && it.isNotEmpty()) {
            changeSortRunnable.applySortState(CHANGE_SORT_DELAY)
        }
    }

    private val favoritesObserver = Observer<List<Pair<String, Boolean>>?> {
        // A null emission leaves the adapter's previous favorites in place.
        it?.let {
            marketAdapter.setFavorites(it)
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    override fun onSymbolClicked(symbol: MarketSymbol) {
        parentMarket?.onSymbolClicked(symbol)
    }

    override fun onFavoriteClicked(symbol: MarketSymbol) {
        // Only the symbol id is passed to the shared view model.
        viewModel?.onFavoriteClicked(symbol.id)
    }
}
