/*
 * Binds the network layer in Koin: refresh, account and KYC APIs, all built from clients on
 * BACKEND_LOGIN_URL, plus one shared RequestExecutor and two named OkHttp interceptors. The
 * account client receives the refresh-session interceptor, which itself resolves the refresh API
 * bound first. The KYC client receives the KYC-session interceptor. Every binding is a lazily
 * created singleton.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.network.account.base.AccountClient
import mob.exchange.tech.conn.network.account.base.KycClient
import mob.exchange.tech.conn.network.account.executor.IRequestExecutor
import mob.exchange.tech.conn.network.account.executor.RequestExecutor
import mob.exchange.tech.conn.network.account.refresh.SessionClient
import mob.exchange.tech.conn.network.account.refresh.interceptor.KycSessionInterceptor
import mob.exchange.tech.conn.network.account.refresh.interceptor.RefreshSessionInterceptor
import okhttp3.Interceptor
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Each qualifier string must be identical in its named binding and in its get(named(...)) lookup,
 * or resolution fails at runtime.
 */
private const val REFRESH_INTERCEPTOR = "refreshInterceptor"
private const val REFRESH_OTP_INTERCEPTOR = "refreshOtpInterceptor"

val networkModule: Module = module {
    single { SessionClient(BuildConfig.BACKEND_LOGIN_URL).refreshApi }

    single { AccountClient(BuildConfig.BACKEND_LOGIN_URL, get(named(REFRESH_INTERCEPTOR))).accountApi }

    single { KycClient(BuildConfig.BACKEND_LOGIN_URL, get(named(REFRESH_OTP_INTERCEPTOR))).kycApi }

    single<IRequestExecutor> { RequestExecutor() }

    single<Interceptor>(named(REFRESH_INTERCEPTOR)) {
        // Requests on the "auth" route are passed to the interceptor as its ignorePathList.
        RefreshSessionInterceptor(
            refreshApi = get(),
            requestExecutor = get(),
            ignorePathList = listOf("auth")
        )
    }

    single<Interceptor>(named(REFRESH_OTP_INTERCEPTOR)) {
        KycSessionInterceptor(
            requestExecutor = get()
        )
    }

}
