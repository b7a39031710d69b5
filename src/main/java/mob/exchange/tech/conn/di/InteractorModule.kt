/*
 * Wires the interactor layer into Koin. Each definition builds its interactor from repositories
 * and helpers that it gets through get(), and those must be declared in other loaded modules. A
 * caller's get or inject for an interface reaches the matching definition here, which in turn
 * resolves its repository bindings. Singles are created lazily by default, so a missing repository
 * binding only shows up as a resolution error when that interactor is first requested.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.interactors.auth.login.LoginInteractor
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.interactors.auth.session.SessionInteractor
import mob.exchange.tech.conn.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.interactors.auth.signup.SignUpInteractor
import mob.exchange.tech.conn.interactors.change.ChangePasswordInteractor
import mob.exchange.tech.conn.interactors.change.IChangePasswordInteractor
import mob.exchange.tech.conn.interactors.currency.detail.CurrencyDetailInteractor
import mob.exchange.tech.conn.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.interactors.currency_list.ICurrencyListInteractor
import mob.exchange.tech.conn.interactors.currency_list.SelectCurrencyInteractor
import mob.exchange.tech.conn.interactors.currency_list.SelectDepositCurrencyInteractor
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.address.IKycAddressInteractor
import mob.exchange.tech.conn.interactors.kyc.address.KycAddressInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.KycPhotoInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.KycMobileInteractor
import mob.exchange.tech.conn.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.interactors.kyc.person.KycPersonInteractor
import mob.exchange.tech.conn.interactors.kyc.start.IKycStartInteractor
import mob.exchange.tech.conn.interactors.kyc.start.KycStartInteractor
import mob.exchange.tech.conn.interactors.kyc.verification.IKycVerificationInteractor
import mob.exchange.tech.conn.interactors.kyc.verification.KycVerificationInteractor
import mob.exchange.tech.conn.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.interactors.markets.MarketsInteractor
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import mob.exchange.tech.conn.interactors.otp.OtpInteractor
import mob.exchange.tech.conn.interactors.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.interactors.reset.ResetPasswordInteractor
import mob.exchange.tech.conn.repository.currency_list.ICurrencyListRepository
import mob.exchange.tech.conn.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.repository.currency.detail.ICurrencyDetailRepository
import mob.exchange.tech.conn.repository.login.ILoginRepository
import mob.exchange.tech.conn.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.repository.otp.IOtpRepository
import mob.exchange.tech.conn.repository.password.IPasswordRepository
import mob.exchange.tech.conn.repository.session.ISessionRepository
import mob.exchange.tech.conn.repository.signup.ISignupRepository
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module binding each interactor interface to one implementation. Every binding but the
 * currency detail one (a factory: it holds one screen's state) is a single,
 * so all callers share one instance per Koin container and any state an interactor holds lives as
 * long as that container.
 */
val interactorModule = module {
    // The binding is typed as the interface, so callers must ask for IMarketsInteractor; asking
    // for MarketsInteractor itself finds no definition.
    single<IMarketsInteractor> { MarketsInteractor(get<IMarketsRepository>()) }
    single<ILoginInteractor> { LoginInteractor(get<ILoginRepository>()) }
    // Sign-up resolves both the signup and login repositories, so it relies on the same
    // ILoginRepository binding as LoginInteractor.
    single<ISignUpInteractor> { SignUpInteractor(get<ISignupRepository>(), get<ILoginRepository>()) }
    // IPasswordRepository also feeds the change-password interactor on the next line, so changing
    // that binding affects both flows.
    single<IRecoveryPasswordInteractor> { ResetPasswordInteractor(get<IPasswordRepository>()) }
    single<IChangePasswordInteractor> { ChangePasswordInteractor(get<IPasswordRepository>()) }
    single<IOtpInteractor> { OtpInteractor(get<IOtpRepository>()) }
    single<ISessionInteractor> { SessionInteractor(get<ISessionRepository>()) }
    // The untyped get() calls let Koin infer each of the three constructor parameter types, so
    // retyping a KYC interactor's parameters changes what gets resolved without any edit here.
    single<IKycStartInteractor> { KycStartInteractor(get(), get(), get()) }
    single<IKycPersonInteractor> { KycPersonInteractor(get(), get(), get()) }
    single<IKycMobileInteractor> { KycMobileInteractor(get(), get(), get()) }
    single<IKycAddressInteractor> { KycAddressInteractor(get(), get(), get()) }
    single<IKycPhotoInteractor> { KycPhotoInteractor(get(), get(), get()) }
    single<IKycVerificationInteractor> { KycVerificationInteractor(get(), get(), get()) }
    // It is bound by its concrete class rather than an interface, so callers must request
    // KycSessionInteractor directly.
    single<KycSessionInteractor> { KycSessionInteractor(get()) }
    // Two definitions share ICurrencyListInteractor and differ only by the qualifier string taken
    // from the enum entry's name. A caller must pass the same qualifier, for example
    // named(CurrencyListInteractorTag.DEPOSIT.name), to get the deposit variant.
    single<ICurrencyListInteractor>(named(CurrencyListInteractorTag.DEPOSIT.name)) {
        SelectDepositCurrencyInteractor(get<ICurrencyListRepository>())
    }
    // This is registered under the ALL qualifier, and it gets its own single instance even though
    // it resolves the same ICurrencyListRepository as the deposit variant.
    single<ICurrencyListInteractor>(named(CurrencyListInteractorTag.ALL.name)) {
        SelectCurrencyInteractor(get<ICurrencyListRepository>())
    }
    // A factory yields a fresh CurrencyDetailInteractor on every get or inject, so separate
    // requesters never share its state, and each one must keep its own reference.
    factory<ICurrencyDetailInteractor> {
        // ApiRightsStateScheduler is resolved by its concrete type, so some module must declare it
        // under that exact class.
        CurrencyDetailInteractor(get<ICurrencyDetailRepository>(), get<ICurrencyBalanceRepository>(), get<ApiRightsStateScheduler>())
    }
}
