/*
 * Builds a Retrofit SessionApi on its own OkHttpClient. The client's interceptor adds an X-API-KEY
 * header to every request, using the value from the native getApiKey after passing it through
 * decode.
 */
package mob.exchange.tech.conn.network.account.refresh

import mob.exchange.tech.conn.utils.extensions.decode
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class SessionClient constructor(
    baseUrl: String
) {

    private val okHttpClient: OkHttpClient

    val refreshApi: SessionApi

    private external fun getApiKey(): String

    init {

        // Must run before the first request, because the interceptor calls the external getApiKey,
        // which needs this native library to be loaded.
        System.loadLibrary("keys")

        okHttpClient = OkHttpClient.Builder().apply {

            // Each timeout is five minutes, so a stalled refresh call can block for that long.
            connectTimeout(5, TimeUnit.MINUTES)
            readTimeout(5, TimeUnit.MINUTES)
            writeTimeout(5, TimeUnit.MINUTES)

            // The key is fetched and decoded again for each request rather than cached.
            addInterceptor { chain ->
                val request = chain.request().newBuilder()
                        .header("X-API-KEY", getApiKey().decode())
                        .build()

                chain.proceed(request)
            }

        }.build()

        refreshApi = Retrofit.Builder().apply {
            baseUrl(baseUrl)
            client(okHttpClient)
            addConverterFactory(GsonConverterFactory.create())
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        }.build().create(SessionApi::class.java)
    }
}
