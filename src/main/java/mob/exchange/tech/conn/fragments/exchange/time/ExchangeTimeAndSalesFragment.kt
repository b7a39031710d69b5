/*
 * Shows a symbol's recent trades in a list. The list is filled at once from RXCache when the view
 * is created, and TradesDetailPresenter then keeps it current through the TradesDetail callbacks.
 * The presenter is bound only between onResume and onPause, so live updates reach the list only
 * while the fragment is resumed. setTrades replaces the whole list and updateTrades adds unseen
 * trades at the top. Header taps and scroll state go to the parent, and only when that parent is
 * an ExchangeFragment.
 */
package mob.exchange.tech.conn.fragments.exchange.time

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.DetailTradesRecyclerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.presenters.detail.TradesDetailPresenter
import mob.exchange.tech.conn.fragments.exchange.ExchangeFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.TradesResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.views.detail.TradesDetail

/**
 * Second page of the trading screen: the pair's latest trades. Its header toggles the page, and its
 * arrow points up while the order panel is shown and down while this page is.
 */
class ExchangeTimeAndSalesFragment : BaseFragmentNavigation(), TradesDetail {

    private val presenter = TradesDetailPresenter<TradesDetail>()
    private val tradesAdapter = DetailTradesRecyclerAdapter()
    /**
     * This is the symbol used when no "currency" argument is passed; presenter, adapter and cache
     * lookups all use it.
     */
    private var currency = "BTCUSDT"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_exchange_time_and_sales, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument replaces the default before anything reads currency, so presenter, adapter
        // and cache all see the same symbol.
        currency = arguments?.getString("currency") ?: currency
        presenter.symbol = currency
        tradesAdapter.setSymbol(currency)

        // The symbol may be missing from the cache; the header labels are set either way, only
        // without a cached unit.
        val symbolInfo = RXCache.getSymbol(currency)
        view.findViewById<TextView>(R.id.tv_time_and_sales_price).text =
            "${getString(R.string.price)}, ${Formatter.currency(symbolInfo?.quoteCurrency ?: "")}"
        view.findViewById<TextView>(R.id.tv_time_and_sales_amount).text =
            "${getString(R.string.amount)}, ${Formatter.currency(symbolInfo?.baseCurrency ?: "")}"

        // The cast is a safe cast, so with any other parent a tap does nothing.
        view.findViewById<View>(R.id.layout_time_and_sales_header).setOnClickListener {
            (parentFragment as? ExchangeFragment)?.openTimeAndSales()
        }
        view.findViewById<RecyclerView>(R.id.rv_time_and_sales).apply {
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = tradesAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Reports true while the list is dragging or settling and false once it is idle,
                // so the parent learns when scrolling stops.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    (parentFragment as? ExchangeFragment)?.timesAndSalesScroll(newState != RecyclerView.SCROLL_STATE_IDLE)
                }
            })
        }
        // Shows cached trades at once, before the presenter is bound in onResume; if the cache has
        // none, the list stays empty until then.
        RXCache.getTrades(currency)?.let { setTrades(it) }
    }

    override fun onResume() {
        super.onResume()
        // Binding here and unbinding in onPause pairs the two calls, so the presenter never calls
        // back into a paused fragment.
        presenter.bindView(this)
    }

    override fun onPause() {
        presenter.unbindView()
        super.onPause()
    }

    /**
     * Rotation is set to an absolute angle and not added, so calling this twice leaves the arrow
     * where it is.
     */
    fun rotateArrowUp() {
        view?.findViewById<ImageView>(R.id.iv_time_and_sales_arrow)?.animate()?.rotation(0f)
    }

    /**
     * Same absolute rotation: 180 degrees points the arrow down however many times this is called.
     */
    fun rotateArrowDown() {
        view?.findViewById<ImageView>(R.id.iv_time_and_sales_arrow)?.animate()?.rotation(180f)
    }

    override fun setTrades(trades: List<TradesResponse>) {
        tradesAdapter.data.clear()
        // Stores the trades in the reverse of the given order; for example, [t1, t2, t3] is shown
        // as t3, t2, t1.
        tradesAdapter.data.addAll(trades.reversed())
        tradesAdapter.notifyDataSetChanged()
    }

    /**
     * Merges a batch into the list already shown without clearing it.
     */
    override fun updateTrades(trades: List<TradesResponse>) {
        // contains relies on TradesResponse equality, so trades already present are skipped. Each
        // new trade goes to index 0, so a batch [a, b] ends up as b, a at the top.
        trades.forEach { if (!tradesAdapter.data.contains(it)) tradesAdapter.data.add(0, it) }
        tradesAdapter.notifyDataSetChanged()
    }

    /**
     * Errors and loading state from the presenter are ignored; the list only changes through
     * setTrades and updateTrades.
     */
    override fun showError(error: String) {}

    override fun showLoading() {}

    override fun hideLoading() {}
}
