/*
 * Shows the user's trade history in a paged list and narrows it by side, by date and by the search
 * text typed in the parent fragment. getData fetches the first page (up to 1000 rows), replaces
 * data and resets serverRows. getMoreData, called by the scroll listener, appends later pages at
 * offset serverRows and skips rows whose clientOrderId is already in data. After each load the
 * name filter and then the parent ReportsFragment's FilterData narrow the adapter's list. All
 * requests go into compositeDisposable, which onResume recreates and onDestroyView disposes.
 */
package mob.exchange.tech.conn.fragments.reports

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_my_trades.*

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.MyTradesRecyclerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.OrderHistoryResponse
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.catch_
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.saveScrollState
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.CustomSearchView

class MyTradesFragment : BaseFragmentNavigation(), FragmentFilterable {

    /**
     * Scroll position saved by onPause; a full reload in getData resets it to 0.
     */
    var state = 0
    private var compositeDisposable = CompositeDisposable()
    private var filterData = FilterData()

    /**
     * Every row loaded so far. The adapter's list is a filtered subset of it, rebuilt from this
     * list after each load.
     */
    private val data = ArrayList<OrderHistoryResponse>()
    private lateinit var rvAdapter: MyTradesRecyclerAdapter

    /**
     * Both flags are read by the pagination listener: isLoading blocks a second request while one
     * is running, and isLastLoading stops paging once a page brings nothing new.
     */
    private var isLoading = false
    private var isLastLoading = false
    // Rows the server has sent, before the side filter, which is the offset of the next page.
    private var serverRows = 0

    /**
     * Only the date part comes from the timestamp, in the formatter's time zone; the time and Z
     * are literal text, so any moment of a day formats to that day's midnight string.
     */
    @SuppressLint("SimpleDateFormat")
    private val startDateFormat = SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'", Locale.getDefault())

    /**
     * Same as startDateFormat, but every moment of the day becomes the day's 23:59:59 string, so
     * the range covers the whole end day.
     */
    @SuppressLint("SimpleDateFormat")
    private val endDateFormat = SimpleDateFormat("yyyy-MM-dd'T23:59:59.000Z'", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with data and filterData, across configuration changes instead of
        // recreating it.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_trades, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()
        initSwipeToRefresh()
        // Any non-null newOrderCreated value triggers a full reload. Observing with the view's
        // lifecycle owner ties the subscription to the view, so it ends when the view is destroyed.
        RXCache.newOrderCreated.observe(viewLifecycleOwner, Observer {
            it?.let {
                getData()
            }
        })
    }

    private fun initSwipeToRefresh() {
        swipe_to_refresh_trade.setColorSchemeResources(R.color.primary)
        swipe_to_refresh_trade.setProgressBackgroundColorSchemeResource(android.R.color.transparent)
        swipe_to_refresh_trade.setOnRefreshListener {
            swipe_to_refresh_trade.isRefreshing = true
            getData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets paging and drops loaded rows so that paging starts fresh. A new
        // CompositeDisposable is needed because a disposed one, as left by onDestroyView, disposes
        // anything added to it at once.
        isLastLoading = false
        isLoading = false
        data.clear()
        compositeDisposable = CompositeDisposable()
    }

    override fun onPause() {
        super.onPause()
        (Bundle()).apply {
            state = rv_trades.saveScrollState()
            putInt("SCROLL_STATE", state)
            onSaveInstanceState(this)
        }
    }

    override fun updateData() {
        getData()
    }

    override fun applyDelayedFilter() {
        // The name filter runs first and the FilterData filter then works on its result, so the
        // two narrow the list together.
        applyFilterByName()
        applyFilter(filterData)
    }

    override fun refreshFromParent() {
        getData()
    }

    private fun initRecycler() {
        rvAdapter = MyTradesRecyclerAdapter().apply {
            setOnItemClick {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersTradeItemClicked)

                openDetailTrade(it)
            }
        }

        rv_trades.apply {
            val recyclerLayoutManager = LinearLayoutManager(context)
            layoutManager = recyclerLayoutManager
            setHasFixedSize(true)
            adapter = rvAdapter

            // The listener calls loadMoreItems near the end of the list, but only while both
            // isLoading() and isLastEntities() return false.
            addOnScrollListener(object :
                PaginationScrollListener(recyclerLayoutManager) {
                override fun isLastEntities(): Boolean {
                    return isLastLoading
                }

                override fun isLoading(): Boolean {
                    return isLoading
                }

                override fun loadMoreItems() {
                    getMoreData()
                }
            })
        }
    }

    /**
     * Loads the next page from the server, using serverRows as the offset so each call continues
     * after the rows already sent. A page that adds nothing new sets isLastLoading, which stops
     * the scroll listener from asking again.
     */
    private fun getMoreData() {
        isLoading = true

        val startDate = filterData.startDate
        val endDate = filterData.endDate

        // A zero startDate or endDate is sent as null, which leaves that end of the range open.
        compositeDisposable.add(
            App.api
                .getMoreTrades(
                    1000, serverRows,
                    if (startDate == 0L) null else startDateFormat.format(startDate),
                    if (endDate == 0L) null else endDateFormat.format(endDate)
                )
                .subscribeOn(Schedulers.io())
                .map {
                    // Counted before removing duplicates so the offset follows the server's row
                    // positions: two full pages of 1000 move the offset from 1000 to 2000, even if
                    // some rows were already shown.
                    serverRows += it.size
                    val result = ArrayList<OrderHistoryResponse>()
                    // Drops rows whose clientOrderId already appears in data; each new row is
                    // compared against every loaded row.
                    it.forEach { elIt ->
                        var isContained = false
                        data.forEach { elData ->
                            if (elIt.clientOrderId == elData.clientOrderId) {
                                isContained = true
                            }
                        }
                        if (!isContained) {
                            result.add(
                                elIt
                            )
                        }
                    }
                    result
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    RXCache.accessDeniedOrders = false

                    // A page that was empty, or held only duplicates, ends paging.
                    if (it.isEmpty()) {
                        isLastLoading = true
                    } else {
                        data.addAll(it)
                        // The adapter gets every loaded row, and the two filters below then narrow
                        // it again.
                        rvAdapter.setData(data)
                        applyFilterByName()
                        applyFilter()
                    }

                    isLoading = false
                }, {
                    // isLastLoading stays false on error, so a later scroll tries the same offset
                    // again.
                    RXCache.accessDeniedOrders = true

                    isLoading = false
                })
        )
    }

    private fun openDetailTrade(item: OrderHistoryResponse) {
        val tradeDetailsFragment = TradeDetailFragment()
        val bundle = Bundle()
        bundle.putSerializable("item", item)
        tradeDetailsFragment.arguments = bundle
        Navigation.goForward(tradeDetailsFragment)
    }

    private fun getData() {
        // The spinner is shown only when the list is empty; a swipe refresh shows its own
        // indicator.
        if (rvAdapter.getData().isEmpty()) {
            pb_trades?.visibility = View.VISIBLE
        }
        isLoading = true

        val startDate = filterData.startDate
        val endDate = filterData.endDate

        compositeDisposable.add(
            App.api.getTradesHistory(
                1000,
                if (startDate == 0L) null else startDateFormat.format(startDate),
                if (endDate == 0L) null else endDateFormat.format(endDate)
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Set from the raw count before the side filter, so the next page starts after
                    // every row the server sent, including the ones filtered out.
                    serverRows = it.size
                    // Side 1 keeps buys, 2 keeps sells, and any other value keeps all rows. The
                    // match is a case-insensitive contains on the row's side.
                    val filterKey = when (filterData.side) {
                        1 -> "buy"
                        2 -> "sell"
                        else -> ""
                    }
                    if (filterKey.isEmpty()) {
                        return@map it
                    }

                    val filteredData = ArrayList<OrderHistoryResponse>()
                    it.forEach { element ->
                        if (element.side.contains(filterKey, true)) {
                            filteredData.add(element)
                        }
                    }

                    return@map filteredData
                }
                .subscribe({
                    RXCache.accessDeniedOrders = false

                    data.clear()
                    data.addAll(it)
                    state = 0

                    pb_trades?.visibility = View.GONE
                    swipe_to_refresh_trade?.isRefreshing = false

                    // On an empty result, the adapter's own list is cleared in place without
                    // calling setData. The recycler is hidden.
                    if (it.isEmpty()) {
                        tv_trades_info?.text = getString(R.string.no_trades)
                        tv_trades_info?.visible()
                        // The adapter's list is cleared in place, so getData() must return the
                        // adapter's own list for this to take effect.
                        rvAdapter.getData().clear()
                        rvAdapter.notifyDataSetChanged()
                        rv_trades?.gone()
                    } else {
                        rv_trades?.visible()
                        tv_trades_info?.gone()

                        rvAdapter.getData().clear()
                        rvAdapter.setData(data)

                        applyFilterByName()
                        applyFilter()
                    }

                    isLoading = false
                }, {
                    RXCache.accessDeniedOrders = true

                    pb_trades?.visibility = View.GONE
                    swipe_to_refresh_trade?.isRefreshing = false
                    tv_trades_info?.text = getString(R.string.cannot_upload)
                    tv_trades_info?.visibility = View.VISIBLE

                    isLoading = false
                })
        )
    }

    override fun filterName(text: String) {
        // A text that matches the separator pattern is split into parts. If the split gives fewer
        // than two parts, text[1] in filterAdapterData throws, and the catch falls back to
        // matching the whole text.
        if (Formatter.splitPattern.containsMatchIn(text)) {

            try {
                val splitStrings = Formatter.splitPattern.split(text, 0)
                filterAdapterData(splitStrings)
            } catch (ex: Exception) {
                catch_(ex)

                filterAdapterData(text)
            }
        } else {
            filterAdapterData(text)
        }
    }

    /**
     * Keeps rows whose formatted symbol contains both the first and the second part, ignoring case
     * and order. Any parts after the second are ignored.
     */
    fun filterAdapterData(text: List<String>) {
        val filteredData = ArrayList<OrderHistoryResponse>()
        rvAdapter.getData().forEach {
            val symbol = Formatter.currency(it.symbol)
            if (symbol.contains(text[0], true) && symbol.contains(text[1], true)) {
                filteredData.add(it)
            }
        }
        rvAdapter.setData(filteredData)
    }

    /**
     * A row matches if the text appears in its formatted symbol or in its fee currency and base
     * currency joined together. An unknown symbol gives empty strings here.
     */
    fun filterAdapterData(text: String) {
        val filteredData = ArrayList<OrderHistoryResponse>()
        rvAdapter.getData().forEach { orderHistoryResponse ->
            val currency = Formatter.currency(orderHistoryResponse.symbol)
            val symbol = RXCache.getSymbol(orderHistoryResponse.symbol)
            val feeCurrency = (Formatter.currency(symbol?.feeCurrency ?: "" ) + (Formatter.currency(symbol?.baseCurrency ?: "")))
            if (currency.contains(text, true) || feeCurrency.contains(text, true)) {
                filteredData.add(orderHistoryResponse)
            }
        }
        rvAdapter.setData(filteredData)
    }

    private fun applyFilterByName() {
        // A missing parent, parent view or search view throws here. ErrorWrapper reports it and
        // the list is left without a name filter.
        try {
            filterName(
                (parentFragment ?: throw NullPointerException())
                    .view
                    ?.findViewById<CustomSearchView>(R.id.csv_reports_search)
                    ?.text!!
            )
        } catch (ex: Exception) {
            ErrorWrapper.onError(ex)
        }
    }

    private fun applyFilter() {
        // The cast also throws when the parent is not a ReportsFragment; that error is reported
        // the same way.
        try {
            applyFilter(((parentFragment
                ?: throw NullPointerException()) as ReportsFragment)
                .filterData
            )
        } catch (ex: Exception) {
            ErrorWrapper.onError(ex)
        }
    }

    override fun applyFilter(filterData: FilterData) {
        // Storing this filter also sets the date range sent by later getData and getMoreData
        // requests.
        this.filterData = filterData

        rv_trades.visibility = View.GONE
        tv_trades_info.visibility = View.GONE
        pb_trades.visibility = View.VISIBLE

        // Works on the adapter's current list, which earlier filters have already narrowed, not on
        // the full data.
        val newData = filterData(rvAdapter.getData())

        if (newData.isEmpty()) {
            // When nothing matches, the adapter keeps its old rows. Only the info text is shown,
            // with the list left hidden.
            pb_trades.visibility = View.GONE
            tv_trades_info.visibility = View.VISIBLE
        } else {
            pb_trades.visibility = View.GONE
            rv_trades.visibility = View.VISIBLE

            rvAdapter.setData(newData)
            rvAdapter.notifyDataSetChanged()
        }
    }

    override fun clearFilters() {
        rv_trades.visibility = View.GONE
        tv_trades_info.visibility = View.GONE
        pb_trades.visibility = View.VISIBLE

        // After the reset, the list is fetched again from the server instead of being filtered
        // locally.
        filterData.reset()
        getData()
    }

    override fun refreshData() {
        pb_trades.visibility = View.VISIBLE
        rv_trades.visibility = View.GONE
        getData()
    }

    override fun onDestroyView() {
        // Disposing cancels requests still running, so their callbacks cannot reach views that no
        // longer exist.
        compositeDisposable.dispose()
        super.onDestroyView()
    }

    private fun filterData(data: List<OrderHistoryResponse>): List<OrderHistoryResponse> {
        // With a date filter set, each bound is formatted to its day's start or end string and
        // parsed back with dateFormatSrc. Without one, both bounds are the current time and are
        // not used.
        val tempStartDate =
            if (filterData.date != 0) {
                Formatter.dateFormatSrc.parse(startDateFormat.format(filterData.startDate))
            } else {
                Date()
            }

        val tempEndDate =
            if (filterData.date != 0) {
                Formatter.dateFormatSrc.parse(endDateFormat.format(filterData.endDate))
            } else {
                Date()
            }

        val side = when (filterData.side) {
            1 -> "buy"
            2 -> "sell"
            else -> ""
        }

        val newData = ArrayList<OrderHistoryResponse>()
            .apply {
                data.forEach {
                    if (filterData.date != 0) {
                        try {
                            val date =
                                Formatter.dateFormatSrc.parse(it.timestamp)

                            // Both comparisons are strict, so a row exactly on a bound is dropped.
                            // A row whose timestamp fails to parse is also dropped.
                            if ((date > tempStartDate) and (date < tempEndDate)) {
                                add(it)
                            }
                        } catch (ex: Exception) {
                            //ignore
                        }
                    } else {
                        add(it)
                    }
                }
            }

        // The second pass keeps every row when side is empty, and otherwise only rows whose side
        // contains the key.
        return ArrayList<OrderHistoryResponse>().apply {
            newData.forEach {
                if (side.isEmpty().or(it.side.contains(side, true))) {
                    add(it)
                }
            }
        }
    }
}
