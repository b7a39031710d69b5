/*
 * Wires the KYC service's Retrofit client the same way as AccountClient: an OkHttp client with
 * five-minute timeouts and the supplied interceptor, and from it a KycApi proxy built once at
 * construction.
 */
package mob.exchange.tech.conn.network.account.base

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class KycClient(baseUrl: String, refreshInterceptor: Interceptor) {
    /**
     * Each KycClient builds its own OkHttpClient, so it shares no connection pool or dispatcher
     * with AccountClient.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(5, TimeUnit.MINUTES)
        readTimeout(5, TimeUnit.MINUTES)
        writeTimeout(5, TimeUnit.MINUTES)
        addInterceptor(refreshInterceptor)
    }.build()

    /**
     * Gson handles bodies, and baseUrl must end in a slash or the build throws.
     */
    val kycApi: KycApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(KycApi::class.java)

}
