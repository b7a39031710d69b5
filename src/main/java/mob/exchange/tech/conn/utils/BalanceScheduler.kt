/*
 * Polls the account balances every four seconds while the user is logged in and publishes an
 * estimated total. A daemon timer calls requestBalances, which zips three API calls, feeds each
 * result into RXCache and builds an EstimateBalance from the cache totals. Successful results are
 * stored in currentEstimateBalance and emitted through the shared processor. Errors mark balance
 * access as denied. dispose or reset stop polling until the scheduler is started again.
 */
package mob.exchange.tech.conn.utils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse

object BalanceScheduler
{
    // A PublishProcessor replays nothing, so a subscriber only sees estimates emitted after it
    // subscribes; currentEstimateBalance keeps the latest one for late readers.
    private val processor = PublishProcessor.create<EstimateBalance>()
    private var timer: Timer? = null
    private var disposable: CompositeDisposable? = null
    var currentEstimateBalance: EstimateBalance? = null

    fun isBalanceEmpty(): Boolean = RXCache.checkEmptyBalance()

    fun subscribeToBalanceUpdate(): PublishProcessor<EstimateBalance>
    {
        // Starting does nothing while a timer exists, so every caller gets the same processor
        // backed by a single timer.
        startBalanceScheduler()

        return processor
    }

    fun reset()
    {
        dispose()

        currentEstimateBalance = null
    }

    fun dispose()
    {
        timer?.cancel()
        timer?.purge()
        disposable?.dispose()

        // Clearing the timer lets the next startBalanceScheduler call build a new timer and a new
        // CompositeDisposable.
        timer = null
    }

    fun startBalanceScheduler()
    {
        if (timer == null)
        {
            disposable = CompositeDisposable()

            val task = object : TimerTask()
            {
                override fun run()
                {
                    val isLogined = RXCache.isLogined().value

                    // A missing login value counts as logged out, so no request is made.
                    if (isLogined != null && isLogined.value) requestBalances()
                }

            }

            // The first run has zero delay, and later runs follow every 4000 ms. The daemon thread
            // does not keep the process alive.
            timer = Timer("balance timer", true).apply {
                scheduleAtFixedRate(task, 0L, 4000L)
            }
        }
    }

    internal fun requestBalances()
    {
        // No request is made before startBalanceScheduler has created the CompositeDisposable.
        if (disposable == null) return

        val observable =
                Observable.zip<List<BalanceResponse>, List<TradingBalanceResponse>, List<ActiveOrdersResponse>, EstimateBalance>(
                        App.api.getBalance().subscribeOn(Schedulers.io()),
                        App.api.getTradingBalance().subscribeOn(Schedulers.io()),
                        App.api.getActiveOrders().subscribeOn(Schedulers.io()),
                        Function3 { balanceResponse: List<BalanceResponse>, tradingBalanceResponse: List<TradingBalanceResponse
                        >, activeOrdersResponse: List<ActiveOrdersResponse> ->
                            RXCache.handleBalancesSnapshot(balanceResponse)
                            RXCache.handleTradingBalancesSnapshot(tradingBalanceResponse)
                            RXCache.handleActiveOrders(activeOrdersResponse)
                            // The totals are read from RXCache only after the three snapshots
                            // above are applied. They are rounded to 8 and 4 decimal places.
                            EstimateBalance(Formatter.amountWithAccuracy(
                                    RXCache.totalEstimatedBalance, 8), Formatter.amountWithAccuracy(RXCache.totalEstimatedBalanceUsd,
                                    4))
                        }).subscribeOn(Schedulers.computation())

        // zip emits only when all three calls succeed, and any single failure goes to onError.
        disposable?.add(observable.subscribeBy(onError = {
            RXCache.accessBalanceDenied = true

            ErrorWrapper.onError(it)
        }, onNext = {

            currentEstimateBalance = it
            processor.onNext(it)
        }))
    }
}
