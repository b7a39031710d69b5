/*
 * Shows the trades for one market symbol in a list, in the reverse of the order they arrive. The
 * symbol comes from the fragment arguments and is handed to the presenter and the adapter before
 * anything else uses it. When the view is created, the list fills from RXCache. The presenter is
 * bound only between onResume and onPause. setTrades replaces the whole list, updateTrades merges
 * new items in at the top, and a reconnect subscribes again.
 */
package mob.exchange.tech.conn.fragments.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.SimpleItemAnimator

import kotlinx.android.synthetic.main.fragment_detail_market_trades.*
import kotlinx.android.synthetic.main.fragment_detail_market_trades.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.DetailTradesRecyclerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.presenters.detail.TradesDetailPresenter
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.TradesResponse
import mob.exchange.tech.conn.utils.AnalyticTimeChecker
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.views.detail.TradesDetail

class DetailMarketTrades : BaseFragmentNavigation(), TradesDetail {

    /**
     * Started in onViewCreated and checked on every putTrades, so the analytics event measures the
     * time from view creation to a trade list.
     */
    private val analitycTimeChecker = AnalyticTimeChecker()
    private lateinit var tradesAdapter: DetailTradesRecyclerAdapter
    private var presenter = TradesDetailPresenter<TradesDetail>()

    lateinit var symbol: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_detail_market_trades, container, false)
        // A missing argument gives an empty symbol rather than a crash, and every later step uses
        // whatever is stored here.
        symbol = arguments?.getString(TAG.SYMBOL.tag) ?: ""

        presenter.symbol = symbol

        tradesAdapter = DetailTradesRecyclerAdapter()
        tradesAdapter.setSymbol(symbol)
        rootView.trades_detail_recycler.apply {
            setHasFixedSize(true)
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = tradesAdapter
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        }


        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        analitycTimeChecker.startTrackingTimeForAnalytics()


        // Symbol info may be null, in which case the price and amount headers get
        // Formatter.currency of an empty string.
        val symbolInfo = RXCache.getSymbol(symbol)

        active_order_time.text =
            getString(R.string.time)
        active_order_price.text =
            "${getString(R.string.price)}, ${Formatter.currency(symbolInfo?.quoteCurrency ?: "")}"
        active_order_amount.text =
            "${getString(R.string.amount)}, ${Formatter.currency(symbolInfo?.baseCurrency ?: "")}"

        val trades = RXCache.getTrades(symbol)
        // Fills the list from the cache at once, without waiting for the presenter.
        trades?.let { putTrades(it) }
    }

    override fun onNetworkChanged(connected: Boolean) {
        // Only a reconnect acts, and a disconnect leaves the subscription as it is.
        if (connected) {
            presenter.subscribeToTrades(symbol)
        }
    }

    override fun onResume() {
        super.onResume()
        // Binding here and unbinding in onPause keeps presenter calls to a resumed fragment.
        this.presenter.bindView(this)
    }

    override fun onPause() {
        super.onPause()
        this.presenter.unbindView()
    }

    override fun showLoading() {}
    override fun hideLoading() {}

    override fun showError(error: String) {}

    /**
     * Items already in the adapter, judged by TradesResponse equality, are skipped. For example,
     * data [C,B] and input [D,E,C] are walked as C,E,D, which gives [D,E,C,B].
     */
    override fun updateTrades(trades: List<TradesResponse>) {
        for (item in trades.reversed()) {
            if (!tradesAdapter.data.contains(item))
                tradesAdapter.data.add(0, item)
        }
        tradesAdapter.notifyDataSetChanged()
    }

    fun putTrades(trades: List<TradesResponse>) {
        // Trades arriving before the view exists are dropped, but the analytics check below still
        // runs.
        if (trades_detail_recycler != null) {
            tradesAdapter.setSymbol(symbol)
            with(tradesAdapter) {
                data.clear()
                data.addAll(trades)
                // The list is reversed, so input [A,B,C] shows as [C,B,A].
                data.reverse()
            }
            tradesAdapter.notifyDataSetChanged()
        }
        analitycTimeChecker.checkTimeAndSendEventToAnalytics(AnalyticsManager.Event.TimeLoadTimeAmpSales)

    }

    override fun setTrades(trades: List<TradesResponse>) {
        putTrades(trades)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Passes the visibility on to the presenter through its viewIsVisible flag.
        this.presenter.viewIsVisible = visible
    }
}
