/*
 * Computes the MACD indicator for a candle chart: the MACD line is the fast EMA minus the slow EMA
 * of the chosen candle price, the signal line is an EMA of the MACD line, and the histogram is
 * MACD minus signal, coloured by sign. Each EMA is produced by an MA calculator that reads a seed
 * window holding only the first N points, followed by an EMA calculator that continues over the
 * full series. setIndicator must run first to fix the lengths, offsets and seed windows. calculate
 * then rebuilds every series, while addNewCandle and updateLastCandle extend or rewrite only the
 * newest points. All public methods share this instance's lock.
 */
package mob.exchange.tech.conn.utils.math.indicator

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.fragments.detail.charts.ColoredBarDataSet
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.CandleSourceDataProvider
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.LineDataProvider
import kotlin.math.max

/**
 * Only reads inputDataSet and never writes to it; results go into the three output data sets
 * passed in.
 */
class MACDCalculator(
    val inputDataSet: DataSet<CandleEntry>,
    val macdDataSet: LineDataSet,
    val macdSignalDataSet: LineDataSet,
    val macdHistogram: ColoredBarDataSet
) :
    Calculator<IndicatorBottomMACD> {

    /**
     * Periods stay 0 until setIndicator copies them from the indicator; indicatorIsChanged
     * compares against these values.
     */
    var lengthFast = 0
    var lengthSlow = 0
    var lengthSignal = 0

    /**
     * A candle index minus one of these offsets (plus one for the MACD line) gives the position in
     * the matching derived series; all three are set in setIndicator.
     */
    private var macdIndexOffset = 0
    private var signalIndexOffset = 0
    private var histogramIndexOffset = 0

    var sourceType: SourceType = SourceType.OPEN

    private var positiveColor: Int = 0
    private var negativeColor: Int = 0

    /**
     * Only bars added after this call use the new colours; existing histogram entries keep theirs.
     */
    fun setColors(positive: Int, negative: Int) {
        this.positiveColor = positive
        this.negativeColor = negative
    }

    /**
     * Output of the fast MA calculator, which seeds the fast EMA.
     */
    val fastMADataSet: LineDataSet = LineDataSet(mutableListOf(), "")
    private val fastEMADataSet: LineDataSet = LineDataSet(mutableListOf(), "")

    /**
     * A copy of the input with its entries removed, so it keeps the input's settings but holds
     * only the seed window of the first lengthFast candles.
     */
    private val fastMAInputDataSet: DataSet<CandleEntry> =
        inputDataSet.copy().also { it.values = mutableListOf() }
    private val fastMACalculator: MACalculator<CandleEntry> =
        MACalculator(fastMAInputDataSet, fastMADataSet).also { it.setProvider(CandleSourceDataProvider()) }

    /**
     * Reads the whole candle series plus the MA seed and writes the fast EMA, whose first value
     * belongs to candle lengthFast - 1.
     */
    private val fastEMACalculator: EMACalculator<CandleEntry> =
        EMACalculator(inputDataSet, fastMADataSet, fastEMADataSet).also { it.setProvider(CandleSourceDataProvider()) }

    val slowMADataSet: LineDataSet = LineDataSet(mutableListOf(), "")
    private val slowEMADataSet: LineDataSet = LineDataSet(mutableListOf(), "")

    /**
     * Same arrangement as the fast side, with lengthSlow candles in the seed window.
     */
    private val slowMAInputDataSet: DataSet<CandleEntry> =
        inputDataSet.copy().also { it.values = mutableListOf() }
    private val slowMACalculator: MACalculator<CandleEntry> =
        MACalculator(slowMAInputDataSet, slowMADataSet).also { it.setProvider(CandleSourceDataProvider()) }
    private val slowEMACalculator: EMACalculator<CandleEntry> =
        EMACalculator(inputDataSet, slowMADataSet, slowEMADataSet).also { it.setProvider(CandleSourceDataProvider()) }

    val signalMADataSet: LineDataSet = LineDataSet(mutableListOf(), "")

    /**
     * The signal seed window holds the first lengthSignal MACD points rather than candles, hence
     * the LineDataProvider.
     */
    private val signalMAInputDataSet: DataSet<Entry> =
        macdDataSet.copy().also { it.values = mutableListOf() }
    private val signalMACalculator: MACalculator<Entry> =
        MACalculator(signalMAInputDataSet, signalMADataSet).also { it.setProvider(LineDataProvider()) }
    /**
     * The signal EMA reads the MACD line and writes straight into macdSignalDataSet.
     */
    private val signalEMACalculator: EMACalculator<Entry> =
        EMACalculator(macdDataSet, signalMADataSet, macdSignalDataSet).also { it.setProvider(LineDataProvider()) }

    /**
     * Empties the three seed windows so their old points are not reused; setIndicator or
     * addNewCandle fill them again.
     */
    @Synchronized
    fun changePeriod() {
        fastMAInputDataSet.clear()
        slowMAInputDataSet.clear()
        signalMAInputDataSet.clear()
    }

    @Synchronized
    override fun setIndicator(indicator: IndicatorBottomMACD) {
        lengthFast = indicator.lengthFast
        lengthSlow = indicator.lengthSlow
        lengthSignal = indicator.lengthSignal
        sourceType = indicator.sourceType

        // Offsets map candle indices onto the shorter MACD, signal and histogram series
        macdIndexOffset = max(lengthFast, lengthSlow)
        // Example: fast 12, slow 26, signal 9 gives macdIndexOffset 26, so the first MACD point is
        // candle 25, and signalIndexOffset 33, the candle of the first signal point (MACD index 8,
        // i.e. 25 + 9 - 1).
        signalIndexOffset = macdIndexOffset + lengthSignal - 2
        // Histogram bars start at the same candle as the signal line, so they share its offset.
        histogramIndexOffset = signalIndexOffset

        // Each MA and EMA pair gets the same period, so the EMA continues from the seed that
        // matches it.
        slowMACalculator.setIndicator(
            IndicatorTopMA(
                "",
                "",
                false,
                lengthSlow,
                sourceType
            )
        )
        slowEMACalculator.setIndicator(
            IndicatorTopMA(
                "",
                "",
                false,
                lengthSlow,
                sourceType
            )
        )
        fastMACalculator.setIndicator(
            IndicatorTopMA(
                "",
                "",
                false,
                lengthFast,
                sourceType
            )
        )
        fastEMACalculator.setIndicator(
            IndicatorTopMA(
                "",
                "",
                false,
                lengthFast,
                sourceType
            )
        )
        signalMACalculator.setIndicator(
            IndicatorTopMA(
                "",
                "",
                false,
                lengthSignal,
                sourceType
            )
        )
        signalEMACalculator.setIndicator(
            IndicatorTopMA(
                "",
                "",
                false,
                lengthSignal,
                sourceType
            )
        )

        // A seed window is filled only when enough points exist; otherwise it keeps its current
        // contents and addNewCandle grows it point by point. Wrapping subList in a new ArrayList
        // gives the window its own list.
        if (inputDataSet.values.size >= lengthFast) {
            fastMAInputDataSet.values = ArrayList(inputDataSet.values.subList(0, lengthFast))
        }
        if (inputDataSet.values.size >= lengthSlow) {
            slowMAInputDataSet.values = ArrayList(inputDataSet.values.subList(0, lengthSlow))
        }
        if (macdDataSet.values.size >= lengthSignal) {
            signalMAInputDataSet.values = ArrayList(macdDataSet.values.subList(0, lengthSignal))
        }

        // Lets each seed data set recompute its cached state after its values list was replaced.
        fastMAInputDataSet.notifyDataSetChanged()
        slowMAInputDataSet.notifyDataSetChanged()
        signalMAInputDataSet.notifyDataSetChanged()
    }

    @Synchronized
    override fun indicatorIsChanged(indicator: IndicatorBottomMACD): Boolean {
        // Colours are not compared, so calling setColors alone does not count as a change.
        return lengthFast != indicator.lengthFast || lengthSlow != indicator.lengthSlow || sourceType != indicator.sourceType ||
                lengthSignal != indicator.lengthSignal
    }

    @Synchronized
    override fun calculate() {
        // Returns before reset, so with no candles the previous output is left in place.
        if (inputDataSet.values.size == 0) return
        // Everything is rebuilt from scratch; each MA runs before the EMA that reads its output.
        reset()
        slowMACalculator.calculate()
        slowEMACalculator.calculate()
        fastMACalculator.calculate()
        fastEMACalculator.calculate()

        for (i in 0 until inputDataSet.values.size) {
            val entry = inputDataSet.values[i]
            // Candles before both EMAs exist are skipped; with fast 12 and slow 26, candles 0 to
            // 24 get no MACD point, so MACD entry 0 is candle 25.
            val fastMA = getFastByIndex(i)?.toFloat() ?: continue
            val slowMA = getSlowByIndex(i)?.toFloat() ?: continue
            macdDataSet.addEntry(Entry(entry.x, (fastMA - slowMA), entry.data))
        }

        // The signal calculators read macdDataSet, so they can only run after the MACD loop has
        // filled it; the signal's seed window is taken from the MACD values just computed.
        signalMAInputDataSet.values = ArrayList(macdDataSet.values.take(lengthSignal))
        signalMACalculator.calculate()
        signalEMACalculator.calculate()

        // Bars appear only where a signal value exists, from candle signalIndexOffset onwards, so
        // bar k lines up with signal entry k.
        for (i in 0 until inputDataSet.values.size) {
            val entry = inputDataSet.values[i]
            val macd = getMACDByIndex(i)?.toFloat() ?: continue
            val signal = getSignalByIndex(i)?.toFloat() ?: continue

            val diff = macd - signal
            // A difference of exactly zero gets the negative colour.
            macdHistogram.addEntry(BarEntry(entry.x, diff, if (diff > 0) positiveColor else negativeColor))
        }

        // Lets the chart data sets recompute their cached state after entries were added.
        macdDataSet.notifyDataSetChanged()
        macdSignalDataSet.notifyDataSetChanged()
        macdHistogram.notifyDataSetChanged()
    }

    @Synchronized
    override fun addNewCandle() {
        // With no candles there is nothing to extend.
        if (inputDataSet.values.size == 0) return
        // While the candle count is at most lengthSlow, the new candle still belongs to the seed
        // window; with lengthSlow 26 the 26th candle fills it and the 27th is handled by the EMA
        // alone.
        if (inputDataSet.values.size <= lengthSlow) {
            slowMAInputDataSet.values.add(inputDataSet.values.last())
            slowMACalculator.addNewCandle()
        }
        if (inputDataSet.values.size <= lengthFast) {
            fastMAInputDataSet.values.add(inputDataSet.values.last())
            fastMACalculator.addNewCandle()
        }
        slowEMACalculator.addNewCandle()
        fastEMACalculator.addNewCandle()

        // A MACD point is appended only once both EMAs reach the new candle.
        inputDataSet.values.lastOrNull()?.let { lastValue ->
            val fastEmaValue = getFastByIndex(inputDataSet.values.lastIndex)
                ?.toFloat() ?: return@let
            val slowEmaValue = getSlowByIndex(inputDataSet.values.lastIndex)
                ?.toFloat() ?: return@let

            val diff = fastEmaValue - slowEmaValue
            macdDataSet.addEntry(
                Entry(
                    lastValue.x,
                    diff,
                    lastValue.data
                )
            )
        }

        // Signal and histogram wait until at least one MACD point exists.
        if (macdDataSet.values.size == 0) return
        // Same growth rule for the signal seed, counted in MACD points instead of candles.
        if (macdDataSet.values.size <= lengthSignal) {
            signalMAInputDataSet.values.add(macdDataSet.values.last())
            signalMACalculator.addNewCandle()
        }
        signalEMACalculator.addNewCandle()

        // The bar pairs the newest MACD and signal values and takes the new candle's x.
        inputDataSet.values.lastOrNull()?.let { candle ->
            macdDataSet.values?.lastOrNull()?.let { macd ->
                macdSignalDataSet.values?.lastOrNull()?.let { signal ->
                    val diff = macd.y - signal.y
                    macdHistogram.addEntry(
                        BarEntry(
                            candle.x,
                            diff,
                            if (diff > 0) positiveColor else negativeColor
                        )
                    )
                }
            }
        }
    }

    @Synchronized
    override fun updateLastCandle() {
        // Requires a non-empty input, since a lastIndex of -1 makes this lookup throw; the last
        // candle is taken as replaced in place, not appended.
        val lastIndex = inputDataSet.values.lastIndex
        val candleEntry = inputDataSet.values[lastIndex]

        // A seed window holds candles 0..n-1 at the same indices, so the candle is copied in only
        // if it still lies inside the window.
        if (lastIndex < fastMAInputDataSet.values.size)
            fastMAInputDataSet.values[lastIndex] = candleEntry
        if (lastIndex < slowMAInputDataSet.values.size)
            slowMAInputDataSet.values[lastIndex] = candleEntry

        slowMACalculator.updateLastCandle()
        slowEMACalculator.updateLastCandle()
        fastMACalculator.updateLastCandle()
        fastEMACalculator.updateLastCandle()

        // Overwrites the MACD point for this candle; with slow 26 and lastIndex 30 it is MACD
        // index 30 - 26 + 1 = 5.
        getFastByIndex(lastIndex)?.let { fast ->
            getSlowByIndex(lastIndex)?.let { slow ->
                macdDataSet.values[lastIndex - macdIndexOffset + 1] = Entry(
                    candleEntry.x,
                    fast - slow,
                    candleEntry.data
                )
            }
        }

        // The refreshed MACD point also replaces its copy in the signal seed when it lies within
        // the first lengthSignal MACD points, before the signal calculators recompute.
        if (lastIndex - macdIndexOffset + 1 in 0 until signalMAInputDataSet.values.size)
            signalMAInputDataSet.values[lastIndex - macdIndexOffset + 1] = macdDataSet.values[lastIndex - macdIndexOffset + 1]

        signalMACalculator.updateLastCandle()
        signalEMACalculator.updateLastCandle()

        // The histogram index equals the signal index; with lastIndex 40 and offset 33, bar 7 is
        // rewritten. Before candle 33, getSignalByIndex yields null and nothing changes.
        getMACDByIndex(lastIndex)?.let { macd ->
            getSignalByIndex(lastIndex)?.let { signal ->
                val diff = macd - signal

                macdHistogram.values[lastIndex - histogramIndexOffset] = BarEntry(
                    candleEntry.x,
                    diff,
                    if (diff > 0) positiveColor else negativeColor
                )
            }
        }
    }

    @Synchronized
    override fun reset() {
        // Clears every internal series and all three outputs; seed windows are left as they are,
        // so a following calculate reuses them.
        slowMACalculator.reset()
        slowEMACalculator.reset()
        fastMACalculator.reset()
        fastEMACalculator.reset()
        signalMACalculator.reset()
        signalEMACalculator.reset()
        macdDataSet.clear()
        macdSignalDataSet.clear()
        macdHistogram.clear()
    }

    @Synchronized
    override fun getDataByIndex(index: Int): Float {
        // Returns 0 for every index.
        return 0f
    }

    /**
     * Fast EMA entry 0 belongs to candle lengthFast - 1; earlier candles map to negative
     * positions, where getOrNull returns null.
     */
    private fun getFastByIndex(candleIndex: Int): Float? {
        return fastEMADataSet.values.getOrNull(candleIndex - lengthFast + 1)?.y
    }

    /**
     * Slow EMA entry 0 belongs to candle lengthSlow - 1.
     */
    private fun getSlowByIndex(candleIndex: Int): Float? {
        return slowEMADataSet.values.getOrNull(candleIndex - lengthSlow + 1)?.y
    }

    /**
     * MACD entry 0 belongs to candle macdIndexOffset - 1.
     */
    private fun getMACDByIndex(candleIndex: Int): Float? {
        return macdDataSet.values.getOrNull(candleIndex - macdIndexOffset + 1)?.y
    }

    /**
     * Signal entry 0 belongs to candle signalIndexOffset itself, so there is no + 1 here.
     */
    private fun getSignalByIndex(candleIndex: Int): Float? {
        return macdSignalDataSet.values.getOrNull(candleIndex - signalIndexOffset)?.y
    }
}
