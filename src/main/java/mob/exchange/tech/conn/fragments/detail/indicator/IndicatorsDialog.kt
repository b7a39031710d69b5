/*
 * Shows the indicator settings as a bottom sheet and talks to its host only through the static
 * indicatorFragmentListener, which must be set before the view is created. onCreateView gets the
 * Indicators from the listener, hands them to the adapter and sends the adapter's change callbacks
 * back to the host. onStart stretches the sheet and sets its peek height to the measured content.
 * onDestroyView tells the host, clears the listener and then reports every selected indicator to
 * analytics.
 */
package mob.exchange.tech.conn.fragments.detail.indicator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.IndicatorsAdapter
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.utils.AnalyticsManager

class IndicatorsDialog : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreateView; sendMetric in onDestroyView depends on it being set.
     */
    private lateinit var indicatorsAdapter: IndicatorsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        indicatorsAdapter = IndicatorsAdapter(requireContext())
        // If no listener is set, the adapter gets no indicators and no callbacks are wired.
        indicatorFragmentListener?.getIndicators()?.let {
            indicatorsAdapter.setIndicators(it)
            indicatorsAdapter.apply {
                // The lambda reads the static listener each time it is called, so callbacks that
                // arrive after onDestroyView clears the listener are dropped.
                updateIndicatorListener = { indicator ->
                    indicatorFragmentListener?.updateIndicator(indicator)
                }

                activeIndicatorIsChanged = { indicator ->
                    indicatorFragmentListener?.activeIndicatorIsChanged(indicator)
                }
            }
        }
        return inflater.inflate(R.layout.dialog_indicators, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.rv_indicators)?.apply {
            // With no item animator, changed rows redraw in place without change animations.
            itemAnimator = null
            adapter = indicatorsAdapter.adapter
        }

        // The button does not dismiss the dialog itself; closing is left to the host's
        // closeIndicatorFragment.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_close).setOnClickListener {
            indicatorFragmentListener?.closeIndicatorFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        // design_bottom_sheet is the Material bottom sheet container, and it is stretched to the
        // full window height.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Once laid out, make the sheet open at the full height of its content
        view?.post {
            // The fragment view's parent is the sheet, whose CoordinatorLayout params carry the
            // BottomSheetBehavior. If any cast fails, the peek height is left unchanged.
            val parent = view?.parent as? View
            val params = parent?.layoutParams as? CoordinatorLayout.LayoutParams
            val behavior = params?.behavior
            val bottomSheetBehavior = behavior as? BottomSheetBehavior<*>
            if (bottomSheetBehavior != null) {
                // Falls back to 0 if the view is gone by the time the posted block runs.
                bottomSheetBehavior.peekHeight = view?.measuredHeight ?: 0
            }
        }
    }

    /**
     * The host is told first, then the static listener is cleared, so the host is not held after
     * the view is gone. Metrics run next and read only the adapter.
     */
    override fun onDestroyView() {
        indicatorFragmentListener?.indicatorFragmentIsClosed()
        indicatorFragmentListener = null
        sendMetric()
        super.onDestroyView()
    }

    /**
     * Sends one event per selected indicator and then one summary. For example, volume with maShow
     * true and length 20 gives ("VOL", "MAShow: true, Length: 20") and the summary "{VOL - MAShow:
     * true, Length: 20}, ".
     */
    private fun sendMetric() {
        val indicatorsSelected: ArrayList<Pair<String, String>> = ArrayList()
        for (indicator in indicatorsAdapter.getSelectedIndicators()) {
            val eventData: Pair<String, String> = when (indicator) {
                is IndicatorTopMA -> {
                    val title = if (indicator.isEMA) "EMA" else "MA"
                    val info =
                        "Fast: ${indicator.length}, Source: ${indicator.sourceType}, Offset: ${indicator.offset}"
                    Pair(title, info)
                }
                is IndicatorTopBB -> {
                    Pair("BB", "Length: ${indicator.length}, Mult: ${indicator.mult}")
                }
                is IndicatorBottomVolume -> {
                    Pair("VOL", "MAShow: ${indicator.maShow}, Length: ${indicator.length}")
                }
                is IndicatorBottomMACD -> {
                    Pair(
                        "MACD",
                        "Fast: ${indicator.lengthFast}, Slow: ${indicator.lengthSlow}, Source: ${indicator.sourceType}, Signal: ${indicator.lengthSignal}"
                    )
                }
                is IndicatorBottomRSI -> {
                    Pair("RSI", "Fast: ${indicator.lengthFast}")
                }
                else -> {
                    // Any other Indicator subtype is sent with empty title and info.
                    Pair("", "")
                }
            }
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailIndicatorSelected, eventData.first, eventData.second)
            indicatorsSelected.add(eventData)
        }
        // Every entry is followed by ", ", including the last. An empty selection sends an empty
        // string.
        val sb = StringBuilder()
        indicatorsSelected.onEach {
            sb.append("{${it.first} - ${it.second}}, ")
        }
        AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailIndicatorsAll, sb.toString())
    }

    /**
     * The host implements this to supply the Indicators and to react to edits, to changes of the
     * active indicator, to the close button and to teardown.
     */
    interface IndicatorFragment {
        fun getIndicators(): Indicators
        fun updateIndicator(indicator: Indicator)
        fun activeIndicatorIsChanged(indicator: Indicator)
        fun indicatorFragmentIsClosed()
        fun closeIndicatorFragment()
    }

    companion object {
        /**
         * A single static slot is shared by every instance. Because onDestroyView nulls it, a
         * recreated dialog finds no listener unless the host sets it again.
         */
        var indicatorFragmentListener: IndicatorFragment? = null
    }

}
