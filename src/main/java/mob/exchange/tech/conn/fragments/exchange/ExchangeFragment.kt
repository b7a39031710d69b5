/*
 * Shows the trading screen for one symbol. onCreate reads the symbol and buy/sell side from the
 * arguments, and onViewCreated then wires the back, search and favorite buttons. It also fills the
 * title from the cached symbol, or from a stream when the cache has none, and builds a two-page
 * vertical pager. The pager's children get currency and side through their arguments, and later
 * calls reach them by scanning childFragmentManager. The symbol stream subscription is held in
 * compositeDisposable until onDestroyView clears it.
 */
package mob.exchange.tech.conn.fragments.exchange

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import fr.castorflex.android.verticalviewpager.VerticalViewPager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.fragments.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.fragments.exchange.time.ExchangeTimeAndSalesFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.fragments.markets.MarketsRouter
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.catch_
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment

class ExchangeFragment : BaseFragmentNavigation() {

    private var currency: String = "BTCUSDT"
    /**
     * Looked up for the default "BTCUSDT" first, then looked up again in onCreate when arguments
     * exist; a null here makes onViewCreated call getSymbolInfo.
     */
    private var symbol: SymbolResponse? = RXCache.getSymbol(currency)
    private var compositeDisposable = CompositeDisposable()

    private var side: ExchangeMainFragment.Side = ExchangeMainFragment.Side.BUY

    /**
     * Created on first use and then reused, so repeated load errors show through one Toast
     * instance.
     */
    private val errorToast: Toast by lazy {
        Toast.makeText(context, "", Toast.LENGTH_LONG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            currency = it.getString("symbol", "BTCUSDT")
            symbol = RXCache.getSymbol(currency)
            // Any value that does not equal Side.BUY.side maps to SELL.
            side = if (it.getString("side", "buy") == ExchangeMainFragment.Side.BUY.side) ExchangeMainFragment.Side.BUY else ExchangeMainFragment.Side.SELL
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Subscribes each time the fragment becomes visible; hiding it unsubscribes nothing here.
        if (visible) {
            ApplicationSubscriptionManager.subscribeOrderbook(currency)
            ApplicationSubscriptionManager.subscribeTrades(currency)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_exchange, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setBottomNavigationVisibility(true)
        // Uses a safe call on this lookup, unlike the search and favorite buttons, which are
        // dereferenced directly.
        requireView().findViewById<TextView>(R.id.btn_back_exchange)?.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeBackToChartClicked)
            val fragment = SymbolDetailFragment()
            val bundle = Bundle()

            bundle.putString("symbol", currency)
            bundle.putString("parent", ExchangeFragment::class.java.simpleName)
            fragment.arguments = bundle
            (activity?.currentFocus as? EditText)?.hideKeyboard()
            Navigation.goForward(fragment)
        }

        requireView().findViewById<TextView>(R.id.btn_search_exchange).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeSearchClicked)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SearchClickedAction, AnalyticsManager.Params.EXCHANGE.value)
            val fragment = MarketsFragment.getInstance(goTo = MarketsRouter.TargetScreen.Exchange, searchText = currency)
            // Search replaces this fragment, while the back button pushes the detail screen
            // forward on top of it.
            Navigation.replaceMyself(fragment)

        }

        // Null means the cache had no entry for currency, so the title waits for the stream in
        // getSymbolInfo.
        if (symbol == null) {
            getSymbolInfo()
        } else {
            // If baseCurrency or feeCurrency is null, the !! throws, catch_ receives it and the
            // title keeps its layout text.
            try {
                requireView().findViewById<TextView>(R.id.btn_search_exchange).text =
                    StringBuilder().append(Formatter.currency(symbol!!.baseCurrency!!)).append("/").append(Formatter.currency(symbol!!.feeCurrency!!)).toString()
            } catch (e: Exception) {
                catch_(e)
            }

        }

        initBtnFavorite()
        initViewPager()
    }

    override fun onNetworkChanged(connected: Boolean) {
        // Only reconnection is forwarded to children; a lost connection is not passed on.
        if (connected) {
            childFragmentManager.fragments.forEach {
                if (it is BaseFragmentNavigation) it.onNetworkChanged(connected)
            }
        }
    }

    private fun initBtnFavorite() {
        // A click toggles the setting and swaps the icon right away, and the observer below sets
        // the same icon again from Settings whenever the favorites change.
        requireView().findViewById<ImageButton>(R.id.btn_favorite_exchange).setOnClickListener {
            if (Settings.isFavorite(currency)) {
                Settings.removeFromFavorites(currency)
                requireView().findViewById<ImageButton>(R.id.btn_favorite_exchange).setImageResource(R.drawable.ic_add_to_favs)
            } else {
                Settings.addToFavorites(currency)
                requireView().findViewById<ImageButton>(R.id.btn_favorite_exchange).setImageResource(R.drawable.ic_added_to_favs)

            }
        }
        RXCache.getFavorites().observe(viewLifecycleOwner, Observer {
            if (Settings.isFavorite(currency)) requireView().findViewById<ImageButton>(R.id.btn_favorite_exchange).setImageResource(R.drawable.ic_added_to_favs)
            else requireView().findViewById<ImageButton>(R.id.btn_favorite_exchange).setImageResource(R.drawable.ic_add_to_favs)
        })
    }

    private fun initViewPager() {
        // Converts 40dp to pixels; at density 2.0 this gives 80, so pageMargin becomes -80.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
        requireView().findViewById<VerticalViewPager>(R.id.vp_exchange).adapter = ExchangePagerAdapter(childFragmentManager, currency = currency, side = side.side)
        // Negative margin lets the pages overlap by 40dp
        requireView().findViewById<VerticalViewPager>(R.id.vp_exchange).pageMargin = -px
        // Replaces any listener already set on the pager.
        requireView().findViewById<VerticalViewPager>(R.id.vp_exchange).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {}

            override fun onPageScrolled(position: Int, p1: Float, p2: Int) {}

            override fun onPageSelected(position: Int) {
                // Stays null until the time-and-sales page has been created, and then no arrow
                // rotates; if there are several matches, the last one is kept.
                var fragment: ExchangeTimeAndSalesFragment? = null
                childFragmentManager.fragments.forEach {
                    if (it is ExchangeTimeAndSalesFragment) {
                        fragment = it
                    }
                }
                // Page 0 is ExchangeMainFragment, so returning to it rotates the arrow up and any
                // other page rotates it down.
                if (position == 0) {
                    fragment?.rotateArrowUp()
                } else {
                    fragment?.rotateArrowDown()
                }
            }
        })
    }

    private fun getSymbolInfo() {
        // Each emission replaces symbol and the title, using the raw fields without Formatter; a
        // null base with fee "USDT" shows "/USDT".
        compositeDisposable.add(RXCache.getWssSymbol()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    symbol = response
                    requireView().findViewById<TextView>(R.id.btn_search_exchange).text =
                        StringBuilder().append(response?.baseCurrency ?: "").append("/").append(response?.feeCurrency ?: "").toString()
                }, { error ->
                    toastUploadError()
                    Log.d("ERROR_GET_SYMBOL", error.message ?: "")
                }
            )
        )
    }

    private fun toastUploadError() {
        errorToast.setText(getString(R.string.cannot_upload))
        errorToast.show()
    }


    /**
     * Clearing before super stops a late symbol response from reaching requireView once the view
     * is gone. A cleared CompositeDisposable still accepts later additions, so a recreated view
     * can start a new symbol load.
     */
    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    fun openTimeAndSales() {
        // Flips between page 0 and page 1 with a smooth scroll; any page other than 0 goes back to
        // 0.
        requireView().findViewById<VerticalViewPager>(R.id.vp_exchange).setCurrentItem(if (requireView().findViewById<VerticalViewPager>(R.id.vp_exchange).currentItem == 0) 1 else 0, true)
    }

    fun timesAndSalesScroll(isScrolling: Boolean) {
        // Forwards the flag to every ExchangeMainFragment currently attached as a child.
        childFragmentManager.fragments.forEach {
            if (it is ExchangeMainFragment) {
                it.timesAndSalesScroll(isScrolling)
            }

        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position is held by the
     * FragmentManager, so arguments are set once per created page.
     */
    class ExchangePagerAdapter(fm: FragmentManager, private val currency: String, private val side: String) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val fragment = when (position) {
                // Position 0 is the main page, and every other position builds time and sales.
                0 -> ExchangeMainFragment()
                else -> ExchangeTimeAndSalesFragment()
            }
            fragment.arguments = Bundle().apply {
                putString("currency", currency)
                putString("side", side)
            }
            return fragment
        }

        override fun getCount() = 2
    }
}
