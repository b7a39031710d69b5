/*
 * Shows the details of one trade that is passed in through fragment arguments. onCreate reads the
 * serialized order and works out the side flag. onViewCreated wires the back button and calls
 * getData, which shows either an error message or the content that setData fills in. setData looks
 * up the symbol's currencies in RXCache and then renders the date, pair, amount, fee or rebate,
 * total, total cost and price. It tints the currency suffixes and colours the price by side.
 */
package mob.exchange.tech.conn.fragments.reports

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group

import java.math.BigDecimal

import kotlin.math.abs

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.OrderHistoryResponse
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.parseDateForTimeAndSalesWithMonth

class TradeDetailFragment : BaseFragmentNavigation() {

    /**
     * Stays null when the fragment has no arguments, and getData then shows the error text instead
     * of the content.
     */
    private var item: OrderHistoryResponse? = null
    private var isBuy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Expects a serializable entry under "item". The cast to a non-null type throws if
            // that key is absent.
            item = it.getSerializable("item") as OrderHistoryResponse
            // Counts as a buy when the side text contains "buy", ignoring case. A null side also
            // counts as a buy, while "SELL" gives false.
            isBuy = item?.side?.contains("buy", ignoreCase = true) ?: true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setBottomNavigationVisibility(true)
        return layoutInflater.inflate(R.layout.fragment_trade_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatImageView>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    activity?.onBackPressed()
                }
            })
        // Must run here rather than in onCreate, because getData and setData find their views
        // through requireView.
        getData()
    }

    private fun getData() {
        // Both branches hide the progress bar. Only the content branch makes the content group
        // visible.
        if (item == null) {
            requireView().findViewById<ProgressBar>(R.id.pb_trade_detail).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_info_trade_detail).text =
                getString(R.string.cannot_upload)
            requireView().findViewById<TextView>(R.id.tv_info_trade_detail).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.pb_trade_detail).visibility =
                View.GONE
            setData(item!!)
            requireView().findViewById<Group>(R.id.contant_trade_detail).visibility =
                View.VISIBLE
        }
    }

    private fun setData(item: OrderHistoryResponse) {
        try {
            // If parsing fails, the date is left empty instead of crashing the screen.
            requireView().findViewById<TextView>(R.id.tv_trade_detail_date).text =
                item.timestamp.parseDateForTimeAndSalesWithMonth()
        } catch (ex: Exception) {
            requireView().findViewById<TextView>(R.id.tv_trade_detail_date).text = ""
        }

        // An unknown symbol gives empty currency labels. The quote side is taken from the symbol's
        // fee currency.
        RXCache.getSymbol(item.symbol).let {
            val baseCurrency = Formatter.currency(it?.baseCurrency ?: "")
            val quoteCurrency = Formatter.currency(it?.feeCurrency ?: "")
            requireView().findViewById<TextView>(R.id.tv_trade_detail_currency).text =
                "$baseCurrency/$quoteCurrency"

            // Currency suffixes get the textPrimary_50 colour so they stand apart from the numbers
            // they follow.
            val baseCurrencyString = SpannableString(baseCurrency)
            baseCurrencyString.setSpan(ForegroundColorSpan(requireContext().color(R.color.textPrimary_50)), 0, baseCurrencyString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val quoteCurrencyString = SpannableString(quoteCurrency)
            quoteCurrencyString.setSpan(ForegroundColorSpan(requireContext().color(R.color.textPrimary_50)), 0, quoteCurrencyString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val tvTradeDetailAmount = requireView().findViewById<TextView>(R.id.tv_trade_detail_amount)
            tvTradeDetailAmount.text = item.quantity
            tvTradeDetailAmount.append("  ")
            tvTradeDetailAmount.append(baseCurrencyString)

            // A negative fee is shown as a rebate
            val trade = item.fee.toDouble()
            requireView().findViewById<TextView>(R.id.tv_trade_detail_fee_label).text =
                getString(if (trade < 0) R.string.rebate else R.string.fee)
            val tvTradeDetailFee = requireView().findViewById<TextView>(R.id.tv_trade_detail_fee)
            // The label above already shows the sign, so this field shows only the size of the
            // fee. A fee of "-0.25" appears under the rebate label as a formatted 0.25.
            tvTradeDetailFee.text = Formatter.amountRoundUpTo13(abs(trade))
            tvTradeDetailFee.append("  ")
            tvTradeDetailFee.append(quoteCurrencyString)

            // The product is an exact decimal with no rounding. Quantity "2" and price "1.50" give
            // 3.00, which is shown as "3", and toPlainString keeps very large or tiny values out
            // of exponent form.
            val total = BigDecimal(item.quantity).multiply(BigDecimal(item.price))
            val tvTradeDetailTotal = requireView().findViewById<TextView>(R.id.tv_trade_detail_total)
            tvTradeDetailTotal.text = total.stripTrailingZeros().toPlainString()
            tvTradeDetailTotal.append("  ")
            tvTradeDetailTotal.append(quoteCurrencyString)

            // A buy adds the fee and a sell subtracts it. With quantity 2, price 1.5 and fee 0.01,
            // the total cost is 3.01 for a buy and 2.99 for a sell.
            val fee = if (isBuy) BigDecimal(item.fee) else BigDecimal(item.fee).negate()
            val totalCost = BigDecimal(item.quantity).multiply(BigDecimal(item.price)).add(fee)
            requireView().findViewById<TextView>(R.id.tv_trade_detail_total_cost).apply {
                text = totalCost.stripTrailingZeros().toPlainString()
                append("  ")
                append(quoteCurrencyString)
            }

            val colorSmartTrade = if (isBuy) R.color.positive else R.color.negative
            val colorPrice = if (isBuy) R.color.positive_50 else R.color.negative_50
            val tvTradeDetailPrice = requireView().findViewById<TextView>(R.id.tv_trade_detail_price)
            tvTradeDetailPrice.apply {
                setTextColor(context.color(colorSmartTrade))
                // This runs after the fee, total and total-cost rows have appended
                // quoteCurrencyString. Moving it earlier would give those suffixes the side tint
                // as well.
                quoteCurrencyString.setSpan(
                    ForegroundColorSpan(context.color(colorPrice)),
                    0,
                    quoteCurrencyString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                text = item.price
                append("  ")
                append(quoteCurrencyString)
            }
        }
    }
}
