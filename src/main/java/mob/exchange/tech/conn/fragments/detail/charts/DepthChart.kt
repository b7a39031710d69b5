/*
 * Renders an order-book depth chart on an MPAndroidChart LineChart inside a fragment. Ask and bid
 * lists arrive wrapped in an AskBidHolder through updateChartData. Each side is trimmed to a price
 * band around its first level, and sumList turns it into cumulative-size points. The points are
 * loaded as two filled line sets on the right axis. calculateYAxis and hasKilosOrMegas then set
 * the axis ceiling and the unit flags that the label formatters built in setupChart read, and
 * applyAppearance attaches the data, styles it and forwards taps to onValueListener. The chart
 * view must be inflated in onCreateView before any of these run.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.EntryXComparator
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal
import kotlin.math.pow
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.detail.ChartsFragment
import mob.exchange.tech.conn.fragments.detail.presenters.detail.ChartPresenter
import mob.exchange.tech.conn.fragments.detail.presenters.detail.DepthPresenter
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.params.ChartData
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.views.charts.CustomChart
import mob.exchange.tech.conn.views.charts.marker.CustomCenterMarkerView
import mob.exchange.tech.conn.views.detail.ChartView

/**
 * Acts both as the depth fragment and as the CustomChart whose width, height and padding callers
 * query; the DepthPresenter is unbound in onDestroyView.
 */
open class DepthChart : ChartsFragment(),
    CustomChart {

    companion object {

        /**
         * Fraction of the first price on each side that sets the band kept by updateOrderBook:
         * with a first ask of 100, asks priced from about 110 upward are dropped.
         */
        val RANGE_FACTOR = BigDecimal(0.1)
    }

    /**
     * Assigned in onCreateView; reading it earlier throws, which is why deselectValues checks
     * isInitialized.
     */
    lateinit var chart: LineChart

    /**
     * Unit flags for axis labels; they stay null until the first order-book update.
     */
    private var hasYKilos: Boolean? = null
    private var hasXKilos: Boolean? = null
    private var hasYMegas: Boolean? = null
    private var hasXMegas: Boolean? = null

    var onValueListener: OnDepthChartValueListener? = null

    override var presenter: ChartPresenter<ChartView> = DepthPresenter()
    /**
     * Placeholder sets, replaced in initChart; updateOrderBook builds its own local sets and keeps
     * them only inside chartData.
     */
    var dataSetAsk: LineDataSet = LineDataSet(ArrayList<Entry>(), "Ask")
    var dataSetBid: LineDataSet = LineDataSet(ArrayList<Entry>(), "Bid")
    var chartData: LineData = LineData(dataSetAsk, dataSetBid)
    /**
     * Created on first use in setupChart, because requireContext needs the fragment to be
     * attached.
     */
    private val chartMarker: CustomCenterMarkerView by lazy {
        CustomCenterMarkerView(requireContext(), this)
    }
    private var compositeDisposable = CompositeDisposable()


    /**
     * The right-side padding reported to CustomChart is just the width of the right axis line.
     */
    override val paddingRightAdapted: Float
        get() {
            return chart.axisRight.axisLineWidth
        }

    private val chartVerticalPadding by lazy { resources.getDimension(R.dimen.depth_chart_padding) }

    override fun getWidthChart() = chart.width.toFloat()


    /**
     * Subtracts the depth_chart_padding dimension once from the view height.
     */
    override fun getHeightChart() = chart.height - chartVerticalPadding

    /**
     * Every batch replaces the whole chart rather than appending, because it goes through
     * updateChartData.
     */
    override fun addChartData(data: List<ChartData>) {
        updateChartData(data)
    }

    override fun hasXData() = false

    /**
     * Only the first list element is read, and it must be an AskBidHolder; anything else throws
     * ClassCastException, and an empty list throws IndexOutOfBoundsException.
     */
    override fun updateChartData(data: List<ChartData>) {
        updateOrderBook((data[0] as AskBidHolder).ask, (data[0] as AskBidHolder).bid)
    }

    /**
     * Starts from empty ask and bid sets so the chart holds styled, empty data before the first
     * order book arrives.
     */
    override fun initChart() {
        dataSetAsk = LineDataSet(ArrayList<Entry>(), "Ask")
        dataSetBid = LineDataSet(ArrayList<Entry>(), "Bid")
        chartData = LineData(dataSetAsk, dataSetBid)
        applyAppearance(dataSetAsk, dataSetBid, false)
        onVisibilityChanged(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_depth, container, false)
        chart = view!!.findViewById(R.id.depth_chart)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initChart()
    }

    override fun onResume() {
        super.onResume()
        onVisibilityChanged(true)
    }

    /**
     * Refreshes with temporary values before the base class handles the visibility change.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            updateChartWithTempValues()
        }
        super.onVisibilityChanged(visible)
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private fun updateOrderBook(
        ask: List<AskBid>,
        bid: List<AskBid>
    ) {
        // Keeps asks priced below ask[0].price × 1.1 and bids above bid[0].price × 0.9, so a first
        // bid of 50 keeps bids above 45. Both lists must be non-empty, as their first element is
        // read.
        val askFiltered =
            ask.filter { it.price < ask[0].price.add(calculateDelta(ask[0].price)) }
        val bidFiltered = bid.filter {
            it.price > bid[0].price.subtract(calculateDelta(bid[0].price))
        }
        // Bid depth is accumulated from the first bid outward, then the point list is reversed
        // before sorting.
        val bidfinal = bidFiltered.sumList(bidFiltered.size).reversed()
        val dataSetAsk = LineDataSet(ArrayList<Entry>(), "Ask")
        val dataSetBid = LineDataSet(ArrayList<Entry>(), "Bid")
        val eventsAsk: MutableList<Entry> = mutableListOf()
        val eventsBid: MutableList<Entry> = mutableListOf()
        // Each point uses the price as x and the cumulative size as y. The price is also stored as
        // a Double in the entry's data, which onValueSelected reads back.
        bidfinal.withIndex().sortedBy { it.index }.map {
            eventsBid.add(
                Entry(
                    it.value.price.toFloat(),
                    it.value.sum.toFloat(),
                    it.value.price.toDouble()
                )
            )
        }
        // Asks are sampled with the bid count as sizeL. With 40 asks and 10 bids, every fourth ask
        // is kept, plus a final point at the last ask.
        askFiltered.sumList(bidFiltered.size).withIndex().sortedBy { it.index }.map {
            eventsAsk.add(
                Entry(
                    it.value.price.toFloat(),
                    it.value.sum.toFloat(),
                    it.value.price.toDouble()
                )
            )
        }
        // LineChart expects entries in ascending x order, so both lists are sorted by price before
        // being added.
        eventsAsk.sortWith(EntryXComparator())
        eventsBid.sortWith(EntryXComparator())
        eventsBid.map { dataSetBid.addEntry(it) }
        eventsAsk.map { dataSetAsk.addEntry(it) }
        // An exception while computing axes or styling is logged here instead of propagating to
        // the caller.
        try {
            chartData = LineData(dataSetAsk, dataSetBid)
            calculateYAxis()
            // The axis formatters in setupChart read these flags, treating unset as false. They
            // are set here before labels are formatted.
            hasKilosOrMegas()
            chartData.notifyDataChanged()
            applyAppearance(dataSetAsk, dataSetBid, false)
        } catch (e: Exception) {
            Log.e(DepthChart::class.java.simpleName, e.message, e)
        }
    }

    /**
     * Compares truncated maxima: a yMax of 999.9 becomes 999 and leaves hasYKilos false, while
     * 1000000 sets both Y flags.
     */
    private fun hasKilosOrMegas() {
        hasYKilos = chartData.yMax.toInt() >= 1000
        hasXKilos = chartData.xMax.toInt() >= 1000

        hasYMegas = chartData.yMax.toInt() >= 1000000
        hasXMegas = chartData.xMax.toInt() >= 1000000
    }

    /**
     * Rounds the highest cumulative size up to a round ceiling for the right axis using its first
     * two digits. For example, 347 gives (3×10+5)×10 = 350, and 372 gives (3+1)×100 = 400.
     */
    private fun calculateYAxis() {
        val chartVolume = chartData.yMax.toInt()
        val chartVolumeString = chartVolume.toString()
        if (chartVolumeString.length > 1) {
            try {
                val firstField = chartVolumeString[0].toString().toInt()
                val secondField = chartVolumeString[1].toString().toInt()
                var calculatedVolume = 0.0
                if (secondField >= 5) {
                    calculatedVolume = (firstField + 1) * 10.0.pow(chartVolumeString.length - 1)
                } else {
                    calculatedVolume = ((firstField * 10) + 5) * 10.0
                        .pow((chartVolumeString.length - 2))
                }
                chart.axisRight.axisMaximum = calculatedVolume.toFloat()
            } catch (e: Exception) {
                // axis maximum stays unchanged
            }
        } else {
            // Single-digit maxima get one unit of headroom: 0 gives 1, 7 gives 8.
            chart.axisRight.axisMaximum = (chartVolume + 1).toFloat()
        }
    }

    private fun calculateDelta(stock: BigDecimal): BigDecimal {
        return stock.multiply(RANGE_FACTOR)
    }

    /**
     * Clears the current highlight only when the fragment is not paused and the chart view exists.
     */
    fun deselectValues() {
        if (!isPaused && this::chart.isInitialized) {
            chart.highlightValue(null)
        }
    }

    /**
     * Styles asks in red and bids in the positive colour, both filled and plotted on the right
     * axis, then attaches the chartData field. Callers pass the sets already contained in
     * chartData.
     */
    open fun applyAppearance(
        dataSetAsk: LineDataSet,
        dataSetBid: LineDataSet,
        resetHighlight: Boolean
    ) {
        dataSetAsk.apply {
            setDrawFilled(true)
            setDrawValues(false)
            setDrawCircles(false)
            setDrawHighlightIndicators(false)
            color = requireContext().color(R.color.red)
            fillDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.depth_bg_ask)
            axisDependency = YAxis.AxisDependency.RIGHT
        }
        dataSetBid.apply {
            setDrawFilled(true)
            setDrawValues(false)
            setDrawCircles(false)
            setDrawHighlightIndicators(false)
            color = requireContext().color(R.color.positive)
            fillDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.depth_bg_bid)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        chart.data = chartData

        setupChart(resetHighlight)

        // A new listener is installed on every call and replaces the previous one.
        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {
                onValueListener?.onNothingSelected()
            }

            override fun onValueSelected(e: Entry?, h: Highlight?) {
                // Returns without notifying when no entry is given; otherwise it passes the price
                // stored as entry data and the cumulative size.
                val price = (e ?: return).data as Double
                onValueListener?.onValueSelected(price, e.y.toDouble())
            }

        })

        // Data and chart are notified after setup so the recomputed axes and new entries are
        // drawn.
        chartData.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    // Accumulates sizes, keeping one point per size / sizeL entries plus the last entry
    fun List<AskBid>.sumList(
        sizeL: Int
    ): List<Depth> {
        // With 4 entries and sizeL 2, sss is 2, so points are taken at the 1st and 3rd entries,
        // then a closing point with the full sum at the 4th price. A sizeL equal to size keeps
        // every entry and repeats the last.
        var sum = 0.0
        var ind = 0.0
        var iit = 0.0
        val rr = ArrayList<Depth>()
        // A sizeL of 0 makes sss infinite, so only the first entry and the closing point are
        // added; an empty receiver returns an empty list.
        val sss = size.toDouble() / sizeL
        forEach {
            sum += it.size
            ind++
            if ((ind - iit) > 0) {
                iit += sss
                rr.add(Depth(sum, it.price))
            }
        }
        if (isNotEmpty()) {
            rr.add(Depth(sum, this[size - 1].price))
        }
        return rr
    }

    /**
     * Reapplies all axis and chart settings each time data is attached.
     */
    private fun setupChart(resetHighlight: Boolean) {
        val leftAxis = chart.axisLeft
        leftAxis.isEnabled = false

        val rightAxis = chart.axisRight
        rightAxis.isEnabled = true
        chart.axisRight.setStartAtZero(true)
        // Top and bottom offsets use the same padding that getHeightChart subtracts, with no side
        // offsets.
        chart.setViewPortOffsets(0f, chartVerticalPadding, 0f, chartVerticalPadding)

        val xAxis = chart.xAxis
        xAxis.apply {
            setDrawLabels(true)
            setDrawGridLines(false)
            setDrawAxisLine(false)
            // Forces exactly three evenly spaced price labels.
            setLabelCount(3, true)
            gridColor = requireContext().color(R.color.border)
            textColor = requireContext().color(R.color.textPrimary_50)
            position = XAxis.XAxisPosition.BOTTOM
            setCenterAxisLabels(false)
            setAvoidFirstLastClipping(true)
            // Price labels switch to kilo or mega units from the X flags set by hasKilosOrMegas.
            valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, base: AxisBase?): String {
                    return Formatter.volumeChart(value, null, hasXKilos == true, hasXMegas == true)
                }
            }
        }

        val yAxis = chart.axisRight
        yAxis.apply {
            gridColor = requireContext().color(R.color.border)
            textColor = requireContext().color(R.color.textPrimary_50)
            position = YAxis.YAxisLabelPosition.INSIDE_CHART
            setDrawLabels(true)
            setDrawGridLines(true)
            setDrawAxisLine(false)
            // Six forced labels on the volume axis, drawn inside the plot area.
            setLabelCount(6, true)
            setDrawTopYLabelEntry(true)
            setCenterAxisLabels(true)
            valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, base: AxisBase?): String {
                    return Formatter.volumeChart(value, null, hasYKilos == true, hasYMegas == true)
                }
            }
        }

        chart.legend.isEnabled = false
        chart.description.isEnabled = false
        chart.setNoDataText("")
        chart.setScaleEnabled(false)
        chart.setDrawGridBackground(false)
        chart.setDrawBorders(false)
        chart.setDragDecelerationEnabled(false)
        if (resetHighlight) {
            chart.highlightValue(null)
        }
        val lineData: LineData = chart.data
        // Scrolls to the highest price; chart.data was attached by applyAppearance just before
        // this call.
        chart.moveViewToX(lineData.xMax)
        chart.marker = chartMarker
    }

    override fun onDestroyView() {
        // Detaches the view from the presenter before the view hierarchy is torn down.
        presenter.unbindView()
        super.onDestroyView()
    }


    /**
     * One depth point: the cumulative size up to and including this price.
     */
    data class Depth(val sum: Double, val price: BigDecimal)
    /**
     * Wraps both order-book sides as a ChartData so they can pass through the list-based
     * updateChartData.
     */
    data class AskBidHolder(var ask: List<AskBid>, var bid: List<AskBid>) : ChartData
}
