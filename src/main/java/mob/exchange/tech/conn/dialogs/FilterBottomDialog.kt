/*
 * Shows a bottom-sheet report filter: a row of date-range buttons built from filterDates, plus an
 * all/buy/sell side row that can be hidden. It writes the chosen indices and the computed start
 * and end timestamps into the shared FilterData. When a click changes a selection, filterData is
 * updated and then the listener's updateChildrenFragmentsFilter is called so the host can reapply
 * the filter. Taps on the custom start and end dates are handed to the listener to open a picker,
 * and the host then calls datePicked. Dismissing the dialog forces the sheet back to expanded.
 */
package mob.exchange.tech.conn.dialogs

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.Calendar
import java.util.Date

import kotlin.math.roundToInt

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.reports.FilterData
import mob.exchange.tech.conn.utils.DrawableUtils
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.disableScroll
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * When showTradeSide is false, the side label and side button row are set to gone.
 */
class FilterBottomDialog(
    context: Context,
    private val filterDates: Array<String>,
    internal val filterData: FilterData,
    showTradeSide: Boolean = true,
) : BottomSheetDialog(context) {

    /**
     * Ordered like filterDates, so a button's position is the date index stored in
     * filterData.date.
     */
    internal val filterDateButtons: ArrayList<View> = arrayListOf()
    /**
     * Ordered all, buy, sell, so the position is the index stored in filterData.side.
     */
    internal val filterSideButtons: ArrayList<View> = arrayListOf()
    /**
     * While this is null, clicks still update the selection and filterData, but the host is not
     * told to refresh.
     */
    var filterBottomDialogListener: FilterBottomDialogListener? = null

    init {
        val inflater = LayoutInflater.from(context)
        val contentView = inflater.inflate(R.layout.dialog_reports_filter, null, false)
        setContentView(contentView)
        disableScroll()

        contentView?.run {
            if (showTradeSide) {
                findViewById<TextView>(R.id.tv_side).visible()
                findViewById<LinearLayout>(R.id.layout_side_filter).visible()
            } else {
                findViewById<TextView>(R.id.tv_side).gone()
                findViewById<LinearLayout>(R.id.layout_side_filter).gone()
            }

            val dateLayoutFilter: ConstraintLayout = findViewById(R.id.layout_custom_date)

            // Starts with the all-time range: startDate 0, endDate now, and "-" shown as the start
            // date.
            setDate(0, dateLayoutFilter)

            // One button per filterDates entry; the button at index 0 starts selected.
            filterDates.indices.forEach {
                val button = createFilterDateButton(it)
                filterDateButtons.add(button)
                findViewById<LinearLayout>(R.id.layout_date_filter).addView(button)
            }

            for ((index, button) in filterDateButtons.withIndex()) {
                button.setOnClickListener {
                    // Tapping the already selected button does nothing, so it causes no extra
                    // refresh.
                    if (it.isSelected) return@setOnClickListener

                    selectItem(filterDateButtons, it)

                    filterData.date = index
                    setDate(index, findViewById(R.id.layout_custom_date))

                    filterBottomDialogListener?.updateChildrenFragmentsFilter()
                }
            }

            // Side filter buttons
            findViewById<TextView>(R.id.btn_side_all).isSelected = true

            filterSideButtons.add(findViewById(R.id.btn_side_all))
            filterSideButtons.add(findViewById(R.id.btn_side_buy))
            filterSideButtons.add(findViewById(R.id.btn_side_sell))

            for ((index, button) in filterSideButtons.withIndex()) {
                button.setOnClickListener {
                    if (it.isSelected) return@setOnClickListener

                    selectItem(filterSideButtons, it)
                    filterData.side = index

                    filterBottomDialogListener?.updateChildrenFragmentsFilter()
                }
            }

            // Custom date logic
            findViewById<TextView>(R.id.tv_start_date).setOnClickListener {
                // The flag must be set before the picker opens so the host knows whether the
                // picked date is the start or the end.
                filterBottomDialogListener?.setIsFirstDateClicked(true)
                filterBottomDialogListener?.showDatePickerDialog()
                // Marks the last date button as selected; the call repeats once per side button,
                // but every pass after the first gives the same result; filterData.date is only
                // changed later, by datePicked.
                filterSideButtons.forEach { _ ->
                    selectItem(filterDateButtons, filterDateButtons[filterDateButtons.size-1])
                }
            }
            findViewById<TextView>(R.id.tv_end_date).setOnClickListener {
                filterBottomDialogListener?.setIsFirstDateClicked(false)
                filterBottomDialogListener?.showDatePickerDialog()
                filterSideButtons.forEach { _ ->
                    selectItem(filterDateButtons, filterDateButtons[filterDateButtons.size-1])
                }
            }
        }

        // The sheet state is reset on every dismissal, whatever caused it.
        setOnDismissListener {
            recoverBottomSheetDialogState()
        }
    }

    private fun createFilterDateButton(index: Int): TextView {
        return TextView(context).apply {
            // Weight 1 splits the spare row width evenly among the date buttons.
            val layoutPrms = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            layoutParams = layoutPrms
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(resources.getColorStateList(R.color.button_text_color))
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)

            // Index 0 is checked first, so when filterDates has one entry that button gets the
            // left background; with three entries the indices map to left, center, right.
            val dateBackgroundDrawable = when (index) {
                0 -> R.drawable.btn_reports_filter_left_background
                filterDates.size - 1 -> R.drawable.btn_reports_filter_right_background
                else -> R.drawable.btn_reports_filter_center_background
            }

            text = filterDates[index]

            if (index == 0) {
                isSelected = true
            }

            setBackgroundResource(dateBackgroundDrawable)

            // View.setForeground exists only from API 23, so older devices show no selection
            // overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                foreground = DrawableUtils.getSelectedItemDrawable(context)
            }
        }
    }

    private fun createSeparatorView(): View {
        // 1dp converted and rounded to pixels, e.g. 3 px at density 3.0.
        val widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).roundToInt()

        return View(getContext()).apply {
            val layoutPrms = ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT)
            alpha = 0.5f
            layoutParams = layoutPrms
            setBackgroundResource(R.color.backgroundDark)
        }
    }

    /**
     * Selects exactly the matching view and clears the rest; if the view is not in the list, all
     * items end up unselected.
     */
    internal fun selectItem(arrayList: ArrayList<View>, view: View) {
        arrayList.forEach {
            it.isSelected = it == view
        }
    }

    /**
     * Puts data, labels and selection back to the initial all-time state.
     */
    fun resetFilter() {
        filterData.reset()

        // setDate runs after filterData.reset, so date, startDate and endDate end up as 0, 0 and
        // now, whatever reset left there.
        findViewById<View>(R.id.layout_custom_date)?.let {
            setDate(0, it)
        }

        // Reset date filter
        findViewById<LinearLayout>(R.id.layout_date_filter)?.let { layout ->
            var i = 0
            val childCount = layout.childCount
            while (i < childCount) {
                val child = layout.getChildAt(i)
                // Only the first child of each row stays selected; the date row's children were
                // added in filterDates order by init.
                child.isSelected = i == 0
                i++
            }
        }

        // Reset side filter
        findViewById<LinearLayout>(R.id.layout_side_filter)?.let { layout ->
            var i = 0
            val childCount = layout.childCount
            while (i < childCount) {
                val child = layout.getChildAt(i)
                child.isSelected = i == 0
                i++
            }
        }
    }

    /**
     * Turns a date index into a start and end time, stores both along with the index in
     * filterData, and updates the two labels. For index 1 at 14:35, the current hour is
     * subtracted, giving 00:35 today as the start (minutes and seconds are kept). Index 3 gives
     * now minus seven days. Any index above 3 sets both start and end to now.
     */
    internal fun setDate(date: Int, layout: View) {
        var endDate = Date().time
        var calendar: Calendar = Calendar.getInstance()

        val startDate: Long = when (date) {
            0 -> {
                // all time
                0L
            }

            1 -> {
                // since past midnight
                calendar = Calendar.getInstance()
                val hours = calendar[Calendar.HOUR_OF_DAY]
                calendar.add(Calendar.HOUR_OF_DAY, -hours)
                endDate = Date().time
                calendar.time.time
            }

            2 -> {
                // since yesterday
                calendar = Calendar.getInstance()
                val hours = calendar[Calendar.HOUR_OF_DAY]
                calendar.add(Calendar.HOUR_OF_DAY, -hours)
                // set yesterday
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                endDate = calendar.time.time
                endDate
            }

            3 -> {
                // since 7 days ago
                calendar.add(Calendar.DAY_OF_YEAR, -7)
                val sevenDaysAgo = calendar.time
                sevenDaysAgo.time
            }

            else -> endDate
        }

        filterData.date = date
        filterData.startDate = startDate
        filterData.endDate = endDate

        // Index 0 shows "-" because a start of 0 would be formatted as the epoch date.
        layout.findViewById<ConstraintLayout>(R.id.layout_custom_date).findViewById<TextView>(R.id.tv_start_date).text =
            if (date == 0) "-" else Formatter.dateFormatDMYOnly.format(startDate)

        layout.findViewById<ConstraintLayout>(R.id.layout_custom_date).findViewById<TextView>(R.id.tv_end_date).text =
            Formatter.dateFormatDMYOnly.format(endDate)
    }

    // Forces the bottom sheet back to the expanded state when the dialog is dismissed
    private fun recoverBottomSheetDialogState() {
        // design_bottom_sheet is the Material sheet container; BottomSheetBehavior.from needs the
        // view that carries that behavior.
        findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            ?.let {
                BottomSheetBehavior.from(it).state =
                    BottomSheetBehavior.STATE_EXPANDED
            }
    }

    /**
     * Only the index changes to 4; startDate and endDate are left as they were.
     */
    fun datePicked() {
        filterData.date = 4
        filterBottomDialogListener?.updateChildrenFragmentsFilter()
    }

}
