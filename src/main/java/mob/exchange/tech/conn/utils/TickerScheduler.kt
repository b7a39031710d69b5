/*
 * Polls the ticker API every 3 seconds on a background timer and passes each response to
 * RXCache.handleTickers, sending errors to ErrorWrapper. subscribeToTickerUpdate records a
 * caller's hash code and starts the timer only if none is running. dispose stops it only for the
 * most recently recorded hash code. Each poll's subscription goes into a shared
 * CompositeDisposable that is recreated whenever the timer starts.
 */
package mob.exchange.tech.conn.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.models.cache.RXCache

object TickerScheduler {
    private var subscribedActivityHashCode: Int? = null
    private var timer: Timer? = null
    private var disposable: CompositeDisposable = CompositeDisposable()

    fun subscribeToTickerUpdate(activityHashCode: Int) {
        // A later caller overwrites this even while the timer keeps running, so only the latest
        // caller's dispose can stop polling.
        subscribedActivityHashCode = activityHashCode

        if (timer == null) {
            // A disposed CompositeDisposable immediately disposes anything added to it, so a
            // restart needs a fresh one.
            disposable = CompositeDisposable()

            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    requestTickers()
                }
            }

            timer = Timer("ticker", true)
            // The first request fires at once (delay 0). The daemon thread does not keep the
            // process alive.
            timer!!.scheduleAtFixedRate(timerTask, 0, 3000)
        }
    }

    fun dispose(activityHashCode: Int) {
        // Any other hash code is ignored and polling continues.
        if (subscribedActivityHashCode != null && subscribedActivityHashCode == activityHashCode) {

            disposable.dispose()

            timer?.cancel()
            timer?.purge()
            timer = null
        }
    }

    private fun requestTickers() {
        disposable.add(
            App.api.getTicker()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribeBy(
                    onError = { ErrorWrapper.onError(it) },
                    onNext = { RXCache.handleTickers(it) }
                )
        )
    }

}
