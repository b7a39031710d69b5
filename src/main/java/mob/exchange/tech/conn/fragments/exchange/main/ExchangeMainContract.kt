/*
 * The presenter reads the form and orderbook sizes through the View getters, does the sums and
 * pushes formatted values back through the setters. The view forwards taps and typed edits as
 * Presenter calls. ExchangeMainFragment drives the lifecycle in order: attachView and then the
 * loaders in onResume, pause in onPause and detachView in onDestroy.
 */
package mob.exchange.tech.conn.fragments.exchange.main

import java.math.BigDecimal

import mob.exchange.tech.conn.fragments.exchange.main.ordertype.OrderTimeInForce
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.OrderType
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.utils.math.orderbook.AccuracyType
import mob.exchange.tech.conn.views.ExchangeEditText

/**
 * The order panel of the trading screen: ExchangeMainFragment is the view, ExchangeMainPresenter
 * the presenter.
 */
interface ExchangeMainContract {

    interface View {
        /** Typed values of the form, null while a field is empty or not a number. */
        val price: Double?
        val amount: Double?
        val total: Double?

        /** Heights in pixels, used to pad the orderbook sides with empty rows. */
        val orderBookHeight: Int
        val orderBookItemHeight: Int

        fun openLoginFragment()
        fun setLastTradePrice(price: String, isUp: Boolean)
        fun toastUploadError()
        /**
         * The fragment's implementation also makes the available row visible.
         */
        fun setAvialable(available: String, currency: String)
        fun setAvailableVisible(isVisible: Boolean)
        /**
         * The fragment posts this and updateOrderbook to the view's message queue, so both can be
         * called off the main thread.
         */
        fun updateMarketPrices(bid: BigDecimal, ask: BigDecimal)
        fun setAccuracyToAdapter(accuracy: Int)
        /**
         * amountAccuracy applies to every row, priceAccuracy to the price column and
         * firstPriceAccuracy only to the first row's price.
         */
        fun setAccuracyToAdapter(amountAccuracy: Int, priceAccuracy: Int, firstPriceAccuracy: Int)
        fun setAccuracyAvailable(type: AccuracyType, isAvailable: Boolean)
        /**
         * isFirstEmit also scrolls both sides back to their first row.
         */
        fun updateOrderbook(asks: List<AskBid>, bids: List<AskBid>, isFirstEmit: Boolean)
        fun setAccuracyToLeftPartOrderbook(accuracy: Int)
        fun setOrderbookSelectorText(type: OrderbookType)
        fun setEdittextsEnabled(isEnabled: Boolean)
        fun setBaseFeeCurrencies(base: String, fee: String)
        fun setEdittextsTicks(amountTick: BigDecimal, priceTick: BigDecimal, totalTick: BigDecimal)
        fun setPrice(price: BigDecimal)
        fun setMyOrders(orders: List<ActiveOrdersResponse>)
        fun setupViewsVisibility()
        fun setTotal(total: BigDecimal)
        fun setFee(percent: BigDecimal, fee: BigDecimal)
        fun setRebate(percent: BigDecimal, rebate: BigDecimal)
        fun setAmount(amount: BigDecimal)
        fun invalidateBuySellButton()
        fun marketOrderType()
        fun limitOrderType()
        fun setPriceUnlocked(isUnlocked: Boolean)
        fun setEnableBtnBuySell(isEnabled: Boolean)
        /**
         * Both error overloads turn the order button back on; the success path clears amount and
         * total and reloads the user's orders.
         */
        fun onNewOrderSuccess(response: NewOrderResult)
        fun onNewOrderError(error: Int)
        fun onNewOrderError(error: String)
        fun showAccessDenied()
    }

    interface Presenter {
        fun setCurrency(currency: String)
        fun setSide(side: ExchangeMainFragment.Side)
        fun attachView(view: View)
        fun detachView()
        fun subscribeOnTickers()
        fun unsubscribeOnTickers()
        fun unsubscribeOnOrderbook()
        fun getTradingBalance()
        fun subscribeOnOrderbook()
        fun getUserFees()
        fun updateOrderbook(isFirstEmit: Boolean = false)
        /**
         * The view sends +1 and -1 from its accuracy buttons.
         */
        fun changeAccuracy(diff: Int)
        fun changeOrderbookExchangeSelector(type: OrderbookType)
        fun getSymbolInfo()
        fun getMyOrders()
        fun calculateTotal()
        fun calculateFee()
        fun calculateAmount()
        fun pause()
        fun tabSellSelected()
        fun tabBuySelected()
        fun marketOrderTypeSelected()
        fun limitOrderTypeSelected()
        /**
         * Values are passed as typed; stopPrice is non-null only for stop types, and expireTime
         * only for GTD.
         */
        fun newOrder(
            symbol: String,
            side: String,
            quantity: String,
            type: OrderType,
            price: String?,
            stopPrice: String?,
            timeInForce: OrderTimeInForce?,
            expireTime: String?,
            postOnly: Boolean?
        )
        /**
         * Receives the available and price texts exactly as displayed.
         */
        fun onAvailableClick(availableStr: String, priceStr: String)
        fun restoreAmount(amountET: ExchangeEditText, ifNotRestored: () -> Double)
    }
}
