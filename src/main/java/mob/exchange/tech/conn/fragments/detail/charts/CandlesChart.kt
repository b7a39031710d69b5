/*
 * Draws a price chart (candles or a close-price line) above a second chart for volume, MACD or
 * RSI, using MPAndroidChart combined charts, and keeps both in step with incoming candle batches.
 * addChartData and updateChartData take ChartData lists, keep only the candles, and merge them by
 * timestamp into candleArray, candleIndexes and the entry sets; each indicator calculator is then
 * told about the new or changed candle. After a merge the code refreshes the y-axis ranges, the
 * last-price label and the right padding, and copies the top chart's horizontal zoom and scroll
 * onto the bottom chart. The data sets are shared objects: calculators read the candle or volume
 * set and write into the indicator sets, and settings decide which sets are attached to the chart
 * containers. onViewCreated must link the containers before data arrives, and cleanUp on pause or
 * period change empties everything. It also sets up a fresh first load, so the next addChartData
 * zooms in to the newest candles again.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.LineScatterCandleRadarDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.util.Date

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.adapters.detailindicator.models.toTopMA
import mob.exchange.tech.conn.fragments.detail.BottomBarDataModel
import mob.exchange.tech.conn.fragments.detail.CandleDataModel
import mob.exchange.tech.conn.fragments.detail.ChartsFragment
import mob.exchange.tech.conn.fragments.detail.TopBarDataModel
import mob.exchange.tech.conn.fragments.detail.indicator.Indicators
import mob.exchange.tech.conn.fragments.detail.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.fragments.detail.presenters.detail.ChartPresenter
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.params.CandlesData
import mob.exchange.tech.conn.models.rpc.params.ChartData
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.CandleDragListener
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.YAxisFormatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.scale
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.math.indicator.BBCalculator
import mob.exchange.tech.conn.utils.math.indicator.EMACalculator
import mob.exchange.tech.conn.utils.math.indicator.MACDCalculator
import mob.exchange.tech.conn.utils.math.indicator.MACalculator
import mob.exchange.tech.conn.utils.math.indicator.VolumeCalculate
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.CandleSourceDataProvider
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.VolumeDataProvider
import mob.exchange.tech.conn.utils.math.indicator.rsi.RSICalculator
import mob.exchange.tech.conn.views.charts.CustomCombinedChart
import mob.exchange.tech.conn.views.charts.marker.CustomMarkerView
import mob.exchange.tech.conn.views.detail.ChartView

/**
 * Listens for chart-type and indicator changes through ChartSettingsListener and for the
 * fast-forward control through ChartControlsListener; the suppression covers the upper-case
 * private color constants below.
 */
@Suppress("PrivatePropertyName")
class CandlesChart : ChartsFragment(), ChartSettingsListener, CustomCombinedChart.ChartControlsListener {

    /**
     * Color resource ids, resolved with requireContext().color in initChart; COLOR_MA_LINE also
     * colors the moving-average line over the volume bars.
     */
    private val COLOR_MA_LINE = R.color.colorMAline
    private val COLOR_EMA_LINE = R.color.colorEMAline
    private val COLOR_BB_LINE = R.color.colorBBlines
    private val COLOR_MACD_FIRST_LINE = R.color.colorMACDlineFirst
    private val COLOR_MACD_SECOND_LINE = R.color.colorMACDlineSecond
    private val COLOR_RSI_LINE = R.color.colorRSIline

    /**
     * Starts with period "D1"; onCreate replaces it with the fragment argument stored under
     * TAG.PERIOD, still defaulting to "D1".
     */
    override var presenter: ChartPresenter<ChartView> = CandlesChartPresenter("D1")

    /**
     * True until the first addChartData after onResume or changePeriod finishes. While true,
     * addChartData sets the zoom limits, zooms to roughly the last 50 candles and sets the initial
     * axis ranges; at its end it is set back to false.
     */
    private var firstLoad = true

    /**
     * Both views stay null until onViewCreated finds them, so every use goes through a safe call
     * or a null check.
     */
    var topChart: CustomCombinedChart? = null
    var bottomChart: CombinedChart? = null
    /**
     * Receives the tooltip models built in setTooltip and the nothing-selected event from the top
     * chart's selection listener.
     */
    var onValueListener: OnChartValueListener? = null

    /**
     * CombinedData keeps one slot per data kind, so repeated setData(candleData) and
     * setData(linesData) calls replace the slot instead of stacking copies.
     */
    private val topChartData = CombinedData()

    /**
     * Filled by maCalculator and emaCalculator and attached to linesData only while the matching
     * setting is selected; the EMA calculator also receives the MA set.
     */
    private val lineMADataSet = LineDataSet(ArrayList(), "MA")
    private val lineEMADataSet = LineDataSet(ArrayList(), "EMA")
    /**
     * Bollinger lines in the order center, high, low; initChart gives index 0 its own color and
     * fills 1 and 2, and setTooltip reports all three in this order.
     */
    private val lineBBDataSet = arrayOf(LineDataSet(ArrayList(), "BB_center")
            , LineDataSet(ArrayList(), "BB_high")
            , LineDataSet(ArrayList(), "BB_low"))
    /**
     * Holds one close-price entry per candle and is filled alongside candleDataSet, so switching
     * chart type only swaps which set is attached.
     */
    private val lineTypeChartDataSet = LineDataSet(arrayListOf<Entry>(), "lineChart")
    private val linesData = LineData()

    /**
     * Candle entries use the candle index as x, so x, candleArray position and candleIndexes value
     * all match.
     */
    private val candleDataSet = CandleDataSet(ArrayList(), "")
    private val candleData = CandleData()

    /**
     * Container for the bottom chart holding bottomBarsData (volume or MACD histogram bars) and
     * bottomLinesData (indicator lines plus emptyLine).
     */
    private val bottomChartData = CombinedData()

    private val bottomBarsData = BarData()
    private val bottomLinesData = LineData()

    /**
     * Transparent line with a y=0 point at every candle x (see addXLine), so the bottom chart has
     * entries over the whole candle range whichever indicator is shown.
     */
    private val emptyLine = LineDataSet(ArrayList(), "emptyLine")
    /**
     * Volume bars written by volumeCalculator; their colors are reset at each addChartData and set
     * to the positive and negative colors in onCreate.
     */
    private val volumeDataSet = ColoredBarDataSet(ArrayList(), "")
    private val lineMAVolumeDataSet = LineDataSet(ArrayList(), "MAVolume")

    /**
     * MACD line, signal line and histogram, all written by macdCalculator and attached together by
     * updateBottomMACDDataSet.
     */
    private val lineMACDDataSet = LineDataSet(ArrayList(), "MCAD_MCAD")
    private val lineMACDSignalDataSet = LineDataSet(ArrayList(), "MCAD_EMA")
    private val barMACDDataSet = ColoredBarDataSet(ArrayList(), "MCAD_BAR")
    private val fastEmaList = HashMap<Float, Float>()
    private val slowEmaList = HashMap<Float, Float>()

    private val lineRSIDataSet = LineDataSet(ArrayList(), "RSI")

    /**
     * Raw candles in the order they were first seen; list position is the entry x used by every
     * data set.
     */
    private val candleArray = arrayListOf<CandlesData>()

    /**
     * Maps a candle timestamp string to its index in candleArray. Lookups by entry
     * (updateRightPrice, the selection listener) format the entry's Date back to a string, so they
     * only succeed when that string equals the stored timestamp.
     */
    private val candleIndexes = mutableMapOf<String, Int>()
    /**
     * Set by addCandle when a new candle arrives. The next updateChartData sees it and goes
     * through the full addChartData path, which extends the axes and the drag limit to the new
     * candle.
     */
    private var hasNewData = false

    /**
     * The series the top chart shows and the source of its y range. It is chosen once from
     * SymbolDetailFragmentPortrait.chartType when the fragment is built, then changed by
     * candlesChartSelected and lineChartSelected.
     */
    private var currentDataSet: LineScatterCandleRadarDataSet<out Entry> = if (SymbolDetailFragmentPortrait.chartType != SymbolDetailFragmentPortrait.ChartType.Lines)
                                                                                candleDataSet
                                                                          else
                                                                                lineTypeChartDataSet
    /**
     * Decimal places of the symbol's tick size, set in calculateAccuracy. The top y-axis formatter
     * uses it, and calcAccuracy uses it to keep whole-number accuracy.
     */
    internal var currencyAccuracy = 0

    /**
     * Digits used for price labels; the setter passes each new value to the top chart, and
     * initChart passes the current value once the chart exists.
     */
    var fractionSize = 2
        set(value) {
            field = value
            topChart?.setFractionSize(value)
        }

    /**
     * The calculators share the data sets with the charts: they read candleDataSet (or
     * volumeDataSet) and write into the indicator sets. Both moving-average calculators use a
     * CandleSourceDataProvider.
     */
    private val maCalculator = MACalculator(candleDataSet, lineMADataSet).apply {
        setProvider(CandleSourceDataProvider())
    }
    private val emaCalculator = EMACalculator(candleDataSet, lineMADataSet, lineEMADataSet).apply {
        setProvider(CandleSourceDataProvider())

    }
    private val bbCalculator = BBCalculator(candleDataSet, lineBBDataSet)


    /**
     * volumeCalculator builds bars from candleArray, and maVolumeCalculator averages volumeDataSet
     * through VolumeDataProvider. Every call site runs the volume calculator first, so the average
     * reads bars that are already updated.
     */
    private val volumeCalculator = VolumeCalculate(candleDataSet, candleArray, volumeDataSet)
    private val maVolumeCalculator = MACalculator(volumeDataSet, lineMAVolumeDataSet).apply {
          setProvider(VolumeDataProvider())
    }
    private val macdCalculator = MACDCalculator(candleDataSet, lineMACDDataSet, lineMACDSignalDataSet, barMACDDataSet)
    private val rsiCalculator = RSICalculator(candleDataSet, lineRSIDataSet)

    /**
     * Holds the selected indicators and currentBottomChart, which decides how
     * setBottomAxisValuesForRange scales the bottom axis.
     */
    internal var settings = ChartSettings()

    /**
     * Holds the symbol-info subscription from getSymbolInfo; cleared in onDestroyView.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * highestX is the right limit set in addChartData; the top chart's touch listener and gesture
     * start read it to stop dragging past the newest candle.
     */
    val dragListener = CandleDragListener()
    /**
     * Entry under the marker; setTooltip needs it to build the tooltip, and it is cleared on
     * chart-type switch and period change.
     */
    var selectedEntry: Entry? = null

    /**
     * Set by changePeriod so the next addChartData posts the final axis update and the loading
     * hide to the top chart's message queue instead of doing them at once.
     */
    private var changePeriod = false
    private var isHorizontalChartOpened: Boolean = false

    /**
     * Lowest and highest candle body (open/close, not high/low) of the most recent merged batch.
     * setAxisValuesForRange narrows the visible range to these bounds.
     */
    private var yMax = 0F
    private var yMin = 0F

    var topChartSelectionListener: OnChartValueSelectedListener? = null

    /**
     * axisAccuracy is the starting decimal count for calcAccuracy; currentAccuracy holds the last
     * result used for the top axis bounds.
     */
    private var axisAccuracy: Int = 0
    private var currentAccuracy: Int = 0

    /**
     * The bar colors are set before any candle can arrive, because the volume and MACD calculators
     * color bars as they add them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        volumeCalculator.setColors(requireContext().color(R.color.positive), requireContext().color(R.color.negative))
        macdCalculator.setColors(requireContext().color(R.color.positive), requireContext().color(R.color.negative))

        arguments?.let {
            (presenter as CandlesChartPresenter<ChartView>).period = it.getString(TAG.PERIOD.tag, "D1")
        }
    }

    /**
     * Only inflates the layout; the charts are looked up in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_candles, container, false)
    }

    /**
     * Shows the loading state (which also hides both charts), finds the chart views and links the
     * data containers. Symbol info is requested last, so axis accuracy can be computed once it
     * arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLoading()
        
        topChart = requireView().findViewById(R.id.candlestick_chart)
        topChart?.setChartControlsListener(this)
        bottomChart = requireView().findViewById(R.id.bar_chart)

        // Linking candleData and linesData now means later addDataSet calls on them reach
        // topChartData without relinking.
        topChartData.setData(candleData)
        topChartData.setData(linesData)

        // emptyLine is attached before any indicator so the bottom line container is never empty.
        bottomLinesData.addDataSet(emptyLine)
        bottomChartData.setData(bottomBarsData)
        bottomChartData.setData(bottomLinesData)

        bottomChart?.data?.setHighlightEnabled(false)

        getSymbolInfo()
    }

    val positionLegenda: CustomCombinedChart.Position
        get() = if (topChart != null && topChart!!.position != null) {
            topChart!!.position
        } else CustomCombinedChart.Position.LEFT

    val rightPointOfChart: Float
        get() =if (topChart != null && topChart!!.viewPortHandler != null) {
            topChart!!.viewPortHandler.contentWidth()
        } else 0f

    /**
     * Uses the cached symbol when present. Otherwise it subscribes on the main thread to
     * RXCache.wssSymbol and then asks ApplicationSubscriptionManager for the symbol. Every
     * emission of that stream recalculates accuracy, with no filter on which symbol it carries.
     */
    private fun getSymbolInfo() {
        val symbolPrice = RXCache.getSymbol(presenter.symbol)
        symbolPrice?.let {
            calculateAccuracy(it)
        } ?: run {
            compositeDisposable.addAll(RXCache.wssSymbol.observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ calculateAccuracy(it) }, { it.printStackTrace() }))
            ApplicationSubscriptionManager.getSymbol(presenter.symbol)
        }
    }

    /**
     * axisAccuracy is currencyAccuracy minus 4 and can go negative. For example, 6 gives 2 and 2
     * gives -2; a negative scale in calcAccuracy truncates to tens or hundreds.
     */
    private fun calculateAccuracy(symbol: SymbolResponse) {
        currencyAccuracy = Formatter.getNumberAfterDot(symbol.tickSize.toBigDecimal())
        axisAccuracy = currencyAccuracy - 4
        currentAccuracy = axisAccuracy
    }

    /**
     * Calls onVisibilityChanged(true) on every resume, which marks the next data as a first load.
     */
    override fun onResume() {
        super.onResume()
        onVisibilityChanged(true)
    }

    /**
     * cleanUp clears all candles and resets the zoom, so the chart is empty until data is
     * delivered again after resume.
     */
    override fun onPause() {
        super.onPause()
        cleanUp()
    }

    /**
     * A visible chart is marked as a first load before updateChartWithTempValues runs, so any data
     * it delivers gets the initial zoom and axis setup.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            firstLoad = true
            updateChartWithTempValues()
        }
        super.onVisibilityChanged(visible)
    }

    /**
     * Synchronized on the fragment so two merges cannot change candleArray and candleIndexes at
     * once. A known timestamp updates that candle in place; an unknown one is appended at index
     * candleIndexes.size, so new candles always go to the end whatever their time.
     */
    @Synchronized
    private fun mergeCandles(data: List<CandlesData>) {
        try {
            for (i in data.indices) {
                data.getOrNull(i)?.let {
                    if (candleIndexes.containsKey(it.timestamp)) {
                        val index = candleIndexes[it.timestamp]!!
                        updateCandle(index, it)
                    } else {
                        addCandle(candleIndexes.size, it)
                    }
                }
            }

            // Finds this batch's body range. Example: bodies 10→12 and 11→9 give yMin 9 and yMax
            // 12. An empty batch leaves yMax at Float.MIN_VALUE and yMin at Float.MAX_VALUE;
            // setAxisValuesForRange then sees min > max and falls back to the visible data's own
            // range.
            var maxValue = Float.MIN_VALUE
            var minValue = Float.MAX_VALUE
            for (m in data) {
                val open = m.open.toFloat()
                val close = m.close.toFloat()
                val low = if (open > close) close else open
                val high = if (open > close) open else close
                if (high > maxValue) maxValue = high
                if (low < minValue) minValue = low
            }

            yMax = maxValue
            yMin = minValue
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers the index before building entries. candleArray is updated before the calculators
     * run because volumeCalculator reads the raw candles from it. Each of the seven calculators
     * then adds a point for the new x.
     */
    @Throws(ParseException::class)
    private fun addCandle(index: Int, candle: CandlesData) {
        hasNewData = true

        candleIndexes[candle.timestamp] = index
        candleArray.add(candle)

        candleDataSet.addEntry(candle.toEntry(index))
        lineTypeChartDataSet.addEntry(candle.toLineEntry(index))
        addXLine(index)

        maCalculator.addNewCandle()
        emaCalculator.addNewCandle()
        bbCalculator.addNewCandle()
        volumeCalculator.addNewCandle()
        maVolumeCalculator.addNewCandle()
        macdCalculator.addNewCandle()
        rsiCalculator.addNewCandle()
    }

    /**
     * One zero-height point per candle x keeps the bottom chart's x range equal to the candle
     * count.
     */
    private fun addXLine(index: Int) {
        emptyLine.addEntry(Entry(index.toFloat(), 0f))
    }

    /**
     * Replaces the stored candle at index and rebuilds its chart points. Volume is the only change
     * test: an incoming candle with the same volume as the stored one is ignored, even if its
     * prices differ.
     */
    @Throws(ParseException::class)
    private fun updateCandle(index:Int, candle: CandlesData) {
        val prevCandle = candleArray.getOrNull(index)

        if (prevCandle?.volume == candle.volume) {
            return
        }

        candleArray[index] = candle

        // The candle entry is removed by its x and a new one is added, while the line entry is
        // changed in place; both keep x equal to index.
        val entry = candleDataSet.getEntryForIndex(index)
        val x = entry.x
        candleDataSet.removeEntryByXValue(x)

        lineTypeChartDataSet.getEntryForIndex(index).apply {
            this.x = index.toFloat()
            this.y = candle.close.toFloat()
            this.data = candle.timestamp.parseDate()
        }

        candleDataSet.addEntry(candle.toEntry(index))

        // Calculators are told to recompute their last point, then the changed sets recompute
        // their bounds before the tooltip is refreshed.
        maCalculator.updateLastCandle()
        emaCalculator.updateLastCandle()
        bbCalculator.updateLastCandle()
        volumeCalculator.updateLastCandle()
        maVolumeCalculator.updateLastCandle()
        macdCalculator.updateLastCandle()
        rsiCalculator.updateLastCandle()

        candleDataSet.notifyDataSetChanged()
        volumeDataSet.notifyDataSetChanged()
        lineTypeChartDataSet.notifyDataSetChanged()

        // Refreshes the tooltip only when the selected entry sits on the newest candle.
        updateLastTooltip()
    }

    /**
     * Number of candle entries currently in the candle set.
     */
    val dataSetSize: Int
        get() = candleDataSet.entryCount

    /**
     * Full refresh path: merge, last-price label, axis range, drag limit, then reattach and redraw
     * both charts. First-load zoom and the loading hide also happen here.
     */
    override fun addChartData(data: List<ChartData>) {
        mergeCandles(data.toCandlesData())
        updateRightPrice()
        updateAxis()
        // Last x the drag listener allows, half a candle past the last candle index.
        dragListener.highestX = roundX((candleArray.size - 0.5).toFloat())

        if (topChart != null) {
            // Only the series named by currentDataSet is attached to the top chart.
            if (currentDataSet == candleDataSet) candleData.addDataSet(candleDataSet) else linesData.addDataSet(lineTypeChartDataSet)
            if (firstLoad) {
                // Limits zoom to 96 times horizontally and 2 times vertically; set only on a first
                // load.
                topChart!!.viewPortHandler.setMaximumScaleX(96f)
                topChart!!.viewPortHandler.setMaximumScaleY(2f)
            }
            // Relinks the containers and assigns the data, then notifies both the data and the
            // chart so the library recomputes bounds before the axes are read.
            topChartData.setData(candleData)
            topChartData.setData(linesData)
            topChart!!.data = topChartData
            (topChart!!.data!!).notifyDataChanged()

            topChart!!.notifyDataSetChanged()

            // calcMinMax runs before xMax is read. The x axis ends half a unit past the last
            // candle so its body is not cut at the right edge.
            candleDataSet.calcMinMax()
            topChart!!.axisRight.spaceTop = 50f
            topChart!!.axisRight.spaceBottom = 10f
            topChart!!.axisRight.setDrawGridLinesBehindData(true)
            topChart!!.xAxis.axisMaximum = candleDataSet.xMax + 0.5f

            topChart!!.invalidate()

            if (firstLoad) {
                // Zooms from the scale left by fitScreen in cleanUp. Example: 500 entries give
                // scale 10, showing about 50 candles. The minimum scale becomes 10/3, so the user
                // can zoom out to about 150 candles.
                val scale = currentDataSet.entryCount / 50f
                val center = topChart!!.viewPortHandler!!.contentCenter
                topChart!!.moveViewToX(candleDataSet.xMax)
                topChart!!.zoom(scale, 1F, center.x, center.y)
                topChart!!.viewPortHandler.setMinimumScaleX(scale.div(3))
            }
        }

        // Same relinking as the top chart. The bottom x maximum uses the same half-unit margin, so
        // both charts end at the same x.
        if (bottomChart != null) {
            volumeDataSet.resetColors()
            barMACDDataSet.resetColors()

            bottomLinesData.addDataSet(emptyLine)
            bottomChartData.setData(bottomBarsData)
            bottomChartData.setData(bottomLinesData)
            bottomChart!!.data = bottomChartData
            (bottomChart!!.data!!).notifyDataChanged()

            bottomChart!!.notifyDataSetChanged()

            volumeDataSet.calcMinMax()
            bottomChart!!.xAxis.axisMaximum = volumeDataSet.xMax + 0.5f
            bottomChart!!.moveViewToX(volumeDataSet.xMax)
            bottomChart!!.invalidate()
        }

        // Sets the first axis ranges over the last 50 x values. Example: xMax 199 gives start 149
        // and end 199. With fewer than 50 candles, start is negative and has no matching entry.
        if (firstLoad && topChart != null) {
            val data = topChart!!.data
            val max = data.xMax
            val start: Int = (max - 50).toInt()
            val end: Int = max.toInt()
            val firstIndex = currentDataSet.getIndexInEntries(start)
            val lastIndex = currentDataSet.getIndexInEntries(end)
            setBottomAxisValuesForRange(start.toFloat(), end.toFloat())
            setAxisValuesForRange(firstIndex, lastIndex)
        }

        // syncCharts copies the top zoom to the bottom chart before the redraw; firstLoad is
        // cleared only after all first-load steps.
        syncCharts()
        invalidate()
        firstLoad = false

        // After a period change, the final axis update, chart sync and hide run in a posted task
        // rather than in this call. The parent's hideLoading is called directly because this class
        // overrides hideLoading with an empty body.
        if (changePeriod) {
            topChart?.post {
                changePeriod = false
                updateAxis()
                updateBottomAxis()
                syncCharts()
                invalidate()
                super.hideLoading()
                topChart.visible()
                bottomChart.visible()
            }
        } else {
            super.hideLoading()
            topChart.visible()
            bottomChart.visible()
        }
    }

    /**
     * The charts are hidden while loading and shown again only where addChartData hides the
     * loading state.
     */
    override fun showLoading() {
        super.showLoading()
        topChart.gone()
        bottomChart.gone()
    }

    /**
     * Finds the candle at the largest x through its Date and candleIndexes, and marks it as
     * falling when close < open. The close is formatted with fractionSize, the right padding is
     * widened to fit that text, and the top chart shows it as the last price.
     */
    private fun updateRightPrice() {
        candleDataSet.getEntryForXValue(candleDataSet.xMax, 0f).apply {
            (data as Date).formatString().let{
                this@CandlesChart.candleIndexes[it]?.let { index ->
                    val candle = this@CandlesChart.candleArray.getOrNull(index)
                    candle?.let { c->
                        val isDecrease = c.close.toFloat() < c.open.toFloat()
                        val price = c.close.toFloat().scale(fractionSize)
                        applyPaddingToChart(price)

                        topChart?.updateLastPriceToShow(price, isDecrease)
                    }
                }
            }
        }
    }

    /**
     * hasNewData is tested before this batch is merged. A batch that adds a candle goes through
     * the light branch and sets the flag, and the next batch then goes through addChartData. That
     * call merges again and widens the axes and drag limit.
     */
    override fun updateChartData(data: List<ChartData>) {
        if (hasNewData) {
            hasNewData = false
            addChartData(data)
            return
        } else {
            mergeCandles(data.toCandlesData())
            updateAxis()
            updateRightPrice()
            invalidate()
        }
        // Reached only on the light branch, since the hasNewData branch returns; it records once
        // that the chart was shown in landscape.
        if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if (!isHorizontalChartOpened) {
                isHorizontalChartOpened = true
            }
        }

    }

    /**
     * True once at least one candle has been merged since the last cleanUp.
     */
    override fun hasXData(): Boolean {
        return candleArray.isNotEmpty()
    }

    /**
     * Scrolls both charts to their last x and marks the top chart as at the end.
     */
    override fun onFastForwardClicked() {
        topChart?.chartAtTheEnd = true
        topChart?.moveViewToX(candleDataSet.xMax)
        bottomChart?.moveViewToX(volumeDataSet.xMax)

        invalidate()
    }

    /**
     * Measures the price text at 10sp and makes the right viewport offset 16dp plus that width.
     * The offset only grows, and only when the new width exceeds the current one by more than
     * 10px. Example: current 100px, needed 108px: 98 is not above 100, so nothing changes; at
     * current 90px it becomes 108px.
     */
    private fun applyPaddingToChart(price: String) {

        val topOffset = 16f.dip()
        val bottomOffset = 96f.dip()
        val rightPaddingBase = 16f.dip()
        val textRightPadding = Paint().apply {
            textSize = 10F * resources.displayMetrics.scaledDensity
        }.measureText(price)
        val chart = topChart ?: return
        val bottom = bottomChart ?: return
        if (rightPaddingBase + textRightPadding - 10 > chart.getPaddingRightAdaptive()) {
            chart.setPaddingRightAdaptive(rightPaddingBase + textRightPadding)
            // Both charts get the same left and right offsets, so their plot widths match and
            // syncCharts lines their x values up. The bottom chart keeps a 50px bottom offset for
            // its date labels.
            chart.setViewPortOffsets(0F, topOffset, chart.getPaddingRightAdaptive(), bottomOffset)
            bottom.setViewPortOffsets(0F, topOffset, chart.getPaddingRightAdaptive(), 50F)
            chart.moveViewToX(candleDataSet.xMax)
            chart.invalidate()
            bottom.moveViewToX(volumeDataSet.xMax)
            bottom.invalidate()
        }
    }

    /**
     * Attaches indicator sets according to settings, then styles every data set and both charts.
     * It also installs the selection, gesture and touch listeners.
     */
    override fun initChart() {
        invalidateAllIndicators()

        // In a CombinedChart, later draw-order entries are painted over earlier ones, so candles
        // cover the indicator lines.
        topChart?.drawOrder = arrayOf(CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.CANDLE)

        lineBBDataSet.forEachIndexed { index , lineDataSet ->
            lineDataSet.apply {
                setDrawValues(false)
                setDrawCircles(false)
                color = requireContext().color(if ( index == 0) R.color.bb_center_line else COLOR_BB_LINE)
                setDrawCircleHole(false)
                axisDependency = YAxis.AxisDependency.RIGHT
                highLightColor = Color.TRANSPARENT
                isHighlightEnabled = false
            }
        }

        // The upper band fills down to the axis minimum at alpha 30. The lower band then fills
        // down to the same minimum with the opaque background color. Together they tint only the
        // area between the two bands.
        lineBBDataSet[1].apply {
            setDrawValues(false)
            fillAlpha = 30
            setDrawFilled(true)
            fillColor = requireContext().color(COLOR_BB_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            // The fill ends at the right axis minimum; 0 is used only when the top chart is
            // missing.
            fillFormatter = IFillFormatter { _, _ ->
                topChart?.let { chart ->
                    chart.axisRight?.axisMinimum
                } ?: 0.toFloat()
            }
            highLightColor = Color.TRANSPARENT
        }

        lineBBDataSet[2].apply {
            setDrawValues(false)
            fillAlpha = 255
            setDrawFilled(true)
            fillColor = requireContext().color(R.color.backgroundDark)
            axisDependency = YAxis.AxisDependency.RIGHT
            fillFormatter =  IFillFormatter { _, _ ->
                topChart?.let { chart ->
                    chart.axisRight?.axisMinimum
                } ?: 0.toFloat()
            }
            highLightColor =  Color.TRANSPARENT
        }

        // Invisible and excluded from value drawing; it only keeps the bottom chart's x range.
        emptyLine.apply{
            setDrawCircles(false)
            setDrawValues(false)
            color = Color.TRANSPARENT
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        lineMADataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = requireContext().color(COLOR_MA_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        lineEMADataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = requireContext().color(COLOR_EMA_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        lineMACDDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = requireContext().color(COLOR_MACD_FIRST_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        lineMACDSignalDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = requireContext().color(COLOR_MACD_SECOND_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        lineRSIDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = requireContext().color(COLOR_RSI_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            isHighlightEnabled = false
        }

        // The close-price line fills down to the axis minimum with a gradient from the primary
        // tint to transparent.
        lineTypeChartDataSet.apply {
          val gradient = GradientDrawable(
              GradientDrawable.Orientation.TOP_BOTTOM,
             intArrayOf(
                 requireContext().color(R.color.primary_25),
                 requireContext().color(R.color.transparent)
             )
          )
            setDrawValues(false)
            setDrawCircles(false)
            setDrawFilled(true)
            axisDependency = YAxis.AxisDependency.RIGHT
            color = requireContext().color(R.color.primary)
            fillDrawable = gradient
            highLightColor =  requireContext().color(R.color.transparent)
            fillFormatter = IFillFormatter { _, _ ->
                topChart?.let { chart ->
                     chart.axisRight?.axisMinimum
                } ?: 0.toFloat()

            }
        }

        barMACDDataSet.apply {
            setDrawValues(false)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        // Bars take 0.4 of one x unit, leaving a gap between neighbouring volume or histogram
        // bars.
        bottomBarsData.apply {
            setDrawValues(false)
            barWidth = 0.4f
        }

        // Rising and falling candles are both drawn filled, in the positive and negative colors;
        // barSpace 0.15 is the gap left on each side of a candle body within its x unit.
        candleDataSet.apply {
            setDrawValues(false)
            setDrawHighlightIndicators(false)
            axisDependency = YAxis.AxisDependency.RIGHT
            barSpace = 0.15f
            color = Color.rgb(80, 80, 80)
            shadowColor = Color.LTGRAY
            shadowWidth = .7f
            decreasingColor = requireContext().color(R.color.negative)
            decreasingPaintStyle = Paint.Style.FILL
            increasingPaintStyle = Paint.Style.FILL
            increasingColor = requireContext().color(R.color.positive)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        linesData.apply {
            setDrawValues(false)
        }

        lineMACDSignalDataSet.apply {
            setDrawCircles(false)
            setDrawValues(false)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        lineMACDDataSet.apply {
            setDrawCircles(false)
            setDrawValues(false)
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        volumeDataSet.apply {
            setDrawValues(false)
            setDrawIcons(false)
            this.barBorderWidth
            axisDependency = YAxis.AxisDependency.RIGHT
        }

        lineMAVolumeDataSet.apply {
            setDrawValues(false)
            setDrawCircles(false)
            color = requireContext().color(COLOR_MA_LINE)
            axisDependency = YAxis.AxisDependency.RIGHT
            highLightColor = Color.TRANSPARENT
            isHighlightEnabled = false
        }

        // 4dp in pixels, passed to the marker view together with a 10sp text size.
        val formattedY = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4f,
                resources.displayMetrics)

        // Only horizontal zoom is allowed, and auto min/max refits y while scrolling. Labels show
        // on the right axis only, forced to 5 evenly spaced values.
        topChart?.apply {
            setFractionSize(this@CandlesChart.fractionSize)
            isScaleXEnabled = true
            isScaleYEnabled = false
            isAutoScaleMinMaxEnabled = true

            legend.isEnabled = false
            setNoDataText("")

            axisRight.apply {
                gridColor = requireContext().color(R.color.border)
                textColor = requireContext().color(R.color.textPrimary_50)
                position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
                setDrawLabels(true)
                setDrawGridLines(true)
                setLabelCount(5, true)
                setDrawTopYLabelEntry(true)
                setDrawAxisLine(false)
                setDrawGridLinesBehindData(false)
                // Negative values are labelled "0". Each label is also passed to
                // applyPaddingToChart, so the right offset grows to fit the widest y label.
                valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase): String {
                        if (value < 0) return "0"
                        return YAxisFormatter.getFormattedValue(value, axis.mEntries, currencyAccuracy).apply {
                            applyPaddingToChart(this)
                        }
                    }
                }
            }

           description.apply {
               isEnabled = false
               textColor = requireContext().color(R.color.textPrimary_50)
               textSize = 10f
           }

            isDragDecelerationEnabled = false
            isDoubleTapToZoomEnabled = false

            setDrawGridBackground(false)
            setDrawBorders(false)
            setTouchEnabled(true)
            isDragEnabled = true
            setPinchZoom(false)
            isScaleXEnabled = true
            isScaleYEnabled = false

            legend.isEnabled = false

            axisLeft.isEnabled = false
            axisRight.isEnabled = true

            xAxis.isEnabled = false

            marker = CustomMarkerView(requireContext(), this, formattedY, 10F * resources.displayMetrics.scaledDensity)
        }

        // Reports selections to onValueListener. It accepts only candle or close-price entries
        // whose highlight lies inside the plot, and whose date maps back to a candle index.
        topChartSelectionListener = object :OnChartValueSelectedListener {
            override fun onNothingSelected() {
                onValueListener?.onNothingSelected()
                selectedEntry = null
            }

            override fun onValueSelected(e: Entry, h: Highlight?) {
                topChart?.apply {
                    if (e !is CandleEntry && e !is LineEntry) return

                    // && binds tighter than ||, so this returns for a highlight left of 0 or right
                    // of the content width.
                    if (h != null && h.xPx > viewPortHandler.contentWidth() || h != null && h.xPx < 0) return

                    // Returns without selecting when the entry's date string is not a key in
                    // candleIndexes.
                    val index = (e.data as Date).formatString().let {
                        candleIndexes[it]
                    } ?: return

                    // Widens the padding for the selected price, sets the marker's digit count,
                    // then builds the tooltip for the mapped candle index.
                    selectedEntry = e
                    applyPaddingToChart(e.y.scale(this@CandlesChart.fractionSize))

                    val marker = marker as CustomMarkerView
                    marker.setCountSymbolAfterDots(this@CandlesChart.fractionSize)

                    marker.refreshContent(e, h)
                    setTooltip(index)
                }
            }
        }
        topChart?.setOnChartValueSelectedListener(topChartSelectionListener)


        // Bars are drawn under lines. Touch is disabled, so this chart moves only through
        // syncCharts and moveViewToX.
        bottomChart?.apply {
            drawOrder = arrayOf(CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE)

            axisLeft.isEnabled = false
            axisRight.isEnabled = true

            xAxis.apply {
                setDrawLabels(true)
                setDrawGridLines(false)
                textColor = requireContext().color(R.color.textPrimary_50)
                position = XAxis.XAxisPosition.BOTTOM
                labelCount = 4
                axisLineColor = requireContext().color(R.color.textPrimary_50)
            }

            isScaleXEnabled = true
            isScaleYEnabled = false
            isAutoScaleMinMaxEnabled = true

            // Labels each x with the date of the nearest candle, formatted for the current period;
            // "" when no candle is found.
            xAxis.valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, axis: AxisBase): String {
                    return candleDataSet.getEntryForXValue(value, 0f)?.let {
                        val date = it.data as Date
                       Formatter.chartDate(date, (presenter as CandlesChartPresenter<ChartView>).period)
                    } ?: ""
                }
            }

            axisRight.apply {
                gridColor = requireContext().color(R.color.border)
                textColor = requireContext().color(R.color.textPrimary)
                position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
                setExtraOffsets(0f, 50f, 0f, 0f)
                setDrawLabels(true)
                setDrawGridLines(true)
                setLabelCount(5, true)
                setDrawTopYLabelEntry(true)
                setDrawAxisLine(false)
                // A starting floor of 0; setBottomAxisValuesForRange replaces both bounds for each
                // indicator.
                axisMinimum = 0f
                setDrawGridLinesBehindData(true)
                valueFormatter = IAxisValueFormatter { value, _ ->
                    value.scale(fractionSize)
                }
            }

            legend.isEnabled = false
            description.isEnabled = false
            setNoDataText("")
            isDragDecelerationEnabled = false
            setTouchEnabled(false)
        }

        // Scale and translate events tell the parent fragment that the chart is moving, copy the
        // zoom to the bottom chart and recompute both axes. Fling and translate pass isTranslate,
        // which skips the update when the view touches either end of the data.
        topChart?.onChartGestureListener = object : OnChartGestureListener {
            override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                // Each gesture starts with the chart's right limit set to the last x the drag
                // listener allows.
                topChart?.maxVisiblePosition = dragListener.highestX
            }

            override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {
                updateAxis(true)
                updateBottomAxis(true)
            }

            override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
                (parentFragment as? SymbolDetailFragmentPortrait)?.chartTranslating(true)
                syncCharts()
                updateAxis()
                updateBottomAxis()
            }

            override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
                (parentFragment as? SymbolDetailFragmentPortrait)?.chartTranslating(true)
                syncCharts()
                updateAxis(true)
                updateBottomAxis(true)
            }

            override fun onChartSingleTapped(me: MotionEvent) {
                invalidate()
            }

            override fun onChartDoubleTapped(me: MotionEvent) {
            }

            // When the gesture ends, the parent is told movement stopped and both axes are
            // recomputed without the edge skip.
            override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                (parentFragment as? SymbolDetailFragmentPortrait)?.chartTranslating(false)
                syncCharts()
                updateAxis()
                updateBottomAxis()
            }

            // Flags the long press on the top chart; the touch listener below ignores events while
            // isLongPressAction is true.
            override fun onChartLongPressed(me: MotionEvent) {
                topChart?.isLongPressDetected = true
            }
        }
        invalidate()

        
        // Always returns false, so the chart still handles every event itself. The drag direction
        // is detected once per gesture and reset on ACTION_UP or ACTION_CANCEL.
        topChart?.setOnTouchListener { _, event ->
            if (event == null)
                return@setOnTouchListener false

            if (topChart?.isLongPressAction == true)
                return@setOnTouchListener false

            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                dragListener.detectedDirection = null
            }

            if (dragListener.detectedDirection == null) {
                dragListener.intercept(event)
                // The value is true when the detected direction is anything other than
                // CandleDragListener.Direction.right, including null.
                val detectedRightDirection = dragListener.detectedDirection != CandleDragListener.Direction.right
                val highestVisibleX = roundX(topChart?.highestVisibleX ?: 0f)
                val atTheEnd = highestVisibleX == dragListener.highestX
                topChart?.chartAtTheEnd = highestVisibleX.toFloat() >= candleDataSet.xMax
                // Dragging turns off only when that value is true and the rounded highest visible
                // x equals dragListener.highestX. chartAtTheEnd is true once the visible right
                // edge reaches the last candle x.
                topChart?.isDragEnabled = !(detectedRightDirection && atTheEnd)
            }

            return@setOnTouchListener false
        }
    }

    /**
     * Uses the bottom chart's visible x range. With isTranslate it returns early when the range
     * starts at the first bar's x or ends at the last bar's x.
     */
    private fun updateBottomAxis(isTranslate: Boolean = false) {
        bottomChart?.let {
            val min = it.lowestVisibleX
            val max = it.highestVisibleX

            if (isTranslate) {
                if (volumeDataSet.getValues().first().x == min) {
                    return
                }

                if (volumeDataSet.getValues().last().x == max) {
                    return
                }
            }

            setBottomAxisValuesForRange(min, max)
        }
    }

    /**
     * Sets the bottom right-axis bounds from the values visible between minX and maxX, following
     * settings.currentBottomChart. Any exception is printed and the previous bounds stay.
     */
    private fun setBottomAxisValuesForRange(minX: Float, maxX: Float) {
        try {
            bottomChart?.let {
                val combinedData = it.data

                val minDescr: Float
                val maxDescr: Float

                combinedData.calcMinMaxY(minX, maxX)

                when (settings.currentBottomChart) {
                    BottomChart.VOLUME -> {
                        volumeDataSet.calcMinMaxY(minX, maxX)
                        lineMAVolumeDataSet.calcMinMaxY(minX, maxX)

                        val minY = min(volumeDataSet.yMin, lineMAVolumeDataSet.yMin)
                        val maxY = max(volumeDataSet.yMax, lineMAVolumeDataSet.yMax)
                        // Volume axis runs from 0 to the top plus a tenth of the visible spread.
                        // Example: bars and MA spanning 200..1200 give 1200 + 100 = 1300, then
                        // rounded by scaleWithoutAbbreviation to 5 places.
                        val delta = (maxY + abs(maxY - minY) / 10)
                        maxDescr = Formatter.scaleWithoutAbbreviation(delta, 5).toFloat()
                        minDescr = 0f
                    }
                    BottomChart.MACD -> {
                        lineMACDDataSet.calcMinMaxY(minX, maxX)
                        lineMACDSignalDataSet.calcMinMaxY(minX, maxX)

                        val minValue = min(lineMACDDataSet.yMin, lineMACDSignalDataSet.yMin)
                        val maxValue = max(lineMACDDataSet.yMax, lineMACDSignalDataSet.yMax)
                        // MACD axis is symmetric around zero. Example: lines over -3.2..5.6 give
                        // delta 0.88 and max(6.48, 4.08) = 6.48, floored to 6, so the axis is
                        // -6..6.
                        val delta = abs(maxValue - minValue) / 10
                        maxDescr = max(abs(maxValue + delta), abs(minValue - delta)).let {
                            var result = floor(it)

                            // When flooring gives 0 (every padded value below 1 in size, e.g.
                            // 0.4), the unfloored value is kept so the axis does not collapse.
                            if (result == 0.0f)
                                result = it

                            result
                        }
                        minDescr = -maxDescr
                    }
                    BottomChart.RSI -> {
                        lineRSIDataSet.calcMinMaxY(minX, maxX)

                        val minValue = lineRSIDataSet.yMin
                        val maxValue = lineRSIDataSet.yMax
                        // RSI range is padded by a tenth each side and clamped to 0..100. Example:
                        // 30..80 gives step 5 and an axis of 25..85.
                        val step = abs(maxValue - minValue) / 10
                        val min = minValue - step
                        val max = maxValue + step
                        maxDescr = if (max > 100f) 100f else max
                        minDescr = if (min < 0f) 0f else min
                    }
                }

                bottomChart?.axisRight?.axisMaximum = maxDescr
                bottomChart?.axisRight?.axisMinimum = minDescr
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Takes the visible series' min and max over the index range and narrows it to the last
     * batch's body range. The result is padded by a tenth each side and formatted at an accuracy
     * from calcAccuracy. If the two ranges do not overlap, the visible range is used alone.
     */
    private fun setAxisValuesForRange(firstIndex: Int, lastIndex: Int) {
        currentDataSet.calcMinMaxY(firstIndex, lastIndex)

        // Example: visible 95..110 and batch bodies 100..108 give 100..108, delta 0.8, and bounds
        // 99.2..108.8 before formatting.
        val currentMin = max(yMin, currentDataSet.yMin)
        val currentMax = min(yMax, currentDataSet.yMax)
        val newMin: Float
        val newMax: Float
        if (currentMin > currentMax) {
            newMin = currentDataSet.yMin
            newMax = currentDataSet.yMax
        } else {
            newMin = currentMin
            newMax = currentMax
        }

        val delta = (newMax - newMin) / 10

        val resultMinY = newMin - delta
        val resultMaxY = newMax + delta

        currentAccuracy = calcAccuracy(resultMinY, resultMaxY, axisAccuracy)
        val maxY =  Formatter.formatForAxisWithAccuracy(resultMaxY, currentAccuracy, true)
        val minY =  Formatter.formatForAxisWithAccuracy(resultMinY, currentAccuracy, false)
        topChart?.axisRight?.axisMaximum = maxY
        topChart?.axisRight?.axisMinimum = minY
    }

    /**
     * Returns the smallest accuracy, starting from the given one, at which the truncated min and
     * max differ by at least 4×10^-accuracy. Example: 100.123..100.189 from 0: scale 0 gives 100
     * and 100, scale 1 gives 100.1 and 100.1, and scale 2 gives a gap of 0.06 ≥ 0.04, so it
     * returns 2.
     */
    private fun calcAccuracy(min: Float, max: Float, accuracy: Int): Int {
        if (min == max)
            return accuracy
        // Zero accuracy is returned as is and never widened for integer-tick symbols, so they keep
        // whole-number axis labels.
        if (accuracy == 0 && currencyAccuracy == 0) {
            return accuracy
        }

        // setScale truncates toward zero; equal truncated bounds always push to the next accuracy.
        try {
            val bigDecimalMin = min.toBigDecimal().setScale(accuracy, RoundingMode.DOWN)
            val bigDecimalMax = max.toBigDecimal().setScale(accuracy, RoundingMode.DOWN)
            if (bigDecimalMin == bigDecimalMax) {
                return calcAccuracy(min, max, accuracy + 1)
            }
            // The threshold is 4 units of the current last digit, e.g. 0.04 at accuracy 2 or 400
            // at accuracy -2. If the gap is smaller, the next accuracy is tried.
            val compareResult = BigDecimal((10.0.pow(-(accuracy))).times(4).toString()).compareTo(bigDecimalMax.subtract(bigDecimalMin))
            if (compareResult > 0) {
                return calcAccuracy(min, max, accuracy + 1)
            }
        } catch (e: Exception) {
            // no need to handle exceptions cause if exception - no enough accuracy
        }
        return accuracy
    }

    /**
     * Sets the top axis from the entries at the visible x edges. The edges are truncated to Int,
     * so -0.4 maps to entry 0. No update happens when either edge has no entry (index -1).
     */
    private fun updateAxis(isTranslate: Boolean = false) {
        topChart?.let {
            val minX = it.lowestVisibleX
            val maxX = it.highestVisibleX

            // During drags and flings, the update is skipped when the view touches the first or
            // last data point.
            if (isTranslate) {
                if (currentDataSet.getValues().last().x == maxX) {
                    return
                }

                if (currentDataSet.getValues().first().x == minX) {
                    return
                }
            }

            val firstIndex: Int = currentDataSet.getIndexInEntries(minX.toInt())
            val lastIndex = currentDataSet.getIndexInEntries(maxX.toInt())
            if (firstIndex != -1 && lastIndex != -1)
                setAxisValuesForRange(firstIndex, lastIndex)
        }
    }

    /**
     * Copies only horizontal scale and translation from the top chart's touch matrix into the
     * bottom chart's. The bottom chart's own vertical values stay, and it redraws.
     */
    fun syncCharts() {
        val topMatrixValues   = FloatArray(9)
        val bottomMatrixValues = FloatArray(9)

        topChart?.viewPortHandler?.matrixTouch?.getValues(topMatrixValues)

        bottomChart?.let {
            val transMatrix = it.viewPortHandler.matrixTouch?.apply {
                getValues(bottomMatrixValues)
            }

            bottomMatrixValues[Matrix.MTRANS_X] = topMatrixValues[Matrix.MTRANS_X]
            bottomMatrixValues[Matrix.MSCALE_X] = topMatrixValues[Matrix.MSCALE_X]

            transMatrix?.setValues(bottomMatrixValues)
            it.viewPortHandler.refresh(transMatrix, it, true)
        }
    }

    /**
     * On reconnect, re-subscribes the candle stream for the current symbol and period, with "D1"
     * when the period is null; disconnects do nothing here.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected && presenter.symbol != "") {
            ApplicationSubscriptionManager.subscribeCandles(presenter.symbol, (presenter as CandlesChartPresenter<ChartView>).period ?: "D1")
        }
    }

    /**
     * Clears the data, re-attaches indicators and shows loading. It then sets the flags so the
     * next addChartData repeats the first-load setup and defers its hide.
     */
    fun changePeriod(period: String) {
        cleanUp()

        invalidateAllIndicators()

        showLoading()

        firstLoad = true
        changePeriod = true
        selectedEntry = null
        (presenter as CandlesChartPresenter<ChartView>).apply {
            // Unsubscribing reads the old period, so it must come before the new period is
            // assigned; then the presenter is disposed and subscribes again.
            ApplicationSubscriptionManager.unsubCandles(symbol, this.period ?: "D1")
            macdCalculator.changePeriod()
            dispose()
            this.period = period
            subscribeToCharts()
        }
    }



    /**
     * Entry x equals candle index, so comparing x with candleArray.lastIndex selects the newest
     * candle, whose index is candleDataSet's last index.
     */
    private fun updateLastTooltip() {
        if (selectedEntry?.x?.toInt() == candleArray.lastIndex) {
            setTooltip(candleDataSet.values.lastIndex)
        }
    }

    /**
     * Builds the tooltip from the raw candle at index plus the value of each attached indicator at
     * the selected x. The models go to onValueListener.
     */
    private fun setTooltip(index: Int) {
        selectedEntry?.let { entry ->
            candleArray.getOrNull(index)?.let { candle ->
                val dataModel = CandleDataModel(
                        candle.open.toDouble(),
                        candle.close.toDouble(),
                        candle.max.toDouble(),
                        candle.min.toDouble(),
                        entry.y,
                        entry.data as Date,
                        candle.volumeQuote.toDouble()
                )

                val x = entry.x
                // An indicator reads as null when its set is detached, empty, or starts after x.
                // For example, a line whose first point is at x 19 gives null for candle 5.
                val ma = if (lineMADataSet.xMin > x || !linesData.contains(lineMADataSet) || lineMADataSet.values.size == 0)
                    null
                else
                    lineMADataSet.getEntryForXValue(x, 0f).y

                val ema = if (lineEMADataSet.xMin > x || !linesData.contains(lineEMADataSet) || lineEMADataSet.values.size == 0)
                    null
                else
                    lineEMADataSet.getEntryForXValue(x, 0f).y

                // The three Bollinger values are read only when the center line passes the same
                // test; the high and low lines use the nearest entry to x.
                val bbEntries = if (!(lineBBDataSet[0].xMin > x || !linesData.contains(lineBBDataSet[0]) || lineBBDataSet[0].values.size == 0)) {
                    lineBBDataSet.map {
                        it.getEntryForXValue(x, 0f).y
                    }
                }
                else null

                val macd = if (lineMACDDataSet.xMin > x || !bottomLinesData.contains(lineMACDDataSet) || lineMACDDataSet.values.size == 0)
                    null
                else
                    lineMACDDataSet.getEntryForXValue(x, 0f).y

                val signal = if (lineMACDSignalDataSet.xMin > x || !bottomLinesData.contains(lineMACDSignalDataSet) || lineMACDSignalDataSet.values.size == 0)
                    null
                else lineMACDSignalDataSet.getEntryForXValue(x, 0f).y

                val hist = if (barMACDDataSet.xMin > x || !bottomBarsData.contains(barMACDDataSet) || barMACDDataSet.values.size == 0)
                    null
                else
                    barMACDDataSet.getEntryForXValue(x, 0f).y

                val rsi = if (lineRSIDataSet.xMin > x || !bottomLinesData.contains(lineRSIDataSet) || lineRSIDataSet.values.size == 0)
                    null
                else lineRSIDataSet.getEntryForXValue(x, 0f).y

                onValueListener?.onValueSelected(
                        dataModel,
                    TopBarDataModel(ma, ema, bbEntries),
                    BottomBarDataModel(rsi, macd, signal, hist),
                    x
                )
            }
        }
    }

    /**
     * Resets both charts to scale 1, so the next first-load zoom starts from a known scale. It
     * then empties the series, calculators, containers and index maps.
     */
    private fun cleanUp() {

        topChart?.fitScreen()
        bottomChart?.fitScreen()

        candleDataSet.clear()

        maCalculator.reset()
        emaCalculator.reset()
        bbCalculator.reset()
        volumeCalculator.reset()
        maVolumeCalculator.reset()
        rsiCalculator.reset()
        macdCalculator.reset()

        // clearValues removes the data sets from each container. They draw again only after
        // addChartData or the indicator update methods add them back.
        candleData.clearValues()
        linesData.clearValues()

        topChart?.clear()
        topChartData.clearValues()

        bottomLinesData.clearValues()

        lineTypeChartDataSet.clear()
        lineRSIDataSet.clear()
        emptyLine.clear()

        bottomChartData.clearValues()
        bottomBarsData.clearValues()

        bottomChart?.clear()

        fastEmaList.clear()
        slowEmaList.clear()

        // Clearing the maps means the next batch is treated as entirely new, starting again at x
        // 0.
        candleIndexes.clear()
        candleArray.clear()
        invalidate()
    }

    /**
     * Each data set recomputes its bounds first, then the containers and charts are notified and
     * redrawn.
     */
    fun invalidate() {
        candleData.notifyDataChanged()

        lineMADataSet.notifyDataSetChanged()
        lineEMADataSet.notifyDataSetChanged()

        candleDataSet.notifyDataSetChanged()
        lineBBDataSet.forEach { it.notifyDataSetChanged() }

        lineTypeChartDataSet.notifyDataSetChanged()

        volumeDataSet.notifyDataSetChanged()
        lineMAVolumeDataSet.notifyDataSetChanged()
        emptyLine.notifyDataSetChanged()

        lineMACDDataSet.notifyDataSetChanged()
        lineMACDSignalDataSet.notifyDataSetChanged()
        barMACDDataSet.notifyDataSetChanged()

        lineRSIDataSet.notifyDataSetChanged()

        invalidateTopChart()
        invalidateBottomChart()
    }

    private fun invalidateTopChart() {
        linesData.notifyDataChanged()
        topChartData.notifyDataChanged()
        topChart?.notifyDataSetChanged()
        topChart?.invalidate()
    }

    private fun invalidateBottomChart() {
        bottomBarsData.notifyDataChanged()
        bottomLinesData.notifyDataChanged()
        bottomChartData.notifyDataChanged()
        bottomChart?.notifyDataSetChanged()
        bottomChart?.invalidate()
    }

    /**
     * Copies all six indicator settings, then reattaches and recalculates every indicator and
     * refits the bottom axis.
     */
    override fun setIndicators(indicators: Indicators) {
        settings.apply {
            topMA = indicators.topMA
            topEMA = indicators.topEMA
            topBB = indicators.topBB

            bottomVOL = indicators.bottomVolume
            bottomMACD = indicators.bottomMACD
            bottomRSI = indicators.bottomRSI
        }

        invalidateAllIndicators()
        updateBottomAxis()
    }

    /**
     * An IndicatorTopMA with isEMA updates the EMA line, otherwise the MA line; any other
     * indicator type changes nothing but still refreshes the tooltip and redraws.
     */
    override fun topIndicatorIsChanged(topIndicator: Indicator) {
        when (topIndicator) {
            is IndicatorTopMA -> {
                if (topIndicator.isEMA) {
                    settings.topEMA = topIndicator
                    updateTopEMADataSet()
                } else {
                    settings.topMA = topIndicator
                    updateTopMADataSet()
                }
            }
            is IndicatorTopBB -> {
                settings.topBB = topIndicator
                updateTopBBDataSet()
            }
        }

        updateLastTooltip()
        invalidateTopChart()
    }

    /**
     * Each bottom indicator type updates its own sets; the bottom axis is refit afterwards because
     * the visible indicator may have changed.
     */
    override fun bottomIndicatorIsChanged(bottomIndicator: Indicator) {
        when (bottomIndicator) {
            is IndicatorBottomVolume -> {
                settings.bottomVOL = bottomIndicator
                updateBottomVolumeDataSet()
            }
            is IndicatorBottomMACD -> {
                settings.bottomMACD = bottomIndicator
                updateBottomMACDDataSet()
            }
            is IndicatorBottomRSI -> {
                settings.bottomRSI = bottomIndicator
                updateBottomRSIDataSet()
            }
        }

        updateLastTooltip()
        invalidateBottomChart()
        updateBottomAxis()
    }

    /**
     * Detaches every copy of the close-price series before attaching the candle set, then
     * refreshes data and axis; it returns early if candles are already shown.
     */
    override fun candlesChartSelected() {
        if (currentDataSet == candleDataSet) return
            currentDataSet = candleDataSet
            selectedEntry = null

            while (linesData.contains(lineTypeChartDataSet)) {
                linesData.removeDataSet(lineTypeChartDataSet)
            }

            candleData.addDataSet(candleDataSet)
            invalidate()
            updateAxis()
    }

    /**
     * Mirror of candlesChartSelected: removes every copy of the candle set and attaches the
     * close-price series.
     */
    override fun lineChartSelected() {
        if (currentDataSet == lineTypeChartDataSet) return
            currentDataSet = lineTypeChartDataSet
            selectedEntry = null

            while (candleData.contains(candleDataSet)) {
                candleData.removeDataSet(candleDataSet)
            }

            linesData.addDataSet(lineTypeChartDataSet)
            invalidate()
            updateAxis()
    }

    /**
     * Clears the symbol subscription started in getSymbolInfo.
     */
    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    // Loading is hidden through super.hideLoading() once chart data has been applied
    override fun hideLoading() {
    }

    /**
     * Updates each indicator according to settings, then redraws both charts.
     */
    private fun invalidateAllIndicators() {
        updateTopMADataSet()
        updateTopEMADataSet()
        updateTopBBDataSet()

        // Each selected bottom indicator assigns currentBottomChart, so when several are selected
        // the last one processed (RSI, then MACD, then volume) sets the axis mode.
        updateBottomVolumeDataSet()
        updateBottomMACDDataSet()
        updateBottomRSIDataSet()

        invalidateTopChart()
        invalidateBottomChart()

        invalidateTopChart()
        invalidateBottomChart()
    }

    /**
     * Attaches or detaches the line to match settings; it recalculates only when the calculator's
     * indicatorIsChanged returns true.
     */
    private fun updateTopMADataSet() {
        if (settings.topMA.selected) {
            if (linesData.getIndexOfDataSet(lineMADataSet) == -1) {
                linesData.addDataSet(lineMADataSet)
            }
        } else {
            linesData.removeDataSet(lineMADataSet)
        }

        if (maCalculator.indicatorIsChanged(settings.topMA)) {
            maCalculator.setIndicator(settings.topMA)
            maCalculator.calculate()
        }
    }

    private fun updateTopEMADataSet() {
        if (settings.topEMA.selected) {
            if (linesData.getIndexOfDataSet(lineEMADataSet) == -1) {
                linesData.addDataSet(lineEMADataSet)
            }
        } else {
            linesData.removeDataSet(lineEMADataSet)
        }

        if (emaCalculator.indicatorIsChanged(settings.topEMA)) {
            emaCalculator.setIndicator(settings.topEMA)
            emaCalculator.calculate()
        }
    }

    /**
     * All three Bollinger lines are attached or detached together, each checked separately so none
     * is added twice.
     */
    private fun updateTopBBDataSet() {
        if (settings.topBB.selected) {
            lineBBDataSet.forEach {
                if (linesData.getIndexOfDataSet(it) == -1) {
                    linesData.addDataSet(it)
                }
            }
        } else {
            lineBBDataSet.forEach {
                linesData.removeDataSet(it)
            }
        }

        if (bbCalculator.indicatorIsChanged(settings.topBB)) {
            bbCalculator.setIndicator(settings.topBB)
            bbCalculator.calculate()
        }
    }

    /**
     * Shows the volume bars when selected, and their moving average only while maShow is set. The
     * average gets settings converted by toTopMA. Both calculators recalculate when either reports
     * a change, volume first.
     */
    private fun updateBottomVolumeDataSet() {
        if (settings.bottomVOL.selected) {
            settings.currentBottomChart = BottomChart.VOLUME

            if (bottomBarsData.getIndexOfDataSet(volumeDataSet) == -1) {
                bottomBarsData.addDataSet(volumeDataSet)
                bottomChartData.setData(bottomBarsData)
            }

            if (settings.bottomVOL.maShow && bottomLinesData.getIndexOfDataSet(lineMAVolumeDataSet) == -1) {
                bottomLinesData.addDataSet(lineMAVolumeDataSet)
                bottomChartData.setData(bottomLinesData)
            } else if (!settings.bottomVOL.maShow) {
                bottomLinesData.removeDataSet(lineMAVolumeDataSet)
            }
        } else {
            bottomBarsData.removeDataSet(volumeDataSet)
            bottomLinesData.removeDataSet(lineMAVolumeDataSet)
        }

        val maVolumeTopMA = settings.bottomVOL.toTopMA()

        if (volumeCalculator.indicatorIsChanged(settings.bottomVOL) || maVolumeCalculator.indicatorIsChanged(maVolumeTopMA)) {
            volumeCalculator.setIndicator(settings.bottomVOL)
            maVolumeCalculator.setIndicator(maVolumeTopMA)

            volumeCalculator.calculate()
            maVolumeCalculator.calculate()
        }
    }

    /**
     * Presence of the histogram set is the only check, so the two MACD lines are added alongside
     * it.
     */
    private fun updateBottomMACDDataSet() {
        if (settings.bottomMACD.selected) {
            settings.currentBottomChart = BottomChart.MACD

            if (bottomBarsData.getIndexOfDataSet(barMACDDataSet) == -1) {
                bottomBarsData.addDataSet(barMACDDataSet)
                bottomLinesData.addDataSet(lineMACDDataSet)
                bottomLinesData.addDataSet(lineMACDSignalDataSet)
                bottomChartData.setData(bottomBarsData)
                bottomChartData.setData(bottomLinesData)
            }
        } else {
            bottomBarsData.removeDataSet(barMACDDataSet)
            bottomLinesData.removeDataSet(lineMACDDataSet)
            bottomLinesData.removeDataSet(lineMACDSignalDataSet)
        }

        if (macdCalculator.indicatorIsChanged(settings.bottomMACD)) {
            macdCalculator.setIndicator(settings.bottomMACD)
            macdCalculator.calculate()
        }
    }

    /**
     * RSI uses the line container only; selecting it makes RSI the bottom axis mode.
     */
    private fun updateBottomRSIDataSet() {
        if (settings.bottomRSI.selected) {
            settings.currentBottomChart = BottomChart.RSI
            if (bottomLinesData.getIndexOfDataSet(lineRSIDataSet) == -1) {
                bottomLinesData.addDataSet(lineRSIDataSet)
                bottomChartData.setData(bottomLinesData)
            }
        } else {
            bottomLinesData.removeDataSet(lineRSIDataSet)
        }

        if (rsiCalculator.indicatorIsChanged(settings.bottomRSI)) {
            rsiCalculator.setIndicator(settings.bottomRSI)
            rsiCalculator.calculate()
        }
    }

    /**
     * x is the candle index, not a time. The parsed date goes into the entry's data, which the
     * axis formatter, selection listener and updateRightPrice read back.
     */
    @Throws(ParseException::class)
    private fun CandlesData.toEntry(index: Int): CandleEntry {
        val high = max.toFloat()
        val low = min.toFloat()
        val open = open.toFloat()
        val close = close.toFloat()
        val date = timestamp.parseDate()

        return CandleEntry(index.toFloat(), high, low, open, close, date)
    }

    /**
     * Close-price entry with the same x and date as the matching candle entry.
     */
    @Throws(ParseException::class)
    private fun CandlesData.toLineEntry(index: Int): Entry {
        val close = close.toFloat()
        val date = timestamp.parseDate()

        return LineEntry(index.toFloat(), close, date)
    }

    /**
     * Drops every ChartData that is not a CandlesData.
     */
    private fun List<ChartData>.toCandlesData(): List<CandlesData> {
        return this.filterIsInstance<CandlesData>()
    }

    /**
     * A separate Entry subtype, so the selection listener can accept close-price points and still
     * ignore plain entries from indicator lines.
     */
    class LineEntry(x: Float, y: Float, data: Any):Entry(x, y, data)
}
