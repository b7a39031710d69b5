/*
 * Serves as the base for chart screens. The bound presenter pushes data through updateChart, and
 * subclasses draw it with addChartData on first load or updateChartData once hasXData reports
 * existing points. Batches that arrive while the fragment is hidden or paused are buffered in
 * tmpData and flushed ahead of the next live batch. The presenter gets its symbol in
 * onViewCreated, is bound in onResume after initChart and is unbound in onDestroy. Loader changes
 * are posted to the main looper and also time chart loading for analytics.
 */
package mob.exchange.tech.conn.fragments.detail

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.presenters.detail.ChartPresenter
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.rpc.params.ChartData
import mob.exchange.tech.conn.utils.AnalyticTimeChecker
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.views.detail.ChartView

abstract class ChartsFragment : BaseFragmentNavigation(), ChartView {
    /**
     * Posts loader visibility changes to the UI thread whichever thread calls showLoading or
     * hideLoading.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The trailing 'Z' is a literal, so the zone comes from the timeZone set to UTC in
     * onViewCreated.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

    var isPaused = false
    /**
     * Buffers batches received while hidden or paused; updateChartWithTempValues flushes it and
     * any visibility change clears it.
     */
    var tmpData = mutableListOf<ChartData>()

    private val analyticTimeChecker = AnalyticTimeChecker()

    abstract fun addChartData(data: List<ChartData>)

    abstract fun updateChartData(data: List<ChartData>)

    abstract fun hasXData(): Boolean

    abstract var presenter: ChartPresenter<ChartView>

    open fun initChart() {}

    override fun updateChart(data: List<ChartData>) {
        // Draws only when visible and resumed; otherwise it appends to the buffer.
        if (fragmentIsVisible && !isPaused) {
            addOrUpdateChartData(data)
        } else {
            tmpData.addAll(data)
        }
    }

    override fun showError(msg: String) {
        Log.d("Chart", msg)
    }

    override fun showLoading() {
        handler.post {
            view?.findViewById<ProgressBar>(R.id.loader)?.visibility = View.VISIBLE
        }
        // Paired with the check in hideLoading, which reports the elapsed time as TimeLoadCharts.
        analyticTimeChecker.startTrackingTimeForAnalytics()

    }

    override fun hideLoading() {
        handler.post {
            view?.findViewById<ProgressBar>(R.id.loader)?.visibility = View.GONE
        }
        analyticTimeChecker.checkTimeAndSendEventToAnalytics(AnalyticsManager.Event.TimeLoadCharts)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // A missing symbol argument becomes an empty string.
        val symbol = arguments?.getString(TAG.SYMBOL.tag) ?: ""
        presenter.symbol = symbol
        analyticTimeChecker.startTrackingTimeForAnalytics()
    }

    override fun onResume() {
        // The chart is initialized and isPaused cleared before binding, so updateChart calls after
        // bindView reach a ready chart instead of the buffer.
        initChart()
        isPaused = false
        super.onResume()
        presenter.bindView(this)
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    override fun onDestroy() {
        presenter.unbindView()
        super.onDestroy()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Drops buffered data on both show and hide, so batches received while hidden are never
        // replayed.
        tmpData.clear()
    }

    private fun addOrUpdateChartData(data: List<ChartData>) {
        // Flushes buffered batches first so older data reaches the chart before this batch.
        updateChartWithTempValues()
        // With no x data yet, the batch goes to addChartData and ends the loading state.
        if (hasXData()) updateChartData(data)
        else {
            addChartData(data)
            hideLoading()
        }
        Log.d("FV", "chart")
    }

    fun updateChartWithTempValues() {
        if (tmpData.isNotEmpty()) {
            if (hasXData()) updateChartData(tmpData)
            else {
                addChartData(tmpData)
                hideLoading()
            }
            tmpData.clear()
        }
    }

    fun roundX(x: Float) : String {
        // Rounds half up to one decimal using the float's double value, e.g. 2.25f gives "2.3" and
        // 7f gives "7.0".
        return BigDecimal(x.toDouble()).setScale(1, RoundingMode.HALF_UP).toPlainString()
    }

    /**
     * Throws ParseException when the start of the text does not match the pattern.
     */
    fun String.parseDate(): Date = dateFormat.parse(this)

    fun Date.formatString(): String = dateFormat.format(this)
}
