/*
 * Builds small ask and bid lists by hand, runs them through the accuracy, rounding, grouping, sum
 * and padding functions of OrderbookCalculation, and compares the results as plain price strings
 * and sizes. OrderbookAccuracy takes the chosen accuracy, then the lowest and the highest allowed,
 * as the bound checks show. An accuracy outside those bounds, or an empty side, comes back as the
 * very same list instance.
 */
package mob.exchange.tech.conn.utils.math.orderbook

import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.models.rpc.params.AskBid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Orderbook grouping by price accuracy, as the detail orderbook and the order panel show it: asks
 * round up, bids round down, the best level stays exact, sizes of a group are summed, and the sum
 * modes accumulate in base or fee currency.
 */
class OrderbookCalculationTest {

    /**
     * The price is parsed from a string so its scale is kept: 98.40 has scale 2, 98.4 scale 1.
     */
    private fun level(price: String, size: Double) = AskBid(BigDecimal(price), size)

    /**
     * toPlainString keeps rounded prices readable: 1300 at scale -2 would print as 1.3E+3 with
     * toString.
     */
    private fun List<AskBid>.rows() = map { it.price.toPlainString() to it.size }

    private val asks = listOf(level("100.12", 1.0), level("100.13", 2.0), level("100.17", 0.5), level("100.21", 1.5), level("101.05", 3.0))
    /**
     * The bids are not in price order, since 99.99 follows 99.91, yet both end in the 99.9 group.
     */
    private val bids = listOf(level("99.98", 1.0), level("99.91", 2.0), level("99.99", 0.5), level("99.05", 4.0), level("98.40", 1.0))

    @Test
    fun `accuracy bounds come from the book and grouping keeps within them`() {
        assertEquals("largest price scale", 2, OrderbookCalculation.calculateMaxAccuracy(asks, bids))
        // 101.05 has three digits before the point, so the lowest accuracy is -3.
        assertEquals("integer digits, negated", -3, OrderbookCalculation.calculateMinValueAccuracy(asks, bids))
        assertEquals("capped at three integer digits", -3, OrderbookCalculation.calculateMinValueAccuracy(listOf(level("12345.5", 1.0)), emptyList()))
        assertEquals("a price below one counts one integer digit", -1, OrderbookCalculation.calculateMinValueAccuracy(listOf(level("0.005", 1.0)), emptyList()))

        assertTrue(OrderbookAccuracy(3, -3, 2).isOutOfBounds())
        assertTrue(OrderbookAccuracy(-4, -3, 2).isOutOfBounds())
        assertFalse(OrderbookAccuracy(-3, -3, 2).isOutOfBounds())
        val outside = OrderbookAccuracy(5, 0, 2)
        assertSame("out of bounds leaves the list as it is", asks, OrderbookCalculation.groupAskByAccuracy(asks, outside))
    }

    @Test
    fun `prices round to decimals, to powers of ten, and to steps of 500 at the coarsest accuracy`() {
        fun round(price: String, accuracy: Int, mode: RoundingMode) =
            OrderbookCalculation.calculatePriceFromAccuracy(BigDecimal(price), accuracy, mode).toPlainString()

        assertEquals("100.2", round("100.12", 1, RoundingMode.UP))
        assertEquals("100.1", round("100.12", 1, RoundingMode.DOWN))
        assertEquals("101", round("100.12", 0, RoundingMode.UP))
        assertEquals("1300", round("1234", -2, RoundingMode.UP))
        assertEquals("1200", round("1234", -2, RoundingMode.DOWN))
        // At accuracy -3 the step is 500, so 1234 rounds up to 1500 and down to 1000, while 1000,
        // already on a step, stays.
        assertEquals("1500", round("1234", -3, RoundingMode.UP))
        assertEquals("1000", round("1234", -3, RoundingMode.DOWN))
        assertEquals("1000", round("1000", -3, RoundingMode.UP))
    }

    @Test
    fun `asks group upward and bids downward, the best level kept exact in front`() {
        // Accuracy 1 groups to tenths: the best ask 100.12 stays exact, 100.13 and 100.17 both
        // round up to 100.2 and add to 2.5, 100.21 goes to 100.3 and 101.05 to 101.1.
        val accuracy = OrderbookAccuracy(1, -2, 2)
        assertEquals(
            listOf("100.12" to 1.0, "100.2" to 2.5, "100.3" to 1.5, "101.1" to 3.0),
            OrderbookCalculation.groupAskByAccuracy(asks, accuracy).rows()
        )
        // Bids round down: 99.98 stays as the best, 99.91 and 99.99 make 99.9 with 2.5, 99.05
        // gives 99.0 and 98.40 gives 98.4.
        assertEquals(
            listOf("99.98" to 1.0, "99.9" to 2.5, "99.0" to 4.0, "98.4" to 1.0),
            OrderbookCalculation.groupBidByAccuracy(bids, accuracy).rows()
        )
        assertEquals("the caller's levels are not changed", 1.0, bids.first().size, 0.0)
    }

    @Test
    fun `a bid group rounded down to zero is merged into the group before it`() {
        val small = listOf(level("150", 1.0), level("120", 2.0), level("40", 0.25))
        // At -2 the best bid 150 stays, 120 rounds down to 100 and 40 to 0; the zero group joins
        // 100, giving 2 + 0.25 = 2.25.
        val grouped = OrderbookCalculation.groupBidByAccuracy(small, OrderbookAccuracy(-2, -3, 0))
        assertEquals(listOf("150" to 1.0, "100" to 2.25), grouped.rows())
    }

    @Test
    fun `sum modes add up sizes in base currency, or size times price in fee currency`() {
        val accuracy = OrderbookAccuracy(2, -2, 2)
        // Base sums run down the side: 1, 1 + 2 = 3, then 3.5, 5 and 8.
        assertEquals(
            listOf("100.12" to 1.0, "100.13" to 3.0, "100.17" to 3.5, "100.21" to 5.0, "101.05" to 8.0),
            OrderbookCalculation.calculateAskSumsForBase(asks, accuracy).rows()
        )
        // Fee sums add size times price: 99.5 × 0.5 = 49.75, plus 99.25 × 2 = 198.5 makes 248.25,
        // plus 98.1 × 0.3 = 29.43 makes 277.68; the first price stays as given and the later ones
        // take two decimals, so 98.1 reads 98.10.
        val fee = OrderbookCalculation.calculateBidSumsForFee(listOf(level("99.5", 0.5), level("99.25", 2.0), level("98.1", 0.3)), accuracy)
        assertEquals(listOf("99.5" to 49.75, "99.25" to 248.25, "98.10" to 277.68), fee.rows())
        assertSame("an empty side is returned as it is", emptyList<AskBid>(), OrderbookCalculation.calculateAskSumsForFee(emptyList(), accuracy))
    }

    @Test
    fun `zero rows pad a list up to the display size unless the book is too large`() {
        // The given levels stay first, and 1000 rows of size 0 and price 0 follow them.
        val padded = asks.fillWithZeroItems()
        assertEquals(asks.size + 1000, padded.size)
        assertEquals(asks, padded.take(asks.size))
        assertTrue(padded.drop(asks.size).all { it.size == 0.0 && it.price.signum() == 0 })

        // 10,001 levels come back as the same instance with no padding.
        val large = List(10_001) { level("1", 1.0) }
        assertSame(large, large.fillWithZeroItems())
    }
}
