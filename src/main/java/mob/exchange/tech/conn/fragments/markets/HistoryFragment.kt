/*
 * Shows the account's payment history in three swipeable tabs (deposits, withdrawals, transfers)
 * and filters them by date range and search text. A single FilterData object is shared by this
 * fragment, the bottom filter dialog and the date picker, so a pick made in any of them changes
 * the same values. updateChildrenFilter then pushes those values and the search text to every tab.
 * History is fetched from the API and handed to RXCache. While the fragment is resumed, it listens
 * to RXCache.onTransactionHistory to swap the loader for the pager, and it drops both
 * subscriptions in onPause.
 */
package mob.exchange.tech.conn.fragments.markets

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.TradesTabAdapter
import mob.exchange.tech.conn.dialogs.FilterBottomDialog
import mob.exchange.tech.conn.dialogs.FilterBottomDialogListener
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.HistoryFragmentFilterable
import mob.exchange.tech.conn.fragments.account.TransferHistoryTabFragment
import mob.exchange.tech.conn.fragments.account.WithdrawHistoryTabFragment
import mob.exchange.tech.conn.fragments.reports.FilterData
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.views.FilterInfoView
import mob.exchange.tech.conn.views.HistorySearchView

/**
 * Implements the filter summary view's listener: a tap on the summary opens the filter dialog, and
 * its close control clears the filter.
 */
class HistoryFragment : BaseFragmentNavigation(), FilterInfoView.FilterInfoClickListener {
    /**
     * Holds in-flight API fetches. onPause clears it rather than disposing it, so fetches started
     * after the next resume can still be added.
     */
    private val transactionCompositeDisposable = CompositeDisposable()
    private lateinit var tabLayout: TabLayout
    lateinit var adapter: TradesTabAdapter
    private lateinit var filterBottomDialog: FilterBottomDialog
    private lateinit var viewPager: ViewPager
    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * The dialog receives this exact instance in initFilterDialog. onCloseClicked therefore resets
     * it in place; assigning a new FilterData here would leave the dialog editing the old object.
     */
    private var filterData: FilterData = FilterData()
    /**
     * True means the next date chosen in the picker sets the start date, false means it sets the
     * end date. Only the filter dialog changes it, through setIsFirstDateClicked.
     */
    private var isFirstDateClicked = true
    /**
     * Kept apart from the composite because it is created in onResume and disposed in onPause on
     * every resume cycle.
     */
    private var historyDisposable: Disposable? = null

    /**
     * Lazy because getString needs the fragment to be attached. The labels are handed to the
     * dialog in this order as its date options.
     */
    private val filterDates by lazy {
        arrayOf(
            getString(R.string.all),
            getString(R.string.today),
            getString(R.string.yesterday),
            getString(R.string.one_week),
            getString(R.string.custom)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_history, container, false)
        viewPager = view.findViewById(R.id.markets_viewpager)
        tabLayout = view.findViewById(R.id.markets_tab_layout)


        adapter = TradesTabAdapter(childFragmentManager)
        // A limit of 5 with only three pages keeps every tab instantiated, so updateChildrenFilter
        // finds all of them in childFragmentManager.fragments.
        viewPager.offscreenPageLimit = 5
        viewPager.adapter = adapter
        viewPager.isNestedScrollingEnabled = true
        tabLayout.setupWithViewPager(viewPager)

        adapter.clear()

        // Insertion order fixes the tab indexes: 0 deposits, 1 withdrawals, 2 transfers. The "tab"
        // argument check below depends on withdrawals being index 1.
        adapter.addFragment(DepositHistoryTabFragment(), getString(R.string.deposits))
        adapter.addFragment(WithdrawHistoryTabFragment(), getString(R.string.withdraws))
        adapter.addFragment(TransferHistoryTabFragment(), getString(R.string.transfers))

        adapter.notifyDataSetChanged()

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Sends the selected tab's title as the event value, for example the withdrawals
                // label when position is 1.
                AnalyticsManager.sendEvent(
                    AnalyticsManager.Event.AccountPaymentHistoryTab,
                    adapter.getPageTitle(position)
                )
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        // Only the exact value "withdraw" switches the tab. Missing arguments or any other value
        // leave the deposits tab selected.
        if (arguments?.get("tab") == "withdraw")
            viewPager.currentItem = 1

        downloadTransactionHistory()

        return view
    }

    /**
     * Only regaining a connection triggers a refetch; losing one does nothing here.
     */
    override fun onNetworkChanged(isConnected: Boolean) {
        if (isConnected){
            downloadTransactionHistory()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FilterInfoView>(R.id.history_filter_info)
            .clickListener = this

        requireView().findViewById<Button>(R.id.history_back_hidden)
            ?.setOnClickListener { onCancelBtn() }
        requireView().findViewById<ImageButton>(R.id.back_button)
            ?.setOnClickListener { onCancelBtn() }
        requireView().findViewById<HistorySearchView>(R.id.csv_history_search)?.gone()

        // The back action undoes the search mode entered through search_btn_history: it hides the
        // search view, shows the search button, title and back button, and empties the filter
        // button's text.
        requireView().findViewById<HistorySearchView>(R.id.csv_history_search)
            ?.setBackAction {
                requireView().findViewById<HistorySearchView>(R.id.csv_history_search)
                    .gone()
                requireView().findViewById<ImageButton>(R.id.search_btn_history)?.visible()
                requireView().findViewById<TextView>(R.id.btn_filter_history).text = ""
                requireView().findViewById<TextView>(R.id.textViewMarkets).visible()
                requireView().findViewById<ImageButton>(R.id.back_button).visible()
            }

        // Search mode hides the title and both back controls, focuses and shows the search view,
        // and labels the filter button. The clicked button then hides itself until the back action
        // shows it again.
        requireView().findViewById<ImageButton>(R.id.search_btn_history)?.setOnClickListener {
            view.findViewById<TextView>(R.id.textViewMarkets).gone()
            view.findViewById<ImageButton>(R.id.back_button).gone()
            view.findViewById<Button>(R.id.history_back_hidden).gone()
            view.findViewById<HistorySearchView>(R.id.csv_history_search)?.apply {
                requestEditTextFocus()
                visible()
            }
            view.findViewById<TextView>(R.id.btn_filter_history).setText(R.string.filter)
            it.gone()
        }

        initEditTextListeners()

        initFilterDialog()

        initDatePickerDialog()
    }

    override fun onResume() {
        super.onResume()
        downloadTransactionHistory()
        // Any emission hides the loader. The fetch above only stores its result in RXCache and
        // never touches the loader itself.
        historyDisposable = RXCache.onTransactionHistory.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                hideLoading()
            }
    }

    override fun onPause() {
        super.onPause()
        historyDisposable?.dispose()
        // Cancels fetches still running, so their callbacks cannot call requireContext after the
        // fragment has paused.
        transactionCompositeDisposable.clear()
    }

    override fun onViewClicked() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersFilterClicked)
        filterBottomDialog.show()
    }

    /**
     * Order matters: the shared object is emptied first, the tabs then receive the emptied filter,
     * and finally the dialog's own controls are reset to match.
     */
    override fun onCloseClicked() {
        filterData.reset()
        updateChildrenFilter()
        filterBottomDialog.resetFilter()
    }

    /**
     * Each tab receives the shared filter plus the current search text. Child fragments that do
     * not implement HistoryFragmentFilterable are skipped.
     */
    fun updateChildrenFilter(){
        childFragmentManager.fragments.forEach {
            (it as? HistoryFragmentFilterable)?.applyFilter(filterData,requireView().findViewById<HistorySearchView>(R.id.csv_history_search).text)
        }
    }

    /**
     * Uses requireView, so calling it before the view exists or after it is destroyed throws
     * IllegalStateException.
     */
    fun getFilterText() =  requireView().findViewById<HistorySearchView>(R.id.csv_history_search).text

    private fun hideLoading() {
        requireView().findViewById<ProgressBar>(R.id.markets_loader)?.visibility = View.GONE
        requireView().findViewById<ViewPager>(R.id.markets_viewpager)?.visibility = View.VISIBLE
    }

    private fun downloadTransactionHistory() {
        // The request runs on the io scheduler and its result arrives on the main thread, where
        // the snapshot is handed to RXCache.
        val disposableTransactionHistory = App.api.getTransactionHistory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RXCache.handleTransactionHistorySnapshot(it)
            }, {
                ErrorWrapper.parseAPIError(it) { err ->
                    // A key without history permission shows the locked-key alert instead of a generic error
                    if (err == "Action is forbidden for this API key" || (err.contains("403") && err.contains("forbidden", true )))
                        SharedActions.showKeyAlert(
                            requireContext(),
                            R.string.locked_history_key,
                            false
                        )
                    else
                        with(ErrorWrapper) { onApiError(err) }

                }
            })
        // Registered so that onPause can cancel it.
        transactionCompositeDisposable.add(disposableTransactionHistory)

    }

    private fun initFilterDialog() {
        // showTradeSide = false builds the dialog with date options only. It shares this fragment's
        // filterData instance, so the picks made in the dialog and in the date picker end up in
        // one object.
        filterBottomDialog = FilterBottomDialog(context!!, filterDates, filterData, showTradeSide = false).also {
            // The dialog calls back here to choose which end of the range the picker edits, to
            // open the picker, and to push the current filter to the tabs and the summary view.
            it.filterBottomDialogListener = (object : FilterBottomDialogListener {
                override fun setIsFirstDateClicked(isFirst: Boolean) {
                    isFirstDateClicked = isFirst
                }

                override fun showDatePickerDialog() {
                    datePickerDialog.show()
                }

                override fun updateChildrenFragmentsFilter() {
                    updateChildrenFilter()
                    requireView().findViewById<FilterInfoView>(R.id.history_filter_info).setFilter(filterData)
                }
            })
        }
        // If the dialog has no bottom-sheet frame yet, findViewById returns null and the expand
        // step is skipped.
        recoverBottomSheetDialogState()
    }

    private fun recoverBottomSheetDialogState() {
        filterBottomDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun initEditTextListeners() {
        requireView().findViewById<TextView>(R.id.btn_filter_history).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersFilterClicked)
            requireView().findViewById<HistorySearchView>(R.id.csv_history_search).clearEditTextFocus()
            filterBottomDialog.show()
        }
        requireView().findViewById<HistorySearchView>(R.id.csv_history_search).setOnTextChanged{ updateChildrenFilter() }
    }

    private fun initDatePickerDialog() {
        // Created once and reused by every pick, so the picker first opens on today's date.
        // Because set() only changes the date fields, each chosen date keeps the time of day at
        // which this calendar was created.
        val calendar = Calendar.getInstance()

        datePickerDialog = DatePickerDialog(
            context!!, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                var chosenDateInMillis = calendar.time.time

                // Clamping keeps the start date from passing the end date and the end date from
                // falling before the start. For example, with the end date at 10 March, picking 15
                // March as the start stores 10 March.
                val currentDate = if (isFirstDateClicked) {
                    if (filterData.endDate < chosenDateInMillis)
                        chosenDateInMillis = filterData.endDate
                    filterData.startDate = chosenDateInMillis

                    filterBottomDialog.findViewById<TextView>(R.id.tv_start_date)
                } else {
                    if (filterData.startDate > chosenDateInMillis)
                        chosenDateInMillis = filterData.startDate
                    filterData.endDate = chosenDateInMillis

                    filterBottomDialog.findViewById<TextView>(R.id.tv_end_date)
                }

                // The label shows the clamped date, not the day the user tapped, so the text
                // always matches what was stored.
                val orderDate = Formatter.dateFormatDMYOnly.format(chosenDateInMillis)
                currentDate?.text = orderDate

                // Tells the dialog that a date was chosen; filterData already holds the new value
                // at this point.
                filterBottomDialog.datePicked()

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
                Calendar.DAY_OF_MONTH
            )
        )
    }

    private fun onCancelBtn() {
        // Leaves the screen by popping the back stack; nothing happens if the fragment is not
        // attached to a manager.
        fragmentManager?.popBackStack()
    }

}
