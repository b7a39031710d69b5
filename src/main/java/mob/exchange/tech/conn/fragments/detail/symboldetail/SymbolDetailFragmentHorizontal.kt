/*
 * Shows one market symbol in landscape: a header with last price, change, low, high and volume, a
 * chart host that swaps between a candle/line chart and a depth chart, a period picker dialog and
 * an indicators dialog. Ticks arrive through the presenter into onTick, which writes the header
 * only while the Ticker flag is set. Scroll-to-top and scroll-to-bottom events flip that flag and
 * the charts' visibility through topViews. The chart type lives in SymbolDetailFragmentPortrait's
 * companion, and the period and indicators live in a shared view model, so both orientations see
 * the same choice. onCreateView reads the symbol before onViewCreated, which builds the popups and
 * dialog, then wires the buttons and places the chart.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.math.BigDecimal
import java.util.Locale

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.ScreenOrientation
import mob.exchange.tech.conn.fragments.detail.ChartsFragment
import mob.exchange.tech.conn.fragments.detail.OnScreenListener
import mob.exchange.tech.conn.fragments.detail.charts.CandlesChart
import mob.exchange.tech.conn.fragments.detail.charts.ChartSettingsListener
import mob.exchange.tech.conn.fragments.detail.charts.DepthChart
import mob.exchange.tech.conn.fragments.detail.charts.OnDepthChartValueListener
import mob.exchange.tech.conn.fragments.detail.indicator.Indicators
import mob.exchange.tech.conn.fragments.detail.indicator.IndicatorsDialog
import mob.exchange.tech.conn.fragments.detail.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.fragments.detail.presenters.detail.SymbolDetailPresenter
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.DrawableUtils
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.fromHtml
import mob.exchange.tech.conn.utils.extensions.scale
import mob.exchange.tech.conn.utils.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.views.InteractiveScrollView
import mob.exchange.tech.conn.views.detail.ChartView
import mob.exchange.tech.conn.views.detail.SymbolDetailView

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SymbolDetailFragmentHorizontal : BaseFragmentNavigation(), SymbolDetailView,
        InteractiveScrollView.OnBottomReachedListener, InteractiveScrollView.OnTopReachedListener,
        IndicatorsDialog.IndicatorFragment, SymbolDetailFragmentProvider {

    companion object {
        /**
         * changeChart adds every period a chart was shown with, and onDetach unsubscribes candles
         * for each one. The set sits in the companion, so all instances share it, and it starts
         * with "M1".
         */
        var periods =  mutableSetOf<String>("M1")
    }
    private val presenter = SymbolDetailPresenter<SymbolDetailView>()
    /**
     * Name of the screen that opened this one, taken from the arguments or else MarketsFragment's
     * simple name. The chart buttons compare it to choose the "Markets_" or "Trades_" analytics
     * prefix.
     */
    lateinit var parent: String

    /**
     * Receives indicator changes and candle/line switches. While it is null those calls are
     * skipped, and onDestroy sets it back to null.
     */
    private var chartSettingsListener: ChartSettingsListener? = null
    /**
     * Holds the indicators dialog while it is open. indicatorFragmentIsClosed clears it, so
     * closeIndicatorFragment does nothing when no dialog is showing.
     */
    private var chartSettingsIndicatorsDialog: IndicatorsDialog? = null

    /**
     * The dialog and both popups are built in onViewCreated. hidePopUp, hideChartDetailsPopup and
     * onDestroyView all dismiss them without a check, so those must not run before onViewCreated.
     */
    internal lateinit var chartSettingsPeriodDialog: AlertDialog
    internal lateinit var chartDetailPointPopup: PopupWindow
    private lateinit var chartDepthDetailPointPopup: PopupWindow

    /**
     * Seeded from the first tick's last price and overwritten at the end of every onTick.
     * onViewCreated resets it to 0.0 so that the next tick seeds it again.
     */
    var previousPrice = 0.0
    val tickerView = Ticker()
    /**
     * Holds the Ticker and every chart placed by changeChart. onTopReached and onBottomReached
     * broadcast visibility to all of them. Because this is a set, showing the same chart instance
     * again does not add it twice.
     */
    val topViews = mutableSetOf<VisibilityListener>()
    var currentScrollState = SymbolDetailFragmentPortrait.CurrentScrollState.TOP
    /**
     * Koin's sharedViewModel scopes this to the activity, so the portrait fragment reads and
     * writes the same period and indicators.
     */
    internal val viewModel: SymbolDetailViewModel by sharedViewModel()

    private val compositeDisposable = CompositeDisposable()
    /**
     * Placeholder until onCreateView reads the "symbol" argument, which falls back to "null" when
     * the key is absent.
     */
    var symbol: String = "null/btc"
    /**
     * Decimal places of the symbol's tick size, set by calculateAccuracy. It formats the price,
     * the change and the depth popup price, and stays 0 until symbol info is available.
     */
    internal var priceAccuracy =0
    /**
     * Decimal places for low, high and the candle chart. It is recomputed from the cached tick
     * size on every tick and is 2 before the first one.
     */
    var fractionSize: Int = 2

    //views
    val candlesChart: CandlesChart by lazy {
        (provideFragment(CandlesChart()) as CandlesChart).apply {
            // The view model's period label, or ONE_DAY's label, goes through the private
            // period(String) mapping and is stored under TAG.PERIOD in the bundle that
            // provideFragment created.
            arguments?.period(period(this@SymbolDetailFragmentHorizontal.viewModel.getPeriod().value?.label ?: Period.ONE_DAY.label))
            chartSettingsListener = this as ChartSettingsListener
            // This first access needs an attached context. The indicators are filled, written back
            // to the view model and then passed to the chart's settings listener.
            val indicators = this@SymbolDetailFragmentHorizontal.viewModel.indicators.value ?: Indicators()
            indicators.fillIndicators(this@SymbolDetailFragmentHorizontal.requireContext())
            this@SymbolDetailFragmentHorizontal.viewModel.setIndicators(indicators)
            chartSettingsListener?.setIndicators(indicators)
        }
    }

    lateinit var bottomView: OnScreenListener

    /**
     * Created only on first use, with the symbol in its arguments, just like candlesChart.
     */
    private val depthChart by lazy {
        provideFragment(DepthChart()) as DepthChart
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_symbol_detail_horizontal, container, false)
        // parent is assigned only here. It stays uninitialised when the fragment has no arguments.
        arguments?.let { bundle ->
            symbol = bundle.getString("symbol", "null")
            parent = bundle.getString(TAG.PARENT.tag) ?: MarketsFragment::class.java.simpleName
        }
        // Registering the Ticker before any chart lets the first onTopReached mark it visible, so
        // ticks start updating the header.
        topViews.add(tickerView)
        getSymbolInfo()
        return view
    }

    /**
     * Sets priceAccuracy at once from a cached symbol. Otherwise it listens to the socket symbol
     * stream and asks ApplicationSubscriptionManager for the symbol.
     */
    private fun getSymbolInfo() {
        RXCache.getSymbol(symbol)?.let {
            calculateAccuracy(it)
        } ?: run {
            // The listener is registered before the request is sent, so a reply is handled by
            // calculateAccuracy on the main thread. Errors go to SymbolInfoErrorConsumer.
            compositeDisposable.addAll(RXCache.wssSymbol
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { calculateAccuracy(it) }, SymbolInfoErrorConsumer)
            )
            ApplicationSubscriptionManager.getSymbol(symbol)
        }
    }

    private fun calculateAccuracy(symbol: SymbolResponse) {

        //set price accuracy
        var tickSize = symbol.tickSize
        // The scale of the tick size's string form gives the decimal places; for example, a tick
        // size of 0.01 becomes "0.01", which has scale 2.
        priceAccuracy = BigDecimal(tickSize.toString()).scale()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The popups and period dialog are created before the buttons, because button handlers
        // dismiss the popups and open the dialog.
        initChartDetailPointPopup()

        initChartSettingsPeriodDialog()

        // This must run before changeChart below, since it sets the period button text that
        // changeChart and the presenter period read.
        initChartSettingsButtons()

        arguments?.let {
            // Posting defers the runnable until this method has returned and the view is in place.
            Handler(Looper.getMainLooper()).post(ShowPeriodDialogRunnable(it, this))
        }

        previousPrice = 0.0
        updateFavorite()
        // Everything below runs only when the symbol is already cached. Otherwise no chart is
        // placed and no chart listeners are set here.
        RXCache.getSymbol(symbol)?.let {symbol ->
            val ticker= RXCache.getTicker(this.symbol)
            // Without a cached ticker only the first tick is skipped; the chart, listeners and
            // labels are still set here.
            if(ticker!=null){
                // onTick ignores ticks while tickerView is hidden, so the flag is forced on for
                // this one cached ticker and then restored.
                val tickVisibility = tickerView.isVisible
                tickerView.isVisible = true
                onTick(ticker)
                tickerView.isVisible = tickVisibility
            }
            run {
                // Candles and Lines both host the same candlesChart. Any other value, including an
                // unset one, is stored as Depth and shows depthChart.
                val fragment = when (SymbolDetailFragmentPortrait.Companion.chartType) {
                    SymbolDetailFragmentPortrait.ChartType.Candles -> {
                        SymbolDetailFragmentPortrait.Companion.chartType = SymbolDetailFragmentPortrait.ChartType.Candles
                        candlesChart
                    }
                    SymbolDetailFragmentPortrait.ChartType.Lines -> {
                        SymbolDetailFragmentPortrait.Companion.chartType = SymbolDetailFragmentPortrait.ChartType.Lines
                        candlesChart
                    }
                    else -> {
                        SymbolDetailFragmentPortrait.Companion.chartType = SymbolDetailFragmentPortrait.ChartType.Depth
                        depthChart
                    }

                }

                changeChart(fragment)

                onTopReached()

                // This touches candlesChart even when depth is shown, so the candle chart is
                // always built and gets the current fractionSize.
                candlesChart.onValueListener = OnValueListener(this, symbol)
                candlesChart.fractionSize = fractionSize

                // The 12dp vertical offset for the depth popup below the volume label.
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()

                //Fullscreen
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_fullscreen).setOnClickListener(object :View.OnClickListener{
                    // This asks the parent to switch to portrait. It does nothing if the parent
                    // does not implement SymbolDetailOrientationChangedListener.
                    override fun onClick(view: View) {
                        (parentFragment as? SymbolDetailOrientationChangedListener)?.setOrientation(ScreenOrientation.PORTRAIT)
                    }
                })
                requireView().findViewById<TextView>(R.id.detail_symbol).text ="${Formatter.currency(symbol.baseCurrency)}/${Formatter.currency(symbol.feeCurrency)}"

                depthChart.onValueListener = (object : OnDepthChartValueListener{
                    override fun onNothingSelected() {
                        // Clearing the depth selection hides its popup.
                        chartDepthDetailPointPopup.dismiss()
                    }

                    override fun onValueSelected(price: Double, volume: Double) {
                        // The selected volume is in base currency. It is converted to quote
                        // currency for the second line, so the popup shows the same level in both
                        // units.
                        val quotedValue = RXCache.convertCurrencyAmount(volume, symbol.baseCurrency, symbol.quoteCurrency)

                        // The popup is refilled on every selection, with legends built from the
                        // symbol's currencies, then shown under the volume label.
                        chartDepthDetailPointPopup.apply {
                            contentView.apply {
                                findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = Formatter.volumeChart(volume)
                                findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = Formatter.volumeChart(quotedValue)
                                findViewById<TextView>(R.id.tv_chart_detail_popup_price).text = Formatter.amountWithAccuracy(price, priceAccuracy)

                                findViewById<TextView>(R.id.price_legend).text = getString(R.string.price_level) + ":"
                                findViewById<TextView>(R.id.price_legend_v1).text = getString(R.string.volume) + " (${Formatter.currency(symbol.baseCurrency)}):"
                                findViewById<TextView>(R.id.price_legend_v2).text = getString(R.string.volume) + " (${Formatter.currency(symbol.quoteCurrency)}):"
                            }
                        }.showAsDropDown(requireView().findViewById(R.id.detail_symbol_volume),0 , padding)
                    }
                })

                (candlesChart.presenter as CandlesChartPresenter<ChartView>).period = period(requireView().findViewById<TextView>(R.id.btn_chart_settings_period))
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) onTopReached()
    }

    // region =================== navigation ===================
    override fun canGoBack(): Boolean {

        (parentFragment as? SymbolDetailOrientationChangedListener)?.let {
            // In landscape, Back switches to portrait and returns false so that navigation does
            // not leave. Otherwise, or without such a parent, back navigation proceeds.
            if(it.orientstion == ScreenOrientation.HORIZONTAL){
                it.setOrientation(ScreenOrientation.PORTRAIT)
                return false
            }
            return true
        }

        return true
    }

    // endregion

    // region =================== chart ===================

    override fun getChartFragment(): BaseFragmentNavigation =
            SymbolDetailFragmentPortrait().apply {
                // The portrait fragment gets this fragment's arguments bundle, so it opens on the
                // same symbol and parent.
                arguments = this@SymbolDetailFragmentHorizontal.arguments
            }

    // endregion

    // region =================== indicators ===================

    override fun getIndicators(): Indicators = viewModel.indicators.value ?: Indicators()

    /**
     * The view model is updated first. A null isTop counts as bottom, so such an indicator goes to
     * bottomIndicatorIsChanged.
     */
    override fun updateIndicator(indicator: Indicator) {
        viewModel.updateIndicator(indicator)
        if (indicator.isTop == true) {
            chartSettingsListener?.topIndicatorIsChanged(indicator)
        } else {
            chartSettingsListener?.bottomIndicatorIsChanged(indicator)
        }
    }

    /**
     * Only the stored state changes; the chart listener is not told.
     */
    override fun activeIndicatorIsChanged(indicator: Indicator) {
        viewModel.updateIndicator(indicator)
    }

    private fun showChartSettingsIndicatorsDialog() {
        // Ticker updates pause while the dialog is open. indicatorFragmentIsClosed subscribes
        // again.
        presenter.unsubscribeFromTicker()
        val fragment = IndicatorsDialog()
        fragment.show(childFragmentManager, fragment.javaClass.simpleName)
        // The listener is static on IndicatorsDialog, so the dialog calls back into whichever
        // fragment set it last.
        IndicatorsDialog.indicatorFragmentListener = this
        this.chartSettingsIndicatorsDialog = fragment
    }

    override fun changeOrientation() {
    }

    override fun closeIndicatorFragment() {
        // Removal allows state loss, so it also works after state is saved. The reference itself
        // is cleared only when the dialog reports closing.
        chartSettingsIndicatorsDialog?.let { fragment ->
            childFragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
        }
    }

    override fun indicatorFragmentIsClosed() {
        chartSettingsIndicatorsDialog = null
        presenter.subscribeToTicker(symbol)
    }

    // endregion

    // region =================== init ===================
    private fun initChartSettingsPeriodDialog() {
        // Builds ten period buttons in two rows of five. Each button gets a
        // PeriodButtonClickListener with access to all ten, so the choice can update the others.
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)

        @SuppressLint("InflateParams")
        val dialogView = layoutInflater.inflate(R.layout.dialog_chart_settings_periods, null)

        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dialogView.resources.displayMetrics).toInt()
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, dialogView.resources.displayMetrics).toInt()

        val chartSettingsPeriods = ArrayList<TextView>()
        // This needs at least ten Period values; the index j * 5 + i below reaches 9.
        val chartSettingsPeriodStrings = Period.values().map { it.label }

        // Labels 0–4 fill the top row and labels 5–9 the bottom row; for example, i = 2, j = 1
        // picks label 7 as the third bottom button. The fifth column gets no right margin.
        for (i in 0..4) {
            for (j in 0..1) {
                val chartSettingsPeriod: TextView = createChartSettingsPeriodItem(
                        14f,
                        chartSettingsPeriodStrings[j * 5 + i],
                        height,
                        if (i != 4) padding else 0
                )
                chartSettingsPeriods.add(chartSettingsPeriod)
                chartSettingsPeriod.setOnClickListener(PeriodButtonClickListener(chartSettingsPeriod, chartSettingsPeriods, this))
                when (j) {
                    0 -> {
                        dialogView.findViewById<LinearLayout>(R.id.top_settings).addView(chartSettingsPeriod)
                    }
                    1 -> {
                        dialogView.findViewById<LinearLayout>(R.id.bottom_settings).addView(chartSettingsPeriod)
                    }
                }
            }
        }

        chartSettingsPeriodDialog = builder.setView(dialogView)
                .create()
    }

    /**
     * Makes one period button that is styled and marked selected when it matches the current
     * period.
     */
    private fun createChartSettingsPeriodItem(txtSize: Float, txt: String, height: Int, margin: Int): TextView {
        var chartSettingsPeriod = TextView(context)

        chartSettingsPeriod.text = txt
        chartSettingsPeriod.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize)

        // Zero width with weight 1 gives the five buttons in a row equal widths.
        var llp = LinearLayout.LayoutParams(0, height)
        llp.setMargins(0, 0, margin, 0)
        llp.weight = 1f
        chartSettingsPeriod.layoutParams = llp

        chartSettingsPeriod.background = resources.getDrawable(R.drawable.btn_chart_settings_period_background)
        chartSettingsPeriod.gravity = Gravity.CENTER
        chartSettingsPeriod.setTextColor(ResourcesCompat.getColorStateList(resources, R.color.button_text_color, null))
        // The match against the view model's label is case-sensitive, so at most the exact label
        // starts selected.
        chartSettingsPeriod.isSelected = txt.equals(viewModel.getPeriod().value?.label, false)

        // View foreground exists only from API 23, so older devices get no selection overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            chartSettingsPeriod.foreground = DrawableUtils.getSelectedItemDrawable(chartSettingsPeriod.context)

        }

        return chartSettingsPeriod
    }

    /**
     * Both popups wrap their content and are not focusable. The depth popup starts with "0.0"
     * placeholders until a point is selected.
     */
    private fun initChartDetailPointPopup() {
        val popupLayoutView = LayoutInflater.from(context).inflate(R.layout.popup_chart_detail, null)
        chartDetailPointPopup = PopupWindow(
                popupLayoutView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        )

        val depthPopupLayoutView = LayoutInflater.from(context).inflate(R.layout.popup_chart_depth_detail, null)
        chartDepthDetailPointPopup = PopupWindow(
                depthPopupLayoutView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        )

        depthPopupLayoutView.findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = Html.fromHtml(formatChartDetailValue("V1", "0.0"))
        depthPopupLayoutView.findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = Html.fromHtml(formatChartDetailValue("V2", "0.0"))
        depthPopupLayoutView.findViewById<TextView>(R.id.tv_chart_detail_popup_price).text = Html.fromHtml(formatChartDetailValue("P", "0.0"))
    }

    /**
     * Builds HTML with the name and the value in separate font colours, for Html.fromHtml.
     */
    private fun formatChartDetailValue(name: String, value: String): String = "<font color=#80" + "BECFDD" + ">" + name + " " + "</font> " + "<font color=#" + "BECFDD" + ">" + value + "</font>"

    private fun initChartSettingsButtons() {
        // All three type buttons are cleared first, so exactly one ends up selected for the stored
        // chart type.
        selected(requireView().findViewById(R.id.btn_chart_settings_candles), false)
        selected(requireView().findViewById(R.id.btn_chart_settings_depth), false)
        selected(requireView().findViewById(R.id.btn_chart_settings_line), false)

        when (SymbolDetailFragmentPortrait.Companion.chartType) {
            SymbolDetailFragmentPortrait.ChartType.Candles -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                selected(requireView().findViewById(R.id.btn_chart_settings_candles), true)
            }
            SymbolDetailFragmentPortrait.ChartType.Lines -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                selected(requireView().findViewById(R.id.btn_chart_settings_line), true)
            }
            else -> {
                // Depth has no period or indicators, so both controls are dimmed to half alpha.
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
                selected(requireView().findViewById(R.id.btn_chart_settings_depth), true)
            }
        }

        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Every tap re-enables the period and indicator controls, which the depth button
                // disables.
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = true
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = true
                // A tap on the already selected button skips the switch and only closes popups and
                // sets the indicators alpha.
                if (!view.isSelected) {
                    requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                    selected(view as ImageButton, true)
                    selected(requireView().findViewById(R.id.btn_chart_settings_depth), false)
                    selected(requireView().findViewById(R.id.btn_chart_settings_line), false)

                    AnalyticsManager.sendEvent(
                            AnalyticsManager.Event.SymbolDetailGraphicTab,
                            (if (parent == MarketsFragment::class.simpleName) "Markets_" else "Trades_")
                            ,
                            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text
                    )

                    // Candles and line share candlesChart, whose tag is its class simple name from
                    // changeChart. The chart is replaced only when that tag is not hosted, so line
                    // to candles keeps the chart and only calls candlesChartSelected.
                    if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null) {
                        changeChart(candlesChart)
                    }
                    SymbolDetailFragmentPortrait.Companion.chartType = SymbolDetailFragmentPortrait.ChartType.Candles
                    chartSettingsListener?.candlesChartSelected()

                    hideChartDetailsPopup()
                }
                hidePopUp()
                // While the period reads "line" in any case, indicators stay dimmed to show they
                // are unavailable.
                if (requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals(getString(R.string.line), true)) {
                    requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
                }else{
                    requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                }
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The depth chart takes no period or indicators, so both controls stop taking
                // clicks.
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = false
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = false
                if (!view.isSelected) {
                    requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f

                    selected(view as ImageButton, true)
                    selected(requireView().findViewById(R.id.btn_chart_settings_candles), false)
                    selected(requireView().findViewById(R.id.btn_chart_settings_line), false)

                    AnalyticsManager.sendEvent(
                            AnalyticsManager.Event.SymbolDetailGraphicTab,
                            (if (parent == MarketsFragment::class.simpleName) "Markets_" else "Trades_")
                            ,
                            "Depth"
                    )

                    SymbolDetailFragmentPortrait.Companion.chartType = SymbolDetailFragmentPortrait.ChartType.Depth
                    // Depth always replaces whatever chart is hosted, and its analytics label is
                    // the fixed text "Depth".
                    changeChart(depthChart)
                    hideChartDetailsPopup()

                }
                hidePopUp()
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
            }
        })
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = true
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = true

                if (!view.isSelected) {
                    // Unlike the candles button, this sends no analytics event and always restores
                    // the indicators alpha.
                    requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                    requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f

                    selected(view as ImageButton, true)
                    selected(requireView().findViewById(R.id.btn_chart_settings_candles), false)
                    selected(requireView().findViewById(R.id.btn_chart_settings_depth), false)

                    SymbolDetailFragmentPortrait.Companion.chartType = SymbolDetailFragmentPortrait.ChartType.Lines
                    if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null) {
                        changeChart(candlesChart)
                    }
                    chartSettingsListener?.lineChartSelected()

                    hideChartDetailsPopup()

                }
            }
        })

        // This must be set before changeChart runs in onViewCreated, because changeChart derives
        // the chart period from this text.
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text = viewModel.getPeriod().value?.label

        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // In depth mode the period dialog is not opened, even though the button still
                // shows.
                if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected) {
                    chartSettingsPeriodDialog.show()
                    hideChartDetailsPopup()
                }
            }
        })
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailIndicatorsClicked)

                // Indicators open only outside depth mode and when the period text is not "line",
                // ignoring case.
                if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected && !requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals("line", true)) {
                    showChartSettingsIndicatorsDialog()
                }
            }
        })
    }
    // endregion


    private fun hideChartDetailsPopup() {
        chartDepthDetailPointPopup.dismiss()
        chartDetailPointPopup.dismiss()
    }

    /**
     * Marks a chart type button and tints its icon full or faded text colour to match.
     */
    private fun selected(button: ImageButton, isSelected: Boolean) {

        button.isSelected = isSelected
        button.setColorFilter(ContextCompat.getColor(
                requireContext(),
                if (isSelected) R.color.textPrimary else R.color.textPrimary_50
        ), PorterDuff.Mode.SRC_IN)


    }

    override fun onNetworkChanged(connected: Boolean) {
        super.onNetworkChanged(connected)
        // A lost connection does nothing here. On reconnect the ticker is subscribed again.
        if (!connected) return

        presenter.subscribeToTicker(symbol)
        // With no top views, the bottom view and trade subscriptions are not refreshed.
        if (topViews.isEmpty()) return

        topViews.forEach {
            // Only fragment entries, which are the charts, get the network event; the Ticker does
            // not.
            if (it is BaseFragmentNavigation)
                it.onNetworkChanged(true)
        }

        if (::bottomView.isInitialized) (bottomView as BaseFragmentNavigation).onNetworkChanged(true)

        ApplicationSubscriptionManager.subscribeTrades(symbol)
    }

    override fun onPause() {
        // The presenter is detached and popups closed before pausing, matching attach and
        // subscribe in onResume.
        presenter.detach()
        hidePopUp()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Attaching comes before subscribing, so incoming ticks have a view to reach. onTopReached
        // then marks the header and charts visible again.
        presenter.attach(this)
        presenter.subscribeToTicker(symbol)
        ApplicationSubscriptionManager.subscribeTrades(symbol)
        onTopReached()
    }

    override fun onDetach() {
        // Candle unsubscription goes over the shared companion set, which includes periods added
        // by other instances.
        topViews.clear()
     for (period in periods)  ApplicationSubscriptionManager.unsubCandles(symbol, period)
        ApplicationSubscriptionManager.unsubTrades(symbol)

        super.onDetach()
    }

    override fun onDestroy() {
        chartSettingsListener = null
        // dispose is final, unlike the clear in onDestroyView. After this the container drops any
        // later additions.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    // region =================== listeners ===================

    override fun onBottomReached() {
        // Scrolling to the bottom shows the bottom view and marks the ticker and charts hidden, so
        // onTick ignores ticks until the top is reached again.
        if (::bottomView.isInitialized) bottomView.onVisible()

        topViews.forEach {
            it.onVisibilityChanged(false)
        }

        currentScrollState = SymbolDetailFragmentPortrait.CurrentScrollState.BOTTOM
    }

    override fun onTopReached() {
        // The reverse of onBottomReached: the bottom view is hidden and all top views, including
        // the Ticker, are marked visible.
        if (::bottomView.isInitialized) bottomView.onInvisible()

        topViews.forEach {
            it.onVisibilityChanged(true)
        }

        currentScrollState = SymbolDetailFragmentPortrait.CurrentScrollState.TOP
    }
    //endregion

    override fun onTick(symbol: TickerParams?) {
        // Ticks are dropped while the header is hidden, when null, or when they belong to another
        // symbol.
        if (!tickerView.isVisible || symbol == null || symbol.symbol != this.symbol) return

        if (previousPrice == 0.0)
            previousPrice = symbol.last.toDouble()

        val price = symbol.last.toDouble()

        // Without a cached symbol the tick size falls back to 0.0. Its string "0.0" has scale 1,
        // so fractionSize becomes 1.
        var tickSize = RXCache.getSymbol(symbol.symbol)?.tickSize ?: 0.0

       fractionSize = BigDecimal(tickSize.toString()).scale()

        // Low and high are rounded through scale to fractionSize places before being shown.
        val low = symbol.low.toFloat().scale(fractionSize)
        val high = symbol.high.toFloat().scale(fractionSize)


        requireView().findViewById<TextView>(R.id.text_low).text = fromHtml(formatVolumeText(getString(R.string.low), low))
        requireView().findViewById<TextView>(R.id.text_high).text = fromHtml(formatVolumeText(getString(R.string.high), high))
        candlesChart.fractionSize = fractionSize
        requireView().findViewById<TextView>(R.id.detail_symbol_price).text = Formatter.amountWithAccuracy(symbol.last.toDouble(), priceAccuracy)
        // The volume label carries the fixed text "BTC" whatever the symbol. The value comes from
        // RXCache.getVolumeFromTicker.
        requireView().findViewById<TextView>(R.id.detail_symbol_volume).text = Html.fromHtml(
                formatVolumeText(
                        getString(R.string.volume) + ", " + "BTC",
                        Formatter.amountMarkets(RXCache.getVolumeFromTicker(symbol))
                )
        )

        val open = symbol.open.toDouble()
        val last = symbol.last.toDouble()
        val diff = last - open
        // For example, open 100 and last 105 give diff 5 and 5%. When open and last are both 0,
        // 0/0 gives NaN, which is shown as 0.
        val diffPercents = ((last - open) / open) * 100.0
        val percents = if (diffPercents.isNaN()) 0.0 else diffPercents

        val regex = Regex("^[+-]?0\\.00%$")
        // Locale.US keeps a dot as the separator, so the zero regex can match; 5% formats as
        // "+5.00%".
        val percentsText = String.format(Locale.US, "%+.2f%%", percents)

        try {
            Log.d("FV", "ticker")
            when {
                // A percent text that rounds to 0.00, such as "+0.00%", is shown as a plain "0%" in
                // the neutral colour, the same as an exact zero change.
                diff == 0.0 || regex.containsMatchIn(percentsText) -> {
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = "0%"

                    requireContext().color(R.color.textPrimary_50).let {
                        requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(it)
                        requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(it)
                    }
                }
                // For example, open 100 and last 95 give "-5.00%" in the negative colour. Both the
                // percent and the absolute diff take that colour.
                diff < 0 -> {
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = percentsText

                    requireContext().color(R.color.negative).let {
                        requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(it)
                        requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(it)
                    }
                }
                diff > 0 -> {
                    requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = percentsText

                    requireContext().color(R.color.positive).let {
                        requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(it)
                        requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(it)
                    }
                }
            }

            // The absolute change uses the price's decimal places; with priceAccuracy 2 a diff of
            // -5.0 is formatted to two places.
            requireView().findViewById<TextView>(R.id.detail_symbol_diff).text = Formatter.amountWithAccuracy(diff, priceAccuracy)

        }catch (e:Exception ){
            // A failure while writing the change is only printed, so previousPrice below is still
            // updated.
            e.printStackTrace()
        }

        previousPrice = price
    }

    override fun showError(error: String) {
        ErrorWrapper.run { toast(error) }
    }
    override fun showLoading() {
    }

    override fun hideLoading() {

    }

    // region =================== utils ===================


    internal fun changeChart(chart: ChartsFragment) {
        // The period comes from the button text through the view-based mapping. It goes into the
        // chart's arguments and the shared periods set, which onDetach uses for unsubscription.
        val period = period(requireView().findViewById<TextView>(R.id.btn_chart_settings_period))
        chart.arguments?.period(period)

        periods.add(period)
        // The chart's class simple name is the tag the type buttons look up to tell whether
        // candlesChart is already hosted.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.detail_candles_host, chart, chart.javaClass.simpleName)
                .commitAllowingStateLoss()

        // The chart joins topViews and onTopReached marks it visible, along with the header.
        topViews.add(chart)
        onTopReached()
    }

    private fun provideFragment(fragment: BaseFragmentNavigation): BaseFragmentNavigation {
        // Each chart gets a new bundle holding only the symbol. The period is added to it later.
        val params = Bundle()
        params.putString(TAG.SYMBOL.tag, symbol)
        fragment.arguments = params
        return fragment
    }

    /**
     * Closes both chart popups, for example on pause or when a type button is tapped.
     */
    private fun hidePopUp() {
        chartDetailPointPopup.dismiss()
        chartDepthDetailPointPopup.dismiss()
    }
// endregion

    fun Bundle.period(period: String) {
        // Stores a period string under TAG.PERIOD in a chart's arguments.
        putString(TAG.PERIOD.tag, period)
    }

    /**
     * Maps the button text: "M1" becomes "1M"; anything else is upper-cased, then "LINE" becomes
     * "M1" and "W1" becomes "D7". Because "M1" is checked first, "line" ends as "M1", not "1M".
     */
    fun period(view: TextView): String = with(view) { text.toString().let {
        if (it == "M1") "1M"
        else it.toUpperCase() }
    }
            .let { if (it == "LINE") "M1" else it }
            .let { if (it == "W1") "D7" else it }

    /**
     * The same rules as the view-based version, but upper-casing comes last. "LINE" and "W1" match
     * only when they arrive in those exact forms; "Line" stays "LINE".
     */
    private fun period(period: String): String = period.let {
        if (it == "M1") "1M"
        else it
    }
            .let { if (it == "LINE") "M1" else it }
            .let { if (it == "W1") "D7" else it }
            .toUpperCase()

    /**
     * HTML for the header's low, high and volume lines, with the label and the value in separate
     * font colours.
     */
    private fun formatVolumeText(name: String, value: String): String {
        return "<font color=#80B3C2CF>$name </font> <font color=#ffffff>$value</font>"
    }
    class Ticker:VisibilityListener{
        /**
         * Starts false, so ticks are ignored until the first onTopReached marks the header
         * visible.
         */
        var isVisible = false
        override fun onVisibilityChanged(visible: Boolean) {
            isVisible = visible
        }
    }

    private fun updateFavorite(){}

    override fun onDestroyView() {
        super.onDestroyView()
        // All dialogs and popups are dismissed so none outlives the view. clear drops the symbol
        // listener but keeps the container usable for the next onCreateView.
        chartSettingsPeriodDialog.dismiss()
        chartDepthDetailPointPopup.dismiss()
        chartDetailPointPopup.dismiss()
        compositeDisposable.clear()
        hideChartDetailsPopup()
    }
}
