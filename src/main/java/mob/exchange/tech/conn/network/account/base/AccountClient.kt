/*
 * Builds the account service's Retrofit client: an OkHttp client with five-minute connect, read
 * and write timeouts plus the given interceptor, and from it an AccountApi proxy created once in
 * the constructor.
 */
package mob.exchange.tech.conn.network.account.base

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AccountClient(baseUrl: String, refreshInterceptor: Interceptor) {
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(5, TimeUnit.MINUTES)
        readTimeout(5, TimeUnit.MINUTES)
        writeTimeout(5, TimeUnit.MINUTES)
        // An application interceptor runs once per call around every AccountApi request.
        addInterceptor(refreshInterceptor)
    }.build()

    /**
     * baseUrl must end in a slash or Retrofit.Builder throws IllegalArgumentException.
     */
    val accountApi: AccountApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(AccountApi::class.java)
}
