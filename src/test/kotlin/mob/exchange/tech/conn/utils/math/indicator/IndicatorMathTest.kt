/*
 * Turns a fixed list of closes into candle sets, runs each indicator calculator over them, and
 * compares what it writes into the test's own line and bar sets with series recomputed here from
 * plain lists by sma, ema, macdReference, rsiReference and the Bollinger helper. Each calculator
 * is built on an input CandleDataSet and its output sets and given an indicator through
 * setIndicator. It is then driven either by calculate over the whole set or by addNewCandle after
 * each candle is appended. Live changes go through changeLast, and the expected series is rebuilt
 * from the list with its last close swapped, so both paths must agree within the tolerance of
 * assertSeries.
 */
package mob.exchange.tech.conn.utils.math.indicator

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.abs
import kotlin.math.sqrt
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA
import mob.exchange.tech.conn.fragments.detail.charts.ColoredBarDataSet
import mob.exchange.tech.conn.fragments.detail.indicator.SourceType
import mob.exchange.tech.conn.utils.math.indicator.dataprovider.CandleSourceDataProvider
import mob.exchange.tech.conn.utils.math.indicator.rsi.RSICalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The chart indicators, checked against values worked out independently from the closes, and their
 * live forms: the chart feeds every candle through addNewCandle and every change of the newest
 * candle through updateLastCandle, and both must end where a build from the final candles ends.
 */
class IndicatorMathTest {

    /**
     * Sixteen closes with rises and falls mixed, so the RSI tests meet both gains and losses.
     */
    private val closes = listOf(10.0, 11.0, 10.5, 12.0, 13.5, 13.0, 12.5, 14.0, 15.5, 15.0, 14.0, 16.0, 17.5, 17.0, 16.5, 18.0)

    /**
     * Each close c becomes a candle at x equal to its index with high c + 1, low c - 1, open c -
     * 0.5 and close c, so 10.0 gives 11, 9, 9.5, 10; every candle closes above its open, and only
     * the close enters the reference series.
     */
    private fun candles(values: List<Double>) = CandleDataSet(values.mapIndexed { i, c ->
        CandleEntry(i.toFloat(), (c + 1).toFloat(), (c - 1).toFloat(), (c - 0.5).toFloat(), c.toFloat())
    }.toMutableList(), "")

    /**
     * An empty output set for a calculator to fill; each call makes a new one, so tests share no
     * entries.
     */
    private fun line() = LineDataSet(mutableListOf<Entry>(), "")

    /** Replaces the newest candle the way the chart does, then lets the calculator recompute it. */
    private fun CandleDataSet.changeLast(close: Double, calculator: Calculator<*>) {
        // An empty set has no last value and throws here, so a candle must already be in place;
        // keeping its x makes this a change of the newest candle rather than a new one, and the
        // set already holds the new close when updateLastCandle runs.
        val x = values.last().x
        removeEntryByXValue(x)
        addEntry(CandleEntry(x, (close + 1).toFloat(), (close - 1).toFloat(), (close - 0.5).toFloat(), close.toFloat()))
        calculator.updateLastCandle()
    }

    private fun assertSeries(message: String, expected: List<Double>, actual: List<Entry>) {
        // Sizes are compared first, so a calculator that appends instead of replacing on a live
        // update fails even when the values match.
        assertEquals("$message: size", expected.size, actual.size)
        // Only y is compared, within 1e-3 times the expected value, or 1e-3 outright below 1,
        // since entries hold floats: expected 100.0 accepts 99.9 to 100.1.
        expected.zip(actual).forEachIndexed { i, (e, a) ->
            assertTrue("$message[$i]: expected $e, was ${a.y}", abs(e - a.y) <= 1e-3 * maxOf(1.0, abs(e)))
        }
    }

    /**
     * Means of every window of length closes, the first at index length - 1: length 4 over the 16
     * closes gives 13 values, the first (10 + 11 + 10.5 + 12) / 4 = 10.875.
     */
    private fun sma(xs: List<Double>, length: Int) = (length - 1 until xs.size).map { i -> xs.subList(i - length + 1, i + 1).average() }

    /** The EMA rule of the calculators: seeded with an MA value, smoothed by 2 / (length + 1) from index length - 1 on. */
    private fun ema(xs: List<Double>, length: Int, seed: Double): List<Double> {
        // The seed is smoothed once more with the close at index length - 1: for length 5, k = 1/3
        // and the seed is 11.4, the mean of the first five closes, so the first value is 11.4 +
        // (13.5 - 11.4) / 3 = 12.1, not the seed itself.
        val k = 2.0 / (length + 1)
        var previous = seed
        return (length - 1 until xs.size).map { i -> ((xs[i] - previous) * k + previous).also { previous = it } }
    }

    // ---- MA and EMA ----

    @Test
    fun `MA is the mean of the last length closes, shifted by offset, and follows the live candle`() {
        val input = candles(closes)
        val ma = line()
        val calculator = MACalculator(input, ma).apply { setProvider(CandleSourceDataProvider()) }
        // Offset 2 moves every average two candles right on x; the y values are checked against
        // sma and only the first x is checked separately.
        calculator.setIndicator(IndicatorTopMA(length = 4, sourceType = SourceType.CLOSE, offset = 2))
        calculator.calculate()

        assertSeries("MA", sma(closes, 4), ma.values)
        assertEquals("the first average sits on the 4th candle, shifted by 2", 5f, ma.values.first().x)

        // With 20.0 as the newest close the last average becomes (17.5 + 17 + 16.5 + 20) / 4 =
        // 17.75, and the entry count must stay 13.
        input.changeLast(20.0, calculator)
        assertSeries("MA after live update", sma(closes.dropLast(1) + 20.0, 4), ma.values)
    }

    @Test
    fun `EMA is seeded from the MA line and smoothed by 2 over length plus 1, live update included`() {
        val input = candles(closes)
        val ma = line()
        val emaLine = line()
        val maCalculator = MACalculator(input, ma).apply { setProvider(CandleSourceDataProvider()) }
        val emaCalculator = EMACalculator(input, ma, emaLine).apply { setProvider(CandleSourceDataProvider()) }
        val indicator = IndicatorTopMA(isEMA = true, length = 5, sourceType = SourceType.CLOSE)
        maCalculator.setIndicator(indicator)
        emaCalculator.setIndicator(indicator)
        // The MA runs first because the EMA calculator is handed the MA line; the expected EMA is
        // seeded with the mean of the first five closes, which is the first value of that line.
        maCalculator.calculate()
        emaCalculator.calculate()

        assertSeries("EMA", ema(closes, 5, closes.take(5).average()), emaLine.values)

        // Only the EMA calculator is told of the change; the expected seed still comes from the
        // first five closes, which the newest candle does not touch.
        input.changeLast(11.0, emaCalculator)
        assertSeries("EMA after live update", ema(closes.dropLast(1) + 11.0, 5, closes.take(5).average()), emaLine.values)
    }

    // ---- Bollinger bands ----

    @Test
    fun `Bollinger bands are the close SMA plus and minus mult population deviations`() {
        val input = candles(closes)
        // The three bands are read back in the order middle, upper, lower.
        val bands = arrayOf(line(), line(), line())
        val calculator = BBCalculator(input, bands)
        calculator.setIndicator(IndicatorTopBB(length = 5, mult = 2))
        calculator.calculate()

        fun expected(xs: List<Double>): Triple<List<Double>, List<Double>, List<Double>> {
            val middle = sma(xs, 5)
            val deviation = (4 until xs.size).map { i ->
                val window = xs.subList(i - 4, i + 1)
                // Population deviation, divided by 5 and not 4: the first window 10, 11, 10.5, 12,
                // 13.5 has mean 11.4 and squared deviations summing to 7.7, so the deviation is
                // sqrt(1.54) ≈ 1.241 and the bands are about 13.882 and 8.918.
                sqrt(window.sumOf { (it - window.average()) * (it - window.average()) } / 5)
            }
            return Triple(middle, middle.zip(deviation) { m, d -> m + 2 * d }, middle.zip(deviation) { m, d -> m - 2 * d })
        }

        val (middle, upper, lower) = expected(closes)
        assertSeries("BB middle", middle, bands[0].values)
        assertSeries("BB upper", upper, bands[1].values)
        assertSeries("BB lower", lower, bands[2].values)

        // 9.0 lies far below the closes around it and widens the last window's deviation, so a
        // last band left at its old value fails.
        input.changeLast(9.0, calculator)
        val (middle2, upper2, lower2) = expected(closes.dropLast(1) + 9.0)
        assertSeries("BB middle after live update", middle2, bands[0].values)
        assertSeries("BB upper after live update", upper2, bands[1].values)
        assertSeries("BB lower after live update", lower2, bands[2].values)
    }

    // ---- MACD ----

    private class Macd(values: List<Double>, val input: CandleDataSet) {
        val macd = LineDataSet(mutableListOf<Entry>(), "")
        val signal = LineDataSet(mutableListOf<Entry>(), "")
        val histogram = ColoredBarDataSet(mutableListOf<BarEntry>(), "")
        val calculator = MACDCalculator(input, macd, signal, histogram).apply {
            // Two distinct colour ints, so assertMacd can tell which one each bar received.
            setColors(POSITIVE, NEGATIVE)
            setIndicator(IndicatorBottomMACD(lengthFast = 3, lengthSlow = 5, sourceType = SourceType.CLOSE, lengthSignal = 3))
        }

        init {
            // As the chart does: every candle goes in through addNewCandle.
            values.forEachIndexed { i, c ->
                input.addEntry(CandleEntry(i.toFloat(), (c + 1).toFloat(), (c - 1).toFloat(), (c - 0.5).toFloat(), c.toFloat()))
                calculator.addNewCandle()
            }
        }
    }

    private fun macdReference(xs: List<Double>): Triple<List<Double>, List<Double>, List<Double>> {
        val fast = ema(xs, 3, xs.take(3).average())
        val slow = ema(xs, 5, xs.take(5).average())
        // Both EMAs exist from candle 4 on: fast starts at candle 2, slow at candle 4.
        val macd = slow.indices.map { i -> fast[i + 2] - slow[i] }
        // The signal follows the same EMA rule over the MACD list, seeded with the mean of its
        // first three values, so 16 closes give 12 MACD values and 10 signal and histogram values;
        // histogram i pairs signal i with MACD i + 2.
        val signal = ema(macd, 3, macd.take(3).average())
        val histogram = signal.indices.map { i -> macd[i + 2] - signal[i] }
        return Triple(macd, signal, histogram)
    }

    private fun assertMacd(message: String, xs: List<Double>, actual: Macd) {
        val (macd, signal, histogram) = macdReference(xs)
        assertSeries("$message MACD", macd, actual.macd.values)
        assertSeries("$message signal", signal, actual.signal.values)
        assertSeries("$message histogram", histogram, actual.histogram.values)
        // A bar at exactly zero must carry NEGATIVE, since only a y above 0 counts as positive.
        actual.histogram.values.forEach { bar ->
            assertEquals("$message bar colour follows its sign", if (bar.y > 0) POSITIVE else NEGATIVE, bar.data)
        }
    }

    @Test
    fun `MACD built candle by candle is fast EMA minus slow EMA with an EMA signal and their difference as bars`() {
        assertMacd("incremental", closes, Macd(closes, candles(emptyList())))
    }

    @Test
    fun `MACD live update of the newest candle ends where a build from the final candles ends`() {
        // 7 candles: the newest MACD value is still inside the signal's seed window.
        val early = Macd(closes.take(7), candles(emptyList()))
        // Seven candles give MACD values at candles 4 to 6, three in all, so the single signal
        // value is seeded from all three, and changing candle 6 must change that seed too.
        early.input.changeLast(16.0, early.calculator)
        assertMacd("seed window update", closes.take(6) + 16.0, early)

        // Later on, the update must land on the newest MACD and histogram entries.
        val late = Macd(closes, candles(emptyList()))
        // With all 16 candles there are 12 MACD and 10 signal values; 12.0 replaces 18.0, and the
        // entry counts must stay as they were.
        late.input.changeLast(12.0, late.calculator)
        assertMacd("late update", closes.dropLast(1) + 12.0, late)
    }

    @Test
    fun `MACD full recalculation after new lengths matches a fresh build`() {
        // Other lengths first, so the MACD series held at the next change is not the one it ends with.
        val built = Macd(closes, candles(emptyList()))
        // Slow length 6 gives 11 MACD values instead of 12, so the second calculate must rebuild
        // every series, entry count included.
        built.calculator.setIndicator(IndicatorBottomMACD(lengthFast = 4, lengthSlow = 6, sourceType = SourceType.CLOSE, lengthSignal = 3))
        built.calculator.calculate()
        built.calculator.setIndicator(IndicatorBottomMACD(lengthFast = 3, lengthSlow = 5, sourceType = SourceType.CLOSE, lengthSignal = 3))
        built.calculator.calculate()
        assertMacd("recalculated", closes, built)
    }

    // ---- RSI ----

    private fun rsiReference(xs: List<Double>, length: Int): List<Double> {
        // changes[0] is 0 and is never read, since the seed starts at change 1 and the smoothing
        // at change length.
        val changes = xs.indices.map { i -> if (i == 0) 0.0 else xs[i] - xs[i - 1] }
        // Seed: gains and losses of changes 1 until length, divided by length.
        var gain = (1 until length).sumOf { maxOf(changes[it], 0.0) } / length
        var loss = (1 until length).sumOf { maxOf(-changes[it], 0.0) } / length
        return (length until xs.size).map { i ->
            gain += (maxOf(changes[i], 0.0) - gain) / length
            loss += (maxOf(-changes[i], 0.0) - loss) / length
            // No losses makes RS 100 instead of dividing by zero, so the RSI tops out at 100 - 100
            // / 101 ≈ 99.01 and never reaches 100.
            val rs = if (loss == 0.0) 100.0 else gain / loss
            100 - 100 / (1 + rs)
        }
    }

    /**
     * The input can be passed in so a test can later change its newest candle; candles go in one
     * at a time through addNewCandle, as in Macd.
     */
    private fun rsi(values: List<Double>, input: CandleDataSet = candles(emptyList())): Pair<RSICalculator, LineDataSet> {
        val out = line()
        val calculator = RSICalculator(input, out).apply { setIndicator(IndicatorBottomRSI(lengthFast = 5)) }
        values.forEachIndexed { i, c ->
            input.addEntry(CandleEntry(i.toFloat(), (c + 1).toFloat(), (c - 1).toFloat(), (c - 0.5).toFloat(), c.toFloat()))
            calculator.addNewCandle()
        }
        return calculator to out
    }

    @Test
    fun `RSI smooths gains and losses by 1 over length, candle by candle and in a full calculation`() {
        val (calculator, out) = rsi(closes)
        assertSeries("RSI", rsiReference(closes, 5), out.values)

        // A full calculate over the same candles must give the same 11 values as the incremental
        // build, so both paths are held to one reference.
        calculator.calculate()
        assertSeries("RSI recalculated", rsiReference(closes, 5), out.values)

        // With no losses RS is capped at 100.
        val rising = (0 until 8).map { 10.0 + it }
        // Closes 10 to 17 rise by 1 each step, so loss stays 0 and all three RSI values (8 candles
        // minus length 5) equal 100 - 100 / 101.
        assertSeries("RSI of a rising market", List(3) { 100 - 100 / 101.0 }, rsi(rising).second.values)
    }

    @Test
    fun `RSI live update recomputes the newest RS once, so later candles read their own RS`() {
        val input = candles(emptyList())
        val (calculator, out) = rsi(closes.take(10), input)
        // Two changes in a row: the second must replace the effect of the first, not add to it, so
        // the expected list has only 14.5 in place of the tenth close.
        input.changeLast(13.0, calculator)
        input.changeLast(14.5, calculator)
        // A new candle at x 10 shaped like the others with close 16.0, leaving 11 candles and 6
        // RSI values.
        input.addEntry(CandleEntry(10f, 17f, 15f, 15.5f, 16f))
        calculator.addNewCandle()

        assertSeries("RSI after live updates", rsiReference(closes.take(9) + 14.5 + 16.0, 5), out.values)
        // rsArray holding as many values as there are RSI entries shows that the live updates
        // replaced the newest RS instead of appending one.
        assertEquals("one RS per RSI entry", out.values.size, calculator.rsArray.size)
    }

    @Test
    fun `RSI waits for length plus one candles, and after a reset it starts again from the new candles`() {
        val few = candles(emptyList())
        val (early, earlyOut) = rsi(closes.take(3), few)
        // Three candles are fewer than length + 1 = 6, and a live change must not create an RSI
        // value either.
        few.changeLast(11.5, early)
        assertEquals("no RSI before length + 1 candles", 0, earlyOut.values.size)

        val input = candles(emptyList())
        val (calculator, out) = rsi(closes, input)
        // The calculator is reset before the input is cleared, and new candles start again from x
        // 0; the expected values come only from these eleven, so nothing from the 16 before may
        // carry over.
        calculator.reset()
        input.clear()
        // Closes from index 5 on, doubled: 11 candles, so 6 RSI values.
        val fresh = closes.drop(5).map { it * 2 }
        fresh.forEachIndexed { i, c ->
            input.addEntry(CandleEntry(i.toFloat(), (c + 1).toFloat(), (c - 1).toFloat(), (c - 0.5).toFloat(), c.toFloat()))
            calculator.addNewCandle()
        }
        assertSeries("RSI after a reset", rsiReference(fresh, 5), out.values)
    }

    private companion object {
        const val POSITIVE = 1
        const val NEGATIVE = 2
    }
}
