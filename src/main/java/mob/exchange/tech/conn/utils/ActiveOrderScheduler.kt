/*
 * Polls the API every five seconds on one background thread for a symbol's active orders and
 * publishes through hasActiveOrders whether any exist; cancel stops polling and disposes pending
 * requests.
 */
package mob.exchange.tech.conn.utils

import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.App

object ActiveOrderScheduler {
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var task: ScheduledFuture<*>? = null
    val hasActiveOrders = MutableLiveData<Boolean>()
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun subscribeOnActiveOrders(symbol: String) {
        // A second call while a task is scheduled and not cancelled is ignored, even for another
        // symbol.
        if (task != null && task?.isCancelled == false)
            return

        // A disposed CompositeDisposable disposes anything added later, so cancel needs a fresh
        // one before restarting.
        compositeDisposable = CompositeDisposable()
        task = scheduler.scheduleAtFixedRate({
            compositeDisposable.add(
                App.api.getActiveOrders(symbol)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A null or empty list posts false.
                        hasActiveOrders.postValue(!it.isNullOrEmpty())
                    }, {
                        // polling errors are ignored
                    })
            )
        }, 0, 5, TimeUnit.SECONDS)
    }

    fun cancel() {
        task?.cancel(true)
        compositeDisposable.dispose()
    }
}
