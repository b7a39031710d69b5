/*
 * Shows the user's exchange orders in a swipe-refreshable list, either active orders or order
 * history, depending on the "orderType" argument. getData fetches orders over REST, sorts them
 * newest first and keeps the whole set in data. The rows are then narrowed by date, side and
 * currency-name filters before they reach the adapter, with the parent reports screen supplying
 * those filters. Live reports from RXCache.wssReports patch or remove matching rows in place. A
 * cancel goes through a confirmation dialog, then the API, then RXCache and the adapter.
 */
package mob.exchange.tech.conn.fragments.reports

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.OrdersRecyclerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.catch_
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.views.CustomSearchView

/**
 * RxJava subscriptions go into compositeDisposable, and the MainScope coroutine scope is handed to
 * the snackbar; onDestroy ends both.
 */
class MyOrdersFragment : BaseFragmentNavigation(), FragmentFilterable, CoroutineScope by MainScope() {

    private lateinit var rvAdapter: OrdersRecyclerAdapter
    /**
     * Last filter passed to applyFilter. restoreFilter reapplies it after a reload or a delayed
     * filter, so the list does not fall back to unfiltered rows.
     */
    private var storedFilter: FilterData? = null
    private var compositeDisposable = CompositeDisposable()

    /**
     * Full sorted response from the last successful load, before any filtering. clearFilters puts
     * it back into the adapter, and cancelOrderSuccess removes cancelled orders from it.
     */
    private var data = ArrayList<ActiveOrdersResponse>()


    /**
     * Either ORDER_TYPE_ACTIVE or ORDER_TYPE_FILLED, read in onCreate. It picks the endpoint in
     * getData and decides whether reportsUpdate removes filled orders.
     */
    private var orderType = 0
    private var filter = FilterData()

    companion object {
        const val ORDER_TYPE_ACTIVE = 0
        const val ORDER_TYPE_FILLED = 1
    }

    /**
     * Both patterns keep only the calendar day and append a fixed time, so a start day maps to its
     * first instant and an end day to its last whole second. filterData reparses the text with
     * Formatter.dateFormatSrc to get comparable Dates.
     */
    private val startDateFormat = SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'", Locale.getDefault())
    private val endDateFormat = SimpleDateFormat("yyyy-MM-dd'T23:59:59.000Z'", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument falls back to 0, the active-orders list.
            orderType = it.getInt("orderType", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_orders_history_rd, container, false)

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ApplicationSubscriptionManager.getReports()
        // initState shows the progress bar and hides the list and message until the first load
        // finishes. initAdapter has to run before anything touches the lateinit rvAdapter, which
        // both the report stream and getData do.
        initState()
        initAdapter()
        initRecycler()
        initSwipeToRefresh()
        // Any non-null value posted after an order is placed triggers a full reload rather than a
        // local insert.
        RXCache.newOrderCreated.observe(viewLifecycleOwner, Observer {
            it?.let {
                getData()
            }
        })

        // retry() resubscribes to the stream after an error, so an upstream failure does not end
        // live updates for this view.
        compositeDisposable.addAll(
            RXCache.wssReports
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .retry()
            .subscribe({
                reportsUpdate(it)
            }, {
                ErrorWrapper.onError(it)
            }))
    }

    override fun updateData() {
        getData()
    }

    /**
     * Reapplies the search text first, then the stored side/date filter on top of whatever the
     * name filter left.
     */
    override fun applyDelayedFilter() {
        applyFilterByName()
        restoreFilter()
    }

    private fun initSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_order).setColorSchemeResources(R.color.primary)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_order).setProgressBackgroundColorSchemeResource(android.R.color.transparent)

        // isRefreshing is reset in both branches of getData once the request completes.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_order).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_order).isRefreshing = true
            getData()
        }
    }

    override fun refreshFromParent() {
        super<FragmentFilterable>.refreshFromParent()
        getData()
        // Each call adds one more wssReports subscription to compositeDisposable, alongside the
        // one made in onViewCreated. doOnSubscribe asks for reports when this subscription starts.
        compositeDisposable.addAll(
            RXCache.wssReports
                .doOnSubscribe {
                    ApplicationSubscriptionManager.getReports()
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .retry()
                .subscribe({
                    reportsUpdate(it)
                }, {
                    ErrorWrapper.onError(it)
                }))

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reloads on every visibility change, whether the fragment becomes visible or hidden.
        getData()
    }

    /**
     * Merges pushed order reports into the adapter's list by clientOrderId. On the active tab, a
     * report with status "filled" removes its row and stops scanning for that report; otherwise
     * the matching row is replaced. For example, with rows A and B and a filled report for B, the
     * active tab keeps only A, while the history tab replaces B with the new report. Reports with
     * no matching row change nothing.
     */
    @Synchronized
    private fun reportsUpdate(reports: List<ActiveOrdersResponse>) {
        try {
            for (item in reports) {
                val data = rvAdapter.getData()
                for (i in 0 until data.size) {
                    if (item.clientOrderId == data[i]?.clientOrderId) {
                        if (item.status == "filled" && orderType == 0) {
                            rvAdapter.getData().removeAt(i)

                            if (rvAdapter.getData().isEmpty())
                                showEmptyTrades()

                            break
                        }
                        rvAdapter.getData()[i] = item
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions go to catch_, and the adapter is still notified below, so changes made
            // before the failure show.
            catch_(e)
        }
        rvAdapter.notifyDataSetChanged()
    }

    /**
     * Loads orders for the current tab and rebuilds the list. The response is sorted by createdAt
     * descending, stored in data, then filtered by date and side. On the history tab, orders whose
     * status is "new" (in any case) are also dropped.
     */
    private fun getData() {
        val observable = if (orderType == ORDER_TYPE_ACTIVE) {
            App.api.getActiveOrders()
        } else {
            App.api.getOrderHistory()
        }
        compositeDisposable.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RXCache.isAccessDeniedOrders = false
                data = ArrayList(it.sortedByDescending { Formatter.dateFormatSrc.parse(it.createdAt) })
                var list = filterData(data)
                if (orderType == ORDER_TYPE_FILLED) {
                    list = list.filter { it?.status.equals("new", true).not() }
                }

                // The response can arrive after the view is destroyed, so UI updates stop here;
                // data has already been replaced by then.
                if (view == null) return@subscribe
                requireView().findViewById<ProgressBar>(R.id.pb_orders)?.visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_order)?.isRefreshing = false
                // The empty check looks at the raw response, so a non-empty response whose
                // filtered list is empty still takes the branch below.
                if (it.isEmpty()) {
                    showEmptyTrades()
                } else {
                    requireView().findViewById<TextView>(R.id.tv_info_orders).gone()
                    // Order matters, because each step works on what the adapter holds at that
                    // point. The filtered list goes in first, then the search text narrows it,
                    // then the parent's filter, then storedFilter, then a currency preset from the
                    // parent.
                    rvAdapter.setData(list)
                    applyFilterByName()
                    applyFilter()
                    requireView().findViewById<RecyclerView>(R.id.rv_orders)?.visible()
                    restoreFilter()
                    setDefaultFilterIfExists()
                }
            }, {
                // A forbidden-key message sets RXCache.isAccessDeniedOrders; the next successful
                // load clears it.
                ErrorWrapper.parseAPIError(it) {
                    if (it == "Action is forbidden for this API key")
                        RXCache.isAccessDeniedOrders = true
                }
                if (view == null) return@subscribe
                requireView().findViewById<ProgressBar>(R.id.pb_orders)?.visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh_order)?.isRefreshing = false
                requireView().findViewById<TextView>(R.id.tv_info_orders)?.text = getString(R.string.cannot_upload)
                requireView().findViewById<TextView>(R.id.tv_info_orders)?.visibility = View.VISIBLE
            }))
    }

    /**
     * Clears the adapter's list as well as showing the message, so reportsUpdate has no rows left
     * to match.
     */
    private fun showEmptyTrades() {
        requireView().findViewById<TextView>(R.id.tv_info_orders)?.text = getString(R.string.no_orders)
        requireView().findViewById<TextView>(R.id.tv_info_orders)?.visible()
        rvAdapter.getData().clear()
        rvAdapter.notifyDataSetChanged()
    }

    /**
     * Narrows the list further to the currency the parent screen preselects, if it returns one.
     */
    private fun setDefaultFilterIfExists() {
        (parentFragment as? ReportsFragment)?.getCurrencyForFilter()?.let {
            filterName(it)
        }
    }
    private fun initAdapter() {
        // The adapter receives orderType and reports cancel taps with the order id. Each tap opens
        // a confirmation dialog before any request is sent.
        rvAdapter = OrdersRecyclerAdapter(orderType, requireContext()).apply {
            setOnCancelOrder {
                showCancelOrderDialog(it)
            }
        }
    }

    private fun initState() {
        requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rv_orders).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_info_orders).visibility = View.GONE
    }

    private fun initRecycler() {
        requireView().findViewById<RecyclerView>(R.id.rv_orders).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = rvAdapter
        }
    }

    private fun showCancelOrderDialog(orderId: String) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(requireContext().getString(R.string.cancel_order_question))
            .setPositiveButton("OK") { _, _ ->
                cancelOrder(orderId)
            }
            .setNegativeButton(requireContext().getString(R.string.dismiss)) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * On failure, an "Order not found" reply shows an already-cancelled alert, and any other error
     * goes to ErrorWrapper. In both cases the parent then reloads all its child lists.
     */
    private fun cancelOrder(orderId: String) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.OrderCanceled)
        compositeDisposable.add(App.api.cancelOrder(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                cancelOrderSuccess(it)
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulCancelOrder)
                // postValue publishes the cancelled id so other observers of RXCache.orderCanceled
                // can react.
                RXCache.orderCanceled.postValue(it.clientOrderId)
            }, { error ->
                ErrorWrapper.parseAPIError(error) { res ->
                    if (res == "Order not found") {
                        SharedActions.showKeyAlert(requireContext(), R.string.order_already_canceled, alignment = 4)
                    } else {
                        ErrorWrapper.onError(error)
                    }

                }
                (parentFragment as ReportsFragment).refreshChildren()
            }))
    }

    /**
     * The order is removed from RXCache even when the view is gone. The snackbar and the local
     * lists are only updated while the view exists.
     */
    private fun cancelOrderSuccess(order: ActiveOrdersResponse) {
        RXCache.removeOrder(order.clientOrderId)
        view?.let {
            (SharedActions).showCustomSnackbar(it, getString(R.string.order_cancelled_msg), requireActivity(), scope = this)
            data.remove(order)
            rvAdapter.removeItem(order)
        }
    }

    /**
     * Filters what the adapter currently shows, not the full data field, so it narrows any name
     * filter already applied. An empty result shows the no-orders message instead of the list.
     */
    override fun applyFilter(filterData: FilterData) {
        filter = filterData
        requireView().findViewById<RecyclerView>(R.id.rv_orders).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_info_orders).visibility = View.GONE
        val list = filterData(rvAdapter.getData())

        if (list.isEmpty()) {
            requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_info_orders).text = getString(R.string.no_orders)
            requireView().findViewById<TextView>(R.id.tv_info_orders).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_orders).visibility = View.VISIBLE
            rvAdapter.setData(list)
        }

        storedFilter = filter
    }


    /**
     * Text containing Formatter.splitPattern is treated as a currency pair. If the split gives
     * fewer than two parts, indexing text[1] throws and the plain-text filter is used instead.
     */
    override fun filterName(text: String) {
        if ((text.contains(Formatter.splitPattern))) {
            try {
                filterAdapterData(text.split(Formatter.splitPattern))
            } catch (e: Exception) {
                catch_(e)
                filterAdapterData(text)
            }
        } else {
            filterAdapterData(text)
        }
    }

    /**
     * Keeps rows whose formatted symbol contains both parts, ignoring case; null rows are dropped.
     */
    fun filterAdapterData(text: List<String>) {
        rvAdapter.setData(rvAdapter.getData().filter {
            if (it == null) return@filter false
            val currency = Formatter.currency(it.symbol)
            currency.contains(text[0], true) && currency.contains(text[1], true)
        })
    }

    /**
     * A row matches if the search text appears in its formatted symbol, or in its fee currency
     * followed by its base currency from RXCache. For a symbol RXCache does not know, both parts
     * become Formatter.currency("").
     */
    fun filterAdapterData(text: String) {
        rvAdapter.setData(rvAdapter.getData().filter {
            if (it == null) return@filter false
            val currency = Formatter.currency(it.symbol)
            val symbol = RXCache.getSymbol(it.symbol)
            val mCurrency = Formatter.currency(symbol?.feeCurrency ?: "") + Formatter.currency(symbol?.baseCurrency ?: "")
            currency.contains(text, true) || mCurrency.contains(
                text,
                true
            )
        })
    }

    private fun applyFilterByName() {
        try {
            // Reads the search text from the parent's view. A missing parent or view throws, and
            // the exception is passed to ErrorWrapper.
            filterName(parentFragment!!.view!!.findViewById<CustomSearchView>(R.id.csv_reports_search).text)
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
    }

    private fun applyFilter() {
        try {
            // The cast throws if the parent is not a ReportsFragment; the exception goes to
            // ErrorWrapper and is not rethrown.
            applyFilter((parentFragment as ReportsFragment).filterData)
        }catch (e: Exception){
            ErrorWrapper.onError(e)
        }
    }


    /**
     * Applies the date range and side held in filter. Side 1 keeps orders whose side contains
     * "buy", side 2 keeps "sell", and any other value keeps all. Date bounds are strict, so an
     * order created exactly at the start or end instant is excluded. While a filter is active, a
     * null row or one whose createdAt fails to parse is dropped.
     */
    private fun filterData(data: ArrayList<ActiveOrdersResponse>): List<ActiveOrdersResponse> {
        // a date value of 0 disables date filtering
        val start = if (filter.date != 0) Formatter.dateFormatSrc.parse(startDateFormat.format(filter.startDate)) else Date()
        val end = if (filter.date != 0) Formatter.dateFormatSrc.parse(endDateFormat.format(filter.endDate)) else Date()
        val side = when (filter.side) {
            1 -> "buy"
            2 -> "sell"
            else -> ""
        }

        return data
            .asSequence()
            .filter {
                if (filter.date != 0) {
                    try {
                        val date = Formatter.dateFormatSrc.parse(it!!.createdAt)
                        date > start && date < end
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    true
                }
            }
            .filter {
                if (side.isEmpty()) {
                    true
                } else {
                    try {
                        it!!.side.contains(side, true)
                    } catch (e: Exception) {
                        false
                    }
                }
            }
            .toList()
    }

    /**
     * Restores the full loaded list whatever filters were active, then resets filter to its
     * defaults.
     */
    override fun clearFilters() {
        if (data.isEmpty()) {
            requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_info_orders).text = getString(R.string.no_orders)
            requireView().findViewById<TextView>(R.id.tv_info_orders).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_orders).visibility = View.VISIBLE
            rvAdapter.setData(data)
        }
        filter.reset()
    }

    /**
     * Shows progress and hides the list until getData finishes.
     */
    override fun refreshData() {
        requireView().findViewById<ProgressBar>(R.id.pb_orders).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rv_orders).visibility = View.GONE
        getData()
    }

    /**
     * Subscriptions are disposed before super.onDestroy. cancel() then ends the MainScope
     * coroutines, including the scope handed to the snackbar.
     */
    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
        cancel()
    }

    fun restoreFilter(){
        storedFilter?.let { applyFilter(it) }
    }
}
