/*
 * Registers the repository layer with Koin by binding each repository interface to one
 * implementation as a single, so every consumer that asks for the interface shares one instance.
 * Constructor dependencies are resolved through get() from whatever else is loaded into the same
 * Koin container. These are the account and KYC APIs, a qualified photo storage and the Android
 * context. The module must therefore be loaded alongside the definitions that provide those types,
 * or resolution fails when a dependent repository is first requested.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.network.account.base.AccountApi
import mob.exchange.tech.conn.network.account.base.KycApi
import mob.exchange.tech.conn.network.account.refresh.SessionApi
import mob.exchange.tech.conn.repository.currency.detail.CurrencyBalanceRepository
import mob.exchange.tech.conn.repository.currency.detail.CurrencyDetailRepository
import mob.exchange.tech.conn.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.repository.currency.detail.ICurrencyDetailRepository
import mob.exchange.tech.conn.repository.currency_list.CurrencyListRepository
import mob.exchange.tech.conn.repository.currency_list.ICurrencyListRepository
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.KycRepository
import mob.exchange.tech.conn.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.repository.kyc.address.KycAddressRepository
import mob.exchange.tech.conn.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.repository.kyc.identity.KycPhotoRepository
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.repository.kyc.iso_country.KycIsoCountryRepository
import mob.exchange.tech.conn.repository.kyc.mobile.IKycMobileRepository
import mob.exchange.tech.conn.repository.kyc.mobile.KycMobileRepository
import mob.exchange.tech.conn.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.repository.kyc.person.KycPersonRepository
import mob.exchange.tech.conn.repository.kyc.start.IKycStartRepository
import mob.exchange.tech.conn.repository.kyc.start.KycStartRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository
import mob.exchange.tech.conn.repository.kyc.verification.KycVerificationRepository
import mob.exchange.tech.conn.repository.login.ILoginRepository
import mob.exchange.tech.conn.repository.login.LoginRepository
import mob.exchange.tech.conn.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.repository.markets.MarketsRepository
import mob.exchange.tech.conn.repository.otp.IOtpRepository
import mob.exchange.tech.conn.repository.otp.OtpCreationCache
import mob.exchange.tech.conn.repository.otp.OtpRepository
import mob.exchange.tech.conn.repository.password.IPasswordRepository
import mob.exchange.tech.conn.repository.password.PasswordRepository
import mob.exchange.tech.conn.repository.session.ISessionRepository
import mob.exchange.tech.conn.repository.session.SessionRepository
import mob.exchange.tech.conn.repository.signup.ISignupRepository
import mob.exchange.tech.conn.repository.signup.SignupRepository
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Each single definition is created once per Koin container, on first resolution unless eager
 * creation is configured elsewhere. Callers must request the interface type, because that is the
 * only type each binding is registered under.
 */
val repositoryModule: Module = module {
    // Repositories built with no arguments here do not depend on anything resolved from this
    // container.
    single<IMarketsRepository> { MarketsRepository() }
    single<ILoginRepository> { LoginRepository(get<AccountApi>()) }
    single<ISignupRepository> { SignupRepository(get<AccountApi>()) }
    single<IPasswordRepository> { PasswordRepository(get<AccountApi>()) }
    single<IOtpRepository> { OtpRepository(get<AccountApi>()) }
    // SessionApi and AccountApi are passed positionally in that order, so the constructor's
    // parameter order must stay aligned.
    single<ISessionRepository> { SessionRepository(get<SessionApi>(), get<AccountApi>()) }
    single<ICurrencyListRepository> { CurrencyListRepository() }
    // androidContext() throws at resolution time unless Koin was started with an Android context.
    single<IKycIsoCountryRepository> { KycIsoCountryRepository(androidContext()) }
    single<IKycRepository> { KycRepository() }
    single<IKycStartRepository> { KycStartRepository(get<KycApi>()) }
    single<IKycPersonRepository> { KycPersonRepository(get<KycApi>()) }
    single<IKycMobileRepository> { KycMobileRepository(get<KycApi>()) }
    single<IKycAddressRepository> { KycAddressRepository(get<KycApi>()) }
    // The storage is looked up by the kycDownloadedFiles qualifier, so an unqualified
    // IKycPhotoStorage binding would not satisfy it. The name must match exactly.
    single<IKycPhotoRepository> {
        KycPhotoRepository(
            get<KycApi>(),
            get<IKycPhotoStorage>(named("kycDownloadedFiles")),
        )
    }
    single<IKycVerificationRepository> { KycVerificationRepository(get<KycApi>()) }
    single<ICurrencyDetailRepository> { CurrencyDetailRepository() }
    single<ICurrencyBalanceRepository> { CurrencyBalanceRepository() }
    // Both registrations hand out an existing object declaration rather than constructing
    // anything. Injected and directly referenced uses therefore see the same instance and state.
    single<OtpCreationCache> { OtpCreationCache }
    single<ApiRightsStateScheduler> { ApiRightsStateScheduler }
}
