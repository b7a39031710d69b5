/*
 * Sets up process-wide services when the application starts: date-time support, Firebase analytics
 * and messaging, Hawk storage, the REST client, RxJava error handling, logging, ANR watching and
 * Koin. The companion holds the shared `instance`, `firebaseAnalytics` and `api`, which other code
 * reads statically. `createAPI` builds `api` from `setupOkHttpClient`. That client's network
 * interceptor reads the key pair from Hawk on every request, so `Hawk.init` has to run before any
 * request is sent. In `onCreate`, Hawk is initialised before the API is built, and Koin is started
 * last.
 */
package mob.exchange.tech.conn

import android.app.Application
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.jakewharton.threetenabp.AndroidThreeTen
import com.orhanobut.hawk.Hawk
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.di.getAppComponents
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.API
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this)
        // Reading a `lateinit` before assignment throws, so `instance` is set before the rest of
        // startup runs.
        instance = this
        // Firebase's init provider does this before onCreate on a device; hosts that start no
        // providers (Robolectric) need it here. It returns the existing app when there is one.
        FirebaseApp.initializeApp(this)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        Hawk.init(this).build()
        Settings.initRpcID()
        AndroidThreeTen.init(this)
        createAPI()

        // The subscription completes asynchronously. The listener only logs the outcome, and a
        // failure is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic("notifications").addOnCompleteListener { task ->
            Timber.tag("FCM").d(if(!task.isSuccessful) "err" else "subscribed to topic notifications")
        }

        setRxErrorHandler()

        Timber.plant(CrashReportingTree())
        // A 10000 ms timeout that watches only the main thread. The listener logs at error level,
        // so `CrashReportingTree` also records the ANR error itself, and the cause is then sent to
        // Crashlytics as well.
        ANRWatchDog(10000)
                .setReportMainThreadOnly()
                .setANRListener {
                    Timber.tag("App").e(it, "Sending crash stats")
                    Crashlytics.logException(it.cause)
                }.start()

        initKoin()
    }

    /**
     * RxJava passes errors here when they cannot be delivered, for example because the subscriber
     * was already disposed. Installing a handler replaces RxJava's default behaviour, which hands
     * the error to the thread's uncaught exception handler.
     */
    private fun setRxErrorHandler() {
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException) {
                val cause = e.cause
                if (cause == null || cause is IOException || cause is SocketException) {
                    // ignorable
                    return@setErrorHandler;
                }
                if (cause is InterruptedException) {
                    // ignorable error on interruption
                    return@setErrorHandler;
                }
                if (cause is NullPointerException || cause is IllegalArgumentException) {
                    // passed on to the thread's uncaught exception handler
                    Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), cause)
                    return@setErrorHandler;
                }
                if (cause is IllegalStateException) {
                    // passed on to the thread's uncaught exception handler
                    Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), cause)
                    return@setErrorHandler;
                }
                // Only UndeliverableException is inspected here; any other error passed to this
                // handler is logged below.
                Timber.w(e, "Undeliverable exception received, not sure what to do");
            } else {
                // Logged at error level, so CrashReportingTree reports it to Crashlytics.
                Timber.e(e, "Rx error with no subscriber to take it")
            }

        }
    }

    companion object {
        /**
         * Assigned in `onCreate`, so it is available to code running after that point.
         */
        lateinit var instance: App
        var isLogined = false
        lateinit var firebaseAnalytics: FirebaseAnalytics
        /**
         * Replaced on every `createAPI` call. Holders of an earlier reference keep using the old
         * instance.
         */
        lateinit var api: API
        /**
         * Returns a new client on each call, with 5-minute connect, read and write timeouts. The
         * application interceptor sees each call's final response. The network interceptor runs
         * for every network request, including redirects.
         */
        fun setupOkHttpClient()=
                OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.MINUTES)
                        .readTimeout(5, TimeUnit.MINUTES)
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .addInterceptor (object : Interceptor {

                            @Throws(IOException::class)
                            override fun intercept(chain: Interceptor.Chain): Response {
                                val request = chain.request()
                                val response = chain.proceed(request)
                                // Only non-2xx responses are reported, and the response is
                                // returned unchanged. For example, a 400 from a URL containing the
                                // withdraw path (matched case-insensitively) sends `ErrorWithdraw`
                                // with 400 and the message. Any other failing URL sends
                                // `ErrorResponseRest`.
                                if (!response.isSuccessful)
                                    if ((request.url.toString().contains("api/2/account/crypto/withdraw", true)))
                                        AnalyticsManager.sendEvent(AnalyticsManager.Event.ErrorWithdraw, response.code, response.message)
                                    else
                                        AnalyticsManager.sendEvent(AnalyticsManager.Event.ErrorResponseRest, response.code, response.message)

                                return response
                            }
                        })
                        .addNetworkInterceptor(object : Interceptor {
                            @Throws(IOException::class)
                            override fun intercept(chain: Interceptor.Chain): Response {
                                val original = chain.request()

                                // The keys are read from Hawk for each request, so keys stored
                                // later take effect without rebuilding the client. A missing key
                                // becomes an empty string, and the header is still sent. `header`
                                // replaces any existing Authorization value.
                                val requestBuilder = original.newBuilder()
                                        .header("Authorization",
                                                Credentials.basic( Hawk.get<String>(TAG.PUBLIC_KEY.tag) ?: "",  Hawk.get<String>(TAG.PRIVATE_KEY.tag) ?: ""))

                                val request = requestBuilder.build()
                                return chain.proceed(request)
                            }
                        })
                        .build()

        /**
         * Must run after `Hawk.init`; `onCreate` keeps that order. The base URL comes from the
         * build configuration.
         */
        fun createAPI(){
            api = Retrofit.Builder()
                    .baseUrl(BuildConfig.BACKEND_URL)
                    .client(setupOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(API::class.java)
        }
    }

    /**
     * Planted once in `onCreate`. It drops throwables that `ErrorWrapper` classifies as offline or
     * cancelled. Of the rest, only ERROR and DEBUG priorities reach Crashlytics, with any
     * throwable logged as a non-fatal. For example, the `Timber.w` in the Rx handler is WARN, so
     * it is not sent.
     */
    private inner class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (ErrorWrapper.isOffline(t) || ErrorWrapper.isCancel(t)) return
            if (priority == Log.ERROR || priority == Log.DEBUG) {
                Crashlytics.log(priority, tag, message)
                if (t != null) {
                    Crashlytics.logException(t)
                }
            }
        }
    }

    /**
     * Runs last in `onCreate`, after `api` and the other companion fields are set.
     */
    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            modules(getAppComponents())
        }
    }
}
