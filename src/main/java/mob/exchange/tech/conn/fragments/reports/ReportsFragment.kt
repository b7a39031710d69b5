/*
 * Hosts a tabbed reports screen whose ViewPager pages are child fragments implementing
 * FragmentFilterable, and pushes the search text and one shared FilterData into all of them.
 * onViewCreated reads an optional currency argument, then builds the filter dialog, the date
 * picker, the pager and the listeners in that order. The filter dialog and the date picker both
 * edit the same filterData, and each change reaches the children through updateChildrenFilter.
 * When the screen becomes visible, it reads API rights from ApiRightsStateScheduler and may switch
 * tabs or show a key alert; otherwise it asks the children to update their data.
 */
package mob.exchange.tech.conn.fragments.reports

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout

import java.util.Calendar

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.ReportsPageAdapter
import mob.exchange.tech.conn.dialogs.FilterBottomDialog
import mob.exchange.tech.conn.dialogs.FilterBottomDialogListener
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.KeyboardUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.CustomSearchView
import mob.exchange.tech.conn.views.FilterInfoView

import org.koin.android.ext.android.inject

/**
 * Implements FilterInfoClickListener so the filter summary view can call onViewClicked and
 * onCloseClicked here.
 */
class ReportsFragment : BaseFragmentNavigation(), FilterInfoView.FilterInfoClickListener {

    private val rateUsConditionHandler: RateUsConditionHandler by inject()

    private lateinit var viewPagerAdapter: ReportsPageAdapter
    private var filterBottomDialog: FilterBottomDialog? = null
    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * True means the next picked date sets startDate and false means it sets endDate; the filter
     * dialog sets it through setIsFirstDateClicked before opening the picker.
     */
    private var isFirstDateClicked = true
    /**
     * The same instance is handed to FilterBottomDialog and to each child's applyFilter, so a
     * reset or edit here is seen by both.
     */
    var filterData: FilterData = FilterData()
    /**
     * Holds the currency from the arguments until getCurrencyForFilter takes it, which it does
     * only once.
     */
    private var defaultCurrencyFilter: String? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_reports, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The search cursor is shown only while the soft keyboard is visible.
        KeyboardUtils.addKeyboardToggleListener(activity, object : KeyboardUtils.SoftKeyboardToggleListener {
            override fun onToggleSoftKeyboard(isVisible: Boolean) {
                val cursorView = requireView().findViewById<CustomSearchView>(R.id.csv_reports_search)
                cursorView?.setCursorVisible(isVisible)
            }
        })

        requireView().findViewById<FilterInfoView>(R.id.report_filter_info).clickListener = this

        arguments?.let { args ->
            defaultCurrencyFilter = args.getString("currencyForFilter", null)
        }
        // Arguments are cleared after reading, so a later onViewCreated on the same fragment finds
        // no currency and leaves defaultCurrencyFilter unchanged.
        arguments = null

        initFilterDialog()
        initDatePickerDialog()
        initViewPager()
        // setViewListeners must come after initViewPager because it uses the lateinit
        // viewPagerAdapter and would throw if it were not yet assigned.
        setViewListeners()

        requireView().findViewById<CustomSearchView>(R.id.csv_reports_search).setBackAction {
            Navigation.goBack()
        }
       // Posting runs the visibility handling later on the UI thread, after the pager and its
       // adapter are attached, and only if the fragment is visible by then.
       requireView().findViewById<ViewPager>(R.id.vp_reports).post {
            if (fragmentIsVisible) {
                onVisibilityChanged(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On resume the search view's back action is set again to the goBack action used in
        // onViewCreated.
        requireView().findViewById<CustomSearchView>(R.id.csv_reports_search)?.setBackAction {
            Navigation.goBack()
        }
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        super.onVisibilityChanged(isVisible)

        if (isVisible) {
            // The rate-us flow starts only when this fragment is the current navigation
            // destination, and it uses this fragment's childFragmentManager.
            if (Navigation.checkFragmentIsCurrent(this)) {
                rateUsConditionHandler.fragmentManager = childFragmentManager
                rateUsConditionHandler.start()
            }

            requireView().findViewById<Toolbar>(R.id.toolbar).gone()

            val isActiveOrdersAccessDenied = ApiRightsStateScheduler.placeCancelOrder == ApiRightsStateScheduler.State.DENIED
            val isHistoryOrdersAccessDenied = ApiRightsStateScheduler.history == ApiRightsStateScheduler.State.DENIED

            // Cases: active denied and history allowed means handling the rights on tab 1 or
            // switching to tab 1; both denied does nothing here; active allowed updates the
            // children even when history is denied.
            if (isActiveOrdersAccessDenied) {
                if (isHistoryOrdersAccessDenied.not()) {
                    if (requireView().findViewById<ViewPager>(R.id.vp_reports).currentItem == 1) {
                        handleOrderAccessRights()
                    } else {
                        selectTab(1)
                    }
                }
            } else {
                // An exception from any child's updateData goes to ErrorWrapper and skips the
                // remaining children.
                try {
                    childFragmentManager.fragments.forEach { childFragment ->
                        if (childFragment is FragmentFilterable) {
                            childFragment.updateData()
                        }
                    }
                } catch (e: Exception) {
                    ErrorWrapper.onError(e)
                }
            }
        } else {
            // Hiding the screen dismisses any rate-us prompt.
            rateUsConditionHandler.dismiss()
        }
    }

    override fun onViewClicked() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersFilterClicked)
        filterBottomDialog?.show()
    }

    override fun onCloseClicked() {
        // Resets the shared filter first, then pushes the reset to the children, then clears the
        // dialog's controls to match.
        filterData.reset()
        updateChildrenFilter()
        filterBottomDialog?.resetFilter()
    }

    /**
     * Returns the argument currency only on the first call and also writes it into the search
     * field; clearing the field means later calls return null.
     */
    fun getCurrencyForFilter(): String? {
        return defaultCurrencyFilter?.also { currency ->
            requireView().findViewById<CustomSearchView>(R.id.csv_reports_search).setText(currency)
            defaultCurrencyFilter = null
        }
    }

    /**
     * Only reloads data; unlike updateChildrenFilter it does not reapply the name or FilterData
     * filters.
     */
    fun refreshChildren() {
        childFragmentManager.fragments.forEach { childFragment ->
            if (childFragment is FragmentFilterable) {
                childFragment.refreshData()
            }
        }
    }

    /**
     * Runs for every filterable child, not just the visible page: reload, then the search-text
     * filter, then the shared FilterData.
     */
    fun updateChildrenFilter() {
        childFragmentManager.fragments.forEach { childFragment ->
            if (childFragment is FragmentFilterable) {
                childFragment.refreshData()
                childFragment.filterName(requireView().findViewById<CustomSearchView>(R.id.csv_reports_search).text)
                childFragment.applyFilter(filterData)
            }
        }
    }

    private fun initDatePickerDialog() {
        // The calendar is shared with the callback, so the picker opens on today and later picks
        // reuse this instance.
        val calendar = Calendar.getInstance()

        datePickerDialog = DatePickerDialog(
            requireContext(),
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
                    // Only the date changes; the time-of-day fields stay those taken when the
                    // calendar was created, and month is zero-based.
                    calendar.set(year, month, day)
                    var date = calendar.time.time

                    // A picked date is clamped so the start never passes the end: with end 10
                    // March, picking a start of 15 March stores 10 March, and picking an end
                    // earlier than the start stores the start.
                    val titleView = if (isFirstDateClicked) {
                        if (filterData.endDate < date) date = filterData.endDate
                        filterData.startDate = date
                        filterBottomDialog?.findViewById<TextView>(R.id.tv_start_date)
                    } else {
                        if (filterData.startDate > date) date = filterData.startDate
                        filterData.endDate = date
                        filterBottomDialog?.findViewById<TextView>(R.id.tv_end_date)
                    }

                    // The label shows the clamped date, so it can differ from the date the user
                    // tapped.
                    titleView?.text = Formatter.dateFormatDMYOnly.format(date)
                    filterBottomDialog?.datePicked()
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun initFilterDialog() {
        val filterBottomDialogListener = object : FilterBottomDialogListener {
            override fun showDatePickerDialog() {
                datePickerDialog.show()
            }

            // Children are filtered first, then the summary view shows the current filterData.
            override fun updateChildrenFragmentsFilter() {
                updateChildrenFilter()
                requireView().findViewById<FilterInfoView>(R.id.report_filter_info).setFilter(filterData)
            }

            override fun setIsFirstDateClicked(isFirstDateClicked: Boolean) {
                this@ReportsFragment.isFirstDateClicked = isFirstDateClicked
            }
        }

        // The period labels are passed in this order; the dialog decides what each one does with
        // filterData.
        val periodItems = arrayOf(
            getString(R.string.all), getString(R.string.today), getString(R.string.yesterday),
            getString(R.string.one_week), getString(R.string.custom)
        )
        filterBottomDialog = FilterBottomDialog(requireContext(), periodItems, filterData)
        filterBottomDialog?.filterBottomDialogListener = filterBottomDialogListener
        recoverBottomSheetDialogState()
    }

    private fun recoverBottomSheetDialogState() {
        // If the dialog has no design_bottom_sheet view, nothing happens; otherwise the sheet is
        // forced to the expanded state.
        filterBottomDialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it).apply {
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun initViewPager() {
        viewPagerAdapter = ReportsPageAdapter(childFragmentManager, context)
        requireView().findViewById<ViewPager>(R.id.vp_reports).adapter = viewPagerAdapter
        requireView().findViewById<ViewPager>(R.id.vp_reports).currentItem = 0
        // Keeps up to three pages on each side alive, so every tab's child stays in
        // childFragmentManager and receives the filter fan-out.
        requireView().findViewById<ViewPager>(R.id.vp_reports).offscreenPageLimit = 3

        requireView().findViewById<TabLayout>(R.id.tl_reports).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vp_reports))
        // Runs after setupWithViewPager, because the tab views it resizes are created by that
        // call.
        calculateTabsWidth()

        requireView().findViewById<ViewPager>(R.id.vp_reports).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                val isHistoryOpened = position != 0
                // Page 0 always sends its event; pages 1 and 2 send theirs unless
                // handleOrderAccessRights redirected to tab 0. For example, with history denied
                // and active allowed, picking tab 2 jumps to tab 0 without the tab 2 event.
                val eventShouldBeSend = if (isHistoryOpened) !handleOrderAccessRights() else true
              if (eventShouldBeSend) {
                    val event = when(position) {
                        0 -> AnalyticsManager.Event.OrdersActiveOrdersClicked
                        1 -> AnalyticsManager.Event.OrdersFilledOrdersClicked
                        2 -> AnalyticsManager.Event.OrdersMyTradesClicked
                        else -> AnalyticsManager.Event.OrdersActiveOrdersClicked
                    }
                  AnalyticsManager.sendEvent(event)
                }
                // Refilters all children on every page change, including the change caused by a
                // redirect.
                updateChildrenFilter()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * Returns true only when active orders are allowed, history is denied, and it switched to tab
     * 0; when active orders are denied it shows an alert and returns false.
     */
    private fun handleOrderAccessRights(): Boolean {
        val isActiveOrdersAccessDenied = ApiRightsStateScheduler.placeCancelOrder == ApiRightsStateScheduler.State.DENIED
        val isHistoryOrdersAccessDenied = ApiRightsStateScheduler.history == ApiRightsStateScheduler.State.DENIED

        return if (isActiveOrdersAccessDenied) {
            SharedActions.showKeyAlertWithAction(
                requireContext(),
                resources.getString(R.string.locked_active_orders_key)
            ) {
                // The alert's action presses back, leaving the screen.
                activity?.onBackPressed()
            }
            false
        } else {
            when {
                isHistoryOrdersAccessDenied -> {
                    selectTab(0) //1st position
                    SharedActions.showKeyAlert(requireContext(), R.string.locked_history_orders_key)
                    true
                }
                else -> false
            }
        }
    }

    private fun calculateTabsWidth() {
        val layout = (requireView().findViewById<TabLayout>(R.id.tl_reports).getChildAt(0) as LinearLayout)

        for (index in 0 until 3) {
            val view = layout.getChildAt(index)

            (view.layoutParams as LinearLayout.LayoutParams).apply {
                // The middle tab gets weight 0.3 against 0.2 for the two outer tabs, so it takes
                // the larger share of the strip.
                weight = if (index == 1) 0.3f else 0.2f
                view.layoutParams = this
            }
        }
    }

    private fun setViewListeners() {
        requireView().findViewById<TextView>(R.id.btn_filter_reports).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersFilterClicked)
            filterBottomDialog?.show()
        }

        // Each text change refilters every child immediately.
        requireView().findViewById<CustomSearchView>(R.id.csv_reports_search).setOnTextChanged {
            updateChildrenFilter()
        }

        // The cast expects every page the adapter reports to implement FragmentFilterable; a
        // filter deferred for that page is applied before its data is refreshed.
        viewPagerAdapter.setOnPageChange { page ->
            (page as FragmentFilterable).apply {
                applyDelayedFilter()
                refreshFromParent()
            }
        }
    }

    private fun selectTab(index: Int) {
        // Setting currentItem to a different page triggers onPageSelected, and setScrollPosition
        // moves the tab indicator to match.
        requireView().findViewById<ViewPager>(R.id.vp_reports).currentItem = index
        requireView().findViewById<TabLayout>(R.id.tl_reports).setScrollPosition(index, 0f, true)
    }
}
