/*
 * Bottom-sheet dialog for choosing the order type, time in force, good-till time, stop-price flag
 * and post-only flag. The selection lives in five read-only public properties: newInstance seeds
 * them, onSaveInstanceState and onCreate carry them through the instance state bundle, and
 * onViewCreated copies them into the views. Clicks and switch changes update that state, redraw
 * the highlighted options and recompute whether post-only is allowed. They then push the whole
 * selection to the parent fragment through OrderTypeChangeListener, and dismissal pushes it once
 * more before the listener is dropped. Choosing GTD hides the main groups and shows a date picker
 * until the back button restores them.
 */
package mob.exchange.tech.conn.fragments.exchange.main.ordertype

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.Date
import java.util.HashMap

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.date.CalendarUtils
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.disableScroll
import mob.exchange.tech.conn.utils.extensions.enableScroll
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * One onClick handles every button, branching on the view id.
 */
class SelectOrderTypeDialog : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Set in onViewCreated only when the parent fragment implements the interface, otherwise null,
     * so updates go nowhere; cleared in onDismiss.
     */
    private var listener: OrderTypeChangeListener? = null

    /**
     * The setters are private, so only newInstance, restored state and this dialog's handlers
     * change the selection.
     */
    var orderType: OrderType = OrderType.LIMIT
        private set
    var timeInForce: OrderTimeInForce = OrderTimeInForce.GTC
        private set
    /**
     * Starts from CalendarUtils.roundUpToNextThirtyMinutes(), evaluated when the dialog object is
     * created.
     */
    var gtdTime: Date = CalendarUtils.roundUpToNextThirtyMinutes()
        private set
    /**
     * Mirrors the stop-price switch; newInstance derives it from whether the order type is a stop
     * variant.
     */
    var stopPrice = false
        private set
    var postOnly = false
        private set

    /**
     * Filled in onViewCreated; GTD maps to a container rather than a TextView, which
     * selectTimeInForce colors differently.
     */
    private val tifViews = HashMap<OrderTimeInForce, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog rebuilt after a rotation or a process restart keeps the selection it had.
        savedInstanceState?.run {
            // These keys match the ones written in onSaveInstanceState.
            orderType = getSerializable("orderType") as OrderType
            timeInForce = getSerializable("timeInForce") as OrderTimeInForce
            // The time is stored as epoch milliseconds and rebuilt into a Date.
            gtdTime = Date(getLong("gtdTime"))
            stopPrice = getBoolean("stopPrice")
            postOnly = getBoolean("postOnly")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("orderType", orderType)
        outState.putSerializable("timeInForce", timeInForce)
        outState.putLong("gtdTime", gtdTime.time)
        outState.putBoolean("stopPrice", stopPrice)
        outState.putBoolean("postOnly", postOnly)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_order_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener = parentFragment as? OrderTypeChangeListener
        tifViews[OrderTimeInForce.GTC] = requireView().findViewById(R.id.btn_gtc)
        tifViews[OrderTimeInForce.IOC] = requireView().findViewById(R.id.btn_ioc)
        tifViews[OrderTimeInForce.FOK] = requireView().findViewById(R.id.btn_fok)
        tifViews[OrderTimeInForce.Day] = requireView().findViewById(R.id.btn_day)
        tifViews[OrderTimeInForce.GTD] = requireView().findViewById(R.id.container_gtd)

        // Both market types highlight the market button and hide the limit group; both limit types
        // do the opposite.
        if (orderType == OrderType.MARKET || orderType == OrderType.STOP_MARKET) {
            changeTextViewColor(requireView().findViewById(R.id.btn_market), true)
            changeTextViewColor(requireView().findViewById(R.id.btn_limit), false)
            changeLimitVisibility(false)
        } else {
            changeTextViewColor(requireView().findViewById(R.id.btn_market), false)
            changeTextViewColor(requireView().findViewById(R.id.btn_limit), true)
            changeLimitVisibility(true)
        }

        selectTimeInForce(timeInForce)

        // The switches are set before their listeners are attached below, so this initial state
        // fires no callback, analytics event or listener update.
        requireView().findViewById<SwitchCompat>(R.id.switch_price).isChecked = stopPrice
        requireView().findViewById<SwitchCompat>(R.id.switch_post).isChecked = postOnly

        changePostAvailability()

        requireView().findViewById<TextView>(R.id.btn_gtd_time).text =
            Formatter.dateOrderFragment(gtdTime)

        requireView().findViewById<TextView>(R.id.btn_market).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_limit).setOnClickListener(this)
        // Includes the GTD container, whose click opens the picker page.
        tifViews.forEach {
            it.value.setOnClickListener(this)
        }
        requireView().findViewById<TextView>(R.id.btn_gtdt_back).setOnClickListener(this)

        // Each picker change writes gtdTime directly but does not notify the listener; the summary
        // text is refreshed only by the back button.
        requireView().findViewById<SingleDateAndTimePicker>(R.id.single_day_picker).run {
            setStepMinutes(30)
            setDefaultDate(gtdTime)
            addOnDateChangedListener(object : SingleDateAndTimePicker.OnDateChangedListener {
                override fun onDateChanged(displayed: String, date: Date) {
                    gtdTime = date
                }
            })
        }

        requireView().findViewById<SwitchCompat>(R.id.switch_price).setOnCheckedChangeListener { _, isChecked ->
            stopPrice = isChecked
            // Switch between the plain and the stop variant of the current order type
            orderType = when {
                // Example: LIMIT with the switch turned on becomes STOP_LIMIT, and turning it off
                // again gives LIMIT; any other combination keeps the current type.
                orderType == OrderType.MARKET && stopPrice -> OrderType.STOP_MARKET
                orderType == OrderType.LIMIT && stopPrice -> OrderType.STOP_LIMIT
                orderType == OrderType.STOP_LIMIT && !stopPrice -> OrderType.LIMIT
                orderType == OrderType.STOP_MARKET && !stopPrice -> OrderType.MARKET
                else -> orderType
            }
            // The event carries the new checked state.
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeStopPriceClicked, isChecked)
            updateListener()
        }
        // postOnly keeps the user's choice even while the switch is disabled; updateListener
        // reports false in that case.
        requireView().findViewById<SwitchCompat>(R.id.switch_post).setOnCheckedChangeListener { _, isChecked ->
            postOnly = isChecked
            updateListener()
        }
    }

    override fun onClick(v: View?) {
        // A null view or an unmatched id skips every branch but still reaches the availability
        // check and listener update at the end.
        when (v?.id) {
            R.id.btn_market -> {
                // The stop flag is taken from the switch, so with it on the market button selects
                // STOP_MARKET.
                orderType =
                    if (requireView().findViewById<SwitchCompat>(R.id.switch_price).isChecked) OrderType.STOP_MARKET else OrderType.MARKET
                changeTextViewColor(requireView().findViewById(R.id.btn_market), true)
                changeTextViewColor(requireView().findViewById(R.id.btn_limit), false)
                changeLimitVisibility(false)
            }

            R.id.btn_limit -> {
                orderType =
                    if (requireView().findViewById<SwitchCompat>(R.id.switch_price).isChecked) OrderType.STOP_LIMIT else OrderType.LIMIT
                changeTextViewColor(requireView().findViewById(R.id.btn_market), false)
                changeTextViewColor(requireView().findViewById(R.id.btn_limit), true)
                changeLimitVisibility(true)
            }

            R.id.btn_gtc -> {
                timeInForce = OrderTimeInForce.GTC
                selectTimeInForce(OrderTimeInForce.GTC)
            }

            R.id.btn_ioc -> {
                timeInForce = OrderTimeInForce.IOC
                selectTimeInForce(OrderTimeInForce.IOC)
            }

            R.id.btn_fok -> {
                timeInForce = OrderTimeInForce.FOK
                selectTimeInForce(OrderTimeInForce.FOK)
            }

            R.id.btn_day -> {
                timeInForce = OrderTimeInForce.Day
                selectTimeInForce(OrderTimeInForce.Day)
            }

            // Besides selecting GTD, this opens the picker page by hiding the header, limit and
            // switch groups; scrolling stays disabled until the back button enables it again.
            R.id.container_gtd -> {
                timeInForce = OrderTimeInForce.GTD
                selectTimeInForce(OrderTimeInForce.GTD)
                requireView().findViewById<Group>(R.id.group_header).gone()
                requireView().findViewById<Group>(R.id.group_limit).gone()
                requireView().findViewById<Group>(R.id.group_switch).gone()
                requireView().findViewById<Group>(R.id.group_gtdt).visible()
                disableScroll()
            }

            // Shows the picked time in the summary and brings back the groups hidden when the
            // picker opened.
            R.id.btn_gtdt_back -> {
                requireView().findViewById<TextView>(R.id.btn_gtd_time).text =
                    Formatter.dateOrderFragment(gtdTime)
                requireView().findViewById<Group>(R.id.group_header).visible()
                requireView().findViewById<Group>(R.id.group_limit).visible()
                requireView().findViewById<Group>(R.id.group_switch).visible()
                requireView().findViewById<Group>(R.id.group_gtdt).gone()
                enableScroll()
            }
        }
        // Runs after every click, so post-only availability follows the new type or time in force;
        // for example, choosing IOC disables the switch and this report sends postOnly false.
        changePostAvailability()
        updateListener()
    }

    /**
     * Sends the final selection before clearing the listener, so the parent receives it even if
     * the last change was only a picker scroll.
     */
    override fun onDismiss(dialog: DialogInterface) {
        updateListener()
        listener = null
        super.onDismiss(dialog)
    }

    /**
     * The fade transition starts only when the limit group is shown, so hiding it takes effect at
     * once.
     */
    private fun changeLimitVisibility(visibility: Boolean) {
        if (visibility) {
            TransitionManager.beginDelayedTransition(
                requireView().findViewById<ConstraintLayout>(R.id.root_order_dialog),
                Fade()
            )
        }
        if (visibility) {
            requireView().findViewById<Group>(R.id.group_limit).visible()
        } else {
            requireView().findViewById<Group>(R.id.group_limit).gone()
        }
    }

    /**
     * Sets the selected state together with the text color: accent when selected, muted otherwise.
     */
    private fun changeTextViewColor(btn: TextView, isSelected: Boolean) {
        btn.isSelected = isSelected
        if (isSelected) {
            btn.setTextColor(requireContext().color(R.color.textAccent))
        } else {
            btn.setTextColor(requireContext().color(R.color.textAdditional_50))
        }
    }

    /**
     * TextView entries are colored directly; for the GTD container, which is not a TextView, the
     * selected state is set and the tv_gtd and btn_gtd_time labels are colored instead.
     */
    private fun selectTimeInForce(selectedTimeInForce: OrderTimeInForce) {
        tifViews.forEach { (tif, view) ->
            if (view is TextView) {
                changeTextViewColor(view, selectedTimeInForce == tif)
            } else {
                if (tif == OrderTimeInForce.GTD) {
                    if (tif == selectedTimeInForce) {
                        view.isSelected = true
                        requireView().findViewById<TextView>(R.id.tv_gtd)
                            .setTextColor(requireContext().color(R.color.textAccent))
                        requireView().findViewById<TextView>(R.id.btn_gtd_time)
                            .setTextColor(requireContext().color(R.color.textAccent))
                    } else {
                        view.isSelected = false
                        requireView().findViewById<TextView>(R.id.tv_gtd)
                            .setTextColor(requireContext().color(R.color.textAdditional_50))
                        requireView().findViewById<TextView>(R.id.btn_gtd_time)
                            .setTextColor(requireContext().color(R.color.textAdditional_50))
                    }
                }
            }
        }
    }

    /**
     * Post-only is enabled only for GTC, Day or GTD combined with LIMIT or STOP_LIMIT; for
     * example, LIMIT with FOK disables it and STOP_LIMIT with Day enables it.
     */
    private fun changePostAvailability() {
        requireView().findViewById<SwitchCompat>(R.id.switch_post).isEnabled =
            (timeInForce != OrderTimeInForce.IOC
                    && timeInForce != OrderTimeInForce.FOK
                    && orderType != OrderType.MARKET
                    && orderType != OrderType.STOP_MARKET)
    }

    /**
     * Reads the switch's enabled state, so the result depends on changePostAvailability having run
     * for the current selection; gtdTime is sent in epoch milliseconds whatever the time in force.
     */
    private fun updateListener() {
        // Post-only is reported only while the switch is available
        val isPostState = if (requireView().findViewById<SwitchCompat>(R.id.switch_post).isEnabled) {
            postOnly
        } else {
            false
        }
        listener?.orderTypeIsChanged(
            orderType,
            timeInForce,
            gtdTime.time,
            isPostState
        )
    }

    /**
     * Receives the complete selection on each change, with postOnly already forced to false when
     * it is unavailable.
     */
    interface OrderTypeChangeListener {
        fun orderTypeIsChanged(
            orderType: OrderType,
            timeInForce: OrderTimeInForce,
            gtdTime: Long,
            postOnly: Boolean
        )
    }

    companion object {
        /**
         * Sets the state on a new dialog before it is shown; onCreate replaces it only when saved
         * state exists. stopPrice is derived, so STOP_LIMIT or STOP_MARKET gives true and the
         * other types give false.
         */
        fun newInstance(
            orderType: OrderType,
            timeInForce: OrderTimeInForce,
            gtdTime: Long,
            postOnly: Boolean
        ): SelectOrderTypeDialog =
            SelectOrderTypeDialog().apply {
                this.orderType = orderType
                this.timeInForce = timeInForce
                this.gtdTime = Date(gtdTime)
                this.stopPrice = orderType == OrderType.STOP_MARKET || orderType == OrderType.STOP_LIMIT
                this.postOnly = postOnly
            }
    }
}
