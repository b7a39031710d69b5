/*
 * Shows one trading pair in portrait: a ticker header refreshed by onTick from the presenter, a
 * candles, line or depth chart child fragment, and a pager of bottom pages. onCreateView reads the
 * symbol and parent arguments and works out price decimals. onViewCreated wires buttons, popups
 * and the period dialog, then builds the chart and pager if the symbol is cached. onResume
 * subscribes the ticker and order book, and onPause drops them. Scroll callbacks switch between
 * topViews and bottomView, and ticks are ignored while the ticker is hidden. The companion's
 * chartType and periods are shared by all instances.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.annotation.SuppressLint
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
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.Locale

import kotlin.math.abs

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.MarketsSymbolDetailAdapter
import mob.exchange.tech.conn.adapters.detailindicator.models.Indicator
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.BottomBarDataModel
import mob.exchange.tech.conn.fragments.detail.CandleDataModel
import mob.exchange.tech.conn.fragments.detail.TopBarDataModel
import mob.exchange.tech.conn.fragments.ScreenOrientation
import mob.exchange.tech.conn.fragments.detail.ChartsFragment
import mob.exchange.tech.conn.fragments.detail.DetailOrderbook
import mob.exchange.tech.conn.fragments.detail.OnScreenListener
import mob.exchange.tech.conn.fragments.detail.charts.CandlesChart
import mob.exchange.tech.conn.fragments.detail.charts.ChartSettingsListener
import mob.exchange.tech.conn.fragments.detail.charts.DepthChart
import mob.exchange.tech.conn.fragments.detail.charts.OnChartValueListener
import mob.exchange.tech.conn.fragments.detail.charts.OnDepthChartValueListener
import mob.exchange.tech.conn.fragments.detail.indicator.Indicators
import mob.exchange.tech.conn.fragments.detail.indicator.IndicatorsDialog
import mob.exchange.tech.conn.fragments.detail.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.fragments.detail.presenters.detail.SymbolDetailPresenter
import mob.exchange.tech.conn.fragments.exchange.ExchangeFragment
import mob.exchange.tech.conn.fragments.home.view.tabs.HomeTabFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.DrawableUtils
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureConstants
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.fromHtml
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.scale
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.utils.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.views.InteractiveScrollView
import mob.exchange.tech.conn.views.NonSwipeableViewPager
import mob.exchange.tech.conn.views.detail.ChartView
import mob.exchange.tech.conn.views.detail.SymbolDetailView

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Equals the literal 5 that onResume's app bar listener compares offset changes against; that
 * listener does not read this constant, so changing it alone changes nothing there.
 */
const val MINIMUM_DELTA_SCROLL = 5

/**
 * As SymbolDetailView it receives ticks, loading and errors from the presenter. The two scroll
 * interfaces decide whether the top views or bottomView are active. IndicatorFragment receives the
 * indicator dialog's callbacks.
 */
class SymbolDetailFragmentPortrait : BaseFragmentNavigation(), SymbolDetailView, InteractiveScrollView.OnBottomReachedListener, InteractiveScrollView.OnTopReachedListener, IndicatorsDialog.IndicatorFragment, SymbolDetailFragmentProvider {

    /**
     * Left empty here; the fullscreen button instead asks the parent fragment, if it is a
     * SymbolDetailOrientationChangedListener, for HORIZONTAL.
     */
    override fun changeOrientation() {

    }

    /**
     * Both popups are created in initChartDetailPointPopup during onViewCreated. hidePopUp,
     * canGoBack, onPause and onDestroyView use them, so none of those may run before that, or the
     * lateinit read throws.
     */
    private lateinit var chartDepthDetailPointPopup: PopupWindow
    internal lateinit var chartDetailPointPopup: PopupWindow
    /**
     * Built once per view in initChartSettingsPeriodDialog. The period button shows it unless
     * depth is selected, and onDestroyView dismisses it.
     */
    internal lateinit var chartSettingsPeriodDialog: BottomSheetDialog
    /**
     * Never assigned in this class; every read here is guarded by ::bottomView.isInitialized.
     */
    lateinit var bottomView: OnScreenListener
    /**
     * Simple class name of the opening fragment; onCreateView defaults it to MarketsFragment's. A
     * value of HomeTabFragment's name makes onViewCreated build the chart at once instead of after
     * a delay.
     */
    lateinit var parent: String
    /**
     * Computed on first use, so parent must be set by then. Only MarketsFragment's name gives
     * "Markets_"; any other parent, including HomeTabFragment, gives "Trades_". It is passed with
     * the analytics events sent here.
     */
    internal val metricEventParentFragment: String by lazy {
        if (parent == MarketsFragment::class.simpleName)
            "Markets_"
        else
            "Trades_"
    }

    /**
     * Koin's sharedViewModel scopes this to the host activity, so the stored indicators and period
     * are the same ones any other fragment of that activity sees through this view model.
     */
    internal val viewModel: SymbolDetailViewModel by sharedViewModel()

    /**
     * Per-instance record of the last chart button pressed; initChart, initChartSettingsButtons
     * and canGoBack read the companion chartType instead.
     */
    internal var currentVisibleChartType = ChartType.Candles
    /**
     * Zero means no reference price. onValueSelected sets it to the selected candle's close,
     * onNothingSelected and onViewCreated reset it to 0, and onTick ends by storing the last
     * price.
     */
    var previousPrice = 0.0
    /**
     * Attached in onResume and detached in onPause; its ticker subscription is paused while the
     * indicators dialog is open.
     */
    private val presenter = SymbolDetailPresenter<SymbolDetailView>()


    /**
     * Non-null from showChartSettingsIndicatorsDialog until indicatorFragmentIsClosed.
     */
    private var chartSettingsIndicatorsDialog: IndicatorsDialog? = null


    /**
     * Created on first read, which needs an attached context because fillIndicators uses
     * requireContext. The new chart gets the symbol and the current period (one day when none is
     * stored) and becomes chartSettingsListener. It then receives the filled indicators, and the
     * view model is given the same object.
     */
    val candlesChart: CandlesChart by lazy {
        (provideFragment(CandlesChart()) as CandlesChart).also { chart ->
            chart.arguments?.period((viewModel.getPeriod().value?.label ?: Period.ONE_DAY.label).period())
            chartSettingsListener = chart
            (viewModel.indicators.value ?: Indicators()).let {
                it.fillIndicators(requireContext())
                viewModel.setIndicators(it)
                chartSettingsListener?.setIndicators(it)
            }
        }
    }

    /**
     * Created on first read; initChart always reads it to attach its value listener, so it exists
     * once initChart has run.
     */
    private val depthChart: DepthChart by lazy { provideFragment(DepthChart()) as DepthChart }

    /**
     * Replaces the fragment's arguments with a fresh Bundle holding only the symbol; callers add
     * the period afterwards through Bundle.period.
     */
    private fun provideFragment(fragment: BaseFragmentNavigation): BaseFragmentNavigation {

        val arguments = Bundle().also {
            it.putString(TAG.SYMBOL.tag, symbol)
        }
        fragment.arguments = arguments

        return fragment
    }

    /**
     * Candles and Lines are both drawn by candlesChart; only Depth swaps in depthChart.
     */
    enum class ChartType {
        Candles, Lines, Depth
    }

    /**
     * Written by onTopReached and onBottomReached to record which end of the scroll view was
     * reached last.
     */
    enum class CurrentScrollState {
        TOP, BOTTOM
    }

    var currentScrollState: CurrentScrollState =
            CurrentScrollState.TOP

    /**
     * Placeholder until onCreateView reads the argument; an argument without the symbol key yields
     * "null".
     */
    var symbol = "null/btc"

    /**
     * X value of the chosen candle; onTick truncates it to an index and compares it with the last
     * candle.
     */
    var selectedCandle = 0.0F
    /**
     * Decimal places for low/high and the candles chart. It is recomputed from tickSize on each
     * tick and stays 2 until the first tick.
     */
    var fractionSize = 2
    /**
     * Last app bar vertical offset, used by onResume's listener to measure movement between
     * callbacks.
     */
    private var scrollDelta = 0

    /**
     * Visibility flag only; onTick returns at once while isVisisble is false, which is its
     * starting value.
     */
    val tickerView = Ticker()
    /**
     * Listeners switched off by onBottomReached. It holds tickerView plus every chart fragment
     * shown; being a set, showing the same chart again adds no duplicate.
     */
    val topViews = mutableSetOf<VisibilityListener>()

    /**
     * Requires arguments: the non-null assertion throws when none were given.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_symbol_detail, container, false)
        symbol = arguments!!.getString(TAG.SYMBOL.tag, "null")
        parent = arguments?.getString(TAG.PARENT.tag) ?: MarketsFragment::class.java.simpleName

        // Registering tickerView lets onBottomReached switch ticks off.
        topViews.add(tickerView)
        // Starts working out priceAccuracy before the view is used.
        getSymbolInfo()

        return view
    }

    /**
     * Cleared in onDestroyView so a later view can reuse it; disposed for good in onDestroy.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * With the symbol cached, priceAccuracy is set at once. Otherwise the wssSymbol stream is
     * observed on the computation scheduler, and each value it emits sets priceAccuracy, while
     * ApplicationSubscriptionManager is asked for the symbol. Stream errors are only printed.
     */
    private fun getSymbolInfo() {
        val symbol = RXCache.getSymbol(symbol)
        if (symbol == null) {
            compositeDisposable.addAll(RXCache.wssSymbol.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .subscribe(
                    { calculateAccuracy(it) },
                    { it.printStackTrace() }
                )
            )
            ApplicationSubscriptionManager.getSymbol(this.symbol)
        } else {
            calculateAccuracy(symbol)
        }
    }

    /**
     * Becoming visible resets the screen to its top state, with the ticker on and bottomView off,
     * and re-applies the buy/sell feature flags; becoming hidden changes nothing here.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            onTopReached()
            onFeatureFlagsIsUpdated()
        }
    }


    /**
     * Price decimals are the scale of tickSize's decimal string: 0.01 gives 2, and 1.0 gives 1
     * because a Double's text keeps the trailing .0.
     */
    private fun calculateAccuracy(symbolResponse: SymbolResponse) {
        priceAccuracy = BigDecimal(symbolResponse.tickSize.toString()).scale()
    }

    /**
     * The horizontal fragment gets this fragment's own arguments Bundle object, so later changes
     * to that Bundle show in both.
     */
    override fun getChartFragment(): BaseFragmentNavigation =
            SymbolDetailFragmentHorizontal().also {
                it.arguments = arguments
            }

    @SuppressLint("SetTextI18n")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Re-reads the symbol on a later main-looper pass; if the key is absent, the current
        // symbol is kept.
        arguments?.let {
            Handler(Looper.getMainLooper()).post {
                symbol = it.getString(TAG.SYMBOL.tag, symbol)
            }
        }

        // The buy, sell and go-to-trading buttons all send the same analytics event, replace this
        // screen with the exchange screen for a side, and close the chart popups; go-to-trading
        // opens with side "buy".
        requireView().findViewById<Button>(R.id.detail_symbol_buy).setOnClickListener {
            AnalyticsManager.sendEvent(
                    AnalyticsManager.Event.SymbolDetailButtonGoToTradingClicked,
                    metricEventParentFragment
            )
            toTrades("buy")
            hidePopUp()
        }

        requireView().findViewById<Button>(R.id.detail_symbol_sell).setOnClickListener {
            AnalyticsManager.sendEvent(
                    AnalyticsManager.Event.SymbolDetailButtonGoToTradingClicked,
                    metricEventParentFragment
            )
            toTrades("sell")
            hidePopUp()
        }


        requireView().findViewById<FrameLayout>(R.id.btn_go_to_trading).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailButtonGoToTradingClicked, metricEventParentFragment)
            toTrades("buy")
            hidePopUp()
        }


        // Does nothing unless the parent fragment implements
        // SymbolDetailOrientationChangedListener.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_fullscreen).setOnClickListener {
            (parentFragment as? SymbolDetailOrientationChangedListener)
                    ?.setOrientation(ScreenOrientation.HORIZONTAL)
        }

        requireView().findViewById<AppCompatImageView>(R.id.detail_symbol_back).setOnClickListener {
            activity?.onBackPressed()
        }

        // Toggles the pair in the Settings favourites, shows a toast, then refreshes the icon from
        // the new state.
        requireView().findViewById<ImageButton>(R.id.btn_favorite).setOnClickListener {
            if (Settings.isFavorite(symbol)) {
                Settings.removeFromFavorites(symbol)
                Toast.makeText(
                        activity!!,
                        getString(R.string.pair_removed_from_favorites),
                        Toast.LENGTH_SHORT
                ).show()
            } else {
                Settings.addToFavorites(symbol)
                Toast.makeText(
                        activity!!,
                        getString(R.string.pair_added_to_favorites),
                        Toast.LENGTH_SHORT
                ).show()
            }
            updateFavorite()
        }


        // The popups and the period dialog are created before the chart buttons and chart
        // listeners that show or dismiss them can fire.
        initChartDetailPointPopup()

        initChartSettingsPeriodDialog()
        initChartSettingsButtons()

        setupIndicatorWeightByHack()



        // Cleared so the first candle selection or tick on a new view starts with no reference
        // price.
        previousPrice = 0.0
        updateFavorite()
        // Sets the title to the base and fee currency. Tapping it closes the chart popups and
        // opens the markets screen with the symbol as search text.
        RXCache.getSymbol(symbol)?.let { it ->
            (requireView().findViewById<TextView>(R.id.detail_symbol_title)).text = Formatter.currency(it.baseCurrency) + " / " + Formatter.currency(it.feeCurrency)
            requireView().findViewById<TextView>(R.id.detail_symbol_title).setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SearchClickedAction, AnalyticsManager.Params.CHART_PORTRAIT.value)
                hideChartDetailsPopup()
                Navigation.goForward(fragment = MarketsFragment.getInstance(
                        searchText = symbol
                ))
            }
            // A cached ticker is shown at once: tickerView is forced visible so onTick does not
            // drop the update, then its previous flag is restored.
            RXCache.getTicker(symbol)?.let {
                val visible = tickerView.isVisisble
                tickerView.isVisisble = true
                onTick(it)
                tickerView.isVisisble = visible
            }
            run {
                if (parent == HomeTabFragment::class.java.simpleName) {
                    initChart()
                    initBottomViews()
                    requireView().findViewById<ProgressBar>(R.id.pb_charts).gone()
                } else {
                    // Outside the home tab, the chart and the bottom pages are built 100 ms later,
                    // on the main looper. In the home tab they are built right away. The whole
                    // block runs only when the symbol is cached.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The view may be gone by the time this runs; then nothing is built.
                        this@SymbolDetailFragmentPortrait.view ?: return@postDelayed
                        initChart()
                        initBottomViews()
                        requireView().findViewById<ProgressBar>(R.id.pb_charts).gone()
                    }, 100)
                }
            }
        }
    }

    /**
     * Buy/sell wins when both flags are true; when neither is, the three buttons keep their
     * current visibility. It uses requireView, so it must run while the view exists.
     */
    override fun onFeatureFlagsIsUpdated() {
        when {
            FeatureConstants.symbolDetailBuySelIsAvailable -> {
                requireView().findViewById<Button>(R.id.detail_symbol_buy).visible()
                requireView().findViewById<Button>(R.id.detail_symbol_sell).visible()
                requireView().findViewById<FrameLayout>(R.id.btn_go_to_trading).gone()
            }
            FeatureConstants.symbolDetailGoToTradingIsAvailable -> {
                requireView().findViewById<Button>(R.id.detail_symbol_buy).gone()
                requireView().findViewById<Button>(R.id.detail_symbol_sell).gone()
                requireView().findViewById<FrameLayout>(R.id.btn_go_to_trading).visible()
            }
        }
    }

    /**
     * The pager's adapter uses childFragmentManager, so its pages are children of this fragment.
     * Tab 0 logs order book clicks and tab 1 logs times-and-sales clicks; other positions log
     * nothing.
     */
    private fun initBottomViews() {
        requireView().findViewById<NonSwipeableViewPager>(R.id.detail_host)?.adapter =
                MarketsSymbolDetailAdapter(
                        childFragmentManager,
                        symbol
                )

        requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab)?.setupWithViewPager(
                requireView().findViewById<NonSwipeableViewPager>(
                        R.id.detail_host
                )
        )

        requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab)?.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {}

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        when (tab!!.position) {
                            0 -> {
                                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailOrderBookClicked, metricEventParentFragment)
                            }
                            1 -> {
                                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailTimesAndSalesClicked, metricEventParentFragment)
                            }
                        }
                    }
                })
    }

    /**
     * Decimal places for displayed prices; 0 until calculateAccuracy runs, which may happen on the
     * computation thread.
     */
    private var priceAccuracy = 0

    /**
     * Does nothing unless the symbol is cached and the fragment is added. It picks the chart from
     * the companion chartType and gives it the period argument. It records that period in periods
     * so onDetach can unsubscribe it. It replaces the host container under a tag equal to the
     * chart class's simple name, which the chart buttons later look up. Listeners are attached to
     * both charts, whichever one is shown.
     */
    private fun initChart() {
        RXCache.getSymbol(symbol)?.let { it ->
            if (!isAdded) return
            val fragment: ChartsFragment = when (chartType) {
                ChartType.Candles, ChartType.Lines -> candlesChart
                else -> depthChart
            }
            // With no stored period, Period.ONE_DAY's label is used. String.period then maps the
            // label; for example, "W1" becomes "D7".
            val label = viewModel.getPeriod().value?.label ?: Period.ONE_DAY.label
            fragment.arguments?.period(label.period())
            periods.add(label.period())
            childFragmentManager.beginTransaction().replace(R.id.detail_candles_host, fragment, fragment.javaClass.simpleName).commitAllowingStateLoss()

            // Adding the chart makes onBottomReached hide it along with the ticker.
            topViews.add(fragment)


            // Selecting a candle fills the open/high/low/close popup and shows it under the
            // candles button. Clearing the selection resets previousPrice and closes the popup.
            candlesChart.onValueListener = object : OnChartValueListener {
                override fun onNothingSelected() {
                    previousPrice = 0.0
                    chartDetailPointPopup.dismiss()
                }

                override fun onValueSelected(
                        candle: CandleDataModel,
                        topIndicators: TopBarDataModel,
                        bottomIndicators: BottomBarDataModel,
                        x: Float
                ) {
                    // Kept so that onTick can follow the live price while the last candle is
                    // selected.
                    selectedCandle = x

                    // previousPrice ends up holding the selected candle's close.
                    previousPrice = candle.close

                    // previousPrice was just set to candle.close, so this is negative whenever
                    // close is nonzero and not above open. For example, open 10 with close 9 or 10
                    // is negative, close 11 is positive, and a close of 0 is always positive.
                    val selectedColor: Int
                            = if (previousPrice != 0.0 && candle.close <= candle.open) R.color.negative else R.color.positive

                    chartDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_o
                    ).text = Formatter.amountWithAccuracy(candle.open, priceAccuracy)
                    chartDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_h
                    ).text = Formatter.amountWithAccuracy(candle.high, priceAccuracy)
                    chartDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_l
                    ).text = Formatter.amountWithAccuracy(candle.low, priceAccuracy)
                    chartDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_c
                    ).text = Formatter.amountWithAccuracy(candle.close, priceAccuracy)

                    // Only direct TextView children of the popup root whose tag equals the string
                    // "color" take the candle colour; this loop does not visit deeper views.
                    when (val ll = chartDetailPointPopup.contentView) {
                        is ViewGroup -> {
                            for (i in 0 until ll.childCount) {
                                (ll.getChildAt(i) as? TextView)?.let {
                                    if (it.tag == "color")
                                        it.setTextColor(
                                                chartDetailPointPopup.contentView.context.color(
                                                        selectedColor
                                                )
                                        )
                                    (it.parent as? TextView)?.let { pt ->
                                        if (pt.tag == "color")
                                            pt.setTextColor(
                                                    chartDetailPointPopup.contentView.context.color(
                                                            selectedColor
                                                    )
                                            )
                                    }
                                }
                            }
                        }
                    }

                    // 6 dp is converted to pixels for the current screen, so the popup sits the
                    // same visual distance below the candles button on every density; at density
                    // 2.0 that is 12 px.
                    val padding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics).toInt()
                    chartDetailPointPopup.showAsDropDown(
                            requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles),
                            0,
                            padding
                    )
                }
            }

            // Still the default 2 before the first tick; onTick pushes each new value.
            candlesChart.fractionSize = fractionSize

            // 12 dp offset for the depth popup, converted to pixels the same way as the candle
            // popup's 6 dp.
            val padding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()

            // x is the price and y the volume in base currency. y is converted to quote currency
            // through RXCache for the second volume line, and the legends name both currencies of
            // the cached symbol.
            depthChart.onValueListener = object : OnDepthChartValueListener {
                override fun onValueSelected(
                        x: Double,
                        y: Double
                ) {
                    val v2 = RXCache.convertCurrencyAmount(y, it.baseCurrency, it.quoteCurrency)
                    chartDepthDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_v1
                    ).text = Formatter.volumeChart(y)
                    chartDepthDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_v2
                    ).text =
                            Formatter.volumeChart(v2)

                    chartDepthDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.tv_chart_detail_popup_price
                    ).text = Formatter.amountWithAccuracy(x, priceAccuracy)
                    chartDepthDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.price_legend
                    ).text = "${getString(R.string.price_level)}:"

                    chartDepthDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.price_legend_v1
                    ).text = "${getString(R.string.volume)} (${Formatter.currency(it.baseCurrency)}):"

                    chartDepthDetailPointPopup.contentView.findViewById<TextView>(
                            R.id.price_legend_v2
                    ).text = "${getString(R.string.volume)} (${Formatter.currency(it.quoteCurrency)}):"

                    chartDepthDetailPointPopup.showAsDropDown(
                            requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles),
                            0,
                            padding
                    )
                }

                override fun onNothingSelected() {
                    chartDepthDetailPointPopup.dismiss()
                }
            }

            (candlesChart.presenter as CandlesChartPresenter<ChartView>).period = requireView().findViewById<TextView>(R.id.btn_chart_settings_period)?.period()
        }
    }

    /**
     * Pads the first two tab titles with three spaces on each side; a tab that does not exist is
     * skipped by the safe call.
     */
    private fun setupIndicatorWeightByHack() {
        requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab).getTabAt(0)?.text = "   " + getString(R.string.order_book) + "   "
        requireView().findViewById<TabLayout>(R.id.detail_symbol_markets_tab).getTabAt(1)?.text = "   " + getString(R.string.times_amp_sales) + "   "
    }

    /**
     * Falls back to a new empty Indicators that is not stored in the view model.
     */
    override fun getIndicators(): Indicators = viewModel.indicators.value ?: Indicators()

    /**
     * Stores the change, then routes it by isTop: true goes to the chart as a top indicator, and
     * false or null goes as a bottom one.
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
     * Only stores the change; the chart is not told.
     */
    override fun activeIndicatorIsChanged(indicator: Indicator) {
        viewModel.updateIndicator(indicator)
    }

    private fun showChartSettingsIndicatorsDialog() {
        // The ticker and the bottom pages are paused while the indicators dialog is open.
        // indicatorFragmentIsClosed resumes both. Before initBottomViews has set the adapter there
        // are no bottom pages to pause.
        presenter.unsubscribeFromTicker()
        (requireView().findViewById<NonSwipeableViewPager>(R.id.detail_host)?.adapter as? MarketsSymbolDetailAdapter)?.fragments?.forEach {
            it.onVisibilityChanged(false)
        }

        // The listener lives on IndicatorsDialog's companion, so it is shared; whichever fragment
        // opened a dialog last receives the callbacks.
        chartSettingsIndicatorsDialog = IndicatorsDialog().also {
            it.show(childFragmentManager, it.javaClass.simpleName)
            IndicatorsDialog.indicatorFragmentListener = this@SymbolDetailFragmentPortrait
        }
    }

    /**
     * Removes the dialog without clearing the field; indicatorFragmentIsClosed does that.
     */
    override fun closeIndicatorFragment() {
        chartSettingsIndicatorsDialog?.let {
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    /**
     * Undoes showChartSettingsIndicatorsDialog: the bottom pages become visible again and the
     * ticker is resubscribed.
     */
    override fun indicatorFragmentIsClosed() {
        chartSettingsIndicatorsDialog = null
        (requireView().findViewById<NonSwipeableViewPager>(R.id.detail_host)?.adapter as? MarketsSymbolDetailAdapter)?.fragments?.forEach {
            it.onVisibilityChanged(true)
        }

        presenter.subscribeToTicker(symbol)
    }

    /**
     * Fills a two-row, five-column grid from the first ten Period labels. Index i * 5 + j puts
     * labels 0 to 4 in the top row and 5 to 9 in the bottom one; for example, j = 2 gives index 2
     * on top and 7 below. The last column has no right margin. Period must have at least ten
     * values.
     */
    private fun initChartSettingsPeriodDialog() {
        chartSettingsPeriodDialog = BottomSheetDialog(requireContext())

        val root = chartSettingsPeriodDialog.layoutInflater
                .inflate(R.layout.dialog_chart_settings_periods, null, false)

        chartSettingsPeriodDialog.setContentView(root)

        val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()

        val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
        val list = mutableListOf<TextView>()
        Period.values().map { it.label }.let { periods ->
            for (j in 0 until 5) {
                for (i in 0 until 2) {
                    createChartSettingsPeriodItem(
                            14f,
                            periods[i * 5 + j],
                            height,
                            if (j == 4) 0 else margin
                    ).let { btn ->
                        when (i) {
                            0 -> root.findViewById<LinearLayout>(R.id.top_settings).addView(btn)
                            else -> root.findViewById<LinearLayout>(R.id.bottom_settings).addView(btn)
                        }
                        list.add(btn)
                        // A click selects only this item, saves the period, and copies its text to
                        // the period button. It then closes the sheet and changes the chart to the
                        // mapped period; for example, "W1" becomes "D7".
                        btn.setOnClickListener {
                            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab,
                                    metricEventParentFragment, btn.text)
                            list.forEach { item -> item.isSelected = false }
                            btn.isSelected = true
                            viewModel.updatePeriod(btn.text.toString())
                            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text = btn.text
                            chartSettingsPeriodDialog.dismiss()
                            candlesChart.changePeriod(btn.period())
                        }
                    }
                }
            }
        }
    }

    /**
     * Width 0 with weight 1 gives each of the five items in a row an equal share. An item starts
     * selected when its text equals the current period label, compared case-sensitively.
     */
    private fun createChartSettingsPeriodItem(
            txtSize: Float,
            txt: String,
            height: Int,
            margin: Int
    ): TextView = TextView(requireContext()).also {
        it.text = txt
        it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize)
        it.layoutParams = LinearLayout.LayoutParams(
                0,
                height
        ).also { lp ->
            lp.setMargins(0, 0, margin, 0)
            lp.weight = 1f
        }

        it.background = it.resources.getDrawable(R.drawable.btn_chart_settings_period_background)

        it.gravity = Gravity.CENTER
        it.isSelected = txt.equals(viewModel.getPeriod().value?.label, false)
        it.setTextColor(
                ResourcesCompat.getColorStateList(
                        it.resources, R.color.button_text_color, null
                )
        )

        // View.setForeground exists only from API 23 (M), so older devices get no foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            it.foreground = DrawableUtils.getSelectedItemDrawable(it.context)
        }
    }

    /**
     * Both popups are created non-focusable and wrap their content. The depth popup's value fields
     * get HTML placeholders, which onValueSelected later overwrites with plain formatted text.
     */
    private fun initChartDetailPointPopup() {
        chartDetailPointPopup = PopupWindow(
                LayoutInflater.from(requireContext()).inflate(
                        R.layout.popup_chart_detail,
                        null
                ),
                WRAP_CONTENT,
                WRAP_CONTENT,
                false
        )
        chartDepthDetailPointPopup = PopupWindow(
                LayoutInflater.from(requireContext()).inflate(
                        R.layout.popup_chart_depth_detail,
                        null
                ),
                WRAP_CONTENT,
                WRAP_CONTENT,
                false
        )

        chartDepthDetailPointPopup.contentView.findViewById<TextView>(R.id.tv_chart_detail_popup_v1).text = Html.fromHtml(formatChartDetailValue("V1", "0.0"))
        chartDepthDetailPointPopup.contentView.findViewById<TextView>(R.id.tv_chart_detail_popup_v2).text = Html.fromHtml(formatChartDetailValue("V2", "0.0"))
        chartDepthDetailPointPopup.contentView.findViewById<TextView>(R.id.tv_chart_detail_popup_price).text = Html.fromHtml(formatChartDetailValue("P", "0.0"))
    }

    /**
     * Returns HTML with the name and value in two font colours, ready for Html.fromHtml.
     */
    private fun formatChartDetailValue(
            name: String,
            value: String
    ): String {
        return "<font color=#80BECFDD>$name </font> <font color=#BECFDD>$value</font>"
    }

    /**
     * Restores button state from the companion chartType, dimming period and indicators to half
     * alpha for Depth. It then installs the click handlers that switch charts. Candles and Lines
     * share candlesChart, so they call changeChart only when no fragment tagged with its class
     * name is attached, as after Depth replaced it.
     */
    private fun initChartSettingsButtons() {
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)
        when (chartType) {
            ChartType.Candles -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(true)
            }
            ChartType.Lines -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(true)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(true)
            }
        }

        // Re-enables period and indicators. Coming from Lines keeps the attached chart and only
        // calls candlesChartSelected. Afterwards, indicators are dimmed when the period text
        // equals the localized "line" string.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = true
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = true
            if (!it.isSelected) {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                (it as ImageButton).selected(true)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab,
                        metricEventParentFragment, requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text
                )
                if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null) {
                    changeChart(candlesChart)
                }
                currentVisibleChartType = ChartType.Candles
                chartType = ChartType.Candles
                chartSettingsListener?.candlesChartSelected()
                hideChartDetailsPopup()
            }
            hidePopUp()


            if (requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals(getString(R.string.line), true))
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
            else
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
        }

        // Disables period and indicators. When depth was not already selected, it always replaces
        // the host with depthChart.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = false
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = false
            if (!it.isSelected) {
                (it as ImageButton).selected(true)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).selected(false)
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab, metricEventParentFragment, "Depth")
                currentVisibleChartType = ChartType.Depth
                chartType = ChartType.Depth
                changeChart(depthChart)
                hideChartDetailsPopup()
            }
            hidePopUp()
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 0.5f
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 0.5f
        }

        // Works like the candles button, but it calls lineChartSelected, sends no analytics event
        // and leaves the indicators alpha at 1.
        requireView().findViewById<ImageButton>(R.id.btn_chart_settings_line).setOnClickListener {
            requireView().findViewById<TextView>(R.id.btn_chart_settings_period).isClickable = true
            requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).isClickable = true
            if (!it.isSelected) {
                requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).alpha = 1f
                requireView().findViewById<TextView>(R.id.btn_chart_settings_period).alpha = 1f
                (it as ImageButton).selected(true)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_candles).selected(false)
                requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).selected(false)
                currentVisibleChartType = ChartType.Lines
                chartType = ChartType.Lines
                if (childFragmentManager.findFragmentByTag(candlesChart.javaClass.simpleName) == null) {
                    changeChart(candlesChart)
                }
                chartSettingsListener?.lineChartSelected()
                hideChartDetailsPopup()
            }
        }

        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).let {
            it.text = viewModel.getPeriod().value?.label ?: Period.ONE_DAY.label
        }
        // The period sheet opens only while depth is not selected.
        requireView().findViewById<TextView>(R.id.btn_chart_settings_period).setOnClickListener {
            if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected) {
                chartSettingsPeriodDialog.show()
                hideChartDetailsPopup()
            }
        }

        // The analytics event is sent on every tap. The dialog opens only when depth is not
        // selected and the period text is not "line", ignoring case.
        requireView().findViewById<TextView>(R.id.btn_chart_settings_indicatiors).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailIndicatorsClicked)
            if (!requireView().findViewById<ImageButton>(R.id.btn_chart_settings_depth).isSelected) {
                if (!requireView().findViewById<TextView>(R.id.btn_chart_settings_period).text.toString().equals("line", true)) {
                    showChartSettingsIndicatorsDialog()
                }
            }
        }
    }

    /**
     * Set to candlesChart when that chart is created and nulled in onDestroy; calls through it are
     * skipped while it is null.
     */
    private var chartSettingsListener: ChartSettingsListener? = null

    private fun hideChartDetailsPopup() {
        chartDepthDetailPointPopup.dismiss()
        chartDetailPointPopup.dismiss()
    }

    /**
     * Marks the button and tints it with textPrimary when selected, or textPrimary_50 otherwise.
     */
    private fun ImageButton.selected(b: Boolean) {
        isSelected = b
        setColorFilter(resources.getColor(if (b) R.color.textPrimary else R.color.textPrimary_50), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Only reconnection acts. The ticker is resubscribed first. Then, if topViews is not empty,
     * the chart fragments and bottomView are told and the order book is resubscribed. tickerView
     * is not a BaseFragmentNavigation, so it is skipped. With topViews empty, as after onDetach,
     * the order book is not resubscribed.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            presenter.subscribeToTicker(symbol)
            if (topViews.isEmpty()) return
            for (v in topViews) (v as? BaseFragmentNavigation)?.onNetworkChanged(true)
            if (::bottomView.isInitialized) (bottomView as BaseFragmentNavigation).onNetworkChanged(true)
            ApplicationSubscriptionManager.subscribeOrderbook(symbol)
        }
    }

    /**
     * Drops the presenter and the order book subscription and closes the popups before the base
     * class pauses; onResume restores the subscriptions.
     */
    override fun onPause() {
        presenter.detach()
        ApplicationSubscriptionManager.unsubOrderbook(symbol)
        hidePopUp()
        super.onPause()
    }

    /**
     * Turns a shared Depth choice back into Candles so the next screen opened starts with candles.
     * It also closes any open popup and always allows going back.
     */
    override fun canGoBack(): Boolean {
        if (chartType == ChartType.Depth) {
            chartType = ChartType.Candles
        }
        if (chartDepthDetailPointPopup.isShowing) {
            chartDepthDetailPointPopup.dismiss()
        }
        if (chartDetailPointPopup.isShowing) {
            chartDetailPointPopup.dismiss()
        }
        return true
    }

    /**
     * Subscribes the order book, attaches the presenter, resumes ticks and adds an app bar offset
     * listener, all on each resume.
     */
    override fun onResume() {
        super.onResume()
        ApplicationSubscriptionManager.subscribeOrderbook(symbol)
        presenter.attach(this)
        presenter.subscribeToTicker(symbol)

        requireView().findViewById<AppBarLayout>(R.id.layout_symbol_appbar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (abs(scrollDelta - verticalOffset) > 5) {
                if (chartDepthDetailPointPopup.isShowing) {
                    chartDepthDetailPointPopup.dismiss()
                }
                if (chartDetailPointPopup.isShowing) {
                    chartDetailPointPopup.dismiss()
                }
            }
            scrollDelta = verticalOffset
        })
    }

    /**
     * Unsubscribes candles for every period in the shared periods set, which includes the initial
     * "M1" and periods recorded by any instance; the set itself is kept.
     */
    override fun onDetach() {
        topViews.clear()
        periods.forEach {
            ApplicationSubscriptionManager.unsubCandles(symbol, it)
        }
        super.onDetach()
    }

    /**
     * Disposes the subscriptions for good; onDestroyView only cleared them.
     */
    override fun onDestroy() {
        chartSettingsListener = null
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Scrolling to the bottom activates bottomView and deactivates every top view, so ticks stop
     * updating the header.
     */
    override fun onBottomReached() {
        if (::bottomView.isInitialized) bottomView.onVisible()
        topViews.forEach { it.onVisibilityChanged(false) }
        currentScrollState = CurrentScrollState.BOTTOM
    }

    /**
     * Only tickerView is turned back on; the chart fragments in topViews are not notified here.
     */
    override fun onTopReached() {
        if (::bottomView.isInitialized) bottomView.onInvisible()
        tickerView.onVisibilityChanged(true)
        currentScrollState = CurrentScrollState.TOP
    }

    @SuppressLint("SetTextI18n")

    override fun onTick(symbol: TickerParams?) {

        if (!tickerView.isVisisble) return
        symbol ?: return
        if (symbol.symbol != this.symbol) return

        // When the last candle is selected, the popup's close follows the live price. For example,
        // with 100 candles, a selection at x 99.4 is index 99 and matches.
        if (selectedCandle.toInt() == candlesChart.dataSetSize - 1) {
            chartDetailPointPopup.contentView.findViewById<TextView>(
                    R.id.tv_chart_detail_popup_c
            ).text = Formatter.amountWithAccuracy(symbol.last.toDouble(), priceAccuracy)
        }

        if (previousPrice == 0.0) previousPrice = symbol.last.toDouble()
        val price = symbol.last.toDouble()

        val symbolResponse = RXCache.getSymbol(symbol.symbol)
        // With no cached symbol, tickSize is 0.0, whose text "0.0" has scale 1.
        fractionSize = BigDecimal((symbolResponse?.tickSize ?: 0.0).toString()).scale()
        val low = symbol.low.toFloat().scale(fractionSize)
        val high = symbol.high.toFloat().scale(fractionSize)
        requireView().findViewById<TextView>(R.id.text_low).text = formatVolumeText("${getString(R.string.low)}", low).fromHtml()
        requireView().findViewById<TextView>(R.id.text_high).text = formatVolumeText("${getString(R.string.high)}", high).fromHtml()
        candlesChart.fractionSize = fractionSize
        requireView().findViewById<TextView>(R.id.detail_symbol_price).text = Formatter.amountWithAccuracy(symbol.last.toDouble(), priceAccuracy)
        // The volume label always says BTC; the value comes from RXCache.getVolumeFromTicker.
        requireView().findViewById<TextView>(R.id.detail_symbol_volume).text = formatVolumeText("${getString(R.string.vol24)}, BTC", Formatter.amountMarkets(RXCache.getVolumeFromTicker(symbol))).fromHtml()
        val open = symbol.open.toDouble()
        val diff = symbol.last.toDouble() - open

        // For example, open 100 and last 103 give diff 3 and 3.0, shown as "+3.00%". Open and last
        // both 0 give 0/0, which is NaN and becomes 0.
        var diffPercents = diff / open * 100
        if (diffPercents.isNaN()) diffPercents = 0.0

        val pe = String.format(Locale.US, "%+.2f%%", diffPercents)
        try {
            Log.d("FV", "ticker")
            var colorId = R.color.textPrimary_50
            // Moves of 0.01% or less show "0%" in textPrimary_50; for example, open 100 and last
            // 100.005 is 0.005%. Larger moves take the negative or positive colour and the signed
            // text.
            if (abs(diffPercents) <= 0.01) {
                requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = "0%"
            } else if (diff < 0) {
                colorId = R.color.negative
                requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = pe

            } else if (diff > 0) {
                colorId = R.color.positive
                requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).text = pe
            }

            requireView().findViewById<TextView>(R.id.detail_symbol_diff).text = Formatter.amountWithAccuracy(diff, priceAccuracy)
            requireView().findViewById<TextView>(R.id.detail_symbol_diff_percents).setTextColor(requireContext().color(colorId))
            requireView().findViewById<TextView>(R.id.detail_symbol_diff).setTextColor(requireContext().color(colorId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // previousPrice keeps this tick's price for the next call.
        previousPrice = price
    }

    override fun hideLoading() {}

    /**
     * Errors from the presenter are shown as a toast through ErrorWrapper.
     */
    override fun showError(error: String) {
        ErrorWrapper.run { toast(error) }
    }

    override fun showLoading() {}

    /**
     * Takes the new chart's period from the period button's text, mapped through TextView.period,
     * and records it for unsubscription in onDetach. It then replaces the host under the
     * class-name tag and adds the chart to topViews.
     */
    internal fun changeChart(fragment: ChartsFragment) {
        val selectedPeriod = requireView().findViewById<TextView>(R.id.btn_chart_settings_period).period()
        fragment.arguments?.period(selectedPeriod)
        periods.add(selectedPeriod)
        childFragmentManager.beginTransaction().replace(R.id.detail_candles_host, fragment, fragment.javaClass.simpleName).commitAllowingStateLoss()
        topViews.add(fragment)
    }

    /**
     * Shared by every instance for the life of the process. chartType decides which chart the next
     * screen shows, and periods collects every candle period requested, starting with "M1".
     */
    companion object {
        var chartType = ChartType.Candles
        var periods = mutableSetOf<String>("M1")
    }

    /**
     * Forwards to DetailOrderbook fragments attached directly to childFragmentManager; other
     * children are skipped.
     */
    fun chartTranslating(isTranslating: Boolean) {
        childFragmentManager.fragments.forEach {
            (it as? DetailOrderbook)?.chartTranslating(isTranslating)
        }
    }

    private fun updateFavorite() {
        requireView().findViewById<ImageButton>(R.id.btn_favorite)
                .setImageResource(
                        if (Settings.isFavorite(symbol)) R.drawable.ic_added_to_favs else R.drawable.ic_add_to_favs
                )
    }

    /**
     * Replaces this screen with the exchange screen in the EXCHANGE flow, passing the symbol and
     * the side, "buy" or "sell".
     */
    private fun toTrades(side: String) {
        Navigation.replaceMyself(ExchangeFragment().also {
            it.arguments = Bundle().also { args ->
                args.putString(TAG.SYMBOL.tag, symbol)
                args.putString("side", side)
            }
        }, FlowTag.EXCHANGE)
    }

    fun hidePopUp() {
        chartDetailPointPopup.dismiss()
        chartDepthDetailPointPopup.dismiss()
    }

    /**
     * Text "M1" maps to "1M". Anything else is upper-cased first, then "LINE" becomes "M1" and
     * "W1" becomes "D7". So "m1" gives "M1", not "1M", and "w1" gives "D7".
     */
    fun TextView.period() = if (text.toString() == "M1") "1M" else text.toString().toUpperCase().let {
        when (it) {
            "LINE" -> "M1"
            "W1" -> "D7"
            else -> it
        }
    }

    /**
     * Maps first and upper-cases afterwards, so matching is case-sensitive: "W1" gives "D7", but
     * "w1" gives "W1" and "line" gives "LINE".
     */
    private fun String.period() = when (this) {
        "M1" -> "1M"
        "W1" -> "D7"
        "LINE" -> "M1"
        else -> this
    }.toUpperCase()

    /**
     * Stores the period under TAG.PERIOD's key, replacing any earlier value.
     */
    fun Bundle.period(period: String) {
        putString(TAG.PERIOD.tag, period)
    }

    /**
     * Set through onVisibilityChanged by onTopReached and onBottomReached, and set directly in
     * onViewCreated.
     */
    class Ticker : VisibilityListener {
        var isVisisble = false
        override fun onVisibilityChanged(visible: Boolean) {
            isVisisble = visible
        }
    }

    /**
     * Wraps the name and value in HTML font colours; callers convert the result with fromHtml.
     */
    private fun formatVolumeText(name: String, value: String) = "<font color=#80B3C2CF>$name </font> <font color=#ffffff>$value</font>"

    /**
     * Reading candlesChart here creates it if nothing did before. The depth chart stays in
     * topViews. Subscriptions are cleared, not disposed, so a new view can add to the same
     * container.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        topViews.remove(candlesChart)
        chartSettingsPeriodDialog.dismiss()
        hideChartDetailsPopup()

        compositeDisposable.clear()
    }
}
