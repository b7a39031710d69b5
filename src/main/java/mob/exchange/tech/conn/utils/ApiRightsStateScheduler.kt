/*
 * Polls four account rights by firing one API request per right and turning each outcome into
 * ALLOWED or DENIED. Results are posted into a LiveData per right held in accessKeys, and
 * accessRightsObservable republishes each non-null change as a (right, state) pair. start
 * schedules the four checks on one background thread every minute, cancel stops the schedule and
 * drops requests in flight, and reset marks all rights ALLOWED before cancelling, so start must be
 * called again to resume polling.
 */
package mob.exchange.tech.conn.utils

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.App

private const val ONE_MINUTE = 60 * 1000L

/**
 * Object that periodically checks which rights the API keys provide
 */
object ApiRightsStateScheduler {

    enum class State {
        ALLOWED, DENIED
    }

    enum class ApiRights {
        PLACE_CANCEL_ORDERS, WITHDRAW, PAYMENT_INFORMATION, HISTORY
    }

    /**
     * Null until the first start; start treats a null or cancelled task as not running.
     */
    private var task: ScheduledFuture<*>? = null

    // A "403" in the error message means the key lacks the right
    @Synchronized
    internal fun getState(throwable: Throwable): State =
        throwable.message?.let {
            // Only a message containing "403" denies; "HTTP 403 Forbidden" gives DENIED, while a
            // timeout or a null message gives ALLOWED.
            if (it.contains("403")) State.DENIED
            else State.ALLOWED
        } ?: State.ALLOWED

    val accessKeys = hashMapOf<ApiRights, MutableLiveData<State>>()

    val history: State?
        get() = accessKeys[ApiRights.HISTORY]?.value

    val placeCancelOrder: State?
        get() = accessKeys[ApiRights.PLACE_CANCEL_ORDERS]?.value

    val paymentInformation: State?
        get() = accessKeys[ApiRights.PAYMENT_INFORMATION]?.value

    val withdraw: State?
        get() = accessKeys[ApiRights.WITHDRAW]?.value

    /**
     * Merges the four rights into one stream, so an observer sees which right changed without
     * observing each LiveData.
     */
    var accessRightsObservable = MediatorLiveData<Pair<ApiRights, State>>()

    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private var compositeDisposable = CompositeDisposable()

    init {
        accessKeys[ApiRights.PLACE_CANCEL_ORDERS] = MutableLiveData()
        accessKeys[ApiRights.WITHDRAW] = MutableLiveData()
        accessKeys[ApiRights.PAYMENT_INFORMATION] = MutableLiveData()
        accessKeys[ApiRights.HISTORY] = MutableLiveData()

        // Seeds every right with ALLOWED so the getters never return null after construction; the
        // cancel inside has no task yet and only disposes the initial empty CompositeDisposable.
        reset()

        accessRightsObservable.addSource(accessKeys[ApiRights.PLACE_CANCEL_ORDERS]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.PLACE_CANCEL_ORDERS, it)
            }
        }
        accessRightsObservable.addSource(accessKeys[ApiRights.WITHDRAW]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.WITHDRAW, it)
            }
        }
        accessRightsObservable.addSource(accessKeys[ApiRights.PAYMENT_INFORMATION]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.PAYMENT_INFORMATION, it)
            }
        }
        accessRightsObservable.addSource(accessKeys[ApiRights.HISTORY]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.HISTORY, it)
            }
        }
    }

    fun start(delay: Long = 0L) {
        // isCancelled is null when no task exists, so both the first call and a call after cancel
        // fall through to schedule.
        if (task?.isCancelled == false) {
            return
        }
        // A disposed CompositeDisposable disposes anything added to it at once, so after cancel a
        // fresh one is needed or every check would be dropped.
        compositeDisposable = CompositeDisposable()

        // Runs all four checks after delay milliseconds and then every ONE_MINUTE (60000 ms) until
        // cancel.
        task = scheduler.scheduleAtFixedRate({
            compositeDisposable.add(checkOnHistoryAccess())
            compositeDisposable.add(checkOnPlaceCancelOrderAccess())
            compositeDisposable.add(checkOnPaymentInformationAccess())
            compositeDisposable.add(checkOnWithdrawAccess())
        }, delay, ONE_MINUTE, TimeUnit.MILLISECONDS)
    }

    fun reset() {
        // Uses the synchronous value setter, so this must run on the main thread, unlike the
        // checks, which post.
        accessKeys.values.forEach { it.value = State.ALLOWED }
        cancel()
    }

    fun cancel() {
        // true interrupts the scheduler thread if a round of checks is running.
        task?.cancel(true)
        compositeDisposable.dispose()
    }

    internal fun checkOnWithdrawAccess() : Disposable = App.api
            .withdrawRx("BTC", 0.0, "", null)
            .subscribeOn(Schedulers.io())
            .subscribe({
                // postValue is required because this callback runs on an RxJava io thread, not the
                // main thread.
                accessKeys[ApiRights.WITHDRAW]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.WITHDRAW]?.postValue(getState(it))
            })

    internal fun checkOnPaymentInformationAccess() : Disposable = App.api
            .getTransactionHistory(1)
            .subscribeOn(Schedulers.io())
            .subscribe({
                accessKeys[ApiRights.PAYMENT_INFORMATION]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.PAYMENT_INFORMATION]?.postValue(getState(it))
            })

    // Cancelling a non-existent order only probes whether the right is granted
    internal fun checkOnPlaceCancelOrderAccess() : Disposable = App.api
            .cancelOrder("checkFakeClientOrderId")
            .subscribeOn(Schedulers.io())
            .subscribe({
                accessKeys[ApiRights.PLACE_CANCEL_ORDERS]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.PLACE_CANCEL_ORDERS]?.postValue(getState(it))
            })

    internal fun checkOnHistoryAccess(): Disposable = App.api
            .getActiveOrders("")
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Any successful response, even an empty order list, counts as having the right.
                accessKeys[ApiRights.HISTORY]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.HISTORY]?.postValue(getState(it))
            })
}
