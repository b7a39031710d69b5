/*
 * Shows deposit history in a list, taking entries from the shared RXCache, narrowing them by the
 * parent screen's date filter and search text, and opening an explorer link when a transaction
 * hash is tapped. Each redraw goes through onHistory or applyFilter: the entries are filtered by
 * filterData and pushed into the adapter, which switches between the list and the empty-history
 * text. onResume subscribes to cache updates and onPause clears every subscription, so these
 * redraws happen only while the fragment is resumed. Scrolling to the end asks the API for more
 * entries once the cache holds at least 1000. Subclasses can change the data source, item clicks
 * and hash handling through the open methods.
 */
package mob.exchange.tech.conn.fragments.markets

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.text.Charsets

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.HistoryRecyclerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.HistoryFragmentFilterable
import mob.exchange.tech.conn.fragments.reports.FilterData
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.EndlessRecyclerViewScrollListener
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.views.WrapContentLinearLayoutManager

open class DepositHistoryTabFragment : BaseFragmentNavigation(), HistoryFragmentFilterable {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: HistoryRecyclerAdapter
    private val compositeDisposable = CompositeDisposable()
    /**
     * Both patterns embed a fixed time as literal text, so formatting any Date keeps only its day.
     * The start is pinned to midnight and the end to 23:59:59 of that day, which makes the range
     * cover whole days.
     */
    private val startDateFormat = SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'", Locale.getDefault())
    private val endDateFormat = SimpleDateFormat("yyyy-MM-dd'T23:59:59.000Z'", Locale.getDefault())
    /**
     * Unfiltered snapshot taken by the last onHistory call. applyFilter filters this snapshot and
     * does not read the cache again.
     */
    private var data: List<TransactionHistoryResponce> = ArrayList()
    private var filterData: FilterData = FilterData()
    private var searchText: String = ""
    private lateinit var noHistoryText: TextView


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?  {
        val view = inflater.inflate(R.layout.fragment_history_tab, container, false)
        adapter = HistoryRecyclerAdapter(onItemClick())
        recycler = view.findViewById(R.id.markets_tab_recycler)
        recycler.layoutManager = WrapContentLinearLayoutManager(requireContext())
        recycler.adapter = adapter
        this.noHistoryText = view.findViewById(R.id.no_history)
        // Fills the list at once from whatever the cache already holds.
        onHistory()
        // This layout manager replaces the one set above, and the same instance is given to the
        // scroll listener so it tracks this list's positions.
        val linearLayoutManager = LinearLayoutManager(activity!!)
        recycler.layoutManager = linearLayoutManager
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Load the next part of the history only once the cache holds a full first batch
                if (RXCache.transactionHistory.size >= 1000) {
                    // Passes the current cache size and 100, so with 1000 cached entries the call
                    // is getTransactionHistoryMore(1000, 100). The result is handed to the cache
                    // rather than to the adapter.
                    val gtt: Disposable = App.api.getTransactionHistoryMore(RXCache.transactionHistory.size, 100)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ l ->
                                RXCache.handleTransactionHistorySnapshot(l)
                            }, { _ ->

                            })
                    compositeDisposable.add(gtt)
                }
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.onHashClick = { curr, hash ->
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountPaymentHistoryHashClicked)
            onHashClick(curr, hash)
        }
    }

    override fun onResume() {
        super.onResume()
        onHistory()
        // Redraws each time the cache signals a history change. The subscription lives in
        // compositeDisposable until onPause clears it.
        compositeDisposable.add(
                RXCache.onTransactionHistory
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            onHistory()
                        })
    }

    override fun onPause() {
        super.onPause()
        // This disposes both the cache subscription and any pending load-more request. onResume
        // redraws from the cache and subscribes again.
        compositeDisposable.clear()
    }

    /**
     * Subclasses override this to show a different cached history list. Every filter pass starts
     * from what it returns.
     */
    open fun getRecyclerData(): List<TransactionHistoryResponce> = RXCache.depositHistory

    open fun onItemClick(): View.OnClickListener = View.OnClickListener { }

    open fun onHashClick(currencyCode: String, hash: String) {
        // Keys are looked up in upper case, so a currency code of btc looks up BTC. The hash is
        // appended directly to the stored link text.
        val link = getCurrencyTransitionsSites()?.get(currencyCode.toUpperCase())
        if (!link.isNullOrEmpty()) {
            val linkWithHash = link + hash
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(linkWithHash)
            startActivity(i)
        } else {
            // A missing map, a missing key or an empty link all end here with a toast.
            Toast.makeText(context, getString(R.string.cannot_upload), Toast.LENGTH_LONG).show()
        }
    }

    override fun applyFilter(filterData: FilterData, searchText: String) {
        this.filterData = filterData
        this.searchText = searchText
        val filteredData = filterData(filterData)
        adapter.data.clear()
        adapter.data.addAll(filteredData)
        adapter.notifyDataSetChanged()
        // Exactly one of the list and the no-history text is visible.
        recycler.visibility = if (adapter.data.isEmpty()) View.GONE else View.VISIBLE
        noHistoryText.visibility = if (!adapter.data.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun onHistory() {
        data = getRecyclerData()
        val filteredData = filterData(filterData)
        adapter.data.clear()
        adapter.data.addAll(filteredData)
        adapter.notifyDataSetChanged()
        recycler.visibility = if (adapter.data.isEmpty()) View.GONE else View.VISIBLE
        noHistoryText.visibility = if (!adapter.data.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun filterData(filterData: FilterData): List<TransactionHistoryResponce> {
        // A date value of 0 means no date filter. In that case the Date() fallbacks are never
        // compared, because the first filter keeps every entry.
        val startDate = if (filterData.date != 0) {
            Formatter.dateFormatSrc.parse(startDateFormat.format(filterData.startDate));
        } else {
            Date()
        }

        val endDate = if (filterData.date != 0) {
            Formatter.dateFormatSrc.parse(endDateFormat.format(filterData.endDate));
        } else {
            Date()
        }

        val filteredData = data.filter {
            var add = true
            if (filterData.date != 0) {
                add = false
                // While a date filter is active, an entry whose createdAt cannot be parsed is left
                // out.
                try {
                    val createdAt = Formatter.dateFormatSrc.parse(it.createdAt)
                    // Both bounds are exclusive, so an entry stamped exactly at the start or end
                    // time is excluded.
                    if (createdAt > startDate && createdAt < endDate) {
                        add = true
                    }
                } catch (ignored: java.lang.Exception) {
                }
            }
            add
        }.filter { it ->
            val splitArray = getSearchText().split(Formatter.splitPattern)
            splitArray.all { text ->
                return@all it.currency.contains(Formatter.trimToUsd(text), true)
            }
        }

        return filteredData
    }

    // The search text is owned by the parent history screen
    private fun getSearchText(): String = (parentFragment as HistoryFragment).getFilterText()

    companion object {
        private var currencyTransitionsSites: HashMap<String, String>? = null

        // Lazily loads the currency -> explorer link map from the assets; stays null if it can't be read
        fun getCurrencyTransitionsSites(): HashMap<String, String>? {
            // A failed load leaves the field null, so the next call tries the asset again. A
            // successful load is kept in the companion and reused on later calls.
            if (currencyTransitionsSites == null) {
                currencyTransitionsSites = try {
                    val inputStream: InputStream = App.instance.assets.open("currencyTransactionsSites")
                    val size = inputStream.available()
                    val buffer = ByteArray(size)
                    inputStream.read(buffer)
                    inputStream.close()
                    val json = String(buffer, Charsets.UTF_8)
                    // The asset text is read as UTF-8 JSON into a map from currency code to the
                    // link that the hash is appended to.
                    Gson().fromJson(json, HashMap<String, String>().javaClass)
                } catch (e: Exception) {
                    null
                }
            }
            return currencyTransitionsSites
        }
    }


}
