package mob.exchange.tech.conn.utils.math.orderbook

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max

import mob.exchange.tech.conn.models.rpc.params.AskBid

/**
 * Orderbook API helper to group orderbook list by price accuracy.
 * You can get maximum price accuracy by using the `calculateMaxAccuracy` function by applying it
 * to the orderbook lists (ask list and bid list).
 */
object OrderbookCalculation {

    /**
     * Groups given ask list by calculated price accuracy with the `RoundingMode.UP` mode.
     *
     * @param[askList] The current ask list.
     * @param[accuracy] The accuracy of the prices in the ask list.
     */
    fun groupAskByAccuracy(
        askList: List<AskBid>,
        accuracy: OrderbookAccuracy
    ): List<AskBid> = groupByAccuracy(askList, accuracy, RoundingMode.UP)

    /**
     * Groups given bid list by calculated price accuracy with `RoundingMode.DOWN` mode.
     *
     * @param [bidList] The current bid list.
     * @param [accuracy] The accuracy of prices in the bid list.
     */
    fun groupBidByAccuracy(
        bidList: List<AskBid>,
        accuracy: OrderbookAccuracy
    ): List<AskBid> = groupByAccuracy(bidList, accuracy, RoundingMode.DOWN)

    /**
     * Calculates sums of ask list by price accuracy using the `RoundingMode.UP` mode.
     *
     * @param [askList] The current ask list.
     * @param [accuracy] The accuracy of prices in the ask list.
     */
    fun calculateAskSumsForBase(
        askList: List<AskBid>,
        accuracy: OrderbookAccuracy
    ): List<AskBid> = calculateSums(askList, accuracy, RoundingMode.UP)

    /**
     * Calculates sums of bid list by price accuracy using the `RoundingMode.DOWN` mode.
     *
     * @param [bidList] The current bid list.
     * @param [accuracy] The accuracy of prices in the bid list.
     */
    fun calculateBidSumsForBase(
        bidList: List<AskBid>,
        accuracy: OrderbookAccuracy
    ): List<AskBid> = calculateSums(bidList, accuracy, RoundingMode.DOWN)

    /**
     * Calculates sums of ask list by price accuracy using the `RoundingMode.UP` mode
     * converting all order sizes to fee currency.
     *
     * @param [askList] The current ask list.
     * @param [accuracy] The accuracy of prices in the ask list.
     */
    fun calculateAskSumsForFee(
        askList: List<AskBid>,
        accuracy: OrderbookAccuracy
    ): List<AskBid> {
        // Out-of-bounds accuracy or an empty list returns the input with sizes unconverted.
        return if (accuracy.isOutOfBounds() || askList.isEmpty()) {
            askList
        } else calculateSums(convertToFeeCurrency(askList), accuracy, RoundingMode.UP)
    }

    /**
     * Calculates sums of bid list by price accuracy using the `RoundingMode.DOWN` mode
     * converting all order sizes to fee currency.
     *
     * @param [bidList] The current bid list.
     * @param [accuracy] The accuracy of prices in the bid list.
     */
    fun calculateBidSumsForFee(
        bidList: List<AskBid>,
        accuracy: OrderbookAccuracy
    ): List<AskBid> {
        return if (accuracy.isOutOfBounds() || bidList.isEmpty()) {
            bidList
        } else calculateSums(convertToFeeCurrency(bidList), accuracy, RoundingMode.DOWN)
    }

    /**
     * Calculates a minimum possible price accuracy using the given ask list and bid list.
     *
     * @param [ask] Current ask list.
     * @param [bid] Current bid list.
     */
    fun calculateMinValueAccuracy(ask: List<AskBid>, bid: List<AskBid>): Int {
        var result = 0

        ask.forEach {
            result = max(result, it.price.decimalSize())
        }

        bid.forEach {
            result = max(result, it.price.decimalSize())
        }

        // Negated so integer rounding is expressed as a negative accuracy, capped at
        // MAX_INTEGER_ACCURACY; e.g. a largest price of 12345 (5 integer digits) yields -3.
        return -if (result > MAX_INTEGER_ACCURACY) MAX_INTEGER_ACCURACY else result
    }

    /**
     * Calculates a maximum possible price accuracy using given ask list and bid list.
     *
     * @param [ask] Current ask list.
     * @param [bid] Current bid list.
     *
     * @return Maximum possible orderbook accuracy
     */
    fun calculateMaxAccuracy(ask: List<AskBid>, bid: List<AskBid>): Int {
        var result = 0

        ask.forEach {
            // Takes the largest scale as given, without stripping trailing zeros, so 1.50 counts
            // as two fractional digits.
            result = max(result, it.price.scale())
        }

        bid.forEach {
            result = max(result, it.price.scale())
        }

        return result
    }

    /**
     * Calculates price from [accuracy] using the given rounding mode.
     *
     * @param [price] Given price.
     * @param [accuracy] Given accuracy.
     * @param [roundingMode] Mode of rounding of a [price] object.
     * @return `BigDecimal` object rounded to the given accuracy.
     */
    fun calculatePriceFromAccuracy(
        price: BigDecimal,
        accuracy: Int,
        roundingMode: RoundingMode
    ) = if (accuracy > 0) {
        roundFractionalPart(price, accuracy, roundingMode)
    } else {
        // Zero and negative accuracies round the integer part by the negated amount, so 0 means
        // whole units and -2 means hundreds.
        roundDecimalPart(price, -accuracy, roundingMode)
    }

    /**
     * Groups given list by calculated prices.
     *
     * @param [askBidList] Current ask or bid list.
     * @param [accuracy] Accuracy for grouping.
     * @param [roundingMode] Mode of rounding of a [askBidList] object.
     *
     * @return Grouped list by prices
     */
    private fun groupByAccuracy(
        askBidList: List<AskBid>,
        accuracy: OrderbookAccuracy,
        roundingMode: RoundingMode
    ): List<AskBid> {
        if (accuracy.isOutOfBounds() || askBidList.isEmpty()) {
            return askBidList
        }

        val result = mutableListOf<AskBid>()
        // The first entry is kept with its exact price and put back at the front, so it never
        // merges with the rounded groups.
        val currentList = askBidList.first().copy()
        val listForCalculations = askBidList.drop(1)

        result.addAll(
            listForCalculations.asSequence()
                .map { AskBid(calculatePriceFromAccuracy(it.price, accuracy.current, roundingMode), it.size) }
                .groupBy { it.price }
                .mapValues { it.value.sumOf { it.size } }
                .map { AskBid(it.key, it.value) }
        )

        result.add(0, currentList)

        // Rounding bids down can give a price of zero; only the last group is checked, and its
        // size moves to the entry before it.
        if (roundingMode == RoundingMode.DOWN && result.isNotEmpty()) {
            // last group has price `0`: merge its size into the previous one
            if (result.last().price.compareTo(BigDecimal.ZERO) == 0) {
                val lastSize = result.last().size
                result.removeAt(result.lastIndex)
                if (result.isNotEmpty()) {
                    // The sizes are added as decimal strings to avoid binary rounding errors in
                    // Double.
                    val sum = BigDecimal(result.last().size.toString()).add(BigDecimal(lastSize.toString()))
                    // This writes to an entry in place; the first entry is a copy, so the caller's
                    // list is never changed here.
                    result.last().size = sum.stripTrailingZeros().toDouble()
                }
            }
        }
        return result
    }

    /**
     * Caclulates summarized size for adjusted prices.
     *
     * @param [askBidList] Current ask or bid list.
     * @param [accuracy] Given price accuracy.
     * @param [roundingMode] Mode of rounding of [askBidList].
     *
     * @return Ask or bid list with calculated values
     */
    private fun calculateSums(
        askBidList: List<AskBid>,
        accuracy: OrderbookAccuracy,
        roundingMode: RoundingMode
    ): List<AskBid> {
        if (accuracy.isOutOfBounds() || askBidList.isEmpty()) {
            return askBidList
        }

        val calculated = groupByAccuracy(askBidList, accuracy, roundingMode)
        if (calculated.isEmpty()) {
            return calculated
        }

        val result = mutableListOf<AskBid>()

        var sum = BigDecimal("0.0")
        calculated.forEach {
            // Running total: each entry holds the sum of its own size and every size before it,
            // e.g. sizes 1, 2, 0.5 give 1, 3, 3.5.
            sum = sum.add(BigDecimal(it.size.toString()))
            result.add(AskBid(it.price, sum.stripTrailingZeros().toDouble()))
        }

        return result
    }

    /**
     * Converts order sizes into fee currency by multiplying them by their prices.
     *
     * @param [askBidList] Current ask or bid list.
     *
     * @return Given ask or bid list with the original prices and sizes converted into fee currency
     */
    private fun convertToFeeCurrency(askBidList: List<AskBid>): List<AskBid> {
        if (askBidList.isEmpty()) {
            return askBidList
        }

        return askBidList.map {
            val price = it.price.stripTrailingZeros()
            val size = BigDecimal(it.size.toString()).stripTrailingZeros()

            // If both have fractional digits, the scale of the product is the sum of both scales,
            // so no digit is rounded off; e.g. 1.25 × 0.3 keeps scale 3, giving 0.375.
            var scale = max(price.scale(), size.scale())
            if (price.scale() > 0 && size.scale() > 0) {
                scale = price.scale() + size.scale()
            }
            AskBid(it.price, price.multiply(size).setScale(scale, RoundingMode.HALF_UP).toDouble())
        }
    }

    private fun roundDecimalPart(value: BigDecimal, accuracy: Int, roundingMode: RoundingMode): BigDecimal {
        return if (accuracy < 0 || accuracy > 2) {
            when (accuracy) {
                // Accuracy 3 uses steps of 500, not 1000; e.g. 1234 gives 1000 with DOWN and 1500
                // with UP. Other rounding modes keep the truncated value.
                3 -> {
                    val delimiter = BigDecimal(500)
                    val remainder = value.rem(delimiter)
                    var result = value.subtract(remainder)

                    if (remainder.compareTo(BigDecimal.ZERO) != 0) {
                        if (roundingMode == RoundingMode.UP) {
                            result = result.add(delimiter)
                        } else if (roundingMode == RoundingMode.DOWN) {
                            result = result
                        }
                    }

                    // Scale 0 keeps the result a whole number; stripTrailingZeros alone would give
                    // a scale of -3 for 1000.
                    result.stripTrailingZeros().setScale(0, RoundingMode.DOWN)
                }
                else -> value
            }
        } else {
            // For accuracy 0 to 2, rounds to a power of ten, e.g. 1234 with accuracy 2 and DOWN
            // gives 1200, with UP gives 1300.
            value.movePointLeft(accuracy).setScale(0, roundingMode).movePointRight(accuracy)
        }
    }

    private fun roundFractionalPart(value: BigDecimal, accuracy: Int, roundingMode: RoundingMode): BigDecimal =
        value.setScale(accuracy, roundingMode)

    private fun BigDecimal.decimalSize(): Int {
        val precisionWithoutFraction = this.precision() - this.scale()
        // A value below one has scale above precision, e.g. 0.005 has precision 1 and scale 3,
        // giving -2; it still counts as one integer digit.
        return if (precisionWithoutFraction < 0) 1 else precisionWithoutFraction
    }

    // maximum value of the integer accuracy
    private const val MAX_INTEGER_ACCURACY = 3
}
